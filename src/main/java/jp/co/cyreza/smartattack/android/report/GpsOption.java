/*
 * Extends the date option with location fields (latitude, longitude, accuracy, direction and
 * address), and stamps each location update with the current time under the inherited Time key.
 */
package jp.co.cyreza.smartattack.android.report;

import android.location.Location;

import java.util.List;

import jp.co.cyreza.smartattack.android.db.OptionValue;

public class GpsOption extends DateOption {

    private static final Key[] KEYS = {
        Key.LATITUDE,
        Key.LONGITUDE,
        Key.ACCURACY,
        Key.TIME,
        Key.COMMENT,
        Key.DIRECTION,
        Key.ADDRESS
    };

    public GpsOption() {
        super();
    }

    public GpsOption(final List<OptionValue> values) {
        super(values);
    }

    /**
     * The int cast cuts accuracy to whole metres. A null location clears every current value and
     * stores only the current time, so earlier coordinates, direction and address drop out of the
     * current map.
     */
    public void setLocation(final Location location) {
        if (location != null) {
            put(Key.LATITUDE.getKey(), String.valueOf(location.getLatitude()));
            put(Key.LONGITUDE.getKey(), String.valueOf(location.getLongitude()));
            put(Key.ACCURACY.getKey(), String.valueOf((int) location.getAccuracy()));
            setDate(System.currentTimeMillis());
        } else {
            clear();
            setDate();
        }
    }

    public void setLocationAndDirection(final Location location, final int direction) {
        // A negative direction leaves any stored direction as it was. The direction is written
        // before setLocation, so a null location wipes it again through clear.
        if (direction >= 0) {
            put(Key.DIRECTION.getKey(), String.valueOf(direction));
        }

        setLocation(location);
    }

    /**
     * A null address leaves any earlier address in place.
     */
    public void setAddress(final String address) {
        if (address != null) {
            put(Key.ADDRESS.getKey(), address);
        }
    }

    @Override
    protected Key[] keys() {
        return KEYS;
    }

}
