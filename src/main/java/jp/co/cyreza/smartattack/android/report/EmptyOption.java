/*
 * Shared stateless option set for items without options: it never reports a change, and getValues
 * returns an immutable empty map.
 */
package jp.co.cyreza.smartattack.android.report;

import java.util.Collections;
import java.util.Map;

public final class EmptyOption implements OptionValues {

    private static final EmptyOption INSTANCE = new EmptyOption();

    private EmptyOption() {
        // Noop
    }

    public static EmptyOption getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public Map<String, String> getValues() {
        return Collections.emptyMap();
    }

}
