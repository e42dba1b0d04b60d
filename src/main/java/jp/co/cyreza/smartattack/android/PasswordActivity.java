/*
 * Runs the password-change screen. The Send button is enabled only while both password fields are
 * non-empty. On click, local checks run in order: the two entries must match, each must be at
 * least 5 characters, and the new password must differ from the current one passed in the intent;
 * only then does send() start PutUserPasswordTask with the account, the current and new passwords,
 * and the company id. On success, the screen shows an alert, and when it is dismissed,
 * LoginActivity is opened with the account filled in. Failure dialogs appear only while the screen
 * is in the foreground, and a theme change seen on resume restarts the activity with the same
 * extras.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.net.api.PutUserPasswordTask;
import jp.co.cyreza.smartattack.android.report.FilterUtils;

public class PasswordActivity extends Activity {
	//定数
	private static final String CLIENT_LOG_SCREEN_NAME = "パスワード設定";

	/**
	 * Extra keys read in onCreate. KEY_ACCOUNT is also used to pass the account back to
	 * LoginActivity.
	 */
	public static final String KEY_ACCOUNT = "key_account";
	public static final String KEY_PASSWORD = "key_password";

	/**
	 * The theme applied in onCreate, compared in onResume to spot a theme change.
	 */
	private int mTheme;
	private EditText mAccount;
	private EditText mPass;
	private EditText mPassForCheck;
	/**
	 * The current password from the intent, or null if the intent has none or it is empty. It is
	 * used for the no-change check and is sent as the old password.
	 */
	private CharSequence mCurrentPass;
	private TextView mErrorMsg;
	private Button mSend;
	/**
	 * Set while a request is running, so repeated taps cannot send a second request; onPostExceute
	 * clears it.
	 */
	private boolean mUpdatedData = false;
	/** 画面が前面に表示されているときのみtrue */
	private boolean mIsActive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mTheme = Settings.getTheme(this);
		setTheme(mTheme);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password);
		mIsActive = true;
		mSend = (Button) findViewById(R.id.button_send);
		mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides any earlier error so only the first check that fails is shown.
				mErrorMsg.setVisibility(View.GONE);
				if (!String.valueOf(mPass.getText()).equals(
						String.valueOf(mPassForCheck.getText()))) {
					mErrorMsg.setText(R.string.msg_password_missmatch);
					mErrorMsg.setVisibility(View.VISIBLE);
					mPass.requestFocus();
				} else if (mPass.length() < 5) {
					mErrorMsg.setText(R.string.msg_password_short);
					mErrorMsg.setVisibility(View.VISIBLE);
					mPass.requestFocus();
				} else if (mPassForCheck.length() < 5) {
					mErrorMsg.setText(R.string.msg_password_short);
					mErrorMsg.setVisibility(View.VISIBLE);
					mPassForCheck.requestFocus();
				}else if(String.valueOf(mCurrentPass).equals(
						String.valueOf(mPass.getText()))) {
					mErrorMsg.setText(R.string.msg_password_nochange);
					mErrorMsg.setVisibility(View.VISIBLE);
					mPass.requestFocus();
				}else {
					//クライアントログ(送信ボタン押下)
					ClientLog.i(PasswordActivity.this, CLIENT_LOG_SCREEN_NAME, "送信ボタン押下", "");
					send();
				}
			}
		});
		mSend.setEnabled(false);

		final TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only emptiness is checked here. Length and match are checked when the button is
				// clicked.
				mSend.setEnabled(mPass.length() != 0 && mPassForCheck.length() != 0);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		};

		mAccount = (EditText) findViewById(R.id.account);
		mPass = (EditText) findViewById(R.id.password);
		mPass.addTextChangedListener(watcher);
		setFilter(mPass);
		mPassForCheck = (EditText) findViewById(R.id.password_for_check);
		mPassForCheck.addTextChangedListener(watcher);
		setFilter(mPassForCheck);
		mErrorMsg = (TextView) findViewById(R.id.error_message);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			final CharSequence account = extras.getCharSequence(KEY_ACCOUNT);
			if (account != null && account.length() > 0) {
				mAccount.setText(account);
			}
			final CharSequence password = extras.getCharSequence(KEY_PASSWORD);
			if (password != null && password.length() > 0) {
				mCurrentPass = password;
			}
		}
	}

	private void setFilter(EditText editText) {
		final List<InputFilter> filterList = new ArrayList<InputFilter>();
	    // Input is limited to 31 characters, alphanumeric only, on a single line, so valid lengths
	    // run from 5 to 31.
	    filterList.add(new InputFilter.LengthFilter(31));
	    filterList.add(FilterUtils.FILTER_ALPHANUMERIC);
	    filterList.add(FilterUtils.FILTER_SINGLE_LINE);
	    editText.setFilters(filterList.toArray(new InputFilter[filterList.size()]));
	}


	private void send() {
		if (mUpdatedData) {
			return;
		}
		mUpdatedData = true;
		// The spinner is shown in onPreExceute and dismissed in onPostExceute.
		final ProgressDialog progress = SAUtils.createSpinnerProgress(this, R.string.progress_send, true);
		final String companyId = Settings.getCompanyId(PasswordActivity.this);
		new PutUserPasswordTask(this, String.valueOf(mAccount.getText().toString()), String.valueOf(mCurrentPass), String.valueOf(mPass.getText().toString()), companyId,
				new PutUserPasswordTask.OnEventListener() {
					@Override
					public void onPreExceute() {
						progress.show();
					}

					@Override
					public void onPostExceute() {
						if (progress.isShowing()) {
							progress.dismiss();
						}
						mUpdatedData = false;
					}

					@Override
					public void onSuccess() {
						Utils.showAlert(PasswordActivity.this, R.string.dialog_title_password, PasswordActivity.this.getText(R.string.msg_password_change_success), new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface paramDialogInterface) {
								// CLEAR_TOP with NEW_TASK brings an existing LoginActivity forward
								// and removes activities above it, rather than stacking a new
								// login screen.
								final Intent backToLogin = new Intent(PasswordActivity.this, LoginActivity.class).addFlags(
										Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								backToLogin.putExtra(PasswordActivity.KEY_ACCOUNT, String.valueOf(mAccount.getText()));
								startActivity(backToLogin);
								finish();
							}
						});
					}

					@Override
					public void onFails(StatusCode statusCode, String errorCode) {
						// Dialogs are skipped if the request ends after onPause, when the screen
						// is no longer in front.
						if (mIsActive) {
							// Only BAD_REQUEST is checked for a server error code; other statuses
							// get the generic status alert.
							if (statusCode == HttpStatusCode.BAD_REQUEST) {
								showPasswordErrorDialog(statusCode, errorCode);
							} else {
								SAUtils.showAlert(PasswordActivity.this, R.string.dialog_title_password, statusCode);
							}
						}
					}
				}
				).execute();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting with the original intent's extras keeps the account and current password when
		// the theme has changed in the meantime.
		if (mTheme != Settings.getTheme(this)) {
			startActivity(new Intent(this, this.getClass()).putExtras(getIntent()));
			finish();
			return;
		}
		mIsActive = true;
		//クライアントログ(PV)
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	@Override
	public void onPause() {
		mIsActive = false;
		super.onPause();
	}

	/** パスワード変更エラーダイアログの表示 */
	private void showPasswordErrorDialog(StatusCode statusCode, String errorCode) {
		Integer msgId = null;
		// Only these three error codes have specific messages. Any other code under BAD_REQUEST
		// falls back to the generic status alert.
		if ("242".equals(errorCode)) {
			// パスワードポリシー違反
			msgId = R.string.msg_password_policy_error;
		} else if ("243".equals(errorCode)) {
			// ログイン時と同じ文字列を設定しようとした
			msgId = R.string.msg_password_cant_use_from_settings;
		} else if ("244".equals(errorCode)) {
			// 過去に設定したパスワードを設定しようとした
			msgId = R.string.msg_password_cant_use_from_recently;
		}

		if (msgId != null) {
			SAUtils.showOnlyCloseButtonDialog(this, R.string.dialog_title_password, msgId);
		} else {
			SAUtils.showAlert(this, R.string.dialog_title_password, statusCode);
		}
	}

}
