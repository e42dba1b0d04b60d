/*
 * Searches item names inside one task and returns the chosen item's position to the calling screen
 * as an activity result. onCreate reads the task ID from the intent, takes the DbAdapter from
 * SAApplication and, on a search action from the keyboard, runs SearchItemNameManager and lists
 * the names found. mResultItemList keeps the same order as the list rows, so a tapped row index
 * maps straight to its result object. The private finish overload puts that object's position into
 * the result and closes the screen. The soft keyboard is shown in onCreate and onResume and hidden
 * in onPause.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.SearchItemNameManager;
import jp.co.cyreza.android.util.SearchItemNameManager.SearchItemNameObject;
import jp.co.cyreza.smartattack.android.db.DbAdapter;

public class ItemNameSearchActivity extends Activity {

    // 操作ログ用
    private static final String CLIENT_LOG_SCREEN_NAME = "項目名検索";

    /**
     * Extra keys shared with the caller: the task ID comes in with the intent, and the item
     * position goes back in the result.
     */
    static final String KEY_ITEM_SEARCH_TARGET_TASK_ID = "key_item_search_target_task_id";
    static final String KEY_SEARCH_ITEM_POSITION = "key_search_item_position";

    // 検索対象タスクID
    private String mTaskId;
    // DB接続管理クラス
    private DbAdapter mDbAdapter;
    // 検索文字列テキスト
    private EditText mSearchEditText;
    // 検索結果リストビュー
    private ListView mSearchResultListView;
    // 検索結果
    List<SearchItemNameObject> mResultItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(Settings.getThemeNoTitle(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_name_search);
        mSearchEditText = (EditText) findViewById(R.id.item_name_search_text);
        mSearchResultListView = (ListView) findViewById(R.id.item_name_search_result);

        // インテント
        Intent intent = getIntent();
        if (intent == null) {
            // Without an intent no listeners are registered and searching does nothing, though
            // onResume and onPause still use the text field found above.
            return;
        }

        // 検索対象
        mTaskId = intent.getStringExtra(KEY_ITEM_SEARCH_TARGET_TASK_ID);
        //DB接続管理
        mDbAdapter = ((SAApplication) getApplication()).getDbAdapter();

        // 初期化
        mSearchEditText.setHint(getString(R.string.search_item_name_hint));
        mSearchEditText.setText("");
        // Makes the keyboard show a search action, whose editor action arrives with a null key
        // event.
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchResultListView.setAdapter(null);

        // 検索文字列入力時のイベント登録
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // キーイベントが null の場合は実行し、取れる場合は Enter キー以外を除外する
                if ( (event != null) && (event.getKeyCode() != KeyEvent.KEYCODE_ENTER ) ) {
                    // Returning false leaves keys other than Enter to normal handling; a null
                    // event (the IME search action) goes on to search.
                    return false;
                }

                String searchText = mSearchEditText.getText().toString();
                // 操作ログ
                ClientLog.i(ItemNameSearchActivity.this, CLIENT_LOG_SCREEN_NAME, "検索ワード", searchText);

                // 項目名検索
                SearchItemNameManager searchItemNameManager = new SearchItemNameManager(mTaskId, mDbAdapter);
                // Each search replaces the previous results, and their order fixes the row
                // positions.
                mResultItemList = searchItemNameManager.searchItemName(searchText, ItemNameSearchActivity.this);

                // リスト生成
                List<String> itemNameList = new ArrayList<String>();
                // Names are copied in result order so row N of the list matches element N of
                // mResultItemList.
                for (SearchItemNameObject searchItemNameObject : mResultItemList) {
                    itemNameList.add(searchItemNameObject.getItemName());
                }

                // リストビューに結果設定
                mSearchResultListView.setAdapter(new ArrayAdapter<String>(ItemNameSearchActivity.this,
                        android.R.layout.simple_list_item_1, itemNameList));

                // 画面リフレッシュ
                mSearchResultListView.invalidate();

                // True marks the action as handled.
                return true;
            }
        });

        // 検索結果選択時のイベント登録
        AdapterView.OnItemClickListener searchResultItemSelected = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a row index beyond the stored results.
                if (mResultItemList.size() > position) {
                    SearchItemNameObject searchItemNameObject = mResultItemList.get(position);
                    finish(searchItemNameObject);
                }
            }
        };
        mSearchResultListView.setOnItemClickListener(searchResultItemSelected);

        // フォーカスは検索文字列表示テキストへあてておく
        mSearchEditText.requestFocus();
        // キーボード表示
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEditText, 0);
    };

    @Override
    protected void onPause() {
        // ソフトキーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the field's window token before pausing so it does not
        // stay open over the next screen.
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 操作ログ
        ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");

        // フォーカスは検索文字列表示テキストへあてておく
        mSearchEditText.requestFocus();
        // キーボード表示
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(mSearchEditText, 0);
    }

    /**
     * Overload of finish that returns the item's own position (getItemPosition), not its row in
     * the result list.
     */
    private void finish(SearchItemNameObject searchItemNameObject) {
        // 操作ログ
        ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "選択項目", searchItemNameObject.getItemName());

        Intent intent = new Intent();
        intent.putExtra(KEY_SEARCH_ITEM_POSITION, searchItemNameObject.getItemPosition());
        // When this activity runs inside a parent activity the result has to be set on the parent,
        // otherwise on this activity.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
