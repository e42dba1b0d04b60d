/*
 * An EditText that, when tapped, asks a host callback to show a number-selection view instead of
 * opening the soft keyboard, and asks it to hide that view when focus is lost.
 * setNumberViewCallBack stores the callback and installs a click listener that sends the show
 * request (true). The hide request (false) is sent from onFocusChanged. onTouchEvent and
 * onFocusChanged share the mIsTouced flag: a tap on an unfocused field is remembered on ACTION_UP,
 * and the focus change that tap causes performs the click instead of running the default focus
 * handling. Until setNumberViewCallBack is called, both callback paths do nothing.
 */
package jp.co.cyreza.smartattack.android.report;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import jp.co.cyreza.smartattack.android.db.ReportItem;

/**
 * 数値選択ボタン用EditText主要
 */
public class NumberInputEditText extends ViewTextBox.MyEditText {

    /** 数値入力画面コールバック */
    private NumberViewCallBack mNumberViewCallBack;

    /**
     * Set on ACTION_UP while unfocused and cleared in onFocusChanged after the deferred click;
     * while it is set, the next focus change skips the superclass handling.
     */
    private boolean mIsTouced = false;

    private Activity mActivity;
    private ReportItem mItem;

    public NumberInputEditText(Activity activity, ReportItem item, ViewTextBox.InputRange inputRang, Handler handler) {
        super(activity, item.getType(), android.R.attr.editTextStyle, inputRang, handler);
        mActivity = activity;
        mItem = item;
        // Only KnownType.NNN items are right-aligned; every other type is left-aligned.
        if (item.getType() == ReportItem.KnownType.NNN) {
            setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * 数値選択ボタンのクリック時の処理を設定
     * @param numberViewCallBack 数値選択ボタンのクリック時処理
     */
    public void setNumberViewCallBack(NumberViewCallBack numberViewCallBack) {
        mNumberViewCallBack = numberViewCallBack;
        // Each call replaces the previous listener, so only the latest callback receives show
        // requests; the same callback is also kept in mNumberViewCallBack for the hide request on
        // focus loss.
        setOnClickListener(new CallNumberActivity(mActivity, mItem, this, numberViewCallBack));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An ACTION_UP on an unfocused field is passed on to super, so the field can take focus; a
        // focused ACTION_UP is consumed below, so the superclass never sees it.
        if ((event.getAction() == MotionEvent.ACTION_UP) && !isFocused()) {
            // 未フォーカス時は onFocusChanged にて setOnClickListener に
            // 設定された OnClickListener を発動させる
            mIsTouced = true;
        } else if ((event.getAction() == MotionEvent.ACTION_UP) && isFocused()) {
            // フォーカス取得以降のタッチ時は onFocusChanged
            // では setOnClickListener に設定された OnClickListener を発動
            performClick();
            // 既存の動作(キーボード表示化のため)は実行させない
            return true;
        }
        // Passing the unfocused ACTION_UP to super lets it request focus, which makes
        // onFocusChanged fire with the flag already set.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
            Rect previouslyFocusedRect) {
        // The hide request goes out on every focus loss, whether or not a show request was sent
        // before.
        if (!focused) {
            // 一旦表示されたものは消し込み
            if (mNumberViewCallBack != null) {
                mNumberViewCallBack.numberViewCallBack(false, this, mItem);
            }
        }
        // When the focus change came from a tap, the click replaces super.onFocusChanged for that
        // change; resetting the flag lets a later focus change that was not caused by a tap go
        // through super normally.
        if (mIsTouced) {
            performClick();
            mIsTouced = false;
        } else {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /** 数値選択ボタンクリック時処理実装クラス */
    private static class CallNumberActivity implements OnClickListener {

        /** 項目 */
        private ReportItem mItem;

        /** コールバック */
        private NumberViewCallBack mNumberViewCallBack;
        /** EditText */
        private EditText mEditText;

        /**
         * コンストラクタ
         * @param activity 親Activity
         * @param item 報告項目
         * @param numberViewCallBack コールバック
         */
        public CallNumberActivity(Activity activity, ReportItem item, EditText editText, NumberViewCallBack numberViewCallBack) {
            mItem = item;
            mNumberViewCallBack = numberViewCallBack;
            mEditText = editText;
        }

        @Override
        public void onClick(View v) {
            // The listener ignores the clicked view and always passes the EditText given at
            // construction; the null check makes a click do nothing when the listener was built
            // with a null callback.
            if (mNumberViewCallBack != null) {
                mNumberViewCallBack.numberViewCallBack(true, mEditText, mItem);
            }
        }
    }

    /**
     * 数値選択clickコールバック
     */
    public interface NumberViewCallBack {
        /**
         * 数値選択ボタンクリック時処理
         * @param isClick true:ボタンを表示 false:ボタンを非表示
         * @param editText EditText
         * @param item　報告項目
         */
        void numberViewCallBack(boolean isClick, EditText editText, ReportItem item);
    }
}
