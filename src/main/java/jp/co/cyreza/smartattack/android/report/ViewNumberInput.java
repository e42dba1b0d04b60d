/*
 * Provides an on-screen keypad, itself a LinearLayout, that edits an EditText supplied from
 * outside. setupLayout must run once the keypad's buttons are its children: it finds them by id,
 * attaches the click listeners, and then enables or disables some keys by the ReportItem's type.
 * Every key edits only the end of the text and then moves the cursor there, so input never lands
 * at an earlier cursor position. The done key hides the keypad and clears focus from the text
 * field.
 */
package jp.co.cyreza.smartattack.android.report;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.db.ReportItem;

public class ViewNumberInput extends LinearLayout
{
//----------------------------------------------------------------------------------------------------------------//
//  インスタンス変数
//----------------------------------------------------------------------------------------------------------------//

	private ReportItem    mItem;
	private EditText      mEditText;

	// 数字ボタン
	private Button        mZeroButton;
	private Button        mOneButton;
	private Button        mTwoButton;
	private Button        mThreeButton;
	private Button        mFourButton;
	private Button        mFiveButton;
	private Button        mSixButton;
	private Button        mSevenButton;
	private Button        mEightButton;
	private Button        mNineButton;
	private Button        mCommaButton;
	private Button        mPeriodButton;
	private Button        mPlusButton;
	private Button        mMinusButton;

	// 改行・削除ボタン
	private Button        mNewLineButton;
	private Button        mAllClearButton;
	private Button        mBackSpaceButton;

	// 編集完了ボタン
	private Button        mDoneButton;

	//-----------------------------------------------------------------------------------------------------------------
	// @function    数字入力ボタンクリックイベント
	//-----------------------------------------------------------------------------------------------------------------

	private View.OnClickListener numberButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The button's own caption is appended, so this one listener serves every digit as
			// well as comma, period, plus and minus.
			String string = mEditText.getText().toString() + ((Button) view).getText();
			mEditText.setText(string);
			// Puts the cursor after the last character, where the next key press will append.
			mEditText.setSelection(mEditText.getText().length());
		}
	};

	// バックスペースボタンクリックイベント
	private View.OnClickListener backSpaceButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			String string = mEditText.getText().toString();
			// An empty field is left unchanged; otherwise only the last character is dropped,
			// whatever the cursor position.
			if (string != null && string.length() > 0)
			{
				mEditText.setText(string.substring(0, string.length() - 1));
				mEditText.setSelection(mEditText.getText().length());
			}
		}
	};

	// AllClearボタンクリックイベント
	private View.OnClickListener allClearButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			mEditText.setText("");
			mEditText.setSelection(mEditText.getText().length());
		}
	};

	// 改行ボタンクリックイベント
	private View.OnClickListener newLineButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The line break is the platform line separator, "\n" on Android.
			String string = mEditText.getText().toString() + System.getProperty("line.separator");
			mEditText.setText(string);
			mEditText.setSelection(mEditText.getText().length());
		}
	};

	// 編集完了ボタンクリックイベント
	private View.OnClickListener doneButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Hides the keypad itself and removes focus from the text field.
			setVisibility(View.GONE);
			mEditText.clearFocus();
		}
	};

//----------------------------------------------------------------------------------------------------------------//
//  Constructor
//----------------------------------------------------------------------------------------------------------------//

	public ViewNumberInput(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
	}


