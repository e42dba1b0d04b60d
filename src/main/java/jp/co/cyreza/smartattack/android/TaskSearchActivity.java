/*
 * Builds the task search form and turns the filled-in fields into a Bundle of search keys for the
 * result list screen. The group spinner drives the rest of the form. Each group change goes
 * through changeGroup, which reloads the users behind the dispatcher and operator spinners and the
 * places and templates behind their buttons, then clears any chosen place or template. Place and
 * template are picked on separate screens started for a result, and the name each returns is
 * matched back against the current lists. Every spinner's adapter puts a not-selected entry at
 * position 0, so getSelected shifts the position by one and yields null there.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Group;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.User;

/**
 * タスク検索画面。入力された条件を "search_keys" にまとめて検索結果一覧画面へ渡す。
 */
public class TaskSearchActivity extends Activity {

	/**
	 * Screen name passed to ClientLog, both for the page-view entry on each resume and for the
	 * search-button entry.
	 */
	private static final String CLIENT_LOG_SCREEN_NAME = "タスク検索";

	/**
	 * Request codes that onActivityResult uses to tell a returned place from a returned template;
	 * they only need to differ.
	 */
	private static final int REQUEST_PLACE = 1;
	private static final int REQUEST_TEMPLATE = 2;

	private DbAdapter mDbAdapter;

	private EditText mTaskName;
	private Button mFrom;
	private Button mTo;
	private Spinner mGroup;
	private Spinner mDispatcher;
	private Spinner mOperator;
	private Button mPlace;
	private Button mTemplate;

	/** 期間 (yyyy/MM/dd、未指定は空文字) */
	private String mFromDate = "";
	private String mToDate = "";

	/**
	 * Backing data for the choices. mGroups is filled once in onCreate, while changeGroup clears
	 * and refills the other three in place, so these final fields always hold the current group's
	 * data.
	 */
	private final List<Group> mGroups = new ArrayList<Group>();
	private final List<User> mUsers = new ArrayList<User>();
	private final List<Place> mPlaces = new ArrayList<Place>();
	private final List<Template> mTemplates = new ArrayList<Template>();
	/**
	 * Current place and template picks, null when none is chosen; changeGroup resets both to null.
	 */
	private Place mSelectedPlace;
	private Template mSelectedTemplate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so that the inflated views
		// use it.
		setTheme(Settings.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_search);

		mDbAdapter = ((SAApplication)getApplication()).getDbAdapter();

		mTaskName = (EditText)findViewById(R.id.task_search_task_name);
		mFrom = (Button)findViewById(R.id.task_search_from);
		mTo = (Button)findViewById(R.id.task_search_to);
		mGroup = (Spinner)findViewById(R.id.task_search_group);
		mDispatcher = (Spinner)findViewById(R.id.task_search_dispatcher);
		mOperator = (Spinner)findViewById(R.id.task_search_operator);
		mPlace = (Button)findViewById(R.id.task_search_place);
		mTemplate = (Button)findViewById(R.id.task_search_template);

		mFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(true);
			}
		});
		mTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(false);
			}
		});

		// グループ: タスクのあるグループ
		Cursor cursor = mDbAdapter.fetchUsedGroup();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The cursor yields only the IDs of groups that tasks use; each ID is resolved to
				// a Group row, and an ID with no such row is skipped.
				Group group = mDbAdapter.fetchGroup(Task.getGroupId(cursor));
				if (group != null) {
					mGroups.add(group);
				}
			}
			cursor.close();
		}
		// Position 0 is the not-selected entry, so selecting it calls changeGroup(null).
		mGroup.setAdapter(createAdapter(mGroups));
		mGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				changeGroup(getSelected(mGroups, mGroup));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Starts with no group: every user is a choice and the place and template buttons are
		// disabled.
		changeGroup(null);

		mPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only place names are sent to the chooser; the chosen name comes back in
				// onActivityResult and is matched against mPlaces.
				ArrayList<String> names = new ArrayList<String>();
				for (Place place : mPlaces) {
					names.add(place.getPlaceName());
				}
				Intent intent = new Intent(TaskSearchActivity.this, SearchTabHostActivity.class);
				// getSelected is non-null here because changeGroup enables this button only while
				// a group is selected.
				intent.putExtra("key_group_id", getSelected(mGroups, mGroup).getGroupId());
				intent.putStringArrayListExtra("key_selections", names);
				intent.putExtra("key_hint", R.string.search_place_hint);
				// Passes the chosen template's ID, or null when none is chosen.
				intent.putExtra("key_template_id", mSelectedTemplate == null ? null : mSelectedTemplate.getTemplateId());
				startActivityForResult(intent, REQUEST_PLACE);
			}
		});
		mTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The template chooser is built by NewTaskActivity from the current group's
				// mTemplates.
				startActivityForResult(NewTaskActivity.templateSearchIntent(TaskSearchActivity.this, mTemplates), REQUEST_TEMPLATE);
			}
		});
		// 長押しで未指定に戻す
		mPlace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setPlace(null);
				return true;
			}
		});
		mTemplate.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setTemplate(null);
				return true;
			}
		});

		findViewById(R.id.task_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logs a page view each time the screen comes to the front, not only on first creation.
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser, or one that returns no data, leaves the current pick unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		String item = data.getStringExtra("key_result_item");
		if (requestCode == REQUEST_PLACE) {
			// A name that matches no entry in the current list is ignored.
			Place place = NewTaskActivity.findPlace(mPlaces, item);
			if (place != null) {
				setPlace(place);
			}
		} else if (requestCode == REQUEST_TEMPLATE) {
			Template template = NewTaskActivity.findTemplate(mTemplates, item);
			if (template != null) {
				setTemplate(template);
			}
		}
	}

	/**
	 * グループに応じて指示者・実施者・実施場所・テンプレートの選択肢を作り直す。グループ未指定では
	 * 全ユーザを選択肢とし、実施場所とテンプレートは選べない。
	 */
	private void changeGroup(Group group) {
		mUsers.clear();
		mPlaces.clear();
		mTemplates.clear();

		// Without a group every user is a choice; with one, only that group's users are.
		Cursor cursor = group == null ? mDbAdapter.fetchUser() : mDbAdapter.fetchUserByGroupId(group.getGroupId());
		while (cursor.moveToNext()) {
			mUsers.add(User.retrieve(cursor));
		}
		cursor.close();
		if (group != null) {
			// Places and templates are loaded only for a group; with none, both lists stay empty.
			NewTaskActivity.readPlacesAndTemplates(mDbAdapter, group.getGroupId(), mPlaces, mTemplates);
		}

		// Each call builds new adapters, which resets both spinners to the not-selected entry; the
		// two spinners get separate adapters over the same mUsers.
		mDispatcher.setAdapter(createAdapter(mUsers));
		mOperator.setAdapter(createAdapter(mUsers));
		mPlace.setEnabled(group != null);
		mTemplate.setEnabled(group != null);
		// A place or template chosen earlier belonged to the old group, so both picks are cleared
		// on every change.
		setPlace(null);
		setTemplate(null);
	}

	private void setPlace(Place place) {
		mSelectedPlace = place;
		mPlace.setText(place == null ? getString(R.string.not_selected) : place.getPlaceName());
	}

	private void setTemplate(Template template) {
		mSelectedTemplate = template;
		mTemplate.setText(template == null ? getString(R.string.not_selected) : template.getTemplateName());
	}

	private void showDatePicker(final boolean isFrom) {
		Calendar calendar = Calendar.getInstance();
		// Opens the picker on the date already chosen for this end of the range; the stored text
		// is parsed back into the calendar.
		SAUtils.setDate(calendar, isFrom ? mFromDate : mToDate);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				Calendar date = Calendar.getInstance();
				// Calendar and DatePicker months are both zero-based, so month 0 is written as 01
				// by the MM pattern.
				date.set(year, month, dayOfMonth);
				setDate(isFrom, String.valueOf(DateFormat.format("yyyy/MM/dd", date)));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		// The neutral Clear button stores an empty string, which setDate shows as not selected and
		// search leaves out.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.label_clear), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				setDate(isFrom, "");
			}
		});
		dialog.show();
	}

	private void setDate(boolean isFrom, String date) {
		if (isFrom) {
			mFromDate = date;
		} else {
			mToDate = date;
		}
		Button button = isFrom ? mFrom : mTo;
		// An empty date means unset and shows the not-selected label; otherwise the stored
		// yyyy/MM/dd text is parsed and shown in the display format.
		if (date.length() == 0) {
			button.setText(R.string.not_selected);
		} else {
			Calendar calendar = Calendar.getInstance();
			SAUtils.setDate(calendar, date);
			button.setText(SAUtils.formatExecDate(this, calendar));
		}
	}

	/**
	 * 指定された条件だけを検索キーにする。日付はサーバ時刻の形式で、終了日はその日の最終時刻とする。
	 */
	private void search() {
		Bundle keys = new Bundle();
		// Every value goes through putKey, so a blank field adds no key; with nothing filled in,
		// the Bundle is empty.
		putKey(keys, "search_key_task_name", mTaskName.getText().toString());
		putKey(keys, "search_key_from", mFromDate.length() == 0 ? null : SAUtils.formatQueryDate(mFromDate));
		putKey(keys, "search_key_to", mToDate.length() == 0 ? null : SAUtils.formatQueryDateTo(mToDate));
		// Group, dispatcher and operator are read from the spinners, while place and template come
		// from the fields set by setPlace and setTemplate.
		Group group = getSelected(mGroups, mGroup);
		putKey(keys, "search_key_group_id", group == null ? null : group.getGroupId());
		User dispatcher = getSelected(mUsers, mDispatcher);
		putKey(keys, "search_key_dispatcher_id", dispatcher == null ? null : dispatcher.getUserId());
		putKey(keys, "search_key_place_id", mSelectedPlace == null ? null : mSelectedPlace.getPlaceId());
		putKey(keys, "search_key_template_id", mSelectedTemplate == null ? null : mSelectedTemplate.getTemplateId());
		User operator = getSelected(mUsers, mOperator);
		putKey(keys, "search_key_operator_id", operator == null ? null : operator.getUserId());

		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "検索ボタン押下", "");
		Intent intent = new Intent(this, TaskSearchResultListActivity.class);
		intent.putExtra("search_keys", keys);
		startActivity(intent);
	}

	/**
	 * Drops null and empty values, so the result screen sees a key only for a condition that was
	 * set.
	 */
	private static void putKey(Bundle keys, String key, String value) {
		if (value != null && value.length() > 0) {
			keys.putString(key, value);
		}
	}

	/** 先頭を「未選択」とした選択肢 */
	private ArrayAdapter<Object> createAdapter(List<?> items) {
		List<Object> list = new ArrayList<Object>();
		// Position 0 holds the not-selected label and the items follow, so the item at index i
		// sits at position i+1.
		list.add(getString(R.string.not_selected));
		list.addAll(items);
		ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	private static <T> T getSelected(List<T> items, Spinner spinner) {
		int position = spinner.getSelectedItemPosition();
		// For example, position 3 returns items.get(2); position 0, and a spinner with no
		// selection (position -1), return null.
		return position > 0 ? items.get(position - 1) : null;
	}
}
