/*
 * Holds one report item's text and tells whether it has changed since it was created. The starting
 * value is passed once through the input filter that FilterUtils gives for the item type, and that
 * filtered value is the baseline for isChanged. Values set later through setValue are stored as
 * given, without filtering.
 */
package jp.co.cyreza.smartattack.android.report;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;

import jp.co.cyreza.smartattack.android.db.ReportItem;

public class TextValue implements ItemValue {
    private static final Spanned DEST = new SpannedString("");

    private final String mInitialValue;
    private String mValue;

    public TextValue(ReportItem.Type type, String initialValue) {
        mInitialValue = filter(type, initialValue);
        mValue = mInitialValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    private String filter(ReportItem.Type type, String value) {
        if (value == null || value.length() == 0) {
            return value;
        }
        final InputFilter filter = FilterUtils.getFilter(type);
        if (filter != null) {
            // The whole value is run through the filter as if it were typed into an empty field. A
            // null result means the filter accepts the text, so the value is kept as it is.
            final CharSequence filtered = filter.filter(value, 0, value.length(), DEST, 0, 0);
            return filtered == null ? value : String.valueOf(filtered);
        } else {
            return value;
        }
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean isChanged() {
        // With a null baseline, the value counts as changed once it is non-null. Otherwise the
        // strings are compared with equals.
        return mInitialValue == null ? mValue != null : !mInitialValue.equals(mValue);
    }
}
