package jp.co.cyreza.smartattack.android.db;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import jp.co.cyreza.android.util.ClientLog;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.SAApplication;
import jp.co.cyreza.smartattack.android.SAStatus;
import jp.co.cyreza.smartattack.android.SAUtils;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;
import jp.co.cyreza.smartattack.android.net.api.GetServerSettings;
import jp.co.cyreza.smartattack.android.report.AbstractReport;
import jp.co.cyreza.smartattack.android.report.BlobValue;
import jp.co.cyreza.smartattack.android.report.ReportTemplate;
import jp.co.cyreza.smartattack.android.report.ViewReport;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * データベースを操作する機能を提供します。
 */
public class DbAdapter {

    public static final String DATABASE_NAME = "smartattack";
    /**
     * Raising this number runs onUpgrade on existing installs. Every step there is keyed to
     * oldVersion, so a new schema change needs both a bump and a matching step.
     */
    private static final int DATABASE_VERSION = 51;

    /**
     * The only "?" is the group ID, so this query must be run through rawQuery with exactly one
     * argument.
     */
    private static final String USER_BY_GROUP_ID = String.format(
            "SELECT %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s WHERE %s = ? ORDER BY %s",
            "users._id",
            User.Column.KEY_USER_ID.getFullName(),
            User.Column.KEY_USER_NAME.getFullName(),
            User.Column.KEY_TIMESTAMP.getFullName(),
            "users", "userGroupRelation",
            User.Column.KEY_USER_ID.getFullName(), UserGroupRelation.Column.KEY_USER_ID.getFullName(),
            UserGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            User.Column.KEY_USER_NAME.getFullName());

