/*
 * Location option that also records a voice recording's format and length, handing its seven keys
 * to the base class through keys().
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.List;

import jp.co.cyreza.smartattack.android.db.OptionValue;

public class VoiceGpsOption extends GpsOption {
    // inherit GPS option and add below items:
    // length, format
    private static final OptionValues.Key[] KEYS = {
        OptionValues.Key.LATITUDE,
        OptionValues.Key.LONGITUDE,
        OptionValues.Key.ACCURACY,
        OptionValues.Key.TIME,
        OptionValues.Key.COMMENT,
        OptionValues.Key.LENGTH,
        OptionValues.Key.FORMAT,
    };

    public VoiceGpsOption() {
        super();
    }

    public VoiceGpsOption(List<OptionValue> options) {
        super(options);
    }

    /**
     * The length is stored as its decimal string, so 125 becomes "125", under the same key
     * ViewVoiceInfo splits into minutes and seconds.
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
