/*
 * Lets the user build one task from a group, an instructor, a template, an optional place, a date,
 * a time and a name, with the name generated automatically until the user edits it. onCreate loads
 * the groups, starts from the base date and the first group, and then applies either a task passed
 * for copying or the draft saved in Settings. Each group change reloads the users, places and
 * templates that the other pickers and the search screens read. onPause writes the form back as a
 * draft unless mDiscard is set. register() checks the required fields, saves the task and its
 * pending REGISTER entry, and opens the task list.
 */
package jp.co.cyreza.smartattack.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.android.util.Utils;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.DbStatusCode;
import jp.co.cyreza.smartattack.android.db.Group;
import jp.co.cyreza.smartattack.android.db.NewTask;
import jp.co.cyreza.smartattack.android.db.PendingTask;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.Task;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.User;

/**
 * 新規タスク作成画面。仮ID("N"+時刻)のタスクを端末に保存し、同期待ちタスク(登録)として次の同期で
 * サーバへ送る。入力途中の内容は Settings の新規タスク状態に保存し、再ログイン後に復元する。
 */
public class NewTaskActivity extends Activity {

	/**
	 * Written as the screen field of every ClientLog line this activity produces.
	 */
	private static final String CLIENT_LOG_SCREEN_NAME = "新規タスク作成";

	/**
	 * Request codes that tell onActivityResult which search screen is returning a chosen name.
	 */
	private static final int REQUEST_PLACE = 1;
	private static final int REQUEST_TEMPLATE = 2;

	/** タスク名の最大文字数 */
	private static final int TASK_NAME_LIMIT = 100;

	private DbAdapter mDbAdapter;

	private Spinner mGroup;
	private Spinner mUser;
	private Button mTemplate;
	private Button mPlace;
	private Button mDate;
	private Button mTime;
	private EditText mName;

	/**
	 * mGroups is filled once in onCreate; the next three lists are cleared and refilled by
	 * changeGroup for the current group only.
	 */
	private final List<Group> mGroups = new ArrayList<Group>();
	private final List<User> mUsers = new ArrayList<User>();
	private final List<Place> mPlaces = new ArrayList<Place>();
	private final List<Template> mTemplates = new ArrayList<Template>();
	private Group mCurrentGroup;
	private Place mSelectedPlace;
	private Template mSelectedTemplate;