//----------------------------------------------------------------------------------------------------------------//
//  メンバーメソッド
//----------------------------------------------------------------------------------------------------------------//

	public void setupLayout(ReportItem item, EditText editText)
	{
		// The three setup steps must run in this order, because the listeners and the enabling
		// both use the buttons found first.
		mItem     = item;
		mEditText = editText;

		setupButtons();
		setupButtonListener();
		setupButtonsEnable();
	}

	/**
	 * findViewById searches this layout's children, so the keypad layout must already be inflated
	 * into it with all eighteen button ids present.
	 */
	private void setupButtons()
	{
		mZeroButton      = (Button)findViewById(R.id.zeroButton);
		mOneButton       = (Button)findViewById(R.id.oneButton);
		mTwoButton       = (Button)findViewById(R.id.twoButton);
		mThreeButton     = (Button)findViewById(R.id.threeButton);
		mFourButton      = (Button)findViewById(R.id.fourButton);
		mFiveButton      = (Button)findViewById(R.id.fiveButton);
		mSixButton       = (Button)findViewById(R.id.sixButton);
		mSevenButton     = (Button)findViewById(R.id.sevenButton);
		mEightButton     = (Button)findViewById(R.id.eightButton);
		mNineButton      = (Button)findViewById(R.id.nineButton);
		mCommaButton     = (Button)findViewById(R.id.commaButton);
		mPeriodButton    = (Button)findViewById(R.id.periodButton);
		mPlusButton      = (Button)findViewById(R.id.plusButton);
		mMinusButton     = (Button)findViewById(R.id.minusButton);
		mBackSpaceButton = (Button)findViewById(R.id.backSpaceButton);
		mAllClearButton  = (Button)findViewById(R.id.allClearButton);
		mNewLineButton   = (Button)findViewById(R.id.newLineButton);
		mDoneButton      = (Button)findViewById(R.id.doneButton);
	}

	private void setupButtonListener()
	{
		// The fourteen character keys share one listener; backspace, clear, new line and done each
		// get their own.
		mZeroButton.setOnClickListener(numberButtonClickListener);
		mOneButton.setOnClickListener(numberButtonClickListener);
		mTwoButton.setOnClickListener(numberButtonClickListener);
		mThreeButton.setOnClickListener(numberButtonClickListener);
		mFourButton.setOnClickListener(numberButtonClickListener);
		mFiveButton.setOnClickListener(numberButtonClickListener);
		mSixButton.setOnClickListener(numberButtonClickListener);
		mSevenButton.setOnClickListener(numberButtonClickListener);
		mEightButton.setOnClickListener(numberButtonClickListener);
		mNineButton.setOnClickListener(numberButtonClickListener);
		mCommaButton.setOnClickListener(numberButtonClickListener);
		mPeriodButton.setOnClickListener(numberButtonClickListener);
		mPlusButton.setOnClickListener(numberButtonClickListener);
		mMinusButton.setOnClickListener(numberButtonClickListener);

		mBackSpaceButton.setOnClickListener(backSpaceButtonClickListener);
		mAllClearButton.setOnClickListener(allClearButtonClickListener);
		mNewLineButton.setOnClickListener(newLineButtonClickListener);

		mDoneButton.setOnClickListener(doneButtonClickListener);
	}

	private void setupButtonsEnable()
	{
		// NNN disables comma, new line and plus. ANN enables comma and plus, and enables new line
		// only when the item is multiline. Any other type with a non-zero meter id disables all
		// three; otherwise the buttons keep their layout state. Period, minus and the digits are
		// never changed here.
		if (mItem.getType() == ReportItem.KnownType.NNN)
		{
			mCommaButton.setEnabled(false);
			mNewLineButton.setEnabled(false);
			mPlusButton.setEnabled(false);
		}
		else if (mItem.getType() == ReportItem.KnownType.ANN)
		{
			if (mItem.isMultiline())
			{
				mCommaButton.setEnabled(true);
				mNewLineButton.setEnabled(true);
				mPlusButton.setEnabled(true);
			}
			else
			{
				mCommaButton.setEnabled(true);
				mPlusButton.setEnabled(true);
				mNewLineButton.setEnabled(false);
			}
		}
		else if (mItem.getMeterId() != 0)
		{
			mCommaButton.setEnabled(false);
			mPlusButton.setEnabled(false);
			mNewLineButton.setEnabled(false);
		}
	}
}
