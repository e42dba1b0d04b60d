/*
 * Date-based option for voice recordings without location: it stores the recording format and
 * length beside time and comment, and gives those four keys to the base class through keys().
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.List;

import jp.co.cyreza.smartattack.android.db.OptionValue;

public class VoiceOption extends DateOption {
    private static final OptionValues.Key[] KEYS = {
            OptionValues.Key.TIME,
            OptionValues.Key.COMMENT,
            OptionValues.Key.LENGTH,
            OptionValues.Key.FORMAT,
    };

    public VoiceOption() {
        super();
    }

    public VoiceOption(List<OptionValue> options) {
        super(options);
    }

    /**
     * Both values are stored as strings; the length goes through String.valueOf.
     */
    public void setVoiceInfo(String format, long length) {
        put(OptionValues.Key.FORMAT.getKey(), format);
        put(OptionValues.Key.LENGTH.getKey(), String.valueOf(length));
    }

    @Override
    protected OptionValues.Key[] keys() {
        return KEYS;
    }
}