	/** 実施日時 */
	private final Calendar mCalendar = Calendar.getInstance();
	/** 最後に自動生成したタスク名。入力欄がこのままなら条件の変更に合わせて作り直す */
	private String mGeneratedName = "";
	/** 登録または戻るで終了する場合は入力途中の内容を残さない */
	private boolean mDiscard = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		setTheme(Settings.getTheme(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_task);

		mDbAdapter = ((SAApplication)getApplication()).getDbAdapter();

		mGroup = (Spinner)findViewById(R.id.new_task_group);
		mUser = (Spinner)findViewById(R.id.new_task_user);
		mTemplate = (Button)findViewById(R.id.new_task_template);
		mPlace = (Button)findViewById(R.id.new_task_place);
		mDate = (Button)findViewById(R.id.new_task_date);
		mTime = (Button)findViewById(R.id.new_task_time);
		mName = (EditText)findViewById(R.id.new_task_name);
		// Caps typed input at the same length that updateName passes to generateTaskName.
		mName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(TASK_NAME_LIMIT) });

		// グループ: タスクを割り当て可能なグループ
		Cursor cursor = mDbAdapter.fetchUsableGroup();
		while (cursor.moveToNext()) {
			mGroups.add(Group.retrieve(cursor));
		}
		cursor.close();
		// ArrayAdapter labels each row with the item's toString().
		mGroup.setAdapter(createAdapter(mGroups));
		mGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 復元時に選んだグループの通知では選択内容を消さない
				Group group = mGroups.get(position);
				// The spinner also reports selections made with setSelection, including the
				// initial one. changeGroup stores mCurrentGroup before that report arrives, so it
				// is ignored here. Without this check, the report would run changeGroup again and
				// wipe the template and place that copy or restore had just selected.
				if (!group.equals(mCurrentGroup)) {
					changeGroup(group);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		mTemplate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the current group's templates are offered; the chosen name comes back under
				// REQUEST_TEMPLATE.
				startActivityForResult(templateSearchIntent(NewTaskActivity.this, mTemplates), REQUEST_TEMPLATE);
			}
		});
		mPlace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no groups loaded there are no places to search.
				if (mCurrentGroup == null) {
					return;
				}
				ArrayList<String> names = new ArrayList<String>();
				for (Place place : mPlaces) {
					names.add(place.getPlaceName());
				}
				Intent intent = new Intent(NewTaskActivity.this, SearchTabHostActivity.class);
				intent.putExtra("key_group_id", mCurrentGroup.getGroupId());
				intent.putStringArrayListExtra("key_selections", names);
				intent.putExtra("key_hint", R.string.search_place_hint);
				// Passes null when no template is chosen yet.
				intent.putExtra("key_template_id", mSelectedTemplate == null ? null : mSelectedTemplate.getTemplateId());
				startActivityForResult(intent, REQUEST_PLACE);
			}
		});
		// 実施場所は任意のため長押しで未選択に戻す
		mPlace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setPlace(null);
				return true;
			}
		});
		mDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(NewTaskActivity.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
						// The dialog's month is 0-based like Calendar.MONTH, so it is stored as
						// is. Setting only the date fields keeps the chosen hour and minute.
						mCalendar.set(year, month, dayOfMonth);
						updateDateTime();
					}
				}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});
		mTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(NewTaskActivity.this, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						// Only hour and minute change; seconds stay zero from onCreate.
						mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						mCalendar.set(Calendar.MINUTE, minute);
						updateDateTime();
					}
				}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
			}
		});
		findViewById(R.id.new_task_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});

		// 初期値: 基準日の現在時刻、先頭のグループ
		SAUtils.setDate(mCalendar, Settings.getDate(this));
		// Zeroing seconds and milliseconds keeps the stored execution time on a whole minute.
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.MILLISECOND, 0);
		// With no usable group every list stays empty, so register() rejects the form for lacking
		// a group.
		if (!mGroups.isEmpty()) {
			changeGroup(mGroups.get(0));
		}

		Intent intent = getIntent();
		// A copy request wins over any saved draft; the draft is then overwritten by the next
		// onPause.
		if (intent.getBooleanExtra("key_copy_task", false)) {
			// 検索結果のタスクをコピー(他の担当者のタスクは一時タスクにある)
			String taskId = intent.getStringExtra("key_copy_task_id");
			Task task = intent.getBooleanExtra("key_copy_task_temporary", false)
					? mDbAdapter.fetchTemporaryTaskByTaskId(taskId) : mDbAdapter.fetchTaskByTaskId(taskId);
			// If the source task is not found, the default form from above stays.
			if (task != null) {
				copy(task);
			}
			// 再生成時に入力中の内容を上書きしないよう一度だけ使う
			intent.removeExtra("key_copy_task");
		} else {
			NewTask draft = NewTask.parse(Settings.getNewTask(this));
			if (draft != null) {
				restore(draft);
			}
		}
		// Runs last so the date and time buttons and the generated name reflect whatever copy or
		// restore set.
		updateDateTime();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A logged-out user leaves the screen. onPause still saves the draft because mDiscard is
		// false, so it can be restored after logging in again.
		if (!Settings.isLogged(this)) {
			finish();
			return;
		}
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "PV", "");
		Settings.setActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the saved draft always matches the form when the activity is
		// left in any other way than back or register.
		if (mDiscard) {
			Settings.clearNewTask(this);
		} else {
			Settings.setNewTask(this, createDraft().toString());
		}
	}

	@Override
	public void onBackPressed() {
		mDiscard = true;
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled search, or one with no data, changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		// Matching is by name, so when two entries share a name the first one in the list is
		// taken.
		String item = data.getStringExtra("key_result_item");
		if (requestCode == REQUEST_PLACE) {
			Place place = findPlace(mPlaces, item);
			if (place != null) {
				setPlace(place);
			}
		} else if (requestCode == REQUEST_TEMPLATE) {
			Template template = findTemplate(mTemplates, item);
			if (template != null) {
				setTemplate(template);
			}
		}
	}

	/** テンプレート名(とバージョン)から選ぶ名前検索画面 */
	static Intent templateSearchIntent(Context context, List<Template> templates) {
		// The two lists are parallel: index i of versions belongs to index i of names.
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> versions = new ArrayList<String>();
		for (Template template : templates) {
			names.add(template.getTemplateName());
			versions.add(template.getTemplateVersion());
		}
		Intent intent = new Intent(context, NameSearchActivity.class);
		intent.putStringArrayListExtra("key_selections", names);
		intent.putStringArrayListExtra("key_version_selection", versions);
		intent.putExtra("key_hint", R.string.search_template_hint);
		return intent;
	}

	/** 選択画面から返った名前(key_result_item)の実施場所。なければ null */
	static Place findPlace(List<Place> places, String name) {
		for (Place place : places) {
			if (place.getPlaceName().equals(name)) {
				return place;
			}
		}
		return null;
	}

	/** 選択画面から返った名前(key_result_item)のテンプレート。なければ null */
	static Template findTemplate(List<Template> templates, String name) {
		for (Template template : templates) {
			if (template.getTemplateName().equals(name)) {
				return template;
			}
		}
		return null;
	}

	/** グループの実施場所とテンプレートを読み込む */
	static void readPlacesAndTemplates(DbAdapter db, String groupId, List<Place> places, List<Template> templates) {
		// Appends to the given lists without clearing them; changeGroup clears them first.
		Cursor cursor = db.fetchPlaceByGroupId(groupId);
		while (cursor.moveToNext()) {
			places.add(Place.retrieve(cursor));
		}
		cursor.close();
		cursor = db.fetchTemplateByGroupId(groupId);
		while (cursor.moveToNext()) {
			templates.add(Template.retrieve(cursor));
		}
		cursor.close();
	}

	/**
	 * グループの指示者・実施場所・テンプレートを読み込み、選択内容を初期化する。指示者はログインユーザが
	 * いればそのユーザを選ぶ。
	 */
	private void changeGroup(Group group) {
		// Stored before setSelection so that the spinner's resulting callback sees an equal group
		// and returns.
		mCurrentGroup = group;
		mGroup.setSelection(mGroups.indexOf(group));
		mUsers.clear();
		mPlaces.clear();
		mTemplates.clear();

		Cursor cursor = mDbAdapter.fetchUserByGroupId(group.getGroupId());
		while (cursor.moveToNext()) {
			mUsers.add(User.retrieve(cursor));
		}
		cursor.close();
		readPlacesAndTemplates(mDbAdapter, group.getGroupId(), mPlaces, mTemplates);

		// A new adapter over the refilled mUsers list.
		mUser.setAdapter(createAdapter(mUsers));
		// If the logged-in user is not in the group, the spinner keeps the selection the new
		// adapter gave it.
		selectUser(Settings.getUserID(this));
		// Place and template are reset because they belong to the previous group.
		// setTemplate(null) leaves the name field as it is, since updateName needs a template.
		setPlace(null);
		setTemplate(null);
	}

	private void selectUser(String userId) {
		for (int i = 0; i < mUsers.size(); i++) {
			if (mUsers.get(i).getUserId().equals(userId)) {
				mUser.setSelection(i);
				return;
			}
		}
	}

	private void setPlace(Place place) {
		mSelectedPlace = place;
		mPlace.setText(place == null ? getString(R.string.not_selected) : place.getPlaceName());
		updateName();
	}

	private void setTemplate(Template template) {
		mSelectedTemplate = template;
		mTemplate.setText(template == null ? getString(R.string.not_selected) : template.getTemplateName());
		updateName();
	}

	private void updateDateTime() {
		mDate.setText(SAUtils.formatExecDate(this, mCalendar));
		mTime.setText(SAUtils.formatExecTime(this, mCalendar));
		updateName();
	}

	/**
	 * タスク名が未入力か自動生成のままであれば、テンプレート名・日時・実施場所名から作り直す。
	 */
	private void updateName() {
		String current = mName.getText().toString();
		// Regenerates only when a template is chosen and the field is empty or still holds exactly
		// the last generated text. For example, after the user types their own name, later date,
		// place or template changes leave it alone. Clearing the field makes it automatic again.
		if (mSelectedTemplate == null || !(current.length() == 0 || current.equals(mGeneratedName))) {
			return;
		}
		mGeneratedName = String.valueOf(SAUtils.generateTaskName(mSelectedTemplate.getTemplateName(),
				mSelectedPlace == null ? null : mSelectedPlace.getPlaceName(), mCalendar.getTimeInMillis(), TASK_NAME_LIMIT));
		// Remembered so that the next call can recognise untouched generated text.
		mName.setText(mGeneratedName);
	}

	/**
	 * コピー元タスクのグループ・指示者・テンプレート・実施場所・時刻を引き継ぐ。日付は基準日のまま。
	 */
	private void copy(Task task) {
		// The group goes first because it reloads the lists that the other IDs are looked up in.
		select(task.getGroupId(), task.getInstructorId(), task.getTemplateId(), task.getPlaceId());
		Calendar source = Calendar.getInstance();
		// Only the time of day is taken from the source task's execution time; mCalendar keeps the
		// base date.
		source.setTimeInMillis(SAUtils.parseDate(task.getExecutionTime()));
		mCalendar.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
		mCalendar.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
	}

	/**
	 * 保存しておいた入力途中の内容を戻す。
	 */
	private void restore(NewTask draft) {
		// 日時を先に戻し、自動生成のままのタスク名は引き続き自動生成の対象とする
		mCalendar.setTimeInMillis(draft.getExecDate());
		select(draft.getGroupId(), draft.getInstructorId(), draft.getTemplateId(), draft.getPlaceId());
		mName.setText(draft.getTaskName());
	}

	private void select(String groupId, String userId, String templateId, String placeId) {
		// If groupId is not found, the current group stays and its lists are searched for the
		// remaining IDs.
		for (Group group : mGroups) {
			if (group.getGroupId().equals(groupId)) {
				changeGroup(group);
				break;
			}
		}
		// IDs that are not found leave the selections that changeGroup made: the login user, and
		// no template or place.
		selectUser(userId);
		for (Template template : mTemplates) {
			if (template.getTemplateId().equals(templateId)) {
				setTemplate(template);
				break;
			}
		}
		for (Place place : mPlaces) {
			if (place.getPlaceId().equals(placeId)) {
				setPlace(place);
				break;
			}
		}
	}

	private NewTask createDraft() {
		// getSelectedItemPosition() is negative when the spinner has no selection, and mUsers may
		// be empty; both give no user.
		User user = mUser.getSelectedItemPosition() < 0 || mUsers.isEmpty() ? null : mUsers.get(mUser.getSelectedItemPosition());
		// Missing parts become empty strings or 0, which register() uses to detect required fields
		// that are not set.
		return new NewTask(
				mCurrentGroup == null ? "" : mCurrentGroup.getGroupId(),
				mCurrentGroup == null ? "" : mCurrentGroup.getGroupName(),
				user == null ? "" : user.getUserId(),
				user == null ? "" : user.getUserName(),
				mCalendar.getTimeInMillis(),
				mName.getText().toString(),
				mSelectedPlace == null ? "" : mSelectedPlace.getPlaceId(),
				mSelectedPlace == null ? "" : mSelectedPlace.getPlaceName(),
				mSelectedPlace == null ? "" : mSelectedPlace.getPlaceAddress(),
				mSelectedPlace == null ? 0 : mSelectedPlace.getLatitude(),
				mSelectedPlace == null ? 0 : mSelectedPlace.getLongitude(),
				mSelectedPlace == null ? 0 : mSelectedPlace.getScaleDenominator(),
				mSelectedTemplate == null ? "" : mSelectedTemplate.getTemplateId(),
				mSelectedTemplate == null ? "" : mSelectedTemplate.getTemplateVersion(),
				mSelectedTemplate == null ? "" : mSelectedTemplate.getTemplateName(),
				System.currentTimeMillis(),
				false);
	}

	/**
	 * 入力内容を新規タスク(未報告)として保存し、同期待ちタスクに登録する。
	 */
	private void register() {
		NewTask newTask = createDraft();
		// Group, instructor, template and name are required; the place may be empty.
		if (newTask.getGroupId().length() == 0 || newTask.getInstructorId().length() == 0
				|| newTask.getTemplateId().length() == 0 || newTask.getTaskName().length() == 0) {
			Utils.showAlert(this, R.string.dialog_title_error, getText(R.string.msg_new_task_required), null);
			return;
		}

		// The same timestamp goes on the task and on its pending entry.
		String now = SAUtils.formatDate(newTask.getTimestamp());
		Task task = new Task(SAUtils.createTmpReportId(), newTask.getGroupId(), newTask.getGroupName(),
				newTask.getInstructorId(), newTask.getExecutionPerson(), SAUtils.formatDate(newTask.getExecDate()),
				newTask.getTaskName(), newTask.getPlaceId(), newTask.getPlaceName(), newTask.getPlaceAddress(),
				newTask.getLatitude(), newTask.getLongitude(), newTask.getScaleDenominator(),
				newTask.getTemplateId(), newTask.getTemplateVersion(), Task.Status.NEW_TASK, false, now,
				false, false, "", null);
		// The pending entry is inserted only after the task row saves. Either failure shows the
		// status and keeps the screen and its input.
		DbStatusCode status = mDbAdapter.updateTask(task);
		if (status.isOK()) {
			status = mDbAdapter.insertPendingTask(new PendingTask(task.getTaskId(), PendingTask.Type.REGISTER, now));
		}
		if (!status.isOK()) {
			SAUtils.showAlert(this, R.string.dialog_title_error, status);
			return;
		}
		ClientLog.i(this, CLIENT_LOG_SCREEN_NAME, "登録ボタン押下", "taskId=" + task.getTaskId());
		Toast.makeText(this, R.string.msg_new_task_registered, Toast.LENGTH_SHORT).show();

		// 登録したタスクの日付のタスク一覧を表示する
		Settings.setDate(this, newTask.getExecDate());
		// CLEAR_TOP returns to an existing TaskListActivity in the task and removes the activities
		// above it.
		Intent intent = new Intent(this, TaskListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(Task.Column.KEY_TASK_ID.getName(), task.getTaskId());
		startActivity(intent);
		// Set before finish() so that the following onPause clears the draft instead of saving it.
		mDiscard = true;
		finish();
	}

	private <T> ArrayAdapter<T> createAdapter(List<T> items) {
		// ArrayAdapter keeps a reference to the list, so the spinner shows its current contents.
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}
}
