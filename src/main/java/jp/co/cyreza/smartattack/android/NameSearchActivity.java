/*
 * Lets the user pick one entry from a list of strings passed in the launching intent and returns
 * it to the caller. While the user types, the field's drop-down offers suggestions. Pressing
 * Enter, or an editor action with no key event, lists every entry that contains the typed text. If
 * the intent also carries a list of versions, each result row gets an info button that shows the
 * name and version; otherwise results are plain text rows. Tapping a suggestion or a result sends
 * the name back under "key_result_item" with RESULT_OK and closes the screen. The soft keyboard is
 * shown on create and resume, and hidden on pause and after each search.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;

public class NameSearchActivity extends Activity {
	//////////////////////////
	//定数
	private static final String CLIENT_LOG_SCREEN_NAME = "検索画面";
	//////////////////////////

	/** 各種リソース */
	private AutoCompleteTextView mSearch;
	private ListView mSearchResults;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getThemeNoTitle(this));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.name_search);

		mSearch = (AutoCompleteTextView) findViewById(R.id.name_search_text);
		mSearchResults = (ListView)findViewById(R.id.name_search_result);

		final Intent intent = getIntent();
		// Without an intent or a "key_selections" list, onCreate stops here, so no adapter or
		// listener is attached and the screen stays empty.
		if(intent == null) {
			return;
		}

		// 検索のもととなる文字列配列
		final List<String> selections = intent.getStringArrayListExtra(
				"key_selections");
		if(selections == null) {
			return;
		}
		// テンプレート名に対応するバージョンのリスト
		final List<String> verSelections= intent.getStringArrayListExtra(
				"key_version_selection" );

		// The extra is a string resource id. The default of -1 means no hint, and any value of
		// zero or more is passed to getString.
		final int hint = intent.getIntExtra("key_hint", -1);
		if(hint >= 0) {
			mSearch.setHint(getString(hint));
		}
		// The drop-down suggestions come from ArrayAdapter's own filter, not from the contains()
		// match run when Enter is pressed.
		mSearch.setAdapter(new ArrayAdapter<String>(this,
				R.layout.spinner_item_multiline, selections));
		mSearch.setText("");
		mSearchResults.setAdapter(null);
		//検索実行時の処理
		final TextView.OnEditorActionListener onEotNext = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				//エンターキーが押された場合は、入力済データを元に検索をかける
				if (event == null || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					final String searchStr = mSearch.getText().toString();
					// The version list must line up with the names by index and be at least as
					// long, because the version at index i is read for the name at index i.
					if (verSelections != null){
						TemplateItem template;
						List<TemplateItem> templateList = new ArrayList<TemplateItem>();
						List<String> list = selections;
						for(int i=0;i<list.size();i++){
							String name = (String)list.get(i);
							// The match is a case-sensitive substring test. For example, "ab"
							// matches "xabc", and an empty search string matches every entry.
							if( name.contains(searchStr) ){
								template = new TemplateItem();
								template.setTemplateName((String)list.get(i) );
								template.setTemplateVersion((String)verSelections.get(i));
								templateList.add(template);
							}
						}
						final TemplateInfoAdapter adapter = new TemplateInfoAdapter(NameSearchActivity.this);
						adapter.setTemplateItemList(templateList);
						mSearchResults.setAdapter(adapter);
					} else {
						final List<String> result = new ArrayList<String>();
						for(String word :selections) {
							if(word.contains(searchStr)) {
								result.add(word);
							}
						}
						mSearchResults.setAdapter(new ArrayAdapter<String>(NameSearchActivity.this,
								android.R.layout.simple_list_item_1, result));
					}
					mSearchResults.invalidate();
					// Closing the suggestion drop-down keeps it from covering the results just
					// shown.
					mSearch.dismissDropDown();

					// キーボードを閉じる
					final InputMethodManager inputMethodManager = (InputMethodManager)
							getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
					// Returning true consumes the action. Returning false below leaves other keys
					// to default handling.
					return true;

				}
				return false;
			}
		};

		mSearch.setOnEditorActionListener(onEotNext);

		final AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {
				final Object o = adapter.getItemAtPosition(position);
				// Both views share this listener, so the item's exact class decides what to
				// return. String items come from an ArrayAdapter (suggestions or plain results),
				// and TemplateItem items come from TemplateInfoAdapter; any other class is
				// ignored.
				if (o.getClass() == String.class){
					// 確定したものを設定に渡して閉じる
					finish((String)adapter.getItemAtPosition(position));
				}else if(o.getClass() == TemplateItem.class){
					final TemplateItem item = (TemplateItem)adapter.getItemAtPosition(position);
					// 確定したものを設定に渡して閉じる
					finish( item.getTemplateName());
				}
			}
		};

		mSearch.setOnItemClickListener(itemClick);
		mSearchResults.setOnItemClickListener(itemClick);

		mSearch.requestFocus();
		// ソフトウェア・キーボードの呼び出し．
		final InputMethodManager inputMethodManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(mSearch, 0);
	}

	@Override
	protected void onPause() {
		final InputMethodManager inputMethodManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Each time the screen comes back to the front, a page view is logged and the field gets
		// focus and the keyboard again.
		super.onResume();
		//クライアントログ(PV)
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");

		mSearch.requestFocus();
		// ソフトウェア・キーボードの呼び出し．
		final InputMethodManager inputMethodManager = (InputMethodManager)
				getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(mSearch, 0);
	}


	/** 選択された項目を結果として返して画面を閉じる */
	private void finish(String item) {
		final Intent dataIntent = new Intent();
		dataIntent.putExtra("key_result_item", item);
		// 親アクティビティがなければ自身の結果として返す
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, dataIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, dataIntent);
		}
		// This calls the no-argument Activity.finish(), not this overload.
		finish();
	}

	/**
	 * Shows name/version pairs as rows, each with its own info button. setTemplateItemList must be
	 * called before the adapter is attached, since getCount and getItem read the list directly.
	 * Row ids are simply positions.
	 */
	private class TemplateInfoAdapter extends BaseAdapter {
		List<TemplateItem> mTemplateItemList;
		LayoutInflater mLayoutInflater = null;
		Context mContext;

		TemplateInfoAdapter(Context context) {
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		void setTemplateItemList(List<TemplateItem> list) {
			mTemplateItemList = list;
		}

		@Override
		public int getCount() {
			return mTemplateItemList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTemplateItemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TemplateItem item = mTemplateItemList.get(position);

			// A new row is inflated on every call and convertView is not reused. Each row's click
			// listener captures its own item.
			final View rowView = mLayoutInflater.inflate(
					R.layout.template_search_with_template_info, parent,false);
			final TextView templateName = (TextView)rowView.findViewById(R.id.template_item_name);
			templateName.setText( item.getTemplateName());
			final ImageView detailBtn = (ImageView)rowView.findViewById(R.id.template_item_info_btn);

			detailBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final StringBuilder builder = new StringBuilder();
					builder.append(getString(R.string.task_info_template));	//テンプレート名
					builder.append("\n");
					builder.append(item.getTemplateName());

					builder.append("\n");
					builder.append("\n");

					builder.append(getString(R.string.task_info_template_version));	//テンプレートバージョン
					builder.append("\n");
					builder.append(item.getTemplateVersion());

					// The dialog body is the name label and the name, a blank line, then the
					// version label and the version.
					final AlertDialog dialog = SAUtils.createDialog(NameSearchActivity.this, R.string.dialog_title_template_info, builder)
							.create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
				}
			});

			return rowView;
		}
	}

	/**
	 * Holds one name and its matching version for TemplateInfoAdapter.
	 */
	private class TemplateItem {
		private String templateName;
		private String templateVersion;

		public String getTemplateName() {
			return templateName;
		}

		public String getTemplateVersion() {
			return templateVersion;
		}

		public void setTemplateName(String templateName) {
			this.templateName = templateName;
		}

		public void setTemplateVersion(String templateVersion) {
			this.templateVersion = templateVersion;
		}
	}
}
