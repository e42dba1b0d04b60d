/*
 * Fetches the group, user, place and template lists from the server through Client, writes them
 * into the local database, and fetches tree-choice images that are not yet stored locally. Each
 * public sync method posts progress text through the caller's Handler, sends one request, and
 * touches the database only when the response is OK. It then walks the response XML inside a
 * single transaction: the top-level response tag decides whether a store method or a relation
 * rebuild runs. The refresh time goes into Settings only when both the request and the database
 * work succeed. On a normal return the Response is terminated first.
 */
package jp.co.cyreza.smartattack.android.db;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.net.Client;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncUtils {

	/**
	 * 作業グループリスト取得処理を呼び出し、結果をDBに保存する。
	 * @param context コンテキスト
	 * @param dbAdapter DBアダプタインスタンス
	 * @param handler 作成元のスレッドのハンドラ
	 * @param dialog プログレスダイアログ
	 * @return 結果コード
	 */
	public static StatusCode syncGroup(Context context, final DbAdapter dbAdapter, Handler handler, ProgressDialog dialog) {
		// The handler is used only when dialog is non-null, so callers without a dialog never have
		// it dereferenced here.
		final SQLiteDatabase db = dbAdapter.getDatabase();
		if (dialog != null) {
			handler.post(new PostMessage(dialog, context.getString(R.string.msg_request_group_list)));
		}

		// グループ取得
		final Client.Response r = Client.getGroupList(context);
		// A non-OK response skips all database work and the update date, and its own status code
		// is returned at the end.
		if (r.isOK()) {
			try {
				db.beginTransaction();

				// グループリストに含まれていないグループをローカルDBから削除する
				removeUnusedGroup(db);

				final List<Group> moveTo = Group.parseList(r.getXml());
				for (int i = 0; i < moveTo.size(); i++) {
					// The counter shown is 1-based: the first group parsed shows 1, the third
					// shows 3.
					final String message = String.format(context.getString(R.string.msg_updating_group_list), i+1);
					if (dialog != null) {
						handler.post(new PostMessage(dialog, message));
					}

					// Only groups that DbAdapter.isOutOfDate reports as stale are rewritten; the
					// others are left as stored.
					if (DbAdapter.isOutOfDate(db, moveTo.get(i))) {
						moveTo.get(i).update(db);
					}
				}

				// endTransaction in the finally block commits only if this point was reached;
				// otherwise the whole group update is rolled back.
				db.setTransactionSuccessful();

			} catch (SQLiteException ex) {
				DbAdapter.log("sync group", ex);
				r.terminate();
				return DbStatusCode.getInstance(ex.getClass());
			} finally {
				db.endTransaction();
			}
		}

		// The time is read on both paths but saved only when the response was OK.
		final Time now = new Time();
		now.setToNow();
		if (r.isOK()) {
			Settings.setDataUpdatedDate(context, R.id.data_group, now);
		}
		r.terminate();
		return r.getStatusCode();
	}
	
	/**
	 * グループリストに含まれていないグループをローカルDBから削除する
	 * @param db DBインスタンス
	 * @throws SQLiteException
	 */
	private static void removeUnusedGroup(SQLiteDatabase db) throws SQLiteException {
		// A null cursor means nothing to check. Otherwise every local group row is visited, and
		// each group that isUsedGroup rejects is deleted.
		Cursor g = DbAdapter.fetchGroup(db);
		
		if (g == null) {
			return;
		}

		while (g.moveToNext()) {
			Group group = Group.retrieve(g);
			if (!isUsedGroup(db, group.getGroupId())) {
				group.delete(db);
			}
		}
		g.close();
	}
	
	/**
	 * A group counts as used when at least one row from Task.fetchByGroupId exists for its id.
	 */
	private static boolean isUsedGroup(SQLiteDatabase db, String groupId) {
		return hasValueAndClose(Task.fetchByGroupId(db, groupId));
	}
	
	/**
	 * Returns true only for a non-null cursor with at least one row, and closes the cursor in that
	 * case. A null cursor yields false.
	 */
	private static boolean hasValueAndClose(Cursor cursor) {
		boolean exists = false;
		if (cursor != null) {
			exists = cursor.moveToNext();
			cursor.close();
		}
		return exists;
	}

	/**
	 * ユーザリスト取得処理を呼び出し、結果をDBに保存する。
	 * @param context コンテキスト
	 * @param dbAdapter DBアダプタインスタンス
	 * @param handler 作成元のスレッドのハンドラ
	 * @param dialog プログレスダイアログ
	 * @return 結果コード
	 */
	public static StatusCode syncUser(Context context, DbAdapter dbAdapter, Handler handler, ProgressDialog dialog) {
		final SQLiteDatabase db = dbAdapter.getDatabase();

		if (dialog != null) {
			handler.post(new PostMessage(dialog, context.getString(R.string.msg_request_user_list)));
		}

		// ユーザ取得
		final Client.Response r = Client.getUserList(context);
		if (r.isOK()) {
			try {
				// A failed database step returns its status at once. The finally block still
				// terminates the response, and no update date is saved.
				final StatusCode result = parseUsers(db, r.getXml(), context, handler, dialog);
				if (!result.isOK()){
					return result;
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				r.terminate();
			}
		}

		final Time now = new Time();
		now.setToNow();
		// Reaching this line with an OK response means parseUsers also succeeded, because a failed
		// parse returned earlier.
		if (r.isOK()) {
			Settings.setDataUpdatedDate(context, R.id.data_user, now);
		}
		r.terminate();

		return r.getStatusCode();
	}

	/**
	 * Parses the whole user response in one transaction. A SQLiteException rolls back and becomes
	 * a status code. XML or I/O exceptions propagate after endTransaction has rolled back.
	 */
	private static StatusCode parseUsers(SQLiteDatabase db, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws XmlPullParserException, IOException {
		StatusCode result = DbStatusCode.OK;
		try {
			db.beginTransaction();

			// storeUsers consumes the parser up to its closing tag. p.next() then resumes here
			// after that tag, so a relation section that follows is still seen.
			for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
				switch (et) {
					case XmlPullParser.START_TAG:
						final String name = p.getName();
						if(p.getName().equals("userListResponse")){
							storeUsers(db, p, context, handler, dialog);
						}else if(name.equals("userGroupRelationResponse")){
							syncUserGroupRelation(db, p);
						}
						break;
					default:
						break;
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			DbAdapter.log("parse user", ex);
			result = DbStatusCode.getInstance(ex.getClass());
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Reads user elements until the closing userListResponse tag. A user is written only when it
	 * parses to non-null and DbAdapter.isUpdated accepts it.
	 */
	private static void storeUsers(SQLiteDatabase db, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws SQLiteException, XmlPullParserException, IOException {
		int i = 0;
		for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
			switch (et) {
			case XmlPullParser.START_TAG:
				if (p.getName().equals("user")) {
					final String message = String.format(context.getString(R.string.msg_updating_user_list), ++i);
					if (dialog != null) {
						handler.post(new PostMessage(dialog, message));
					}
					final User moveTo = User.parse(p);
					if (moveTo != null && DbAdapter.isUpdated(db, moveTo)) {
						moveTo.update(db);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if (p.getName().equals("userListResponse")) {
					return;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Dropping and recreating the table discards all existing relations, so the table ends up
	 * holding exactly the parsed set.
	 */
	private static void syncUserGroupRelation(SQLiteDatabase db, final XmlPullParser p) throws SQLiteException {
		Table.USER_GROUP_RELATIONS.drop(db);
		Table.USER_GROUP_RELATIONS.create(db);
		for(final UserGroupRelation ugr : UserGroupRelation.parse(p)){
			Table.USER_GROUP_RELATIONS.insert(db, ugr);
		}
	}

	/**
	 * 作業場所リスト取得処理を呼び出し、結果をDBに保存する。
	 * @param context コンテキスト
	 * @param dbAdapter DBアダプタインスタンス
	 * @param handler 作成元のスレッドのハンドラ
	 * @param dialog プログレスダイアログ
	 * @return 結果コード
	 */
	public static StatusCode syncPlace(Context context, DbAdapter dbAdapter, Handler handler, ProgressDialog dialog) {
		// The local place cursor is handed to the request and closed as soon as the request
		// returns, whatever the outcome.
		Cursor cursor = DbAdapter.fetchPlace(dbAdapter.getDatabase());

		if (dialog != null) {
			handler.post(new PostMessage(dialog, context.getString(R.string.msg_request_place_list)));
		}

		// 場所取得
		final Client.Response r = Client.getPlaceList(context, cursor);
		if (cursor != null) {
			cursor.close();
		}
		// On an OK response the parse result is returned instead of the response status, so a
		// database failure is reported even though the request succeeded.
		if (r.isOK()) {
			StatusCode result;
			try {
				result = parsePlaces(dbAdapter, r.getXml(), context, handler, dialog);
				final Time now = new Time();
				now.setToNow();
				if (result.isOK()) {
					Settings.setDataUpdatedDate(context, R.id.data_place, now);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				r.terminate();
			}
			return result;
		}
		r.terminate();

		return r.getStatusCode();
	}

	/**
	 * Takes the adapter rather than only the database because storePlaces also reads tasks through
	 * adapter.fetchTaskByPlaceId.
	 */
	private static StatusCode parsePlaces(DbAdapter adapter, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws XmlPullParserException, IOException {
		StatusCode result = DbStatusCode.OK;
		final SQLiteDatabase db = adapter.getDatabase();
		try {
			db.beginTransaction();

			for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
				switch (et) {
					case XmlPullParser.START_TAG:
						final String name = p.getName();
						if (name.equals("placeListResponse")) {
							storePlaces(adapter, p, context, handler, dialog);
						}else if (name.equals("placeGroupRelationResponse")){
							syncPlaceGroupRelation(db, p);
						}else if (name.equals("folderRelationResponse")){
							syncFolderRelation(db, p);
						}
						break;
					default:
						break;
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			DbAdapter.log("parse place", ex);
			result = DbStatusCode.getInstance(ex.getClass());
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Every parsed non-null place is written, with no staleness check. Tasks that point at that
	 * place are then brought in line with its new details.
	 */
	private static void storePlaces(DbAdapter adapter, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws SQLiteException, XmlPullParserException, IOException {
		int i = 0;
		for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
			switch (et) {
			case XmlPullParser.START_TAG:
				if (p.getName().equals("place")) {
					final String message = String.format(context.getString(R.string.msg_updating_place_list), ++i);
					if (dialog != null) {
						handler.post(new PostMessage(dialog, message));
					}
					final Place moveTo = Place.parse(p, "place");
					if (moveTo != null) {
						moveTo.update(adapter.getDatabase());

						//タスク情報(place)も更新
						for(Task taskEntry: adapter.fetchTaskByPlaceId(moveTo.getPlaceId())){
							if(taskEntry.isChangePlaceInfo(moveTo)){
								// Everything is copied from the existing task except the six place
								// fields: id, name, address, latitude, longitude and scale
								// denominator, which come from the new place.
								final Task changeTo = new Task(
									taskEntry.getTaskId(), 			// TaskId
									taskEntry.getGroupId(), 		// GroupId
									taskEntry.getGroupName(), 		// GroupName
									taskEntry.getInstructorId(), 	// InstructorId
									taskEntry.getExecutionPerson(), // ExecutionPerson
									taskEntry.getExecutionTime(), 	// ExecutionTime
									taskEntry.getTaskName(), 		// TaskName
									moveTo.getPlaceId(), 			// PlaceId
									moveTo.getPlaceName(), 			// PlaceName
									moveTo.getPlaceAddress(), 		// PlaceAddress
									moveTo.getLatitude(), 			// Latitude
									moveTo.getLongitude(), 			// Longitude
									moveTo.getScaleDenominator(), 	// ScaleDenominator
									taskEntry.getTemplateId(), 		// TemplateId
									taskEntry.getTemplateVersion(), // TemplateVersion
									taskEntry.getStatus(), 			// Status
									taskEntry.isDeleted(), 			// Deleted
									taskEntry.getUpdateDate(), 		// UpdateDate
									taskEntry.hasReport(), 			// HasReport
									taskEntry.registeredReport(), 	// HasRegisteredReport
									taskEntry.getPastReferenceTaskId()	, //過去参照タスクID
									taskEntry.getTaskComment()		//作業連絡メモ
								);
								changeTo.update(adapter.getDatabase());

							}
						}

					}
				}
				break;

			case XmlPullParser.END_TAG:
				if (p.getName().equals("placeListResponse")) {
					return;
				}
			default:
				break;
			}
		}
	}
	
	/**
	 * This uses the same drop, create and insert rebuild as the user relations, but for
	 * place-to-group links.
	 */
	private static void syncPlaceGroupRelation(SQLiteDatabase db, final XmlPullParser p) throws SQLiteException {
		Table.PLACE_GROUP_RELATIONS.drop(db);
		Table.PLACE_GROUP_RELATIONS.create(db);
		for(final PlaceGroupRelation ref : PlaceGroupRelation.parse(p)){
			Table.PLACE_GROUP_RELATIONS.insert(db, ref);
		}
	}

	/**
	 * The folder relation table is also rebuilt from scratch each sync, so stale folder links do
	 * not survive.
	 */
	private static void syncFolderRelation(SQLiteDatabase db, final XmlPullParser p) throws SQLiteException {
		Table.FOLDER_RELATIONS.drop(db);
		Table.FOLDER_RELATIONS.create(db);
		for(final FolderRelation ref : FolderRelation.parse(p)){
			Table.FOLDER_RELATIONS.insert(db, ref);
		}
	}

	/**
	 * テンンプレートリスト取得処理を呼び出し、結果をDBに保存する。
	 * @param context コンテキスト
	 * @param dbAdapter DBアダプタインスタンス
	 * @param handler 作成元のスレッドのハンドラ
	 * @param dialog プログレスダイアログ
	 * @return 結果コード
	 */
	public static StatusCode syncTemplate(Context context, DbAdapter dbAdapter, Handler handler, ProgressDialog dialog) {
		SQLiteDatabase db = dbAdapter.getDatabase();
		// The picture adapter is passed on to DbAdapter.updateTemplate, which receives it along
		// with each template.
		DbAdapterPicture pictAdapter = dbAdapter.getPictAdapter();
		// テンプレート取得
		Cursor cursor = DbAdapter.fetchTemplate(db);

		if (dialog != null) {
			handler.post(new PostMessage(dialog, context.getString(R.string.msg_request_template_list)));
		}

		// The local template cursor goes into the request and is closed right after, whether or
		// not the request succeeded.
		final Client.Response r = Client.getTemplateList(context, cursor);
		if (cursor != null) {
			cursor.close();
		}
		if (r.isOK()) {
			StatusCode result;
			try {
				result = parseTemplates(db, pictAdapter, r.getXml(), context, handler, dialog);
				final Time now = new Time();
				now.setToNow();
				if (result.isOK()) {
					Settings.setDataUpdatedDate(context, R.id.data_template, now);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				r.terminate();
			}
			return result;
		}

		r.terminate();

		return r.getStatusCode();
	}

	/**
	 * This follows the same pattern as parseUsers: one transaction, dispatch on the response tag,
	 * and a rollback with a mapped status on SQLiteException.
	 */
	private static StatusCode parseTemplates(SQLiteDatabase db, DbAdapterPicture pictAdapter, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws XmlPullParserException, IOException {
		StatusCode result = DbStatusCode.OK;
		try {
			db.beginTransaction();

			for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
				switch (et) {
					case XmlPullParser.START_TAG:
						final String name = p.getName();
						if(name.equals("templateListResponse")){
							storeTemplates(db, pictAdapter, p, context, handler, dialog);
						}else if(name.equals("templateGroupRelationResponse")){
							syncTemplateGroupRelation(db, p);
						}
						break;
					default:
						break;
				}
			}

			db.setTransactionSuccessful();
		} catch (SQLiteException ex) {
			DbAdapter.log("update template group relation", ex);
			result = DbStatusCode.getInstance(ex.getClass());
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * DbAdapter.updateTemplate reads each template element from the parser itself. Unlike the user
	 * and place loops, the END_TAG case breaks explicitly for other tags.
	 */
	private static void storeTemplates(SQLiteDatabase db, DbAdapterPicture pictAdapter, final XmlPullParser p, Context context, Handler handler, ProgressDialog dialog) throws SQLiteException, XmlPullParserException, IOException {
		int i = 0;
		for (int et = p.getEventType(); et != XmlPullParser.END_DOCUMENT; et = p.next()) {
			switch (et) {
			case XmlPullParser.START_TAG:
				if (p.getName().equals("template")) {
					final String message = String.format(context.getString(R.string.msg_updating_template_list), ++i);
					if (dialog != null) {
						handler.post(new PostMessage(dialog, message));
					}

					DbAdapter.updateTemplate(db, pictAdapter, p, "template");
				}
				break;
			case XmlPullParser.END_TAG:
				if (p.getName().equals("templateListResponse")) {
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	private static void syncTemplateGroupRelation(SQLiteDatabase db, final XmlPullParser p) throws SQLiteException {
		Table.TEMPLATE_GROUP_RELATIONS.drop(db);
		Table.TEMPLATE_GROUP_RELATIONS.create(db);
		for (final TemplateGroupRelation tgr : TemplateGroupRelation.parse(p)) {
			Table.TEMPLATE_GROUP_RELATIONS.insert(db, tgr);
		}
	}

	/**
	 * 画像データ取得処理を呼び出し、結果をDBに保存する。
	 * @param context コンテキスト
	 * @param dbAdapter DBアダプタインスタンス
	 * @param handler 作成元のスレッドのハンドラ
	 * @param dialog プログレスダイアログ
	 * @return 結果コード
	 */
	public static StatusCode updateImage(Context context, DbAdapter dbAdapter, Handler handler, ProgressDialog dialog) {
		// Only images missing locally are requested, and the update date is saved only when
		// DbAdapter.updateImageData reports OK.
		final SQLiteDatabase db = dbAdapter.getDatabase();
		// 画像取得
		List<String> images = new ArrayList<String>();
		images.addAll(getUpdateTreeChoiceImage(db, dbAdapter));

		final StatusCode result = DbAdapter.updateImageData(context, db, dbAdapter.getPictAdapter(), images, handler, dialog);
		if (result.isOK()) {
			final Time now = new Time();
			now.setToNow();
			Settings.setDataUpdatedDate(context, R.id.data_image, now);
		}
		return result;
	}

	/**
	 * Keeps the order of TreeChoice.getTreeChoiceImages and drops names that existPicture finds. A
	 * name listed twice and missing stays twice.
	 */
	private static List<String> getUpdateTreeChoiceImage(SQLiteDatabase db, DbAdapter dbAdapter) {

		List<String> images = new ArrayList<String>();
		List<String> all = TreeChoice.getTreeChoiceImages(db);
		for (String image : all) {
			if (!dbAdapter.existPicture(image)) {
				images.add(image);
			}
		}
		return images;
	}

	/**
	 * プログレスダイアログのメッセージを更新するためのクラス
	 */
	static class PostMessage implements Runnable {
		private final ProgressDialog mDialog;
		private final String mMessage;
		public PostMessage(ProgressDialog dialog, String message) {
			mDialog = dialog;
			mMessage = message;
		}

		public void run() {
			mDialog.setMessage(mMessage);
		}

	}
}
