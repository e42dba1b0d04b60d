/*
 * Shared stateless value for items without data: it is never changed, and its value is the empty
 * string.
 */
package jp.co.cyreza.smartattack.android.report;

public final class EmptyValue implements ItemValue {

    private static final EmptyValue INSTANCE = new EmptyValue();

    private EmptyValue() {
        // Noop
    }

    public static EmptyValue getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public String getValue() {
        return "";
    }

}
