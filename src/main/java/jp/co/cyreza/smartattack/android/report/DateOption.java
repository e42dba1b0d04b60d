/*
 * Option set holding a timestamp and a comment. setDate stores the current time, or a given time,
 * formatted by SAUtils.formatDate under the Time key.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.List;

import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.db.OptionValue;

public class DateOption extends AbstractOption {

    private static final Key[] KEYS = {
        Key.TIME,
        Key.COMMENT
    };

    public DateOption() {
    }

    public DateOption(final List<OptionValue> values) {
        super(values);
    }

    public void setDate() {
        setDate(System.currentTimeMillis());
    }

    protected void setDate(final long milliSeconds) {
        put(Key.TIME.getKey(), SAUtils.formatDate(milliSeconds));
    }

    /**
     * String.valueOf turns a null comment into the text "null", not an empty value.
     */
    public void setComment(final CharSequence comment) {
        put(Key.COMMENT.getKey(), String.valueOf(comment));
    }

    @Override
    protected Key[] keys() {
        return KEYS;
    }

}