    /**
     * Places with an empty address are left out. The single ORDER BY argument is the place name,
     * so results are sorted by name.
     */
    private static final String PLACE_BY_GROUP_ID = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s WHERE %s = ? AND %s != '' ORDER BY %s",
            "places._id",
            Place.Column.KEY_PLACE_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName(),
            Place.Column.KEY_PLACE_ADDRESS.getFullName(),
            Place.Column.KEY_LATITUDE.getFullName(),
            Place.Column.KEY_LONGITUDE.getFullName(),
            Place.Column.KEY_SCALE_DENOMINATOR.getFullName(),
            Place.Column.KEY_PREF_CODE.getFullName(),
            Place.Column.KEY_TIMESTAMP.getFullName(),
            "places", "PlaceGroupRelation",
            Place.Column.KEY_PLACE_ID.getFullName(), PlaceGroupRelation.Column.KEY_PLACE_ID.getFullName(),
            PlaceGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            Place.Column.KEY_PLACE_ADDRESS.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName());

    /**
     * Same columns and join as PLACE_BY_GROUP_ID, but places with an empty address are included.
     */
    private static final String PLACE_WITH_FOLDER_BY_GROUP_ID = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s WHERE %s = ? ORDER BY %s",
            "places._id",
            Place.Column.KEY_PLACE_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName(),
            Place.Column.KEY_PLACE_ADDRESS.getFullName(),
            Place.Column.KEY_LATITUDE.getFullName(),
            Place.Column.KEY_LONGITUDE.getFullName(),
            Place.Column.KEY_SCALE_DENOMINATOR.getFullName(),
            Place.Column.KEY_PREF_CODE.getFullName(),
            Place.Column.KEY_TIMESTAMP.getFullName(),
            "places", "PlaceGroupRelation",
            Place.Column.KEY_PLACE_ID.getFullName(), PlaceGroupRelation.Column.KEY_PLACE_ID.getFullName(),
            PlaceGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName());
    private static final String PLACE_BY_FOLDER_ID = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s WHERE %s = ? ORDER BY %s",
            "places._id",
            Place.Column.KEY_PLACE_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName(),
            Place.Column.KEY_PLACE_ADDRESS.getFullName(),
            Place.Column.KEY_LATITUDE.getFullName(),
            Place.Column.KEY_LONGITUDE.getFullName(),
            Place.Column.KEY_SCALE_DENOMINATOR.getFullName(),
            Place.Column.KEY_PREF_CODE.getFullName(),
            Place.Column.KEY_TIMESTAMP.getFullName(),
            "places", "FolderRelation",
            Place.Column.KEY_PLACE_ID.getFullName(), FolderRelation.Column.KEY_PLACE_ID.getFullName(),
            FolderRelation.Column.KEY_FOLDER_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName());
    /**
     * Places of the group that appear in no folder relation at all, whatever folder or group that
     * relation belongs to.
     */
    private static final String PLACE_HAS_NO_FOLDER_BY_GROUP_ID = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s "
                    + "WHERE %s = ? AND %s NOT IN "
                    + "(SELECT %s FROM %s)"
                    + " ORDER BY %s",
            "places._id",
            Place.Column.KEY_PLACE_ID.getFullName(),
            Place.Column.KEY_PLACE_NAME.getFullName(),
            Place.Column.KEY_PLACE_ADDRESS.getFullName(),
            Place.Column.KEY_LATITUDE.getFullName(),
            Place.Column.KEY_LONGITUDE.getFullName(),
            Place.Column.KEY_SCALE_DENOMINATOR.getFullName(),
            Place.Column.KEY_PREF_CODE.getFullName(),
            Place.Column.KEY_TIMESTAMP.getFullName(),
            "places", "PlaceGroupRelation",
            Place.Column.KEY_PLACE_ID.getFullName(), PlaceGroupRelation.Column.KEY_PLACE_ID.getFullName(),
            PlaceGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            Place.Column.KEY_PLACE_ID.getFullName(),
            FolderRelation.Column.KEY_PLACE_ID.getFullName(), "FolderRelation",
            Place.Column.KEY_PLACE_NAME.getFullName());

    /**
     * Keeps only the highest version of each template ID. Versions are compared as integers, so
     * "10" beats "9", which a text comparison would rank lower.
     */
    private static final String SUB_QUERY_TEMPLATE = String.format(
            "%s = (SELECT MAX( CAST(%s AS integer) ) FROM %s AS tmp WHERE tmp.%s = %s)",
            Template.Column.KEY_TEMPLATE_VERSION.getFullName(),
            Template.Column.KEY_TEMPLATE_VERSION.getName(),
            "templates",
            Template.Column.KEY_TEMPLATE_ID.getName(), Template.Column.KEY_TEMPLATE_ID.getFullName()
    );
    /**
     * The join adds the version filter from SUB_QUERY_TEMPLATE, so each template in the group
     * appears once, at its latest stored version.
     */
    private static final String TEMPLATE_BY_GROUP_ID = String.format(
            "SELECT %s, %s, %s, %s, %s, %s, %s, %s, %s FROM %s INNER JOIN %s ON %s = %s WHERE %s = ? AND %s ORDER BY %s",
            "templates._id",
            Template.Column.KEY_TEMPLATE_ID.getFullName(),
            Template.Column.KEY_TEMPLATE_VERSION.getFullName(),
            Template.Column.KEY_TEMPLATE_NAME.getFullName(),
            Template.Column.KEY_ITEM_COUNT.getFullName(),
            Template.Column.KEY_SIZE.getFullName(),
            Template.Column.KEY_FORMAT_ID.getFullName(),
            Template.Column.KEY_TIMESTAMP.getFullName(),
            Template.Column.KEY_PAST_REFERENCE_FLG.getFullName(),
            "templates", "TemplateGroupRelation",
            Template.Column.KEY_TEMPLATE_ID.getFullName(), TemplateGroupRelation.Column.KEY_TEMPLATE_ID.getFullName(),
            TemplateGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            SUB_QUERY_TEMPLATE,
            Template.Column.KEY_TEMPLATE_NAME.getFullName());

    /**
     * A group counts as usable when at least one user relation row points at it.
     */
    private static final String USABLE_GROUP = String.format(
            "SELECT %s, %s, %s, %s FROM %s WHERE EXISTS (SELECT NULL FROM %s WHERE %s = %s) ORDER BY %s",
            "groups._id",
            Group.Column.KEY_GROUP_ID.getFullName(),
            Group.Column.KEY_GROUP_NAME.getFullName(),
            Group.Column.KEY_TIMESTAMP.getFullName(),
            "groups", "userGroupRelation",
            Group.Column.KEY_GROUP_ID.getFullName(), UserGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            Group.Column.KEY_GROUP_NAME.getFullName());

    /**
     * Same as USABLE_GROUP, but limited to groups related to the one user bound to the "?".
     */
    private static final String USABLE_GROUP_RELATED_BY_USER_ID = String.format(
            "SELECT %s, %s, %s, %s FROM %s WHERE EXISTS (SELECT NULL FROM %s WHERE %s = %s AND %s = ?) ORDER BY %s",
            "groups._id",
            Group.Column.KEY_GROUP_ID.getFullName(),
            Group.Column.KEY_GROUP_NAME.getFullName(),
            Group.Column.KEY_TIMESTAMP.getFullName(),
            "groups", "userGroupRelation",
            Group.Column.KEY_GROUP_ID.getFullName(),
            UserGroupRelation.Column.KEY_GROUP_ID.getFullName(),
            UserGroupRelation.Column.KEY_USER_ID.getFullName(),
            Group.Column.KEY_GROUP_NAME.getFullName());

    /**
     * Unqualified names, because only the tasks table is read. The single column is read back with
     * Task.getGroupId.
     */
    private static final String USED_GROUP = String.format(
            "SELECT DISTINCT %s FROM %s ORDER BY %s",
            Task.Column.KEY_GROUP_ID.getName(),
            "tasks",
            Task.Column.KEY_GROUP_NAME.getName());

    private final Context mContext;

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private DbAdapterPicture mPictAdapter;
    private DbAdapterVoice mVoiceAdapter;

    /** データベース暗号化時のキー。 */
    private final String mPassword;

    /** HTTP応答からタスクIDを更新します。サーバからのエラーも処理します。 */
    public static StatusCode updateTaskId(Activity activity,
                                          Client.Response response, Task task) {
        // Goes through the application's shared adapter.
        return ((SAApplication) activity.getApplication()).getDbAdapter()
                .updateTaskId(response, task);
    }

    /** HTTP応答からタスクIDを更新します。サーバからのエラーも処理します。 */
    public static StatusCode updateTaskIds(Activity activity,
                                           Client.Response response, List<Task> tasks) {
        return ((SAApplication) activity.getApplication()).getDbAdapter()
                .updateTaskIds(response, tasks);
    }

    /**
     * 新たにインスタンスを生成します。
     *
     * @param password データベースの暗号化に使用するパスワード
     */
    public DbAdapter(Context context, String password) {
        mContext = context;
        mPassword = password;
    }

    /** データベースを開きます。 */
    public void open() throws SQLException {
        // Loads the SQLCipher native libraries before any database is opened.
        SQLiteDatabase.loadLibs(mContext);
        // Each part is created only once, so calling open() again is harmless. close() clears the
        // fields so a later open() rebuilds them.
        if (mPictAdapter == null) {
            mPictAdapter = new DbAdapterPicture(mContext, mPassword);
            mPictAdapter.open();
        }
        if (mVoiceAdapter == null) {
            mVoiceAdapter = new DbAdapterVoice(mContext, mPassword);
            mVoiceAdapter.open();
        }
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mContext, mPassword);
            mDb = mDbHelper.getWritableDatabase();
        }
    }

    SQLiteDatabase getDatabase() {
        return mDb;
    }

    DbAdapterPicture getPictAdapter() {
        return mPictAdapter;
    }

    DbAdapterVoice getVoiceAdapter() {
        return mVoiceAdapter;
    }

    /**
     * 指定した日付のタスクを読み込みます。
     *
     * @param date 日付
     */
    public Cursor fetchTaskByDate(String date) {
        return Task.fetchByDate(mDb, date);
    }

    /**
     * 指定したステータスのタスクを読み込みます。
     *
     * @param date     日付
     * @param statuses ステータス
     */
    public Cursor fetchTaskByStatus(String date, Task.Status[] statuses) {
        return Task.fetchByStatus(mDb, date, statuses);
    }

    /**
     * 指定したステータスのタスクを読み込みます。
     *
     * @param statuses ステータス
     */
    public Cursor fetchTaskByStatus(Task.Status[] statuses) {
        return Task.fetchByStatus(mDb, statuses);
    }

    /**
     * 指定した場所IDのタスクを読み込みます。
     *
     * @param placeId 場所ID
     * @return 場所IDに対応するタスク
     */
    public List<Task> fetchTaskByPlaceId(String placeId) {
        return Task.fetchByPlaceId(mDb, placeId);
    }

    /** 場所を取得します。 */
    public Cursor fetchPlace() {
        return fetchPlace(mDb);
    }

    static Cursor fetchPlace(SQLiteDatabase db) {
        return Table.PLACES.fetch(db);
    }

    /** テンプレートを取得します。 */
    public Cursor fetchTemplate() {
        return fetchTemplate(mDb);
    }

    static Cursor fetchTemplate(SQLiteDatabase db) {
        return (Table.TEMPLATES.fetch(db));
    }

    /**
     * 指定したIDのタスクを取得します。
     *
     * @param taskId タスクID
     * @return タスク
     */
    public Task fetchTaskByTaskId(String taskId) {
        return Task.fetchByTaskId(mDb, taskId);
    }

    /** 指定した位置のタスクを取得します。 */
    public Task fetchTask(long position) {
        return Task.fetch(mDb, position);
    }

    public Template fetchTemplate(String templateId, String version) {
        return Template.fetch(mDb, templateId, version);
    }

    /** 指定したタスクの帳票項目を取得します。 */
    public Cursor fetchReportItem(TaskHeader task) {
        return fetchReportItem(task.getTemplateId(), task.getTemplateVersion());
    }

    /**
     * 指定したテンプレートの帳票項目を取得します。
     *
     * @param templateId      テンプレートIDパラメータ
     * @param templateVersion テンプレートバージョンパラメータ
     * @return カーソル
     */
    public Cursor fetchReportItem(String templateId, String templateVersion) {
        return ReportItem.fetch(templateId, templateVersion, mDb);
    }

    /**
     * 指定したテンプレートの帳票項目を取得します。
     *
     * @param templateId      テンプレートIDパラメータ
     * @param templateVersion テンプレートバージョンパラメータ
     * @return 帳票項目リスト
     */
    public List<ReportItem> fetchReportItemAsList(String templateId,
                                                  String templateVersion) {
        // With no rows, the list returned is the shared immutable empty list.
        List<ReportItem> items = Collections.emptyList();
        Cursor cursor = fetchReportItem(templateId, templateVersion);
        if (cursor != null) {
            int count = cursor.getCount();
            if (count > 0) {
                items = new ArrayList<>(count);
                while (cursor.moveToNext()) {
                    items.add(ReportItem.retrieve(cursor));
                }
            }
            cursor.close();
        }
        return items;
    }

    /**
     * 指定した帳票項目を取得します。
     *
     * @param templateId テンプレートIDパラメータ
     * @param version    テンプレートバージョンパラメータ
     * @param itemId     帳票項目IDパラメータ
     * @return 帳票項目
     */
    public ReportItem fetchReportItem(String templateId, String version,
                                      String itemId) {
        return ReportItem.fetch(mDb, templateId, version, itemId);
    }

    /**
     * 指定した帳票項目の選択肢一覧を取得します。
     *
     * @param item 選択肢一覧を取得する帳票項目
     * @return 選択肢のリスト
     */
    public List<Choice> fetchChoice(ReportItem item) {
        return fetchChoice(item.getTemplateId(), item.getTemplateVersion(),
                item.getItemId());
    }

    /**
     * 指定した帳票項目の選択肢一覧を取得します。
     *
     * @param templateId テンプレートID
     * @param version    テンプレートバージョン
     * @param itemId     帳票項目ID
     * @return 選択肢リスト
     */
    public List<Choice> fetchChoice(String templateId, String version,
                                    String itemId) {
        return Choice.getChoices(mDb, templateId, version, itemId);
    }

    /**
     * 指定した帳票項目の選択肢一覧を取得します。
     *
     * @param templateId      テンプレートID
     * @param templateVersion テンプレートバージョン
     */
    public Cursor fetchChoice(String templateId, String templateVersion) {
        return Choice.getChoices(mDb, templateId, templateVersion);
    }

    /**
     * 指定した帳票項目の選択肢一覧を取得します。
     *
     * @param templateId      テンプレートID
     * @param templateVersion テンプレートバージョン
     * @param itemId          帳票項目ID
     */
    public Cursor fetchTreeChoice(String templateId, String templateVersion, String itemId) {
        return TreeChoice.fetchTreeChoices(mDb, templateId, templateVersion, itemId);
    }

    /**
     * テンプレートの樹形図選択肢一覧を取得します。
     *
     * @param templateId      テンプレートID
     * @param templateVersion テンプレートバージョン
     */
    public Cursor fetchTreeChoice(String templateId, String templateVersion) {
        return TreeChoice.getTreeChoices(mDb, templateId, templateVersion);
    }

    /**
     * 指定した帳票項目の選択肢一覧を取得します。
     *
     * @param templateId      テンプレートID
     * @param templateVersion テンプレートバージョン
     * @param itemId          帳票項目ID
     */
    public List<TreeChoice> fetchTreeChoiceList(String templateId, String templateVersion, String itemId) {
        List<TreeChoice> treeChoices = new ArrayList<TreeChoice>();
        Cursor cursor = fetchTreeChoice(templateId, templateVersion, itemId);
        while (cursor.moveToNext()) {
            treeChoices.add(TreeChoice.retrieve(cursor));
        }
        cursor.close();
        return treeChoices;
    }

    /**
     * 選択肢のIDから表示する名称を取得します。
     *
     * @param choiceIdSet 選択肢IDのセット
     */
    public String getDisplayLabel(CharSequence choiceIdSet) {
        Cursor cursor = rawQuery(TreeChoice.sqlSelectedLabels(choiceIdSet), null);
        if (cursor != null) {
            StringBuilder labels = new StringBuilder();
            // Labels are joined with " > ". Rows A, B and C give "A > B > C", and no rows give "".
            if (cursor.moveToNext()) {
                labels.append(TreeChoice.getChoiceLabel(cursor));
                while (cursor.moveToNext()) {
                    labels.append(" > ");
                    labels.append(TreeChoice.getChoiceLabel(cursor));
                }
            }
            cursor.close();
            return String.valueOf(labels);
        } else {
            return "";
        }
    }

    public Cursor fetchReport(String taskId) {
        return Report.fetchByTaskId(mDb, taskId);
    }

    /**
     * 帳票に入力された値を取得します。
     *
     * @param reportId 帳票ID
     * @return 報告リスト
     */
    public List<Report> fetchReportListByReportId(String reportId) {
        Cursor cursor = Report.fetchByReportId(mDb, reportId);
        try {
            if (cursor != null) {
                int count = cursor.getCount();
                if (count > 0) {
                    List<Report> reports = new ArrayList<>(count);
                    while (cursor.moveToNext()) {
                        reports.add(Report.retrieve(cursor));
                    }
                    return reports;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Returns null, not an empty list, when there are no rows.
        return null;
    }

    /**
     * 帳票に入力された値を取得します。
     *
     * @param taskId   タスクID
     * @param reportId 帳票ID
     * @return カーソル
     */
    public Cursor fetchReport(String taskId, String reportId) {
        return Report.fetch(mDb, taskId, reportId);
    }

    /**
     * 帳票に入力された値を取得します。
     *
     * @param taskId タスクID
     * @return 報告リスト
     */
    public List<Report> fetchReportList(String taskId) {
        List<Report> reports = new ArrayList<>();

        Cursor cursor = Report.fetchByTaskId(mDb, taskId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reports.add(Report.retrieve(cursor));
            }
            cursor.close();
        }
        return reports;
    }

    /**
     * 帳票に入力された値を取得します。
     *
     * @param taskId   タスクID
     * @param reportId 帳票ID
     * @return 報告リスト
     */
    public List<Report> fetchReportList(String taskId, String reportId) {
        List<Report> reports = new ArrayList<>();
        Cursor cursor = Report.fetch(mDb, taskId, reportId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reports.add(Report.retrieve(cursor));
            }
            cursor.close();
        }
        return reports;
    }

    /**
     * 帳票に入力された値を取得します。
     *
     * @param taskId   タスクID
     * @param reportId 帳票ID
     * @param itemId   帳票項目ID
     * @return 報告リスト
     */
    public List<Report> fetchReportList(String taskId, String reportId,
                                        String itemId) {
        List<Report> reports = new ArrayList<>();

        Cursor cursor = Report.fetch(mDb, taskId, reportId, itemId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reports.add(Report.retrieve(cursor));
            }
            cursor.close();
        }
        return reports;
    }

    /**
     * 帳票項目のオプション値一覧を取得します。
     *
     * @param taskId   タスクID
     * @param reportId 帳票ID
     * @param itemId   帳票項目ID
     * @return オプション値リスト
     */
    public List<OptionValue> fetchOptionValue(String taskId, String reportId,
                                              String itemId) {
        return OptionValue.fetch(taskId, reportId, itemId, mDb);
    }

    /** 保存されているユーザグループを取得します。 */
    public Cursor fetchGroup() {
        return fetchGroup(mDb);
    }

    /** 保存されているユーザグループを取得します。 */
    static Cursor fetchGroup(SQLiteDatabase db) {
        // No filter, ordered by group name.
        return Table.GROUPS.fetch(db, (String) null, Group.Column.KEY_GROUP_NAME.getName());
    }

    public Group fetchGroup(long rowId) {
        return Group.fetch(mDb, rowId);
    }

    /** グループIDに対応するユーザグループを取得します。 */
    public Group fetchGroup(String groupId) {
        return Group.fetch(mDb, groupId);
    }

    /** 指定したグループのユーザを取得します。 */
    public Cursor fetchUserByGroupId(String groupId) {
        return rawQuery(USER_BY_GROUP_ID, groupId);
    }

    public User fetchUser(String userId) {
        return User.fetch(userId, mDb);
    }

    /** 指定したグループの場所を取得します。 */
    public Cursor fetchPlaceByGroupId(String groupId) {
        return rawQuery(PLACE_BY_GROUP_ID, groupId);
    }

    /** 指定したグループの場所をフォルダの階層構造を含めて取得します。 */
    public Cursor fetchPlaceWithFolderByGroupId(String groupId) {
        return rawQuery(PLACE_WITH_FOLDER_BY_GROUP_ID, groupId);
    }

    /** 指定したフォルダの場所を取得します。 */
    public Cursor fetchPlaceByFolderId(String folderId) {
        return rawQuery(PLACE_BY_FOLDER_ID, folderId);
    }

    /** 指定したグループのフォルダに属さない場所を取得します。 */
    public Cursor fetchPlaceHasNoFolderByGroupId(String groupId) {
        return rawQuery(PLACE_HAS_NO_FOLDER_BY_GROUP_ID, groupId);
    }

    /** 指定したグループのテンプレートを取得します。 */
    public Cursor fetchTemplateByGroupId(String groupId) {
        return rawQuery(TEMPLATE_BY_GROUP_ID, groupId);
    }

    /** タスクを割り当て可能なユーザグループを取得します。 */
    public Cursor fetchUsableGroup() {
        return rawQuery(USABLE_GROUP, null);
    }

    /** タスクを割り当て可能なユーザグループを取得します。 */
    public Cursor fetchUsableGroupRelatedByUserId(String userId) {
        return rawQuery(USABLE_GROUP_RELATED_BY_USER_ID, userId);
    }

    /** 利用中のユーザグループを取得します。 */
    public Cursor fetchUsedGroup() {
        return rawQuery(USED_GROUP, null);
    }

    private Cursor rawQuery(String query, String selectionArgs) {
        log(query, selectionArgs);
        // Binds a single argument. With null nothing is bound, so the query must contain no "?".
        return mDb.rawQuery(query,
                selectionArgs == null ? null : new String[]{selectionArgs});
    }

    static String log(String query, String selectionArgs) {
        return selectionArgs == null ? log(query) : query;
    }

    static String log(String query) {
        return query;
    }

    static void log(String message, Exception e) {
    }

    /** Userテーブルのデータを取得します。 */
    public Cursor fetchUser() {
        return Table.USERS.fetch(mDb);
    }

    /** 指定したタスクと帳票フォーマットの一時ファイル情報を取得します。 */
    public ExtFile fetchExtFile(String taskId, String formatId) {
        return ExtFile.fetch(mDb, taskId, formatId);
    }

    /** 一時ファイル情報を更新します。 */
    public void update(ExtFile extFile) {

        // Extension files are keyed by task and format ID: update when a row exists, insert
        // otherwise.
        ExtFile updateTarget = ExtFile.fetch(mDb, extFile.getTaskId(),
                extFile.getFormatId());
        if (updateTarget != null) {
            extFile.update(mDb);
        } else {
            Table.EXT_FILES.insert(mDb, extFile);
        }
    }

    /** 指定した日付の状態を取得します。 */
    public DateStatus fetchDateStatus(CharSequence date) {
        return DateStatus.fetch(mDb, date);
    }

    /** 指定したタスクに報告があるかどうかを更新します。 */
    private DbStatusCode updateHasReport(String taskId, boolean hasReport) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            Task.updateHasReport(mDb, taskId, hasReport);

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update hasReport", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * タスクに情報を含めて更新しますが、参照タスク情報は更新しません。
     */
    public DbStatusCode updateTask(Task task) {
        return updateTask(task, true);
    }

    /**
     * タスクに情報を含めて更新する。
     */
    private DbStatusCode updateTask(Task task, boolean updateReferenceTaskInfoFlg) {
        DbStatusCode statusCode;

        mDb.beginTransaction();
        try {
            Task updateTarget = Task.fetchByTaskId(mDb, task.getTaskId());
            updateTask(task, updateTarget, true, updateReferenceTaskInfoFlg);

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update task", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * 過去参照タスク情報のみ更新する。
     */
    public DbStatusCode updateTaskPastReferenceTaskInfo(String taskId, String templateId, String templateVersion) {
        DbStatusCode statusCode;

        Task updateTarget = Task.fetchByTaskId(mDb, taskId);
        if (updateTarget != null) {
            // The stored value is "templateId_version", e.g. "T1_3". A missing or empty part
            // stores "".
            if (templateId != null && !templateId.isEmpty() && templateVersion != null && !templateVersion.isEmpty()) {
                updateTarget.setPastReferenceTaskInfo(templateId + "_" + templateVersion);
            } else {
                updateTarget.setPastReferenceTaskInfo("");
            }

            // Passing false keeps the past-reference task ID branch from running for this write.
            return updateTask(updateTarget, false);
        } else {
            // 更新対象なし
            statusCode = DbStatusCode.OTHER;
        }

        return statusCode;
    }

    private void updateTask(Task task, Task updateTarget,
                            boolean includePastReferenceTask) throws SQLException {
        updateTask(task, updateTarget, includePastReferenceTask, true);
    }

    private void updateTask(Task task, Task updateTarget,
                            boolean includePastReferenceTask, boolean updateReferenceTaskInfoFlg) throws SQLException {

        if (updateTarget == null) {
            Table.TASKS.insert(mDb, task);

            if (includePastReferenceTask) {
                DateStatus.update(mDb, task);
            }
        } else {
            // An existing past-reference task ID in the database is carried over to the incoming
            // task.
            if (!updateTarget.getPastReferenceTaskId().isEmpty() && updateReferenceTaskInfoFlg) {
                // 既存タスクに過去参照タスクIDがある場合、DBのデータを引き継ぐ
                task.setPastReferenceTaskId(updateTarget.getPastReferenceTaskId());
            }

            task.update(mDb);

            if (includePastReferenceTask) {
                // The old and new dates are both refreshed, because the update may move the task
                // to another day.
                DateStatus.update(mDb, updateTarget.getDateSlash());
                DateStatus.update(mDb, task.getDateSlash());
            }
        }
    }

    private DbStatusCode updateTaskId(String taskId, Task task) {

        Task.Status retStatus = task.getStatus();
        DbStatusCode statusCode;

        String oldTaskId = task.getTaskId();
        mDb.beginTransaction();
        try {
            // Rows that point at the task are moved to the new ID first. The task row itself is
            // renamed last, in the same transaction.
            Table.REPORTS.updateTaskId(mDb, oldTaskId, taskId);
            Table.OPTION_VALUES.updateTaskId(mDb, oldTaskId, taskId);
            Table.FORMS.updateTaskId(mDb, oldTaskId, taskId);

            // A top-level report ID equals its task ID, so report, option value and form IDs are
            // renamed with the task ID too.
            Report.updateReportId(mDb, taskId, oldTaskId);
            OptionValue.updateReportId(mDb, taskId, oldTaskId);
            Form.updateReportId(mDb, taskId, oldTaskId);
            Form.updateParentReportId(mDb, taskId, oldTaskId);

            // A ready new task stays ready after registration. Any other status becomes
            // NEW_TASK_REGISTERED.
            if (retStatus.equals(Task.Status.READY_NEW_TASK)) {
                task.setStatus(Task.Status.READY_NEW_TASK_REGISTERED);
            } else {
                task.setStatus(Task.Status.NEW_TASK_REGISTERED);
            }
            task.updateTaskId(mDb, taskId);

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            // The database change is rolled back, so the in-memory status and ID are put back to
            // match it.
            task.setStatus(retStatus);
            task.setTaskId(oldTaskId);
            log("update task ID", e);
            statusCode = DbStatusCode.getInstance(e.getClass());

        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    private StatusCode updateTaskId(Client.Response response, Task task) {

        if (!response.isOK()) {
            return response.getStatusCode();
        }

        // Only the first ID in the response is used.
        List<String> taskIds = Task.parseTaskIds(response.getXml());
        if (!taskIds.isEmpty()) {
            String taskId = taskIds.get(0);
            if (taskId.length() > 0) {
                StatusCode retStatusCode = SAStatus.OK;
                // A non-negative ID clears the pending entry for the task, and a negative one
                // leaves it queued.
                if (Long.parseLong(taskId) >= 0) {
                    deletePendingTask(task.getTaskId());
                }
                // Only "N"-prefixed IDs are rewritten to the server ID. Any other task is left as
                // it is.
                if (task.getTaskId().startsWith("N")) {
                    retStatusCode = updateTaskId(taskId, task);
                    // If renaming fails, the local task is deleted under its old ID.
                    if (!retStatusCode.isOK()) {
                        deleteTask(task);
                    }
                    task.setTaskId(taskId);
                }
                return retStatusCode;
            }
        }

        // An empty ID list or an empty first ID counts as failure: the task is deleted and ERROR
        // is returned.
        deleteTask(task);
        return SAStatus.ERROR;
    }

    private StatusCode updateTaskIds(Client.Response response, List<Task> tasks) {

        if (!response.isOK()) {
            return response.getStatusCode();
        }

        List<String> taskIds = Task.parseTaskIds(response.getXml());
        int idCount = taskIds.size();
        int index = 0;
        StatusCode retStatusCode = SAStatus.OK;
        // IDs are paired with tasks by position. Tasks beyond the number of returned IDs are left
        // unchanged.
        for (Task task : tasks) {
            String taskId;
            if (idCount <= index) {
                break;
            } else {
                taskId = taskIds.get(index);
                if (taskId.length() == 0) {
                    // エラー
                    retStatusCode = SAStatus.ERROR;
                } else if (Long.parseLong(taskId) >= 0) {
                    // 新規報告登録済
                    deletePendingTask(task.getTaskId());
                }
            }
            if (taskId.length() > 0 && task.getTaskId().startsWith("N")) {
                StatusCode statusCode = updateTaskId(taskId, task);
                if (!statusCode.isOK()) {
                    retStatusCode = statusCode;
                }
            }
            index++;
        }
        return retStatusCode;
    }

    public StatusCode updateReportId(Client.Response response, Form form) {

        if (!response.isOK()) {
            return response.getStatusCode();
        }

        List<String> taskIds = Task.parseTaskIds(response.getXml());
        if (!taskIds.isEmpty()) {
            String formTaskId = taskIds.get(0);
            if (formTaskId.length() > 0) {
                StatusCode retStatusCode = SAStatus.OK;
                if (form.getReportId().startsWith("N")) {
                    retStatusCode = updateReportId(formTaskId, form);
                    if (!retStatusCode.isOK()) {
                        Form.delete(mDb, form.getReportId());
                    }
                }
                return retStatusCode;
            }
        }

        // 以下はエラー処理
        Form.delete(mDb, form.getReportId());
        return SAStatus.ERROR;
    }

    public StatusCode updateReportId(String reportId, Form form) {

        Task.Status retStatus = form.getStatus();
        DbStatusCode statusCode;

        mDb.beginTransaction();
        try {
            String oldReportId = form.getReportId();

            // Runs before the rename. It looks up the parent row through the form's parent fields,
            // which the rename does not touch.
            updateReportTemplateValue(reportId, form);

            Report.updateReportId(mDb, reportId, oldReportId);
            OptionValue.updateReportId(mDb, reportId, oldReportId);
            ReportEditStatus.updateReportId(mDb, reportId, oldReportId);
            Form.updateReportId(mDb, reportId, oldReportId);
            Form.updateParentReportId(mDb, reportId, oldReportId);

            // Both ready states become READY_NEW_TASK_REGISTERED, and every other status becomes
            // NEW_TASK_REGISTERED.
            if (retStatus.equals(Task.Status.READY_NEW_TASK)
                    || retStatus.equals(Task.Status.READY_NEW_TASK_REGISTERED)) {
                form.setStatus(Task.Status.READY_NEW_TASK_REGISTERED);
            } else {
                form.setStatus(Task.Status.NEW_TASK_REGISTERED);
            }
            form.setReprotId(reportId);

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            form.setStatus(retStatus);
            log("update task ID", e);
            statusCode = DbStatusCode.getInstance(e.getClass());

        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    private void updateReportTemplateValue(String reportId, Form form) {
        try {
            long rowId = Report.getRowId(mDb, form.getTaskId(), form
                    .getParentReportId(), form.getParentItemId(), (int) form
                    .getParentOrder());
            // A form with no parent row, such as a top-level form, leaves no parent text to
            // update.
            if (rowId < 0) {
                return;
            }
            Report templateReport = Report.fetch(mDb, rowId);
            // The parent row's text is rebuilt as "newReportId,isReady" so it points at the
            // renamed child.
            templateReport.setText(SAUtils.createReportValue(reportId,
                    SAUtils.isReady(mContext, form, this)));
            insertReport(templateReport);
        } catch (Exception e) {
            // Exceptions, including the IOException from isReady, are rethrown unchecked instead
            // of becoming a status code.
            throw new RuntimeException(e);
        }
    }

    public void deleteReportedTask(String taskId) {
        List<String> taskIds = new ArrayList<String>();
        taskIds.add(taskId);
        deleteReports(taskIds);
    }

    /** 完了したタスクと一時保存したファイルを削除します。 */
    public void deleteComplateTasks() {
        deleteReports(fetchComplateTasks());
        deleteFiles(fetchExtFiles());
    }

    /** 完了したタスクを取得します。 */
    private List<String> fetchComplateTasks() {
        List<String> taskIds = new ArrayList<>();
        // Only END tasks that have a report are cleaned.
        Cursor cursor = fetchTaskByStatus(new Task.Status[]{Task.Status.END});

        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (!Task.hasReport(cursor)) {
                    continue;
                }
                taskIds.add(Task.getTaskId(cursor));
            }
        }
        cursor.close();
        return taskIds;
    }

    private void deleteReports(List<String> taskIds) {
        // Each task runs in its own transactions, so a failure leaves earlier tasks cleaned.
        for (String taskId : taskIds) {
            deleteReport(taskId);
            updateHasReport(taskId, false);
            deletePendingTask(taskId);
            deleteReportEditStatus(taskId);
        }
    }

    private List<ExtFile> fetchExtFiles() {
        List<ExtFile> extFiles = new ArrayList<>();
        Cursor cursor = ExtFile.fetch(mDb);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                extFiles.add(ExtFile.retrieve(cursor));
            }
        }
        cursor.close();
        return extFiles;
    }

    private void deleteFiles(List<ExtFile> extFiles) {
        for (ExtFile extFile : extFiles) {
            File file = new File(extFile.getPath());
            // The row is removed even if the file delete fails.
            file.delete();
            extFile.delete(mDb);
        }
    }

    /** 指定した日付のstatusを取得します。 */
    public Update getUpdateDate(String date) {
        Update updateDate = null;
        try {
            updateDate = Update.get(mDb, date);
        } catch (SQLiteException e) {
            log("get updateDate", e);
        }
        return updateDate;
    }

    /**
     * 指定された画像を返します。
     *
     * @param pictureId 画像ID
     * @return 画像
     */
    public Picture getPicture(String pictureId) {
        Picture picture = null;
        try {
            picture = mPictAdapter.getPicture(pictureId);
        } catch (SQLiteException e) {
            log("get picture", e);
        }
        return picture;
    }

    /**
     * 指定された音声を返します。
     *
     * @param voiceId 音声ID
     * @return 音声
     */
    public Voice getVoice(String voiceId) {
        Voice voice = null;
        try {
            voice = mVoiceAdapter.getVoice(voiceId);
        } catch (SQLiteException e) {
            log("get voice", e);
        }
        return voice;
    }

    /** 指定された一時画像を返します。 */
    public Picture getTemporaryPicture(String pictureId) {
        Picture picture = null;
        try {
            picture = TemporaryPicture.get(mDb, pictureId);
        } catch (SQLiteException e) {
            log("get temporary picture", e);
        }
        return picture;
    }

    /** 指定された一時音声を返します。 */
    public Voice getTemporaryVoice(String voiceId) {
        Voice voice = null;
        try {
            voice = TemporaryVoice.get(mDb, voiceId);
        } catch (SQLiteException e) {
            log("get temporary voice", e);
        }
        return voice;
    }

    /**
     * 期間を指定し、その範囲内のタスクを取得します。
     *
     * @param startDate 開始日
     * @param endDate   終了日
     */
    public StatusCode updateTaskByDateSpan(long startDate, long endDate) {
        String sDate = SAUtils.formatDate(startDate);
        // The end moves to the last moment of its day, so tasks on the end date are included.
        endDate = SAUtils.lastTimeOfDay(endDate);
        String eDate = SAUtils.formatDate(endDate);

        Client.Response response = Client.getTaskList(mContext, sDate, eDate);
        StatusCode statusCode = response.getStatusCode();
        if (!statusCode.isOK()) {
            response.terminate();
            return statusCode;
        }

        Set<String> updateDates = new HashSet<>();
        List<TaskHeader> taskList = Task.parse(response.getXml());
        for (TaskHeader task : taskList) {
            // Span updates never download reports. Only task rows, forms and templates are
            // refreshed.
            statusCode = updateTask(task, false);
            if (!statusCode.isOK()) {
                break;
            }

            String dateSlash = task.getDateSlash();
            // Slashes become hyphens because parse3339 expects a hyphenated date.
            dateSlash = dateSlash.replace("/", "-");
            Time time = new Time();
            time.parse3339(dateSlash);
            Calendar call = Calendar.getInstance();
            call.setTimeInMillis(time.toMillis(true));
            updateDates.add(String.valueOf(DateFormat.format("yyyy/MM/dd", call)));

            // The day before and the day after each task date are refreshed as well. After -1 the
            // call below adds 2, so the net shift is +1. The set keeps each date once.
            call.add(Calendar.DAY_OF_MONTH, -1);
            updateDates.add(String.valueOf(DateFormat.format("yyyy/MM/dd", call)));

            call.add(Calendar.DAY_OF_MONTH, 2);
            updateDates.add(String.valueOf(DateFormat.format("yyyy/MM/dd", call)));
        }
        for (String date : updateDates) {
            StatusCode dateCode = updateDate(date);
            if (statusCode.isOK()) {
                statusCode = dateCode;
            }
            DateStatus.update(mDb, date);
        }
        response.terminate();
        return statusCode;
    }

    /**
     * 指定タスクの日付を取得します。
     *
     * @param date 対象日付
     */
    public StatusCode updateTaskByDate(String date) {
        String queryDate = SAUtils.formatQueryDate(date);

        // Reports are downloaded only when the data-delete setting is off.
        boolean updateReport = !Settings.getDataDelete(mContext);

        Client.Response response = Client.getTaskList(mContext, queryDate);
        StatusCode statusCode = response.getStatusCode();
        if (statusCode.isOK()) {
            List<TaskHeader> taskList = Task.parse(response.getXml());
            for (TaskHeader task : taskList) {
                statusCode = updateTask(task, updateReport);
                if (!statusCode.isOK()) {
                    break;
                }
            }

            if (statusCode.isOK()) {
                StatusCode dateCode = updateDate(date);
                if (statusCode.isOK()) {
                    statusCode = dateCode;
                }
                DateStatus.update(mDb, date);
            }
        }
        response.terminate();

        return statusCode;
    }

    private StatusCode updateTask(TaskHeader task, boolean updateReport) {
        Task updateTask = Task.fetchByTaskId(mDb, task.getTaskId());
        // The status is merged before the delete or insert decision, so forms get the merged
        // status as well.
        updateStatus(task, updateTask);
        if (task.isDeleted()) {
            if (updateTask != null) {
                // A deleted task is removed locally only when a local copy exists.
                StatusCode statusCode = deleteTask(task.getTaskId());
                if (!statusCode.isOK()) {
                    return statusCode;
                }
            }
        } else {
            StatusCode statusCode = insertTask(task, updateTask, updateReport);
            if (!statusCode.isOK()) {
                return statusCode;
            }
        }
        return DbStatusCode.OK;
    }

    private void updateStatus(TaskHeader task, Task updateTask) {
        Task.Status status = task.getStatus();
        // For statuses that are not reported, an existing local status wins over the server's.
        if (!status.isReported()) {
            task.setStatus(getStatus(updateTask, status));

        } else if (status == Task.Status.BACK && updateTask != null
                && updateTask.getStatus() == Task.Status.READY_BACK
                && !isUpdated(task, updateTask)) {
            // A server BACK is kept as local READY_BACK when the server copy is not newer than the
            // local one.
            task.setStatus(Task.Status.READY_BACK);
        }
        updateFormStatus(task);
    }

    private Task.Status getStatus(Task task, Task.Status status) {
        Task.Status retStatus;
        if (task == null) {
            retStatus = status;
        } else {
            retStatus = task.getStatus();
        }
        return retStatus;
    }

    /** 指定したタスクと一致する帳票のステータスを更新します。 */
    private void updateFormStatus(TaskHeader task) {
        Cursor cursor = Form.fetchByTaskId(mDb, task.getTaskId());
        while (cursor.moveToNext()) {
            Form form = Form.retrieve(cursor);
            boolean versionCheck = form
                    .getUpdateDate().compareTo(task.getUpdateDate()) > 0;
            // The task status reaches a form only when the task is not new, the form is not ready,
            // and the task is not END. A form in READY_DONE or READY_DONE_CHILD also needs an
            // update date no newer than the task's. Every form is saved whether or not its status
            // changed.
            if (!task.getStatus().isNew()
                    && !form.getStatus().isReady()
                    && ((form.getStatus() != Task.Status.READY_DONE && form.getStatus() != Task.Status.READY_DONE_CHILD) || !versionCheck)
                    && task.getStatus() != Task.Status.END) {
                form.setStatus(task.getStatus());
            }
            insertForm(form);
        }
        cursor.close();
    }

    /**
     * 指定した日付を更新します。
     *
     * @param date 対象日付
     */
    private StatusCode updateDate(String date) {

        StatusCode retStatus;
        mDb.beginTransaction();
        try {
            Update.set(mDb, date);
            mDb.setTransactionSuccessful();
            retStatus = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update date", e);
            retStatus = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retStatus;
    }

    private StatusCode insertTask(TaskHeader task, Task updateTask,
                                  boolean updateReport) {
        // A task counts as updated when it is missing locally or the server update date is newer.
        boolean isUpdated = isUpdated(task, updateTask);
        mDb.beginTransaction();
        try {
            if (isUpdated) {
                updateTemplate(task);
            }
            // When the task is missing locally, isUpdated is true, so the status comparison is
            // never reached with a null local task.
            if (isUpdated
                    || !task.getStatus().isSame(updateTask.getStatus())) {
                updateTask(task.getTask(), updateTask, false);
            }
            // A change in place details also rewrites the task.
            if (updateTask != null
                    && task.getTask() != null
                    && task.getTask().isChangePlaceInfo(updateTask)) {
                updateTask(task.getTask(), updateTask, false);
            }
            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("insert task", e);
            return DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        // Reports are fetched after the task transaction has committed, in a transaction of their
        // own.
        if (updateReport) {
            boolean localHasReport = (updateTask != null
                    && updateTask.hasReport());
            boolean hasReport = (task.getStatus().isReported()
                    || task.registeredReport()
            );
            // Reports are downloaded when the server has one and the local task does not, or when
            // both have one and the server task is newer.
            if ((hasReport && !localHasReport)) {
                StatusCode statusCode = updateReport(task);
                if (!statusCode.isOK()) {
                    return statusCode;
                }
            } else if (localHasReport && isUpdated) {
                StatusCode statusCode = updateReport(task);
                if (!statusCode.isOK()) {
                    return statusCode;
                }
            }
        }
        return DbStatusCode.OK;
    }

    private boolean isUpdated(TaskHeader task, Task updateTask) {
        // Update dates are compared as strings, so they must share a fixed-width format that sorts
        // in time order.
        return updateTask == null
                || task.getUpdateDate().compareTo(updateTask.getUpdateDate()) > 0;
    }

    private void updateTemplate(TaskHeader task) {
        updateTemplateRecursive(task.getTemplateId(), task
                .getTemplateVersion());
    }

    private void updateTemplateRecursive(String templateId, String version) {

        updateTemplate(templateId, version);

        // 帳票項目に関連する帳票フォーマットも再帰的に更新
        Cursor cursor = ReportItem.fetchTemplateType(mDb, templateId, version);
        // Template-type items pull in their destination templates, recursively, so a task's nested
        // forms have their templates stored.
        while (cursor.moveToNext()) {
            ReportItem item = ReportItem.retrieve(cursor);
            updateTemplateRecursive(item.getDestTemplateId(), item
                    .getDestTemplateVersion());
        }
        cursor.close();
    }

    public StatusCode updateTemplateInTransaction(String templateId, String version) {
        StatusCode retStatus;
        mDb.beginTransaction();
        try {
            updateTemplate(templateId, version);
            mDb.setTransactionSuccessful();
            retStatus = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update template", e);
            retStatus = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retStatus;
    }

    private void updateTemplate(String templateId, String version) throws SQLException {
        long rowId = Template.getRowId(mDb, templateId, version);
        // A template is downloaded only when that ID and version are missing. A stored one is
        // never refreshed here.
        if (rowId < 0) {
            Client.Response response = Client.getTemplate(mContext,
                    templateId, version);
            if (response.isOK()) {
                updateTemplate(mDb, mPictAdapter, response.getXml(), "templateResponse");
                response.terminate();
            }
            response.terminate();
        }
        return;
    }

    public boolean existTemplate(String templateId, String version) {
        if (Template.getRowId(mDb, templateId, version) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 帳票をデータベースに格納する
     *
     * @return ステータスコード
     */
    public DbStatusCode storeFormAndReports(Form form, List<ViewReport> report, boolean includeNoChanged) {
        DbStatusCode retCode = DbStatusCode.OK;

        List<AbstractReport> reports = new ArrayList<AbstractReport>();

        mDb.beginTransaction();
        try {
            for (ViewReport viewReports : report) {
                for (AbstractReport abstractReport : viewReports.getReport()) {

                    // Unless includeNoChanged is set, reports that are neither changed nor
                    // initialized are skipped.
                    if (!includeNoChanged && !abstractReport.isChanged() && !abstractReport.isInitialized()) {
                        continue;
                    }

                    //テンプレートの場合は子帳票を扱う
                    if (abstractReport.getType().isTemplate()) {

                        String ReportId = ((ReportTemplate) abstractReport).getChildReportId();

                        Form format = fetchForm(ReportId);
                        // A view whose only report is a template with no child form is left out
                        // entirely.
                        if (viewReports.getReport().size() == 1 && format == null) {
                            break;
                        }

                        // 一旦レポートを削除しておく
                        doDeleteReport(abstractReport.getTaskId(), abstractReport.getReportId(), abstractReport.getItemId(), abstractReport.getSavedOrder());

                        // The old row was deleted just above. A child form is created only when
                        // none exists for the child report ID.
                        if (format == null) {
                            createChildForm(form, (ReportTemplate) abstractReport);
                        }
                    }

                    // Reports at order 0 are never stored.
                    if (abstractReport.getOrder() == 0) {
                        // 順番が0のものは登録しない
                        continue;
                    } else {
                        // 後で順番に登録する
                        reports.add(abstractReport);
                    }
                }
            }

            // リストの情報をDBに登録する。
            for (AbstractReport abstractReport : reports) {
                // Reports are stored only after the loop, so every delete above runs before any
                // insert.
                retCode = storeReport(abstractReport);
                if (!retCode.isOK()) {
                    // An early return skips setTransactionSuccessful, so the whole store is rolled
                    // back.
                    return retCode;
                }
            }

            form.setHasReport(true);
            retCode = insertForm(form);
            if (!retCode.isOK()) {
                return retCode;
            }

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("update report", e);
            retCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retCode;
    }

    /* 新規帳票を作成する */
    private void createChildForm(Form form, ReportTemplate template) {
        ReportItem item = ReportItem.fetch(mDb, form.getTemplateId(), form
                .getTemplateVersion(), template.getItemId());
        Form newForm = new Form(template.getChildReportId(), item
                .getItemName(), template.getTaskId(), template.getReportId(),
                item.getItemId(), template.getOrder(), item
                .getDestTemplateId(), item.getDestTemplateVersion(),
                Task.Status.NEW_TASK, SAUtils
                .formatDate(System.currentTimeMillis()), false, false);
        insertForm(newForm);
    }

    /* 閲覧帳票をデータベースに登録する */
    private DbStatusCode storeReport(AbstractReport abstractReport) {
        DbStatusCode statusCode;
        // The saved order is taken from the current order before the row is written.
        abstractReport.setSavedOrder(abstractReport.getOrder());
        statusCode = insertReport(abstractReport.getReport());
        if (!statusCode.isOK()) {
            return statusCode;
        }
        for (OptionValue optionValue : abstractReport.getOptionValues()) {
            if (optionValue.isDeleted()) {
                statusCode = deleteOptionValue(optionValue);
            } else {
                statusCode = insertOptionValueIfNotEmpty(optionValue);
            }

            if (!statusCode.isOK()) {
                break;
            }
        }
        return statusCode;
    }

    /**
     * オプション値を削除する。
     */
    private DbStatusCode deleteOptionValue(OptionValue optionValue) {
        long rowId = OptionValue.getRowId(optionValue.getName(),
                optionValue.getTaskId(), optionValue.getReportId(), optionValue
                        .getItemId(), mDb);
        if (rowId >= 0) {
            Table.OPTION_VALUES.delete(mDb, rowId);
        }
        return DbStatusCode.OK;
    }

    private DbStatusCode insertOptionValueIfNotEmpty(OptionValue optionValue) {
        long rowId = OptionValue.getRowId(optionValue.getName(),
                optionValue.getTaskId(), optionValue.getReportId(), optionValue
                        .getItemId(), mDb);
        if (rowId < 0) {
            // A new option value is inserted only when it is non-empty. An existing row is updated
            // even to an empty value.
            if (optionValue.getValue() != null
                    && optionValue.getValue().length() != 0) {
                Table.OPTION_VALUES.insert(mDb, optionValue);
            }
        } else {
            Table.OPTION_VALUES.update(mDb, optionValue, rowId);
        }
        return DbStatusCode.OK;
    }

    private void doDeleteReport(String taskId, String reportId, String itemId,
                                int order) {
        long rowId = Report.getRowId(mDb, taskId, reportId, itemId, order);
        Table.REPORTS.delete(mDb, rowId);

    }

    public DbStatusCode deleteForm(Form form) {
        DbStatusCode statusCode;

        mDb.beginTransaction();
        try {
            doDeleteForm(form);
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete form", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }

        return statusCode;
    }

    private void doDeleteForm(Form form) {
        // Child forms are deleted first, depth first, with their reports and option values.
        Cursor deleteCursor = Form.fetchByParent(mDb, form.getReportId());
        if (deleteCursor != null) {
            if (deleteCursor.getCount() > 0) {
                while (deleteCursor.moveToNext()) {
                    doDeleteForm(Form.retrieve(deleteCursor));
                }
            }
            deleteCursor.close();
        }

        long rowId = Form.getRowId(mDb, form.getReportId());
        Table.FORMS.delete(mDb, rowId);
        doDeleteReportsByReportId(form.getTaskId(), form.getReportId());
        doDeleteOptionValueByReportId(form.getTaskId(), form.getReportId());
    }

    private void doDeleteReportsByReportId(String taskId, String reportId) {
        Cursor cursor = Report.fetch(mDb, taskId, reportId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Report report = Report.retrieve(cursor);
                    if (report.getType().saveAsBlob()) {
                        mPictAdapter.deletePicture(report.getText());
                    }
                    if (report.getType().saveAsVoice()) {
                        mVoiceAdapter.deleteVoice(report.getText());
                    }
                    Table.REPORTS.delete(mDb, Table.getRowId(cursor));
                }
            }

            cursor.close();
        }
    }

    private void doDeleteOptionValueByReportId(String taskId, String reportId) {
        Cursor cursor = OptionValue.fetch(mDb, taskId, reportId);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Table.OPTION_VALUES.delete(mDb, Table.getRowId(cursor));
                }
            }

            cursor.close();
        }
    }

    public StatusCode updateReport(TaskHeader task) {
        ClientLog.i(mContext, "DbAdapter", "報告内容更新", "taskId=" + task.getTaskId());
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            statusCode = updateReportRecursive(task, null);
            // The transaction is committed only when the whole tree succeeded. Any failing status
            // rolls back every change made during the walk.
            if (statusCode.isOK()) {
                mDb.setTransactionSuccessful();
            }
        } catch (SQLiteException e) {
            log("update report", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    private StatusCode updateReportRecursive(TaskHeader task, Form form) {
        // The space check runs before any download at every level, and a shortage stops the walk
        // with a warning.
        if (!SAUtils.hasEnoughSpace(task, form, this, mContext)) {
            return SAStatus.NO_SPACE_WARN;
        }

        StatusCode statusCode = updateReport(task, form);
        if (!statusCode.isOK()) {
            return statusCode;
        }
        String reportId;
        if (form != null) {
            reportId = form.getReportId();
        } else {
            reportId = task.getTaskId();
        }
        Cursor cursor = Form.fetchByParent(mDb, reportId);
        while (cursor.moveToNext()) {
            Form childForm = Form.retrieve(cursor);
            // "N"-prefixed children are skipped, since those are the unregistered ones.
            if (!childForm.getReportId().startsWith("N")) {
                statusCode = updateReportRecursive(task, childForm);
                if (!statusCode.isOK()) {
                    return statusCode;
                }
            }
        }
        cursor.close();
        // The form's status and report flag are written only after all its children succeeded,
        // because a child failure returns before this point.
        if (form != null) {
            try {
                form.setStatus(form.getStatus().getNextStatus(isReady(form),
                        form.isToplevel(), task.getStatus() == Task.Status.END));
                form.setHasReport(true);
                statusCode = insertForm(form);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            if (!statusCode.isOK()) {
                return statusCode;
            }
        }
        return statusCode;
    }

    private StatusCode updateReport(TaskHeader task, Form form) {
        Client.Response response = null;
        try {
            if (form != null) {
                response = Client.getReport(mContext, form.getReportId());
                if (response.isOK()) {
                    //フォーマット取得を行う
                    updateTemplate(form.getTemplateId(), form.getTemplateVersion());

                    StatusCode statusCode = parseReport(response.getXml(), task,
                            form, fetchReportItemAsList(form.getTemplateId(),
                                    form.getTemplateVersion()));
                    if (!statusCode.isOK()) {
                        return statusCode;
                    }
                }
            } else {
                response = Client.getReport(mContext, task.getTaskId());
                if (response.isOK()) {
                    updateTemplate(task.getTemplateId(), task.getTemplateVersion());
                    StatusCode statusCode = parseReport(response.getXml(), task,
                            form, fetchReportItemAsList(task.getTemplateId(),
                                    task.getTemplateVersion()));
                    if (!statusCode.isOK()) {
                        return statusCode;
                    }
                    // Only the top-level pass marks the task as having a report.
                    task.setHasReport(true);
                    statusCode = updateTask(task.getTask());
                    if (!statusCode.isOK()) {
                        return statusCode;
                    }
                }
            }
            // When the server answer is not OK, nothing is parsed and its status is passed back to
            // stop the walk.
            return response.getStatusCode();
        } catch (SQLiteException e) {
            log("update report", e);
            return DbStatusCode.getInstance(e.getClass());
        } finally {
            if (response != null) {
                response.terminate();
            }
        }
    }

    private StatusCode parseReport(XmlPullParser parser, TaskHeader task,
                                   Form form, List<ReportItem> reportItems) {
        StatusCode statusCode;
        try {
            int eventType = parser.getEventType();
            String reportId = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // The taskId tag sets the report ID used for every item that follows it.
                    if (name.equals("taskId")) {
                        reportId = parser.nextText();
                    } else if (name.equals("update")) {
                        if (form != null) {
                            String taskUpdate = task.getUpdateDate();
                            boolean versionCheck = form.getUpdateDate()
                                    .compareTo(taskUpdate) > 0;
                            if (task.getStatus() != Task.Status.END
                                    && versionCheck) {
                                // This break ends parsing and returns OK with nothing stored from
                                // the rest of the document. It happens when the local child form
                                // is newer than the task's update date and the task is not END.
                                break;
                            }
                            // The form takes the task's update date only when parsing goes on.
                            form.setUpdateDate(taskUpdate);
                        } else {
                            String update = parser.nextText();
                            Form insertForm = fetchForm(task.getTaskId());
                            if (insertForm != null
                                    && insertForm.getStatus() == Task.Status.READY_BACK) {
                                // At top level, a local form in READY_BACK that is newer than the
                                // server's update date also stops parsing, so its local content is
                                // not overwritten.
                                boolean versionCheck = insertForm.getUpdateDate()
                                        .compareTo(update) > 0;
                                if (versionCheck) {
                                    break;
                                }
                            }
                        }
                    } else if (name.equals("item")) {
                        statusCode = parseItem(parser, task, reportId,
                                reportItems);
                        if (!statusCode.isOK()) {
                            return statusCode;
                        }
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            log("parse report", e);
            return HttpStatusCode.OTHER_ERROR;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return DbStatusCode.OK;
    }

    private StatusCode parseItem(XmlPullParser parser, TaskHeader task,
                                 String reportId, List<ReportItem> reportItems) {
        StatusCode statusCode;
        try {
            int eventType = parser.getEventType();
            String itemId = "";
            String itemValue = "";
            String childReportId = "";
            String templateId = "";
            String templateVersion = "";
            List<String> reportIds = null;
            boolean isChild = false;
            // Order restarts at 1 for each item, so an item with no order tag is stored at
            // position 1.
            int order = 1;
            ReportItem currentItem = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("itemId")) {
                        itemId = parser.nextText();
                        currentItem = getReportItem(reportItems, itemId);
                        // For template-type items, the stored rows for this item are cleared and
                        // the current child form IDs are captured before any childReport tag is
                        // read. For other types reportIds stays null.
                        if (currentItem != null && currentItem.getType().isTemplate()) {
                            doDeleteReports(reportId, itemId);
                            reportIds = fetchReportIds(reportId, itemId);
                        }
                    } else if (name.equals("itemValue")) {
                        itemValue = parser.nextText();
                    } else if (name.equals("optionValue")) {
                        String optionName = parser.getAttributeValue(
                                null, "name");
                        String value = parser.nextText();
                        // Option values are stored as soon as they are read, under the itemId seen
                        // so far, so they depend on itemId coming first in the item.
                        statusCode = insertOptionValue(new OptionValue(
                                optionName, value, task.getTaskId(), reportId,
                                itemId));
                        if (!statusCode.isOK()) {
                            return statusCode;
                        }
                    } else if (name.equals("reportId")) {
                        childReportId = parser.nextText();
                    } else if (name.equals("order")) {
                        order = Integer.parseInt(parser.nextText());
                    } else if (name.equals("templateId")) {
                        templateId = parser.nextText();
                    } else if (name.equals("templateVersion")) {
                        templateVersion = parser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String endTag = parser.getName();
                    if (endTag.equals("item")) {
                        if (!isChild) {
                            statusCode = insertReport(currentItem, task
                                    .getTaskId(), reportId, itemId, order,
                                    itemValue);
                            if (!statusCode.isOK()) {
                                return statusCode;
                            }
                        } else {
                            // 未登録の子帳票は繰り返し数の範囲内で残し、それ以外は削除する
                            for (String oldChildReportId : reportIds) {
                                Form oldForm = fetchForm(oldChildReportId);
                                // Server children were taken off reportIds at their closing
                                // childReport tags, so what is left here are children the server
                                // did not send. Those whose ID starts with "N" are kept while the
                                // task is not END and the next order stays within the item's
                                // repeat count; every other leftover is deleted with its subtree.
                                // Example: the server sent orders 1 and 2, the repeat count is 4,
                                // and three "N" children remain. They get orders 3 and 4, and the
                                // third would get 5, so it is deleted. The pre-increment only runs
                                // once the first two tests have passed, so skipped children do not
                                // use up positions.
                                if (oldChildReportId.startsWith("N")
                                        && task.getStatus() != Task.Status.END
                                        && ++order <= currentItem.getRepeatCount()) {
                                    // The kept child is renumbered and saved, and a parent row
                                    // pointing at it is written at the new order, because the rows
                                    // for this item were cleared when its itemId was read.
                                    oldForm.setParentOrder(order);
                                    oldForm.resetUpdateOrder();
                                    statusCode = insertForm(oldForm);
                                    if (!statusCode.isOK()) {
                                        return statusCode;
                                    }
                                    String itemFormat = String
                                            .format("%s,%s", oldChildReportId,
                                                    String
                                                            .valueOf(isReady(oldForm)));
                                    statusCode = insertReport(currentItem, task
                                            .getTaskId(), reportId, itemId, order,
                                            itemFormat);
                                    if (!statusCode.isOK()) {
                                        return statusCode;
                                    }
                                } else {
                                    doDeleteForm(oldForm);
                                }
                            }
                        }
                        // Returns at this item's own closing tag, so parseReport's next() resumes
                        // right after the item. Nothing from a later item is consumed here.
                        return DbStatusCode.OK;
                    }
                    if (endTag.equals("childReport")) {
                        Form oldForm = fetchForm(childReportId);
                        // A child the server knows about is removed from the leftover list so the
                        // cleanup at the item's end leaves it alone. "N" IDs stay on the list and
                        // are handled there.
                        if (oldForm != null && !childReportId.startsWith("N")) {
                            reportIds.remove(childReportId);
                        }
                        // The form is rewritten only when its position changed, and
                        // resetUpdateOrder is always paired with that write.
                        if (oldForm != null && oldForm.getParentOrder() != order) {
                            oldForm.setParentOrder(order);
                            oldForm.resetUpdateOrder();
                            statusCode = insertForm(oldForm);
                            if (!statusCode.isOK()) {
                                return statusCode;
                            }
                        }
                        if (oldForm == null) {
                            Form newForm;
                            // Template ID and version sent with the child win when both are
                            // present. Otherwise the child uses the item's destination template.
                            if (!templateId.isEmpty() && !templateVersion.isEmpty()) {
                                newForm = new Form(
                                        childReportId,
                                        currentItem.getItemName(),
                                        task.getTaskId(),
                                        reportId,
                                        itemId,
                                        order, templateId, templateVersion, task
                                        .getStatus(), "", false, false);
                            } else {
                                newForm = new Form(
                                        childReportId,
                                        currentItem.getItemName(),
                                        task.getTaskId(),
                                        reportId,
                                        itemId,
                                        order, currentItem
                                        .getDestTemplateId(), currentItem
                                        .getDestTemplateVersion(), task
                                        .getStatus(), "", false, false);
                            }

                            statusCode = insertForm(newForm);
                            if (!statusCode.isOK()) {
                                return statusCode;
                            }
                            oldForm = newForm;
                        }
                        // The parent row's text is "childReportId,isReady", e.g. "R7,true". The
                        // same format is written for kept unregistered children and by
                        // updateReportTemplateValue.
                        itemValue = String.format("%s,%s", childReportId,
                                String.valueOf(isReady(oldForm)));
                        statusCode = insertReport(currentItem, task.getTaskId(),
                                reportId, itemId, order, itemValue);
                        if (!statusCode.isOK()) {
                            return statusCode;
                        }
                        // After the first childReport, the closing item tag stops inserting a
                        // plain value and runs the leftover cleanup instead.
                        isChild = true;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            log("parse item", e);
            return HttpStatusCode.OTHER_ERROR;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return DbStatusCode.OK;
    }

    private List<String> fetchReportIds(String reportId, String itemId) {
        List<String> reportIds = new ArrayList<String>();
        Cursor cursor = Form.fetchByParent(mDb, reportId, itemId);
        while (cursor.moveToNext()) {
            reportIds.add(Form.getReportId(cursor));
        }
        cursor.close();
        return reportIds;
    }

    private void doDeleteReports(String taskId, String itemId) {
        Report.deleteReport(mDb, taskId, itemId);
    }

    private StatusCode insertReport(ReportItem item, String taskId,
                                    String reportId, String itemId, int order, String text) {
        if (item != null) {
            Report report;
            if (item.getType().saveAsBlob()) {
                report = new Report(new Picture(reportId, itemId,
                        BlobValue.decode(text), ""), taskId, reportId, itemId,
                        order, item.getType(), item.isRequired(), item.isRequiredMiddle(),item.getWidth(), item
                        .getHeight());

            } else if (item.getType().saveAsVoice()) {
                report = new Report(new Voice(reportId, itemId,
                        BlobValue.decode(text), ""), taskId, reportId, itemId,
                        order, item.getType(), item.isRequired(), item.isRequiredMiddle(),item.getWidth(), item
                        .getHeight());

            } else {
                report = new Report(text, taskId, reportId, itemId, order, item
                        .getType(), item.isRequired(), item.isRequiredMiddle(),item.getWidth(), item
                        .getHeight());
            }

            StatusCode statusCode = insertReport(report);
            if (!statusCode.isOK()) {
                return statusCode;
            }
        }
        return DbStatusCode.OK;
    }

    private ReportItem getReportItem(List<ReportItem> reportItems,
                                     String itemId) {
        for (ReportItem item : reportItems) {
            if (item.getItemId().equals(itemId)) {
                return item;
            }
        }
        return null;
    }

    public DbStatusCode deleteTask(Task task) {
        DbStatusCode statusCode = deleteTask(task.getTaskId());
        if (statusCode.isOK()) {
            DateStatus.update(mDb, task.getDateSlash());
        }
        return statusCode;
    }

    private DbStatusCode deleteTask(String taskId) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            // Reports and forms are removed only when the task row was actually deleted.
            if (Task.delete(mDb, taskId)) {
                doDeleteReports(taskId);
                doDeleteForms(taskId);
            }
            mDb.setTransactionSuccessful();

            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete task", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }

        return statusCode;
    }

    private void doDeleteReports(String taskId) {
        Cursor deleteCursor = Report.fetchByTaskId(mDb, taskId);
        if (deleteCursor != null) {
            if (deleteCursor.getCount() > 0) {
                while (deleteCursor.moveToNext()) {
                    Report report = Report.retrieve(deleteCursor);
                    if (report.getType().saveAsBlob()) {
                        mPictAdapter.deletePicture(report.getText());
                    }
                    if (report.getType().saveAsVoice()) {
                        mVoiceAdapter.deleteVoice(report.getText());
                    }
                    Table.REPORTS.delete(mDb, Table.getRowId(deleteCursor));
                }
            }

            deleteCursor.close();
        }
        Table.OPTION_VALUES.deleteByTaskId(mDb, taskId);
    }

    private void doDeleteForms(String taskId) {
        Cursor deleteCursor = Form.fetchByTaskId(mDb, taskId);
        while (deleteCursor.moveToNext()) {
            Form.delete(mDb, Form.getReportId(deleteCursor));
        }
        deleteCursor.close();
    }

    private DbStatusCode deleteReport(String taskId) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            doDeleteReports(taskId);
            doDeleteForms(taskId);
            mDb.setTransactionSuccessful();

            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete report", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }

        return statusCode;
    }

    public DbStatusCode deleteReports(String taskId) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            doDeleteReports(taskId);

            Task task = Task.fetchByTaskId(mDb, taskId);
            if (task != null) {
                Task.Status status = task.getStatus();
                // Removing reports takes each READY state back to its non-ready counterpart. Other
                // statuses are kept.
                if (status == Task.Status.READY_NEW_TASK_REGISTERED) {
                    status = Task.Status.NEW_TASK_REGISTERED;
                } else if (status == Task.Status.READY_NEW_TASK) {
                    status = Task.Status.NEW_TASK;
                } else if (status == Task.Status.READY_NEW) {
                    status = Task.Status.NEW;
                }
                task.setStatus(status);
                task.update(mDb);
            }

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete reports", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    static void updateTemplate(SQLiteDatabase db, DbAdapterPicture pictAdapter, XmlPullParser parser, String rootTag) throws SQLException {
        Template template;
        try {
            template = Template.parse(parser, rootTag, db, pictAdapter);
            if (template == null)
                return;

            long rowId = Template.getRowId(db, template.getTemplateId(),
                    template.getTemplateVersion());
            if (rowId < 0) {
                insert(db, template);
            } else {
                Table.TEMPLATES.update(db, template, rowId);
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static long insert(SQLiteDatabase db, Template template) {
        long rowId = Template.getRowId(db, template.getTemplateId(), template
                .getTemplateVersion());
        if (rowId < 0) {
            return Table.TEMPLATES.insert(db, template);
        } else {
            Table.TEMPLATES.update(db, template, rowId);
            return rowId;
        }
    }

    public StatusCode resetUserGroupRelation() {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.USER_GROUP_RELATIONS.drop(mDb);
            Table.USER_GROUP_RELATIONS.create(mDb);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("reset user group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode updateUserGroupRelation(UserGroupRelation relation) {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.USER_GROUP_RELATIONS.insert(mDb, relation);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("update user group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode resetPlaceGroupRelation() {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.PLACE_GROUP_RELATIONS.drop(mDb);
            Table.PLACE_GROUP_RELATIONS.create(mDb);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("reset place group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode updatePlaceGroupRelation(PlaceGroupRelation relation) {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.PLACE_GROUP_RELATIONS.insert(mDb, relation);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("update place group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode resetTemplateGroupRelation() {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.TEMPLATE_GROUP_RELATIONS.drop(mDb);
            Table.TEMPLATE_GROUP_RELATIONS.create(mDb);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("reset template group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode updateTemplateGroupRelation(
            TemplateGroupRelation relation) {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.TEMPLATE_GROUP_RELATIONS.insert(mDb, relation);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("update template group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode insertReport(Report report) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            long rowId = Report.getRowId(mDb, report.getTaskId(), report
                    .getReportId(), report.getItemId(), report.getOrder());
            // Reports are keyed by task, report, item and order. The same key updates the row in
            // place.
            if (rowId < 0) {
                if (report.getType().saveAsBlob()) {
                    Picture picture = report.getPicture();
                    // ABORT is returned inside the transaction without marking it successful, so
                    // it rolls back. Called inside an outer transaction, it makes the outer one
                    // roll back too.
                    if (picture == null || -1 == mPictAdapter.insert(picture)) {
                        return DbStatusCode.ABORT;
                    }
                }
                if (report.getType().saveAsVoice()) {
                    Voice voice = report.getVoice();
                    if (voice == null || -1 == mVoiceAdapter.insert(voice)) {
                        return DbStatusCode.ABORT;
                    }
                }
                Table.REPORTS.insert(mDb, report);
            } else {
                if (report.getType().saveAsBlob()) {
                    mPictAdapter.update(report.getPicture());
                }
                if (report.getType().saveAsVoice()) {
                    mVoiceAdapter.update(report.getVoice());
                }
                Table.REPORTS.update(mDb, report, rowId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert report", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode insertOptionValue(OptionValue optionValue) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            long rowId = OptionValue.getRowId(optionValue.getName(),
                    optionValue.getTaskId(), optionValue.getReportId(),
                    optionValue.getItemId(), mDb);
            if (rowId < 0) {
                Table.OPTION_VALUES.insert(mDb, optionValue);
            } else {
                Table.OPTION_VALUES.update(mDb, optionValue, rowId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert option value", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode insertForm(Form form) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            // Forms are keyed by report ID alone.
            long rowId = Form.getRowId(mDb, form.getReportId());
            if (rowId < 0) {
                Table.FORMS.insert(mDb, form);
            } else {
                Table.FORMS.update(mDb, form, rowId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert form", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public Form fetchForm(String reportId) {
        long rowId = Form.getRowId(mDb, reportId);
        // Returns null when no form has this report ID.
        return rowId < 0 ? null : Form.fetch(mDb, rowId);
    }

    public Form fetchForm(String parentReportId, String parentItemId, int parentOrder) {
        long rowId = Form.getRowId(mDb, parentReportId, parentItemId, parentOrder);
        return rowId < 0 ? null : Form.fetch(mDb, rowId);
    }

    public Cursor fetchFormByParent(String parentReportId) {
        return Form.fetchByParent(mDb, parentReportId);
    }

    public Cursor fetchFormByTaskId(String taskId) {
        return Form.fetchByTaskId(mDb, taskId);
    }

    public PendingTask fetchPendingTask(String taskId) {
        PendingTask pendingTask = null;
        Cursor cursor = Table.PENDING_TASKS.fetchByTaskId(mDb, taskId);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                pendingTask = PendingTask.retrieve(cursor);
            }
            cursor.close();
        }
        return pendingTask;
    }

    public DbStatusCode insertPendingTask(PendingTask pendingTask) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.PENDING_TASKS.insert(mDb, pendingTask);
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert pending task", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode deletePendingTask(String taskId) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.PENDING_TASKS.deleteByTaskId(mDb, taskId);
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert pending task", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode removePendingTasksDeleted() {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            // Only DELETE entries are removed. REGISTER entries are cleared when the server
            // returns an ID for the task.
            Table.PENDING_TASKS.delete(mDb, PendingTask.Column.KEY_TYPE, PendingTask.Type.DELETE.getValue());
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("remove pending task deleted", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public StatusCode syncPendingTasks(Activity activity) {
        StatusCode retStatusCode = SAStatus.OK;
        List<Task> tasks;
        List<String> taskIds;
        Cursor cursor = Table.PENDING_TASKS.fetch(mDb);
        if (cursor != null) {
            tasks = new LinkedList<Task>();
            taskIds = new LinkedList<String>();
            while (cursor.moveToNext()) {
                PendingTask pendingTask = PendingTask.retrieve(cursor);
                Task task;
                switch (pendingTask.getType()) {
                    case REGISTER:
                        ClientLog.i(activity, "DbAdapter", "同期待ちタスク(新規)同期", "taskId=" + pendingTask.getTaskId());
                        task = Task.fetchByTaskId(mDb, pendingTask.getTaskId());
                        // A REGISTER entry whose task no longer exists is skipped and stays
                        // queued.
                        if (task == null) {
                            continue;
                        }
                        task.setSavedUpdateDate(pendingTask.getTimestamp());
                        tasks.add(task);
                        break;
                    case DELETE:
                        ClientLog.i(activity, "DbAdapter", "同期待ちタスク(削除)同期", "taskId=" + pendingTask.getTaskId());
                        taskIds.add(pendingTask.getTaskId());
                        break;
                }
            }
            cursor.close();
            retStatusCode = Client.syncPendingTasks(activity, tasks, taskIds);
            // DELETE entries are dropped only after the server accepted the sync.
            if (retStatusCode.isOK()) {
                removePendingTasksDeleted();
            }
        }
        return retStatusCode;
    }

    public List<Header> getUnreportedPicsVoicesInExtDb() {
        if (!mPictAdapter.hasExtDb() && !mVoiceAdapter.hasExtDb()) {
            return Collections.emptyList();
        }
        Cursor cursor = Task.fetch(mDb);
        if (cursor == null) {
            return Collections.emptyList();
        }
        List<Header> unreportedTasks = new LinkedList<Header>();
        while (cursor.moveToNext()) {
            if (Task.isUnreported(cursor)
                    && inExtDb(Task.getTaskId(cursor))) {
                unreportedTasks.add(new Header(Task.getTaskId(cursor),
                        Task.getTaskName(cursor)));
            }
        }
        cursor.close();
        return unreportedTasks;
    }

    private boolean inExtDb(String taskId) {
        Cursor cursor = Report.fetchByTaskId(mDb, taskId);
        if (cursor == null) {
            return false;
        }
        boolean result = false;
        while (cursor.moveToNext()) {
            Report report = Report.retrieve(cursor);
            // && binds tighter than ||, so this reads as (picture in the external picture DB) or
            // (voice in the external voice DB).
            if (report.getType().saveAsBlob()
                    && mPictAdapter.inExtDb(report.getText())
                    || report.getType().saveAsVoice()
                    && mVoiceAdapter.inExtDb(report.getText())
                    ) {
                result = true;
                break;
            }
        }
        cursor.close();
        return result;
    }

    /** 外部DBの画像を初期化します。 */
    public void clearExtDb() {
        // Report flags are cleared before the external data is wiped, because inExtDb needs that
        // data to find the affected tasks.
        prepareInitExtDb();
        initExtDb();
    }

    /** hasReportを更新する */
    private void prepareInitExtDb() {
        if (!mPictAdapter.hasExtDb() && !mVoiceAdapter.hasExtDb()) {
            return;
        }
        Cursor cursor = Task.fetch(mDb);
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            String taskId = Task.getTaskId(cursor);
            if (inExtDb(taskId)) {
                // With hasReport cleared, the next sync downloads the report again whenever the
                // server reports one.
                updateHasReport(taskId, false);
            }
        }
        cursor.close();
    }

    public void deleteOldData(String date) {
        int monthsOld = Settings.getStoreMonth(mContext);
        // A storage period of 0 turns deletion off.
        if (monthsOld == 0) {
            return;
        }
        Cursor cursor = Task.fetchBefore(mDb, SAUtils.getDeadline(monthsOld));
        if (cursor == null) {
            return;
        }

        Set<String> deletedDateSlashs = new HashSet<>();
        while (cursor.moveToNext()) {
            Task task = Task.retrieve(cursor);
            // Tasks that match the given date are kept.
            if (notDelete(task, date)) {
                continue;
            }
            deleteTask(task.getTaskId());
            deletedDateSlashs.add(task.getDateSlash());

            Template tempalte = Template.fetch(mDb, task.getTemplateId(), task.getTemplateVersion());
            if (tempalte == null || tempalte.getFormatId() == null) {
                continue;
            } else {
                ExtFile extFile = ExtFile.fetch(mDb, task.getTaskId(), tempalte.getFormatId());
                if (extFile != null) {
                    File file = new File(extFile.getPath());
                    file.delete();
                    extFile.delete(mDb);
                }
            }
        }
        cursor.close();
        // Date status is recomputed once per affected date, after all deletions.
        for (String dateSlash : deletedDateSlashs) {
            DateStatus.update(mDb, dateSlash);
        }
    }

    private boolean notDelete(Task task, String date) {
        // A value of up to two characters is compared with the second slash-separated field of the
        // task date. A longer value must equal the whole date.
        if (date.length() <= 2) {
            String taskDay = task.getDateSlash().split("/")[1];
            return date.equals(taskDay);
        } else {
            String taskDate = task.getDateSlash();
            return date.equals(taskDate);
        }
    }

    public boolean deleteOldTask(String date) {
        Cursor cursor = Task.fetchBeforeWithoutNewTask(mDb, date);
        if (cursor == null) {
            return false;
        }

        String dateSlash = null;
        String currentDateSlash;
        while (cursor.moveToNext()) {
            Task task = Task.retrieve(cursor);
            currentDateSlash = task.getDateSlash();
            if (dateSlash == null) {
                dateSlash = currentDateSlash;
            } else if (!dateSlash.equals(currentDateSlash)) {
                break;
            }
            deleteTask(task.getTaskId());
        }
        cursor.close();
        if (dateSlash == null) {
            return false;
        }
        DateStatus.update(mDb, dateSlash);
        return true;
    }

    /**
     * タスクの所属するユーザグループとユーザが関連していない場合、タスクを削除する。
     *
     * @param activity 同期に使用するアクティビティ
     */
    public void deleteTaskByNonRelatedGroups(Activity activity) {
        // 保持しているユーザグループIDのリストにタスクに割り当てられているユーザグループIDを設定する。
        String userId = Settings.getUserID(mContext);
        if (TextUtils.isEmpty(userId)) {
            // ユーザIDがなければ何もせずに返す
            return;
        }
        List<String> groupIds = new LinkedList<String>();
        Cursor cursor = fetchUsedGroup();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                groupIds.add(Task.getGroupId(cursor));
            }
            cursor.close();
        }
        // ユーザと関連のあるユーザグループを除外する。
        cursor = fetchUsableGroupRelatedByUserId(userId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // USED_GROUP is distinct, so each group ID appears once and one removal takes it
                // off the list.
                groupIds.remove(Group.getGroupIdByCursor(cursor));
            }
            cursor.close();
        }
        Set<String> dateSlashs = new HashSet<String>();
        boolean doSync = false;
        for (String groupId : groupIds) {
            // グループに属するタスクを取得
            Cursor taskCursor = Task.fetchByGroupId(mDb, groupId);
            if (taskCursor == null) {
                continue;
            }
            while (taskCursor.moveToNext()) {
                Task task = Task.retrieve(taskCursor);
                String taskId = task.getTaskId();
                Task.Status status = task.getStatus();
                String dateSlash = task.getDateSlash();
                deleteTask(taskId);
                deletePendingTask(taskId);
                // Registered tasks are queued as server deletes, and the sync runs once at the
                // end.
                if (status.isRegistered()) {
                    insertPendingTask(new PendingTask(taskId,
                            PendingTask.Type.DELETE, ""));
                    doSync = true;
                }
                dateSlashs.add(dateSlash);
            }
            taskCursor.close();
        }
        // 日付ステータス更新
        for (String dateSlash : dateSlashs) {
            updateDate(dateSlash);
            DateStatus.update(mDb, dateSlash);
        }

        if (doSync) {
            syncPendingTasks(activity);
        }
    }

    public void init() {
        // A database that was opened through the fallback is deleted together with the picture and
        // voice files, then opened again. close() cleared mDbHelper, so open() builds new helpers
        // with mPassword.
        if (!mDbHelper.isEncrypted()) {
            close();
            mContext.getDatabasePath(DATABASE_NAME).delete();
            mContext.getDatabasePath("sapicture")
                    .delete();
            mContext.getDatabasePath("savoice").delete();
            open();
        }
        // Every table is then dropped and created, and the new-task setting is cleared.
        if (mDbHelper != null) {
            mDbHelper.init(mDb);
        }
        if (mPictAdapter != null) {
            mPictAdapter.init();
        }
        if (mVoiceAdapter != null) {
            mVoiceAdapter.init();
        }
    }

    public void initExtDb() {
        if (mPictAdapter != null) {
            mPictAdapter.initExtDb();
        }
        if (mVoiceAdapter != null) {
            mVoiceAdapter.initExtDb();
        }
    }

    public void close() {
        // Clearing the fields lets open() and init() create new helpers afterwards.
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
            mDb = null;
        }
        if (mPictAdapter != null) {
            mPictAdapter.close();
            mPictAdapter = null;
        }
        if (mVoiceAdapter != null) {
            mVoiceAdapter.close();
            mVoiceAdapter = null;
        }
    }

    /** 画像・音声フィールドのDB保存領域を切り替える。 */
    public void switchLocation() {
        if (mPictAdapter != null) {
            mPictAdapter.switchLocation();
        }
        if (mVoiceAdapter != null) {
            mVoiceAdapter.switchLocation();
        }
    }

    public boolean existPicture(String pictureId) {
        return mPictAdapter.exist(pictureId);
    }

    /**
     * サーバから画像データを取得して、データベースに格納します。
     *
     * @param imageIdList 画像IDリスト
     */
    public StatusCode updateImageData(List<String> imageIdList, Handler handler, ProgressDialog progress) {
        return updateImageData(mContext, mDb, mPictAdapter, imageIdList, handler, progress);
    }

    static StatusCode updateImageData(Context context, SQLiteDatabase db,
                                      DbAdapterPicture pictAdapter, List<String> imageIdList,
                                      Handler handler, ProgressDialog progress) {
        // Image IDs go to the server in batches of up to five, joined with commas. Example: 12 IDs
        // give three requests, with i = 0 (IDs 0–4), i = 5 (5–9) and i = 10 (10–11).
        for (int i = 0; i < imageIdList.size(); i = i + 5) {
            StringBuilder imageId = new StringBuilder();
            imageId.append(imageIdList.get(i));
            for (int j = 1; i + j < imageIdList.size() && j < 5; j++) {
                imageId.append(",").append(imageIdList.get(i + j));
            }
            StatusCode statusCode = updateImageData(context, db, pictAdapter,
                    String.valueOf(imageId), handler, progress, i);
            if (!statusCode.isOK()) {
                return statusCode;
            }
        }
        return DbStatusCode.OK;
    }

    /**
     * サーバから画像データを取得して、データベースに格納します。
     */
    private static StatusCode updateImageData(Context context,
                                              SQLiteDatabase db, DbAdapterPicture pictAdapter, String imageId,
                                              Handler handler, ProgressDialog progress, int i) {
        Client.Response response = null;
        try {
            db.beginTransaction();
            String message = context
                    .getString(R.string.msg_request_images);
            handler.post(new SyncUtils.PostMessage(progress, message));
            response = Client.getImageData(context, imageId);
            if (response.isOK()) {
                StatusCode statusCode = parseImageResponse(response.getXml(),
                        pictAdapter, context, handler, progress, i);
                // Returning here skips setTransactionSuccessful, so endTransaction in the finally
                // block rolls the transaction back.
                if (!statusCode.isOK()) {
                    return statusCode;
                }
            }
            db.setTransactionSuccessful();
            return response.getStatusCode();
        } catch (SQLiteException e) {
            log("update report", e);
            return DbStatusCode.getInstance(e.getClass());
        } finally {
            if (response != null) {
                response.terminate();
            }
            db.endTransaction();
        }
    }

    private static StatusCode parseImageResponse(XmlPullParser parser,
                                                 DbAdapterPicture pictAdapter, Context context,
                                                 Handler handler, ProgressDialog progress, int i) {
        try {
            int eventType = parser.getEventType();
            String id = "";
            byte[] data = null;
            String updated = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("image")) {
                        // The pre-increment gives a 1-based count. In the batch that starts at i =
                        // 5, the first image is shown as number 6.
                        String message = String.format(context
                                .getString(R.string.msg_updating_images), ++i);
                        handler
                                .post(new SyncUtils.PostMessage(progress,
                                        message));
                    }
                    if (name.equals("id")) {
                        id = parser.nextText();
                    } else if (name.equals("update")) {
                        updated = parser.nextText();
                    } else if (name.equals("data")) {
                        data = BlobValue.decode(parser.nextText());
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();
                    if (name.equals("image")) {
                        // The picture is written at the closing image tag, from the id, update and
                        // data values read since the previous image.
                        Picture picture = new Picture(id, data, null, updated);
                        pictAdapter.insert(picture);
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            log("parse image", e);
            return HttpStatusCode.OTHER_ERROR;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return DbStatusCode.OK;
    }

    /**
     * 帳票のステータスを取得します。
     *
     * @param form 対象帳票
     * @return ステータス
     * @throws IOException ファイル読み込みに関するエラー
     */
    public boolean isReady(Form form) throws IOException {
        return SAUtils.isReady(mContext, form, this);
    }

    public Task.Status fetchStatus(String reportId) {

        Form form = fetchForm(reportId);
        // A report with no form counts as NEW.
        return form != null ? form.getStatus() : Task.Status.NEW;
    }

    public List<Report> fetchTemplateTypeChildReport(String templateId, String version) {
        List<Report> reports = new ArrayList<>();
        Cursor cursor = Report.fetchTemplateType(mDb, templateId, version);
        while (cursor.moveToNext()) {
            reports.add(Report.retrieve(cursor));
        }
        cursor.close();
        return reports;
    }

    // テスト用
    public void DebugOutDatabase() throws IOException {
        File Path = new File(mDb.getPath());

        File dir = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName());

        try {
            // 書き出し先フォルダがなければ作る
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 読み取りストリームに、DBファイルを開く
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(Path));

            // 書き出し先のファイルを生成、または開く
            FileOutputStream fos = new FileOutputStream(new File(dir, "smartattack.db"));

            // 一時的なデータの入れ物を用意しつつ、isのデータを2Kずつ読み込んで、fosに書き出していく
            byte data[] = new byte[2048];
            try {
                while (true) {
                    // Copies in 2048-byte chunks until read returns -1.
                    int len = is.read(data, 0, data.length);
                    if (len == -1) {
                        break;
                    }
                    fos.write(data, 0, len);
                }
            } finally {
                // ストリームを閉じる
                is.close();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        mPictAdapter.DebugOutDatabase();
        mVoiceAdapter.DebugOutDatabase();
    }

    public Task fetchTemporaryTaskByTaskId(String taskId) {
        return TemporaryTask.fetchByTaskId(mDb, taskId);
    }

    /**
     * 一時タスクを登録または更新します。
     *
     * @param tempTask 一時タスク
     */
    public DbStatusCode insertTempTask(TemporaryTask tempTask) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            long rowId = TemporaryTask.getRowId(mDb, tempTask.getTaskId());
            if (rowId < 0) {
                Table.TEMPORARY_TASKS.insert(mDb, tempTask);
            } else {
                Table.TEMPORARY_TASKS.update(mDb, tempTask, rowId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("insert temporaryTask", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /** 指定された一時タスクIDのデータを削除します。 */
    public DbStatusCode deleteTempTask(String taskId) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            if (TemporaryTask.delete(mDb, taskId)) {
                doDeleteReports(taskId);
                doDeleteForms(taskId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete temporaryTask", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * Runs without its own transaction. Call it between startTransaction and endTransaction.
     */
    public DbStatusCode insertReportItemInTransaction(ReportItem reportItem) {
        DbStatusCode statusCode;
        try {
            long rowId = ReportItem.getRowId(mDb, reportItem.getTemplateId(), reportItem.getTemplateVersion(), reportItem.getItemId());
            if (rowId < 0) {
                Table.REPORT_ITEMS.insert(mDb, reportItem);
            } else {
                Table.REPORT_ITEMS.update(mDb, reportItem, rowId);
            }
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert tree choice", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        }
        return statusCode;
    }

    public DbStatusCode insertTreeChoiceInTransaction(TreeChoice treeChoice) {
        DbStatusCode statusCode;
        try {
            long rowId = TreeChoice.getRowId(mDb, treeChoice.getChoiceId());
            if (rowId < 0) {
                Table.TREE_CHOICES.insert(mDb, treeChoice);
            } else {
                Table.TREE_CHOICES.update(mDb, treeChoice, rowId);
            }
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert tree choice", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        }
        return statusCode;
    }

    public DbStatusCode insertChoiceInTransaction(Choice choice) {
        DbStatusCode statusCode;
        try {
            long rowId = Choice.getRowId(mDb, choice.getTemplateId(), choice.getTemplateVersion(), choice.getItemId(), choice.getChoiceId());
            if (rowId < 0) {
                Table.CHOICES.insert(mDb, choice);
            } else {
                Table.CHOICES.update(mDb, choice, rowId);
            }
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert tree choice", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        }
        return statusCode;
    }

    /**
     * 保存されているフォルダごとの場所をリセットします。
     *
     * @return ステータスコード
     */
    public StatusCode resetFolderRelation() {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.FOLDER_RELATIONS.drop(mDb);
            Table.FOLDER_RELATIONS.create(mDb);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("reset place group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * 指定されたフォルダごとの場所を保存します。
     *
     * @param folder 保存するフォルダ
     * @return ステータスコード
     */
    public StatusCode insertFolderRelation(FolderRelation folder) {
        StatusCode statusCode;
        mDb.beginTransaction();
        try {
            Table.FOLDER_RELATIONS.insert(mDb, folder);
            statusCode = DbStatusCode.OK;

            mDb.setTransactionSuccessful();
        } catch (SQLiteException e) {
            log("update folder relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    /**
     * These three methods let callers wrap the *InTransaction and list update methods, which open
     * no transaction of their own.
     */
    public void startTransaction() {
        mDb.beginTransaction();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public StatusCode updateGroups(List<Group> groups) {
        StatusCode retStatusCode;
        try {
            for (Group group : groups) {
                // A group is written only when it is missing locally or its timestamp is newer.
                if (isOutOfDate(mDb, group)) {
                    group.update(mDb);
                }
            }
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update groups", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        }
        return retStatusCode;
    }

    public StatusCode updateUserInTransaction(User user) {
        StatusCode result;
        try {
            user.update(mDb);
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update user", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updateUsers(List<User> users) {
        StatusCode result;
        try {
            for (User user : users) {
                // A user is written only when it is missing locally or its timestamp is newer.
                if (isUpdated(mDb, user)) {
                    user.update(mDb);
                }
            }
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update users", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updatePlaceInTransaction(Place place) {
        StatusCode result;
        try {
            place.update(mDb);
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update place", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updatePlaces(List<Place> places) {
        StatusCode result;
        try {
            for (Place place : places) {
                // Places are written unconditionally, without a timestamp check.
                place.update(mDb);
            }
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update places", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updateTemplateInTransaction(Template template) {
        StatusCode result;
        try {
            template.update(mDb);
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update template", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updateTemplates(List<Template> templates) {
        StatusCode result;
        try {
            for (Template template : templates) {
                template.update(mDb);
            }
            result = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update templates", e);
            result = DbStatusCode.getInstance(e.getClass());
        }
        return result;
    }

    public StatusCode updateUserGroupRelations(List<UserGroupRelation> relations) {
        StatusCode retStatusCode;
        try {
            // Dropping and creating the table replaces its whole content. This method opens no
            // transaction of its own.
            Table.USER_GROUP_RELATIONS.drop(mDb);
            Table.USER_GROUP_RELATIONS.create(mDb);
            for (UserGroupRelation relation : relations) {
                Table.USER_GROUP_RELATIONS.insert(mDb, relation);
            }
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("updateUserGroupRelations", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        }
        return retStatusCode;
    }

    public StatusCode updatePlaceGroupRelations(List<PlaceGroupRelation> relations) {
        StatusCode statusCode;
        try {
            Table.PLACE_GROUP_RELATIONS.drop(mDb);
            Table.PLACE_GROUP_RELATIONS.create(mDb);
            for (PlaceGroupRelation relation : relations) {
                Table.PLACE_GROUP_RELATIONS.insert(mDb, relation);
            }
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("reset place group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        }
        return statusCode;
    }

    public StatusCode updateFolderRelations(List<FolderRelation> relations) {
        StatusCode retStatusCode;
        try {
            Table.FOLDER_RELATIONS.drop(mDb);
            Table.FOLDER_RELATIONS.create(mDb);
            for (FolderRelation relation : relations) {
                Table.FOLDER_RELATIONS.insert(mDb, relation);
            }
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update groups", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        }
        return retStatusCode;
    }

    public StatusCode updateTemplateGroupRelations(List<TemplateGroupRelation> relations) {
        StatusCode statusCode;
        try {
            Table.TEMPLATE_GROUP_RELATIONS.drop(mDb);
            Table.TEMPLATE_GROUP_RELATIONS.create(mDb);
            for (TemplateGroupRelation relation : relations) {
                Table.TEMPLATE_GROUP_RELATIONS.insert(mDb, relation);
            }
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("reset template group relation", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        }
        return statusCode;
    }

    public boolean existUser(String userId) {
        return User.exist(mDb, userId);
    }

    public boolean existPlace(String placeId) {
        return Place.exist(mDb, placeId);
    }

    public boolean existTemplate(String templateId) {
        return Template.exist(mDb, templateId);
    }

    // テスト用
    public void debugOut(Context context, ByteArrayOutputStream os, String fileName) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());

        try {
            // 書き出し先フォルダがなければ作る
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 書き出し先のファイルを生成、または開く
            FileOutputStream fos = new FileOutputStream(new File(dir, fileName));

            try {
                fos.write(os.toByteArray());
            } finally {
                // ストリームを閉じる
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public DbStatusCode updateReportEditStatus(ReportEditStatus reportEditStatus) {
        DbStatusCode retStatusCode;
        mDb.beginTransaction();
        try {
            reportEditStatus.update(mDb);
            mDb.setTransactionSuccessful();
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update reportEditStatus", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retStatusCode;
    }

    public ReportEditStatus fetchReportEditStatus(Report report) {
        return ReportEditStatus.fetch(mDb, report.getTaskId(), report
                .getReportId(), report.getItemId(), report.getOrder());
    }

    public ReportEditStatus fetchReportEditStatus(String taskId,
                                                  String reportId, String itemId, int order) {
        return ReportEditStatus.fetch(mDb, taskId, reportId, itemId, order);
    }

    public List<ReportEditStatus> fetchReportEditStatus(String taskId,
                                                        String reportId, String itemId) {
        return ReportEditStatus.fetch(mDb, taskId, reportId, itemId);
    }

    public StatusCode deleteReportEditStatus(String taskId) {
        StatusCode retStatusCode;
        mDb.beginTransaction();
        try {
            ReportEditStatus.delete(mDb, taskId);
            mDb.setTransactionSuccessful();
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("delete reportEditStatus", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retStatusCode;
    }

    private DbStatusCode insertTemporaryForm(Form form) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            long rowId = TemporaryForm.getRowId(mDb, form.getReportId());
            if (rowId < 0) {
                Table.TEMPORARY_FORMS.insert(mDb, form);
            } else {
                Table.TEMPORARY_FORMS.update(mDb, form, rowId);
            }
            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert temporary form", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public Form fetchTemporaryForm(String reportId) {
        long rowId = TemporaryForm.getRowId(mDb, reportId);
        return rowId < 0 ? null : TemporaryForm.fetch(mDb, rowId);
    }

    public DbStatusCode storeTemporaryFormAndReports(Form form,
                                                     List<ViewReport> reports) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            for (ViewReport viewReports : reports) {
                for (AbstractReport abstractReport : viewReports.getReport()) {
                    statusCode = storeTemporaryReport(abstractReport);
                    if (!statusCode.isOK()) {
                        return statusCode;
                    }
                }
            }

            statusCode = insertTemporaryForm(form);
            if (!statusCode.isOK()) {
                return statusCode;
            }

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update temporary report", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    private DbStatusCode storeTemporaryReport(AbstractReport abstractReport) {
        DbStatusCode statusCode;

        statusCode = insertTemporaryReport(abstractReport);
        if (!statusCode.isOK()) {
            return statusCode;
        }

        for (OptionValue optionValue : abstractReport.getOptionValues()) {
            statusCode = insertTemporaryOptionValueIfNotEmpty(optionValue);
            if (!statusCode.isOK()) {
                break;
            }
        }
        return statusCode;
    }

    public DbStatusCode updateTemporaryReport(AbstractReport abstractReport) {
        List<Report> reports = fetchTemporaryReportList(abstractReport.getTaskId(), abstractReport.getReportId(), abstractReport.getItemId());
        // Existing temporary rows for the item are updated in place. Otherwise a new row is
        // inserted.
        if (reports != null && reports.size() > 0) {
            DbStatusCode statusCode;
            mDb.beginTransaction();
            try {
                TemporaryReport report = (TemporaryReport) reports.get(0);
                report.setText(abstractReport.getReport().getText());
                // Values are quoted with sqlEscapeString before they go into the WHERE clause.
                String condition = "taskId=" + DatabaseUtils.sqlEscapeString(String.valueOf(abstractReport.getTaskId()))
                        + " AND " + TemporaryReport.Column.KEY_REPORT_ID.getName() + "="
                        + DatabaseUtils.sqlEscapeString(String.valueOf(abstractReport.getReportId()))
                        + " AND itemId=" + DatabaseUtils.sqlEscapeString(String.valueOf(abstractReport.getItemId()));
                Table.TEMPORARY_REPORTS.update(mDb, report, condition);
                mDb.setTransactionSuccessful();
                statusCode = DbStatusCode.OK;
            } catch (SQLiteException e) {
                log("insert temporary report", e);
                statusCode = DbStatusCode.getInstance(e.getClass());
            } finally {
                mDb.endTransaction();
            }
            return statusCode;
        }
        return insertTemporaryReport(abstractReport);
    }

    private DbStatusCode insertTemporaryOptionValueIfNotEmpty(
            OptionValue optionValue) {
        if (optionValue.getValue() != null
                && optionValue.getValue().length() != 0) {
            // Inserts without looking for an existing row, unlike the permanent option value path.
            Table.TEMPORARY_OPTION_VALUES.insert(mDb, optionValue);
        }
        return DbStatusCode.OK;
    }

    public List<Report> fetchTemporaryReportList(String taskId,
                                                 String reportId, String itemId) {
        List<Report> reports = new ArrayList<>();
        Cursor cursor = TemporaryReport.fetch(mDb, taskId, reportId, itemId);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                reports.add(TemporaryReport.retrieve(cursor));
            }
            cursor.close();
        }
        return reports;
    }

    private DbStatusCode insertTemporaryReport(AbstractReport abstractReport) {
        DbStatusCode statusCode;
        mDb.beginTransaction();
        try {
            Report report = abstractReport.getReport();
            if (report.getType().saveAsBlob()) {
                Picture picture = report.getPicture();
                if (picture == null
                        || -1 == Table.TEMPORARY_PICTURES.insert(mDb, picture)) {
                    return DbStatusCode.ABORT;
                }
            }
            if (report.getType().saveAsVoice()) {
                Voice voice = report.getVoice();
                if (voice == null
                        || -1 == Table.TEMPORARY_VOICES.insert(mDb, voice)) {
                    return DbStatusCode.ABORT;
                }
            }
            // The temporary row keeps the saved order and the changed and initialized flags, so
            // editing can resume from them.
            TemporaryReport tempReport = new TemporaryReport(abstractReport.getReport(), abstractReport.getSavedOrder(), abstractReport.isChanged(), abstractReport.isInitialized());

            Table.TEMPORARY_REPORTS.insert(mDb, tempReport);

            mDb.setTransactionSuccessful();
            statusCode = DbStatusCode.OK;

        } catch (SQLiteException e) {
            log("insert temporary report", e);
            statusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return statusCode;
    }

    public DbStatusCode updateTemporaryReportEditStatus(
            ReportEditStatus reportEditStatus) {
        DbStatusCode retStatusCode;
        mDb.beginTransaction();
        try {
            TemporaryReportEditStatus temporaryReportEditStatus = new TemporaryReportEditStatus(
                    reportEditStatus);
            temporaryReportEditStatus.update(mDb);
            mDb.setTransactionSuccessful();
            retStatusCode = DbStatusCode.OK;
        } catch (SQLiteException e) {
            log("update temporary reportEditStatus", e);
            retStatusCode = DbStatusCode.getInstance(e.getClass());
        } finally {
            mDb.endTransaction();
        }
        return retStatusCode;
    }

    public ReportEditStatus fetchTemporaryReportEditStatus(Report report) {
        return TemporaryReportEditStatus.fetch(mDb, report.getTaskId(), report
                .getReportId(), report.getItemId(), report.getOrder());
    }

    public ReportEditStatus fetchTemporaryReportEditStatus(String taskId,
                                                           String reportId, String itemId, int order) {
        return TemporaryReportEditStatus.fetch(mDb, taskId, reportId, itemId,
                order);
    }

    public void clearAllTemporaryTables() {
        mDb.delete(Table.TEMPORARY_FORMS.getName(), null, null);
        mDb.delete(Table.TEMPORARY_REPORTS.getName(), null, null);
        mDb.delete(Table.TEMPORARY_OPTION_VALUES.getName(), null, null);
        mDb.delete(Table.TEMPORARY_PICTURES.getName(), null, null);
        mDb.delete(Table.TEMPORARY_VOICES.getName(), null, null);
        mDb.delete(Table.TEMPORARY_REPORT_EDIT_STATUS.getName(), null, null);
    }

    public List<OptionValue> fetchTemporaryOptionValue(String taskId,
                                                       String reportId, String itemId) {
        return TemporaryOptionValue.fetch(taskId, reportId, itemId, mDb);
    }

    static boolean isOutOfDate(SQLiteDatabase db, Group group) {
        Group updateGroup = Group.fetch(db, group.getGroupId());
        return updateGroup == null
                || updateGroup.getTimestamp() < group.getTimestamp();
    }

    /**
     * A user is written when it is missing locally or the local timestamp is older.
     */
    static boolean isUpdated(SQLiteDatabase db, User user) {
        User updateUser = User.fetch(user.getUserId(), db);
        return updateUser == null
                || updateUser.getTimestamp() < user.getTimestamp();
    }

    public void createReports(Form form) {
        Cursor cursor = fetchReportItem(form.getTemplateId(), form
                .getTemplateVersion());
        while (cursor.moveToNext()) {
            ReportItem item = ReportItem.retrieve(cursor);
            String initialValue = item.getInitialValue();
            String value;
            if (item.getType().isKnown()) {
                switch ((ReportItem.KnownType) item.getType()) {
                    case BCX:
                        // A checkbox (BCX) becomes "1" only when its initial value parses as true.
                        // "true" gives "1", while "yes" and "" give "0".
                        value = initialValue.length() > 0
                                && Boolean.parseBoolean(initialValue) ? "1" : "0";
                        break;
                    case DKO:
                    case DKT:
                    case DMD:
                    case DMO:
                    case DMT:
                    case DTD:
                    case DTO:
                    case EDX:
                    case PIH:
                    case PIV:
                    case PIX:
                        // These types start empty, so the length check below stores nothing for
                        // them.
                        value = "";
                        break;
                    case NRX:
                        // A numeric (NRX) item with no initial value starts at "0".
                        value = initialValue.length() == 0 ? "0" : initialValue;
                        break;
                    default:
                        value = initialValue;
                        break;
                }
            } else {
                value = initialValue;
            }
            // Only non-empty values are stored, always at order 1.
            if (value.length() > 0) {
                insertReport(item, form.getTaskId(), form.getReportId(), item
                        .getItemId(), 1, value);
            }
        }
        cursor.close();
    }

    /**
     * ユーザと紐づいていないマスタを削除する
     */
    public void deleteNoUserMasterDatas() {
        Cursor taskCursor = Task.fetch(mDb);
        if (taskCursor == null) {
            return;
        }

        // タスクからテンプレートフォーマットのキーを生成
        Set<String> keySet = new HashSet<String>();
        String templateId;
        String templateVersion;
        while (taskCursor.moveToNext()) {
            Task task = Task.retrieve(taskCursor);
            templateId = task.getTemplateId();
            templateVersion = task.getTemplateVersion();
            if (templateId == null || templateId.isEmpty()
                    || templateVersion == null || templateVersion.isEmpty()) {
                continue;
            }
            // The key is "templateId_version", e.g. "T1_3".
            keySet.add(templateId + "_" + templateVersion);
        }
        taskCursor.close();

        // With no task referencing a template, nothing is deleted.
        if (keySet.isEmpty()) {
            return;
        }

        // 条件にあう帳票フォーマットリストを取得してDBより削除する
        List<String> templateKeys = new ArrayList<String>(keySet);
        List<Template> templates = Template.fetchNoUsedTemplate(mDb, templateKeys);
        for (Template template : templates) {
            template.delete(mDb);
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final Context mContext;
        private final String mPassword;

        private boolean mIsEncrypted;

        DatabaseHelper(Context context, String password) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
            mPassword = password;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates every table listed in Table. drop() below walks the same list.
            Table[] tables = Table.values();
            for (Table table : tables) {
                table.create(db);
            }
        }

        private void drop(SQLiteDatabase db) {
            Table[] tables = Table.values();
            for (Table table : tables) {
                table.drop(db);
            }
        }

        private void init(SQLiteDatabase db) {
            drop(db);
            onCreate(db);
            Settings.setNewTask(mContext, "");
        }

        /** 暗号化したデータベースを開けない場合、暗号化なしで開き直す */
        @SuppressWarnings("deprecation")
        public SQLiteDatabase getWritableDatabase() {
            try {
                // The flag is set before the attempt, so it stays true only when the database
                // opens with the password.
                mIsEncrypted = true;
                return super.getWritableDatabase(mPassword);
            } catch (SQLiteException e) {
                // When the password does not open it, the database is opened again with the empty
                // password and marked as not encrypted. init() relies on this flag.
                mIsEncrypted = false;
                return super.getWritableDatabase("");
            }
        }

        public boolean isEncrypted() {
            return mIsEncrypted;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Databases below 30 are not migrated. All tables are dropped and created again, and
            // local data is lost.
            if (oldVersion < 30) {
                // 古いバージョンからはデータベースを作り直す
                init(db);
                return;
            }
            // Runs only when upgrading from exactly 30. Anything older was rebuilt above, and
            // anything newer already has these changes.
            if (oldVersion == 30) {
                addReportSize(db);
                addPictureId(db);
                movePictureTable(db);
                Table.PENDING_TASKS.create(db);
            }
            // From here on the tests are cumulative, so a database at 31 runs every later step in
            // order.
            if (oldVersion <= 31) {
                addPendingTaskTimestamp(db);
            }
            if (oldVersion <= 32) {
                Table.TEMPLATES.addColumn(db, Template.Column.KEY_FORMAT_ID);
                Table.EXT_FILES.create(db);
                Table.TREE_CHOICES.create(db);
            }
            if (oldVersion <= 33) {
                Table.FOLDER_RELATIONS.create(db);
                addPlacePrefCode(db);
            }
            if (oldVersion <= 34) {
                Table.FORMS.create(db);
                addReportId(db);
                addRepeatCount(db);
                addChoiceImageId(db);
                Table.PICTURES.drop(db);
            }
            if (oldVersion <= 35) {
                Table.TEMPORARY_TASKS.create(db);
            }
            if (oldVersion <= 36) {
                Table.REPORT_EDIT_STATUS.create(db);
            }
            // 報告テーブルの編集ステータスを帳票編集ステータステーブルへ移す
            if (oldVersion == 36) {
                // The copy runs only from exactly 36. A database older than 36 gets the new edit
                // status table empty, with no rows copied from reports.
                conversionReportEditStatus(db);
                removeEditStatusColumn(db);
            }
            if (oldVersion <= 37) {
                addRegisteredReportCol(db);
            }
            if (oldVersion <= 38) {
                addRegisteredReportCol2(db);
            }
            if (oldVersion <= 39) {
                addInputNumberRangeCol(db);
            }

            // This block and the picture location check below run on every upgrade, whatever the
            // old version.
            final String userPassword = Settings.getUserPassword(mContext);
            if (userPassword == null || userPassword.length() == 0) {
                // ユーザパスワードが保存されていなければ再ログイン
                Settings.clearSession(mContext);
            }

            DbLocation location = Settings.getPictureDbLocation(mContext);
            if (location == DbLocation.EXT) {
                Settings.setDbLocation(mContext, DbLocation.LOCAL);
                // The location setting is switched to local before the move, so it reads local
                // even if the move fails.
                migrateSdToLocalDB();
            }

            if (oldVersion <= 42) {
                // A failure while creating the temporary tables is ignored, so the scheme setting
                // below is still applied.
                try {
                    addTemporaryReportTables(db);
                } catch (Exception e) {

                }
                Settings.setScheme(mContext, Client.HttpScheme.SSL);
            }

            // サーバ設定の取得
            if (oldVersion <= 43) {
                // Fetches settings from the server during the upgrade. This needs the network at
                // the moment the database is first opened.
                getServerSetting();
                addTemporaryReportTablesStatus(db);
            }

            // 過去参照対応
            if (oldVersion <= 44) {
                addTemplatePastReferenceFlg(db);
                addTaskPastReferenceTaskId(db);
            }

            // タスク毎コメント対応、タイムアウト・地図種類の設定初期化
            if (oldVersion <= 45) {
                addTaskComment(db);
                if (Settings.getTimeout(mContext) == 0L || Settings.getTimeout(mContext) == 86400000L) {
                    Settings.setTimeout(mContext, 86400000L);
                }
                if (Settings.getMapType(mContext).equals("default")) {
                    Settings.setMapType(mContext, "yahoo");
                }
            }

            // 入力項目内容修正対応
            if (oldVersion <= 47) {
                addReportItemRequiredMiddle(db);
                addReportRequiredMiddle(db);
                addTemporaryReportRequiredMiddle(db);
            }

            // 地図種類の変更
            if (oldVersion <= 48) {
                if (Settings.getMapType(mContext).equals("yahoo")) {
                    Settings.setMapType(mContext, "mapbox");
                }
                Settings.clearSession(mContext);
            }

            // 入力項目説明文対応
            if (oldVersion <= 49) {
                addReportItemDescription(db);
            }

            // 帳票項目にメーターIDを追加
            if (oldVersion <= 50) {
                addReportItemMeterId(db);
            }
        }

        private void addInputNumberRangeCol(SQLiteDatabase db) {
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_MAX_VALUE);
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_MIN_VALUE);

            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_OUT_OF_RANGE_ENABLE);
            ContentValues values = new ContentValues();
            // The update has no WHERE clause, so every existing row gets the value.
            values.put(ReportItem.Column.KEY_OUT_OF_RANGE_ENABLE.getName(), "false");
            db.update(Table.REPORT_ITEMS.getName(), values, null, null);
        }

        private void addRegisteredReportCol(SQLiteDatabase db) {
            Table.TASKS.addColumn(db, Task.Column.KEY_REGISTERD_REPORT);
            ContentValues values = new ContentValues();
            values.put(Task.Column.KEY_REGISTERD_REPORT.getName(), "false");
            db.update(Table.TASKS.getName(), values, null, null);
        }

        private void addRegisteredReportCol2(SQLiteDatabase db) {
            Table.TEMPORARY_TASKS.addColumn(db, Task.Column.KEY_REGISTERD_REPORT);
            ContentValues values = new ContentValues();
            values.put(Task.Column.KEY_REGISTERD_REPORT.getName(), "false");
            db.update(Table.TEMPORARY_TASKS.getName(), values, null, null);
        }

        private void conversionReportEditStatus(SQLiteDatabase db) {
            // The distinct query reads only the edit status columns from reports, so rows with
            // equal status values are copied once.
            Cursor cursor = db.query(true, Table.REPORTS.getName(),
                    Table.REPORT_EDIT_STATUS.columns(), null, null, null, null,
                    null, null);
            while (cursor.moveToNext()) {
                ReportEditStatus reportEditStatus = ReportEditStatus
                        .retrieve(cursor);
                Table.REPORT_EDIT_STATUS.insert(db, reportEditStatus);
            }
            cursor.close();
        }

        private void removeEditStatusColumn(SQLiteDatabase db) {
            // The column is removed by rebuilding the table: read every row, drop, create with the
            // current column list, and insert the rows again. Rows live only in memory in between.
            List<Report> reports = new ArrayList<>();
            Cursor cursor = Table.REPORTS.fetch(db);
            while (cursor.moveToNext()) {
                reports.add(Report.retrieve(cursor));
            }
            cursor.close();
            Table.REPORTS.drop(db);
            Table.REPORTS.create(db);
            for (Report report : reports) {
                Table.REPORTS.insert(db, report);
            }
        }

        private void addReportId(SQLiteDatabase db) {
            Table.REPORTS.addColumn(db, Report.Column.KEY_REPORT_ID);
            Table.REPORTS.addColumn(db, Report.Column.KEY_ORDER);

            Report report;
            // 既存の報告のreportIdにはtaskIdを入れる。
            Cursor cursor = Table.REPORTS.fetch(db);
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                report = Report.retrieve(cursor);
                // After this step a task's top-level report ID equals its task ID. updateTaskId
                // relies on that when it renames report IDs with the task ID.
                report.setReportId(report.getTaskId());
                report.setOrder(1);

                Table.REPORTS.update(db, report, rowId);
            }
            cursor.close();

            OptionValue optionValue;
            Table.OPTION_VALUES.addColumn(db, OptionValue.Column.KEY_REPORT_ID);
            Cursor cursorVal = Table.OPTION_VALUES.fetch(db);
            while (cursorVal.moveToNext()) {
                long rowId = Table.getRowId(cursorVal);
                optionValue = OptionValue.retrieve(cursorVal);
                optionValue.setReportId(optionValue.getTaskId());

                Table.OPTION_VALUES.update(db, optionValue, rowId);
            }
            cursorVal.close();
        }

        private void addRepeatCount(SQLiteDatabase db) {
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_REPEAT_COUNT);
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_DEST_TEMPLATE_ID);
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_DEST_TEMPLATE_VERSION);
            ContentValues values = new ContentValues();
            values.put(ReportItem.Column.KEY_REPEAT_COUNT.getName(), Integer.valueOf(1));
            values.put(ReportItem.Column.KEY_DEST_TEMPLATE_ID.getName(), "");
            values.put(ReportItem.Column.KEY_DEST_TEMPLATE_VERSION.getName(), "");
            db.update(Table.REPORT_ITEMS.getName(), values, null, null);

            Template template;
            String selection;
            selection = ReportItem.Column.KEY_ITEM_TYPE.getName() + "='T'";
            Cursor cursor = Table.REPORT_ITEMS.fetch(db, selection);
            while (cursor.moveToNext()) {
                ReportItem reportItem = ReportItem.retrieve(cursor);
                template = Template.fetch(db, reportItem.getTemplateId(),
                        reportItem.getTemplateVersion());
                // A deleted template comes back from the server the next time updateTemplate needs
                // it, because that method downloads whenever the row is missing.
                if (template != null) {
                    template.delete(db);
                }
            }
            cursor.close();

            // LIKE 'T__' matches every three-character type code that starts with T.
            selection = Report.Column.KEY_TYPE.getName() + " LIKE 'T__'";
            Table.REPORTS.delete(db, selection);
        }

        private void addChoiceImageId(SQLiteDatabase db) {
            Table.CHOICES.addColumn(db, Choice.Column.KEY_CHOICE_IMAGE_ID);
            Table.CHOICES.addColumn(db, Choice.Column.KEY_CHOICE_IMAGE_UPDATE);
            Table.TREE_CHOICES.addColumn(db, TreeChoice.Column.KEY_CHOICE_IMAGE_ID);
            Table.TREE_CHOICES.addColumn(db, TreeChoice.Column.KEY_CHOICE_IMAGE_UPDATE);
            Template template;
            String selection;
            selection = ReportItem.Column.KEY_INPUT_LIMITATION.getName()
                    + "='D'";
            Cursor cursor = Table.REPORT_ITEMS.fetch(db, selection);
            while (cursor.moveToNext()) {
                ReportItem reportItem = ReportItem.retrieve(cursor);
                template = Template.fetch(db, reportItem.getTemplateId(),
                        reportItem.getTemplateVersion());
                // Templates with items of this input limitation are deleted so they are downloaded
                // again with the new choice image columns.
                if (template != null) {
                    template.delete(db);
                }
            }
            cursor.close();
        }

        /**
         * 場所テーブルに列を追加します。
         */
        private void addPlacePrefCode(SQLiteDatabase db) {
            Table.PLACES.addColumn(db, Place.Column.KEY_PREF_CODE);
            Cursor cursor = Table.PLACES.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);

                Place place = Place.retrieve(cursor);
                place.setPrefCode(0);
                // The stored timestamp is lowered by one, so a record that still carries the
                // original timestamp compares as newer under a strict less-than test like
                // isOutOfDate.
                place.setTimestamp(place.getTimestamp() - 1);
                Table.PLACES.update(db, place, rowId);
            }
            cursor.close();
        }

        private void addPendingTaskTimestamp(SQLiteDatabase db) {
            Table.PENDING_TASKS.addColumn(db, PendingTask.Column.KEY_TIMESTAMP);
            Cursor cursor = Table.PENDING_TASKS.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                PendingTask pendingTask = PendingTask.retrieve(cursor);
                // Existing pending tasks get an empty timestamp, and their task ID and type are
                // kept.
                pendingTask = new PendingTask(pendingTask.getTaskId(), pendingTask.getType(), "");
                Table.PENDING_TASKS.update(db, pendingTask, rowId);
            }
            cursor.close();
        }

        private void addReportSize(SQLiteDatabase db) {
            Table.TEMPLATES.addColumn(db, Template.Column.KEY_SIZE);
            Cursor cursor = Table.TEMPLATES.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                Template template = Template.retrieve(cursor);

                // Template size is the sum of its item sizes. Items of size 10 and 20 give 30, and
                // a template with no items gets 0.
                int size = 0;
                Cursor itemCursor = Table.REPORT_ITEMS.fetchByTemplate(db,
                        template.getTemplateId(), template.getTemplateVersion());
                if (itemCursor != null) {
                    while (itemCursor.moveToNext()) {
                        size = size + ReportItem.retrieve(itemCursor).getSize();
                    }
                    itemCursor.close();
                }
                template.setSize(size);

                Table.TEMPLATES.update(db, template, rowId);
            }
            cursor.close();
        }

        /** 画像テーブルに画像IDを追加 */
        private void addPictureId(SQLiteDatabase db) {
            // 画像IDを追加
            Table.PICTURES.addColumn(db, Picture.Column.KEY_PICTURE_ID);
            Cursor cursor = Table.PICTURES.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                // Before this step a picture report stored the picture's row ID as its text. Such
                // a report is rewritten to the new picture ID, and pictures that no report uses
                // are deleted.
                Cursor reportCursor = Table.REPORTS.fetch(db,
                        Report.Column.KEY_VALUE_TEXT, String.valueOf(rowId));
                if (reportCursor != null && reportCursor.moveToNext()) {
                    Report report = Report.retrieve(reportCursor);
                    String pictId = Picture.createPictureId(report.getTaskId(),
                            report.getItemId());
                    Picture picture = new Picture(pictId, cursor
                            .getBlob(cursor
                                    .getColumnIndexOrThrow(Picture.Column.KEY_PICTURE
                                            .getName())), cursor
                            .getBlob(cursor
                                    .getColumnIndexOrThrow(Picture.Column.KEY_THUMBNAIL
                                            .getName())), "");
                    Table.PICTURES.update(db, picture, rowId);
                    report.setText(pictId);
                    Table.REPORTS.update(db, report, Table
                            .getRowId(reportCursor));
                } else {
                    Table.PICTURES.delete(db, rowId);
                }
                if (reportCursor != null) {
                    reportCursor.close();
                }
            }
            cursor.close();
        }

        private void movePictureTable(SQLiteDatabase db) {
            Cursor cursor = Table.PICTURES.fetch(db);
            if (cursor == null) {
                return;
            }
            if (cursor.getCount() > 0) {
                DbAdapterPicture tmpAdapter = new DbAdapterPicture(mContext, "");
                tmpAdapter.open();
                while (cursor.moveToNext()) {
                    tmpAdapter.insert(Picture.retrieve(cursor));
                }
                tmpAdapter.close();
            }
            cursor.close();
        }

        private void migrateSdToLocalDB() {
            DbAdapterPicture pictureAdapter = new DbAdapterPicture(mContext,
                    mPassword);
            pictureAdapter.open();
            pictureAdapter.migrateSdToLocalDB();
            pictureAdapter.close();

            DbAdapterVoice voiceAdapter = new DbAdapterVoice(mContext, mPassword);
            voiceAdapter.open();
            voiceAdapter.migrateSdToLocalDB();
            voiceAdapter.close();
        }

        private void addTemporaryReportTables(SQLiteDatabase db) {
            Table.TEMPORARY_FORMS.create(db);
            Table.TEMPORARY_REPORTS.create(db);
            Table.TEMPORARY_OPTION_VALUES.create(db);
            Table.TEMPORARY_PICTURES.create(db);
            Table.TEMPORARY_VOICES.create(db);
            Table.TEMPORARY_REPORT_EDIT_STATUS.create(db);
        }

        private void getServerSetting() {
            new GetServerSettings(mContext).execute();
        }

        /**
         * 一時保存テーブルに帳票処理の最適化用カラムを追加
         */
        private void addTemporaryReportTablesStatus(SQLiteDatabase db) {
            Table.TEMPORARY_REPORTS.addColumn(db, TemporaryReport.Column.KEY_SAVED_ORDER);
            Table.TEMPORARY_REPORTS.addColumn(db, TemporaryReport.Column.KEY_CHANGED);
            Table.TEMPORARY_REPORTS.addColumn(db, TemporaryReport.Column.KEY_INITIALIZED);
        }

        /**
         * テンプレートに対して過去参照を含むかどうかのカラムを追加します。 デフォルトはfalseです。
         */
        private void addTemplatePastReferenceFlg(SQLiteDatabase db) {
            Table.TEMPLATES.addColumn(db, Template.Column.KEY_PAST_REFERENCE_FLG);
            Cursor cursor = Table.TEMPLATES.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                Template template = Template.retrieve(cursor);

                // 初期値は過去参照なし
                template.setPastReferenceFlg(false);

                Table.TEMPLATES.update(db, template, rowId);
            }
        }

        private void addTaskPastReferenceTaskId(SQLiteDatabase db) {
            Table.TASKS.addColumn(db, Task.Column.KEY_PAST_REFERENCE_TASK_INFO);
            Cursor cursor = Table.TASKS.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                Task task = Task.retrieve(cursor);

                // 初期値は過去参照なし
                task.setPastReferenceTaskInfo("");

                Table.TASKS.update(db, task, rowId);
            }
        }

        private void addTaskComment(SQLiteDatabase db) {
            Table.TASKS.addColumn(db, Task.Column.KEY_TASK_COMMENT);
            Cursor cursor = Table.TASKS.fetch(db);
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                long rowId = Table.getRowId(cursor);
                Task task = Task.retrieve(cursor);

                task.setTaskComment(null);

                Table.TASKS.update(db, task, rowId);
            }
        }

        private void addReportItemRequiredMiddle(SQLiteDatabase db) {
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_REQUIRED_MIDDLE);
            ContentValues values = new ContentValues();
            values.put(ReportItem.Column.KEY_REQUIRED_MIDDLE.getName(), "false");
            db.update(Table.REPORT_ITEMS.getName(), values, null, null);
        }

        private void addReportRequiredMiddle(SQLiteDatabase db) {
            Table.REPORTS.addColumn(db, Report.Column.KEY_REQUIRED_MIDDLE);
            ContentValues values = new ContentValues();
            values.put(Report.Column.KEY_REQUIRED_MIDDLE.getName(), "false");
            db.update(Table.REPORTS.getName(), values, null, null);
        }

        private void addTemporaryReportRequiredMiddle(SQLiteDatabase db) {
            Table.TEMPORARY_REPORTS.addColumn(db, TemporaryReport.Column.KEY_REQUIRED_MIDDLE);
            ContentValues values = new ContentValues();
            values.put(TemporaryReport.Column.KEY_REQUIRED_MIDDLE.getName(), "false");
            db.update(Table.TEMPORARY_REPORTS.getName(), values, null, null);
        }

        private void addReportItemDescription(SQLiteDatabase db) {
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_DESCRIPTION);
            ContentValues values = new ContentValues();
            values.put(ReportItem.Column.KEY_DESCRIPTION.getName(), "");
            db.update(Table.REPORT_ITEMS.getName(), values, null, null);
        }

        private void addReportItemMeterId(SQLiteDatabase db) {
            Table.REPORT_ITEMS.addColumn(db, ReportItem.Column.KEY_METER_ID);
            ContentValues values = new ContentValues();
            values.put(ReportItem.Column.KEY_METER_ID.getName(), Long.valueOf(0L));
            db.update(Table.REPORT_ITEMS.getName(), values, null, null);
        }
    }
}
