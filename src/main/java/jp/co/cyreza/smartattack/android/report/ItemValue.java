/*
 * Contract for an item value: its current text and whether it has changed.
 */
package jp.co.cyreza.smartattack.android.report;

public interface ItemValue {

    boolean isChanged();
    CharSequence getValue();

}
