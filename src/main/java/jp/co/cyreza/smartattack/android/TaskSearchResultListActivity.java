/*
 * Runs a task search and lists the results sorted by execution time. The search keys bundle from
 * the intent is translated to request parameters through KEY_MAP and sent with GetTasksTask. The
 * result list is held by TaskSearchResultAdapter as Item entries. The sort-order menu toggles
 * mAscend: if the last response was complete, the adapter re-sorts locally, otherwise the list is
 * cleared and fetched again in the new order. Tapping a row opens TaskSearchResultActivity with
 * that task's id.
 */
package jp.co.cyreza.smartattack.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.SADateFormatUtil;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.net.api.GetTasksTask;

/**
 * 検索結果一覧画面
 */
public class TaskSearchResultListActivity
		extends ListActivity
		implements AdapterView.OnItemClickListener {

	private static final String CLIENT_LOG_SCREEN_NAME = "タスク検索結果一覧";

	/**
	 * Maps the bundle keys of the search screen to request parameter names. A bundle key missing
	 * here yields a null parameter name in getTasks.
	 */
	private static Map<String, String> KEY_MAP;
	static {
		KEY_MAP = new HashMap<String, String>();
		KEY_MAP.put("search_key_task_name", "task_name");
		KEY_MAP.put("search_key_from", "from");
		KEY_MAP.put("search_key_to", "to");
		KEY_MAP.put("search_key_group_id", "group");
		KEY_MAP.put("search_key_dispatcher_id", "user");
		KEY_MAP.put("search_key_place_id", "place");
		KEY_MAP.put("search_key_template_id", "template");
		KEY_MAP.put("search_key_operator_id", "reporter");
	}

	private TaskSearchResultAdapter mListAdapter;

	private Bundle mKeys;

	/**
	 * Sent with each request and used for local sorting. Starts as descending.
	 */
	private boolean mAscend = false;
	/**
	 * True only after a response that was not over capacity, meaning the list holds the whole
	 * result and can be sorted locally.
	 */
	private boolean mDownloaded = false;

	private boolean oneTimeFlag = true;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Settings.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_search_result_list);

		mListAdapter = new TaskSearchResultAdapter(this);
		getListView().setAdapter(mListAdapter);
		getListView().setOnItemClickListener(this);

		mKeys = getIntent().getBundleExtra("search_keys");
		getTasks(mKeys);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	private void getTasks(Bundle keys) {
		GetTasksTask task = new GetTasksTask(this, mAscend, 100, new GetTasksTask.OnSuccessListener() {

			@Override
			public void onSuccess(List<Task> taskList, boolean bOverCapacity) {
				// 処理済みフラグ
				if (bOverCapacity) {
					// Over capacity shows an error, but the returned tasks are still listed. A
					// later order change then reloads from the server instead of sorting a partial
					// set.
					mDownloaded = false;
					// Errorダイアログ表示
					Utils.showAlert(
							TaskSearchResultListActivity.this,
							R.string.dialog_title_error,
							TaskSearchResultListActivity.this.getString(R.string.msg_task_search_capacity_over),
							null);
				} else {
					mDownloaded = true;
				}
				// AdapterにArray追加
				if (taskList != null) {
					for (Task task : taskList) {
						// The execution time is parsed and stored as milliseconds, so
						// ItemComparator compares plain longs.
						String strDate = task.getExecutionTime().toString();
						Time time = SAUtils.parseDateToTime(strDate);

						mListAdapter.add(new Item(task.getTaskId(),
								task.getTaskName().toString(),
								time.toMillis(true)));
					}
				}
				// DataSetChangedの後、focus
				mListAdapter.notifyDataSetChanged();
				getListView().requestFocus();
			}
		});

		// Parameters must be added before execute. A null bundle sends the request with no search
		// parameters.
		if (keys != null) {
			for (String key : keys.keySet()) {
				task.addParam(KEY_MAP.get(key), keys.getString(key));
			}
		}
		task.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "タスク選択", "taskId=" + ((Item) parent.getItemAtPosition(position)).getId());
		Intent intent = new Intent(this, TaskSearchResultActivity.class);
		// Only the task id is passed on; the detail screen fetches everything else itself.
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), ((Item) parent.getItemAtPosition(position)).getId());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー生成
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.task_search_result_list, menu);

		return super.onCreateOptionsMenu(menu);
	}

    /*
     * 物理メニューキーを押したとき
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Forces the menu to be rebuilt on the first menu key press only.
        if (Utils.laterThanHoneycomb() && oneTimeFlag && keyCode == KeyEvent.KEYCODE_MENU) {
            invalidateOptionsMenu();
            oneTimeFlag = false;
        }

        return super.onKeyDown(keyCode, event);
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// 切替ボタン
		if (mAscend) {
			menu.findItem(R.id.menu_task_search_result_ascend).setVisible(false);
			menu.findItem(R.id.menu_task_search_result_descend).setVisible(true);
		} else {
			menu.findItem(R.id.menu_task_search_result_ascend).setVisible(true);
			menu.findItem(R.id.menu_task_search_result_descend).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case R.id.menu_task_search_result_ascend:
        	// ダウンロード済みなら並び替え、そうでなければ再ダウンロード
        	mAscend = true;
        	invalidateOptionsMenuCompat();
        	if (mDownloaded) {
        		mListAdapter.sort(mAscend);
        	} else {
            	// リロード
            	mListAdapter.clear();
        		getTasks(mKeys);
        	}
        	return true;
        case R.id.menu_task_search_result_descend:
        	// ダウンロード済みなら並び替え、そうでなければ再ダウンロード
        	mAscend = false;
        	invalidateOptionsMenuCompat();
        	if (mDownloaded) {
        		mListAdapter.sort(mAscend);
        	} else {
            	// リロード
            	mListAdapter.clear();
        		getTasks(mKeys);
        	}
        	return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}

	private void invalidateOptionsMenuCompat() {
		// On older platforms nothing is invalidated here, since onPrepareOptionsMenu runs each
		// time the menu opens.
		if (Utils.laterThanHoneycomb()) {
			invalidateOptionsMenu();
		}
	}

	private static class TaskSearchResultAdapter extends BaseAdapter {

		/**
		 * Items are appended by add without notifying; the success callback notifies once after
		 * the whole batch.
		 */
		private final List<Item> mItems = new ArrayList<Item>();

		private final Context mContext;

		private final String DATE_FORMAT;

		public TaskSearchResultAdapter(Context context) {
			mContext = context;
			// The date pattern is resolved once per adapter and reused for every row.
			DATE_FORMAT = SADateFormatUtil.stringDateFormat(
					context, SADateFormatUtil.DateFormatPattern.VERY_SHORT_FORMAT);
		}

		public void add(Item item) {
			mItems.add(item);
		}

		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}

		public void sort(boolean ascend) {
			Collections.sort(mItems, new ItemComparator(ascend));
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id. onItemClick reads the task id from the Item
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// Inflates and caches the two TextViews only for a new row. A recycled row reuses its
			// ViewHolder tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.task_search_result_list_item, null);

				holder = new ViewHolder();
				holder.time = (TextView) convertView
						.findViewById(R.id.task_search_result_item_time);
				holder.title = (TextView) convertView
						.findViewById(R.id.task_search_result_item_title);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.time.setText(DateFormat.format(DATE_FORMAT, mItems.get(position).getTime()));
			holder.title.setText(mItems.get(position).getName());

			return convertView;
		}

		private static class ViewHolder {

			TextView time;

			TextView title;
		}
	}

	private static class ItemComparator implements Comparator<Item> {

		private final int mOrder;

		public ItemComparator(boolean ascend) {
			// The sign flips every result. For times 1000 and 2000, ascending gives compare(2000,
			// 1000) = 1, so the later item sorts last; descending gives -1, so it sorts first.
			mOrder = ascend ? 1 : -1;
		}

		@Override
		public int compare(Item object1, Item object2) {
			if (object1.getTime() - object2.getTime() > 0) {
				return 1 * mOrder;
			}
			
			if (object1.getTime() - object2.getTime() < 0) {
				return -1 * mOrder;
			}
			
			// Equal times fall back to name order, which is also reversed when descending.
			return object1.getName().compareTo(object2.getName()) * mOrder;
		}
	}

	private static class Item {

		private final String mId;

		private final String mName;

		private final long mTime;

		public Item(String id, String name, long time) {
			mId = id;
			mName = name;
			mTime = time;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public long getTime() {
			return mTime;
		}
	}
}
