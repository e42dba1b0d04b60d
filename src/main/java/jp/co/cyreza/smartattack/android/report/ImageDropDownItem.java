/*
 * Drop-down row that inflates the image_dropdown_item layout into itself and passes its Checkable
 * state through to the CheckedTextView inside. Views that check Checkable rows therefore update
 * that text view's check mark.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import jp.co.cyreza.smartattack.android.R;

public class ImageDropDownItem extends LinearLayout implements Checkable {

    private final CheckedTextView mCheckedTextView;

    public ImageDropDownItem(final Context context) {
        super(context);

        final View root = inflate(context, R.layout.image_dropdown_item, this);
        mCheckedTextView = (CheckedTextView) root
                .findViewById(R.id.image_dropdown_item_text);
    }

    @Override
    public boolean isChecked() {
        return mCheckedTextView.isChecked();
    }

    @Override
    public void setChecked(boolean chacked) {
        mCheckedTextView.setChecked(chacked);
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

}
