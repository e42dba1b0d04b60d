/*
 * Fills its layout from two intent extras, key_error_title for the window title and key_error_msg
 * for the message text, and finishes when the OK button is tapped.
 */
package jp.co.cyreza.android.util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.cyreza.smartattack.android.R;

/**
 * Shows an error title and message with an OK button that closes it.<br />
 */
public class ErrorDialogActivity extends Activity {
	private TextView mErrorMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_dialog_activity);
		mErrorMsg = ((TextView)findViewById(R.id.error_dialog_msg));
		findViewById(R.id.error_dialog_btn_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// An extra missing from the intent comes back as null.
		setTitle(getIntent().getStringExtra("key_error_title"));
		mErrorMsg.setText(getIntent().getStringExtra("key_error_msg"));
	}
}
