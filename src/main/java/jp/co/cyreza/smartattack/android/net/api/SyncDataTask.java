/*
 * Pulls the signed-in user's groups, and the users, places and templates linked to them, from the
 * server into the local database inside one transaction. It then hands per-group restriction lists
 * to a listener. The constructor queues four list requests. doInBackground first pages through the
 * groups and fetches the user's own place and template links. For each group it then fetches the
 * user, place and template links, narrowing places and templates to those the user also holds.
 * After writing the relation tables it runs the queued requests page by page, and finally fetches
 * one by one any linked user, place or template still absent locally.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.R;
import jp.co.cyreza.smartattack.android.Settings;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.Group;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.PlaceGroupRelation;
import jp.co.cyreza.smartattack.android.db.PlaceUserRelation;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.TemplateGroupRelation;
import jp.co.cyreza.smartattack.android.db.TemplateUserRelation;
import jp.co.cyreza.smartattack.android.db.User;
import jp.co.cyreza.smartattack.android.db.UserGroupRelation;
import jp.co.cyreza.smartattack.android.net.Client;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * グループデータの同期タスク
 * おおよその流れとしては、
 * 1. ユーザーが所属するグループを取得(limit と offset で分割して取得)
 * 2. ユーザーに紐づく場所・テンプレートを取得
 * 3. グループごとに紐づくユーザー・場所・テンプレートを取得
 * （ユーザーに紐づく場所・テンプレートがあれば、それのみに絞り込む）
 * 4. ユーザー・場所・テンプレートのデータを取得(limit と offset で分割して取得)
 * 5. 未登録のユーザー・場所・テンプレートを個別に取得
 */
public class SyncDataTask extends AsyncTask<Void, Void, StatusCode> {

    /**
     * Page size sent as "limit" on every paged request; offsets step by this value, so pages are
     * asked for at offsets 0, 10, 20 and so on until the handler reports no next page.
     */
    private static final int LIMIT = 10;
    
    /**
     * Shared by every request of the run and shut down when doInBackground ends or the task is
     * cancelled, so an instance serves one run only.
     */
    private final SAApiClient mClient;
    private final Context mContext;
    private final OnEventListener mListener;
    /**
     * Filled in the constructor in the order users, places, place relations, templates, and
     * executed in that order after the group relation tables are written.
     */
    private final List<RequestSet> mRequests;
    private final DbAdapter mDbAdapter;
    private final User mMyself;
    /**
     * Maps a group id to the template ids left after narrowing. A group gets an entry only when
     * narrowing removed something, so a missing key means its template list was kept as fetched.
     * Written in doInBackground and read in onPostExecute.
     */
    private final Map<String, List<String>> mTemplateRestrictions;
    /**
     * Same for places: maps a group id to its narrowed place ids, present only for groups whose
     * place list was actually narrowed.
     */
    private final Map<String, List<String>> mPlaceRestrictions;


    /**
     * onSuccess receives the place map first and the template map second; onFails receives the
     * status that stopped the run.
     */
    public interface OnEventListener {
        void onSuccess(Map<String, List<String>> placeRestrictions,
                Map<String, List<String>> templateRestrictions);
        void onFails(StatusCode code);
    }
    
    
    /**
     * Status with id 0, an empty message and isOK false, so wherever it is reported, code that
     * checks isOK treats it as a failure.
     */
    enum TaskStatus implements StatusCode {
        CANCEL;
        
        @Override
        public int getId() {
            return 0;
        }

        @Override
        public boolean isOK() {
            return false;
        }

        @Override
        public String getMessage(Context context) {
            return "";
        }
    }
    
    /**
     * One queued list request: the endpoint, the handler that parses each response page, and the
     * query parameters sent with it.
     */
    private static class RequestSet {
        private final SAApiClient.ApiRequest mRequest;
        private final SAApiUtils.BaseResponseHandler mHandler;
        /**
         * A HashMap, so a second addParam with the same key replaces the value; the paging loop
         * relies on this to rewrite limit and offset on each page. Iteration order, and so the
         * order of query parameters, is not fixed.
         */
        private final Map<String, String> mParams;

        RequestSet(SAApiClient.ApiRequest request, SAApiUtils.BaseResponseHandler handler) {
            mRequest = request;
            mHandler = handler;
            mParams = new HashMap<String, String>();
        }

        public void addParam(String key, String value) {
            mParams.put(key, value);
        }

        public SAApiClient.ApiRequest getRequest() {
            return mRequest;
        }

        public SAApiUtils.BaseResponseHandler getHandler() {
            return mHandler;
        }

        public Map<String, String> getParams() {
            return mParams;
        }
    }

    /**
     * Only builds the queued requests; no network or database work happens until the task runs.
     * The last update times are read from Settings here, at construction, not when the task
     * executes.
     */
    public SyncDataTask(Context context, DbAdapter dbAdapter, User myself,
            OnEventListener listener) {
        mContext = context;
        mClient = new SAApiClient();
        mRequests = new ArrayList<RequestSet>();
        mListener = listener;
        mDbAdapter = dbAdapter;
        mMyself = myself;
        mTemplateRestrictions = new HashMap<String, List<String>>();
        mPlaceRestrictions = new HashMap<String, List<String>>();

        RequestSet set;

        // 表示ユーザーを取得
        set = new RequestSet(SAApiClient.ApiRequest.GET_USERS_JSON, 
                new SAApiUtils.GetUsersResponseHandler(context, this, dbAdapter));
        set.addParam("user", myself.getUserId());
        set.addParam("device", "mobile");
        // When a previous update time is stored, it is sent as updated_from, formatted by
        // format3339 with the time part included. When none is stored, the parameter is left out.
        Time userUpdated = Settings.getDataUpdatedDate(context, R.id.data_user);
        if (userUpdated != null) {
            set.addParam("updated_from", userUpdated.format3339(false));
        }
        mRequests.add(set);

        // 表示場所を取得
        set = new RequestSet(SAApiClient.ApiRequest.GET_PLACES_JSON,
                new SAApiUtils.GetPlacesResponseHandler(context, this, dbAdapter));
        set.addParam("user", myself.getUserId());
        set.addParam("device", "mobile");
        Time placeUpdated = Settings.getDataUpdatedDate(context, R.id.data_place);
        if (placeUpdated != null) {
            set.addParam("updated_from", placeUpdated.format3339(false));
        }
        mRequests.add(set);

        // 場所の関係値を取得
        set = new RequestSet(SAApiClient.ApiRequest.GET_PLACES_RELATIONS_JSON,
                new SAApiUtils.GetPlacesRelationsResponseHandler(context, this, dbAdapter));
        // The place relations request carries no user or updated_from parameter, only device plus
        // the paging values added later.
        set.addParam("device", "mobile");
        mRequests.add(set);

        // テンプレートを取得
        set = new RequestSet(SAApiClient.ApiRequest.GET_TEMPLATES_JSON,
                new SAApiUtils.GetTemplatesResponseHandler(context, this, dbAdapter));
        set.addParam("user", myself.getUserId());
        set.addParam("device", "mobile");
        Time templateUpdated = Settings.getDataUpdatedDate(context, R.id.data_template);
        if (templateUpdated != null) {
            set.addParam("updated_from", templateUpdated.format3339(false));
        }
        mRequests.add(set);
    }
    
    @Override
    protected StatusCode doInBackground(Void... params) {
        // Both checks return before the transaction starts, so nothing touches the database when
        // offline or when Settings reports expiry.
        if (!Client.isConnected(mContext)) {
            return HttpStatusCode.DISCONNECTED;
        }
        if (Settings.isExpired(mContext)) {
            return HttpStatusCode.UNAUTHORIZED;
        }
        // Every path after this point reaches the finally block, which ends the transaction and
        // shuts down the client. Only a run that reaches setTransactionSuccessful marks the
        // transaction successful; early returns and exceptions leave it unmarked.
        mDbAdapter.startTransaction();
        try {
            StatusCode code;
            List<Group> groups = new ArrayList<Group>();
            
            // One handler serves every group page. After each request, getGroups gives that page's
            // groups and hasNext decides whether another page is asked for.
            SAApiUtils.GetGroupsResponseHandler handler = 
                    new SAApiUtils.GetGroupsResponseHandler(mContext, this, mDbAdapter);
            int offset = 0;
            do {
                String req;
                Uri.Builder builder = new Uri.Builder();
                builder.path(SAApiClient.ApiRequest.GET_GROUPS_JSON.getPath(mContext));
                builder.appendQueryParameter("user", mMyself.getUserId());
                builder.appendQueryParameter("device", "mobile");
                builder.appendQueryParameter("limit", String.valueOf(LIMIT));
                builder.appendQueryParameter("offset", String.valueOf(offset));
                req = builder.build().toString();
                // The URI has only a path and query, no scheme or host, so the string given to
                // HttpGet is relative.
                HttpGet get = new HttpGet(req);
                // ユーザーが所属するグループを取得
                code = mClient.executeInSession(mContext, get, handler);
                // A failed page ends the whole sync with that page's status; groups gathered from
                // earlier pages are dropped with the local list.
                if (!code.isOK()) {
                    return code;
                }
                offset += LIMIT;
                groups.addAll(handler.getGroups());
            } while (handler.hasNext());
            
            // The user's own place and template links, fetched once and used below to narrow every
            // group's lists.
            ArrayList<PlaceUserRelation> effectivePlaceRestriction 
                    = new ArrayList<PlaceUserRelation>();
            ArrayList<TemplateUserRelation> effectiveTemplateRestriction
                    = new ArrayList<TemplateUserRelation>();
            
            code = getPlaceUserRelation(effectivePlaceRestriction, mMyself);
            if (!code.isOK()) {
                return code;
            }
            code = getTemplateUserRelation(effectiveTemplateRestriction, mMyself);
            if (!code.isOK()) {
                return code;
            }
            
            List<UserGroupRelation> userGroupRelation = new ArrayList<UserGroupRelation>();
            List<PlaceGroupRelation> placeGroupRelation = new ArrayList<PlaceGroupRelation>();
            List<TemplateGroupRelation> templateGroupRelation = new ArrayList<TemplateGroupRelation>();
            // Each group costs three requests (users, places, templates); any non-OK status
            // returns before anything is written. Relations from all groups accumulate in the
            // three lists.
            for (Group group : groups) {
                
                // グループIDごとに、紐づくユーザーを取得
                code = getUserGroupRelation(userGroupRelation, group);
                if (!code.isOK()) {
                    return code;
                }
                
                // グループIDごとに、紐づく場所を取得
                ArrayList<PlaceGroupRelation> twinkle 
                        = new ArrayList<PlaceGroupRelation>();
                code = getPlaceGroupRelation(twinkle, group);
                if (!code.isOK()) {
                    return code;
                }
                // 取得した場所ID列から, 
                // そのユーザーが閲覧権限を持つ場所「のみ」に絞り込む.
                // 該当する場所がなければ、元のリストがそのまま返る。
                List<PlaceGroupRelation> placeGroupRelation2 = 
                        getEffectivePlaceGroupRelation(twinkle, effectivePlaceRestriction);
                placeGroupRelation.addAll(placeGroupRelation2);
                // 本来のリスト配列と返させた spot の配列が違っていれば、
                // 絞り込まれた結果が返ってきている、ということ.
                if (placeGroupRelation2 != twinkle) {
                    List<String> placeGroupRelationIds = new ArrayList<String>();
                    for (PlaceGroupRelation rel : placeGroupRelation2) {
                        placeGroupRelationIds.add(rel.getPlaceId());
                    }
                    mPlaceRestrictions.put(group.getGroupId(), placeGroupRelationIds);
                }
                
                // グループIDごとに、紐づくテンプレートを取得
                ArrayList<TemplateGroupRelation> twinkle2 
                        = new ArrayList<TemplateGroupRelation>();
                code = getTemplateGroupRelation(twinkle2, group);
                if (!code.isOK()) {
                    return code;
                }
                // 取得したテンプレート列から、そのユーザーが閲覧権限を持つテンプレート「のみ」に絞り込む。
                List<TemplateGroupRelation> placeGroupRelation3 =
                        getEffectiveTemplateGroupRelation(twinkle2, effectiveTemplateRestriction);
                templateGroupRelation.addAll(placeGroupRelation3);
                // 本来のリスト配列と返させた template の配列が違っていれば、
                // 絞り込まれた結果が返ってきている、ということ
                if (placeGroupRelation3 != twinkle2) {
                    List<String> templateGroupRelationIds = new ArrayList<String>();
                    for (TemplateGroupRelation rel : placeGroupRelation3) {
                        templateGroupRelationIds.add(rel.getTemplateId());
                    }
                    mTemplateRestrictions.put(group.getGroupId(), templateGroupRelationIds);
                }
            }
            // All three relation tables are written from the accumulated lists before the queued
            // list requests run, still inside the transaction.
            mDbAdapter.updateUserGroupRelations(userGroupRelation);
            mDbAdapter.updatePlaceGroupRelations(placeGroupRelation);
            mDbAdapter.updateTemplateGroupRelations(templateGroupRelation);
            
            
            // ユーザー・場所・テンプレートのデータを取得する
            for (RequestSet r : mRequests) {
                HttpGet get;
                SAApiUtils.BaseResponseHandler resHandler = r.getHandler();
                int offset2 = 0;
                do {
                    Uri.Builder builder = new Uri.Builder();
                    builder.path(r.getRequest().getPath(mContext));
                    // These replace the previous page's values in the parameter map, so each page
                    // sends exactly one limit and one offset. offset2 is advanced right after, but
                    // the value already stored is the one sent.
                    r.addParam("limit", String.valueOf(LIMIT));
                    r.addParam("offset", String.valueOf(offset2));
                    // limit オフセット
                    offset2 += LIMIT;
                    for (String key : r.getParams().keySet()) {
                        String val = r.getParams().get(key);
                        builder.appendQueryParameter(key, val);
                    }
                    get = new HttpGet(builder.build().toString());
                    code = mClient.executeInSession(mContext, get, resHandler);
                    if (!code.isOK()) {
                        return code;
                    }
                } while (resHandler.hasNext());
            }
            // ユーザーレコードを更新
            for (UserGroupRelation rel : userGroupRelation) {
                // 登録済みチェック
                if (!mDbAdapter.existUser(rel.getUserId())) {
                    // ユーザーレコードを新規登録
                    User user = User.parseJSONObject(SAApiUtils.executeGetUser(mClient, mContext, 
                            rel.getUserId()));
                    mDbAdapter.updateUserInTransaction(user);
                }
            }

            // 存在しない場所IDを取得
            for (PlaceGroupRelation rel : placeGroupRelation) {
                // Same lookup for places named in the group relations but not yet stored.
                if (!mDbAdapter.existPlace(rel.getPlaceId())) {
                    Place place = Place.parseJSONObject(SAApiUtils.executeGetPlace(mClient, mContext, 
                            rel.getPlaceId()));
                    mDbAdapter.updatePlaceInTransaction(place);
                }
            }

            // 存在しないテンプレートIDを取得
            for (TemplateGroupRelation rel : templateGroupRelation) {
                // Same lookup for templates; this parser also receives a flag and the adapter
                // along with the JSON.
                if (!mDbAdapter.existTemplate(rel.getTemplateId())) {
                    Template template = 
                            Template.parseJSONObject(SAApiUtils.executeGetTemplate(mClient,
                                    mContext, rel.getTemplateId()), true, mDbAdapter);
                    mDbAdapter.updateTemplateInTransaction(template);
                }
            }

            // Reached only when every request returned OK and every missing record was stored.
            mDbAdapter.setTransactionSuccessful();

        } catch (ClientProtocolException e) {
            return ExceptionStatus.CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException e) {
            return ExceptionStatus.IO_EXCEPTION;
        } catch (JSONException e) {
            return ExceptionStatus.JSON_EXCEPTION;
        } finally {
            // Runs on every exit, including the early returns inside the try block.
            mDbAdapter.endTransaction();
            mClient.shutdown();
        }
        // Only a normal end of the try block gets here, since every catch returns.
        return HttpStatusCode.OK;
    }
    
    /**
     * 実際に権限を持つ場所IDのみを返却する.
     * 該当がなければ source をそのまま返す.
     */
    private List<PlaceGroupRelation> getEffectivePlaceGroupRelation(
            List<PlaceGroupRelation> source, List<PlaceUserRelation> spotId) {
        // Nested scan over both lists: each source relation is added once per matching user
        // relation, so a place id repeated in spotId yields repeated entries. An empty source or
        // an empty spotId always ends in returning source itself.
        List<PlaceGroupRelation> target = new ArrayList<PlaceGroupRelation>();
        for (PlaceGroupRelation srcRel : source) {
            for (PlaceUserRelation dstRel : spotId) {
                if (srcRel.getPlaceId().equals(dstRel.getPlaceId())) {
                    target.add(srcRel);
                }
            }
        }
        if (target.isEmpty()) {
            return source;
        }
        return target;
    }

    /**
     * 実際に権限を持つテンプレートIDのみを返却する.
     * 該当がなければ source をそのまま返す.
     */
    private List<TemplateGroupRelation> getEffectiveTemplateGroupRelation(
            List<TemplateGroupRelation> source, List<TemplateUserRelation> templateId) {
        // Same matching by template id. Returning source itself when nothing matched is what lets
        // the caller test with !=.
        List<TemplateGroupRelation> target = new ArrayList<TemplateGroupRelation>();
        for (TemplateGroupRelation srcRel : source) {
            for (TemplateUserRelation dstRel : templateId) {
                if (srcRel.getTemplateId().equals(dstRel.getTemplateId())) {
                    target.add(srcRel);
                }
            }
        }
        if (target.isEmpty()) {
            return source;
        }
        return target;
    }

    /**
     * グループに所属するユーザーを取得
     */
    private StatusCode getUserGroupRelation(List<UserGroupRelation> destination, Group source)
            throws IOException, ClientProtocolException {
        // A single unpaged request. Parsed relations are appended to destination only when the
        // status is OK, so on failure destination keeps what it held.
        Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_GROUPS_ID_RELATIONS_USER.getPath(mContext,
                source.getGroupId()));
        builder.appendQueryParameter("device", "mobile");
        HttpGet get = new HttpGet(builder.build().toString());
        SAApiUtils.GetUserGroupRelationsResponseHandler handler = 
                new SAApiUtils.GetUserGroupRelationsResponseHandler(mContext, this, mDbAdapter);
        StatusCode code = mClient.executeInSession(mContext, get, handler);
        if (!code.isOK()) {
            return code;
        }
        destination.addAll(handler.getRelation());
        return code;
    }

    /**
     * グループ-場所ID配列を取得
     */
    private StatusCode getPlaceGroupRelation(List<PlaceGroupRelation> destination, Group group)
            throws IOException, ClientProtocolException {
        Uri.Builder builder = new Uri.Builder();
        // Same single-request pattern, for the group's place links.
        builder.path(SAApiClient.ApiRequest.GET_GROUPS_ID_RELATIONS_PLACE.getPath(mContext,
                group.getGroupId()));
        builder.appendQueryParameter("device", "mobile");
        HttpGet get = new HttpGet(builder.build().toString());
        SAApiUtils.GetPlaceGroupRelationsResponseHandler handler = 
                new SAApiUtils.GetPlaceGroupRelationsResponseHandler(mContext, this, mDbAdapter);
        StatusCode code = mClient.executeInSession(mContext, get, handler);
        if (!code.isOK()) {
            return code;
        }
        destination.addAll(handler.getRelation());
        return code;
    }

    /**
     * グループ-テンプレートID配列を取得
     */
    private StatusCode getTemplateGroupRelation(List<TemplateGroupRelation> destination,
            
            Group group) throws IOException, ClientProtocolException {
        Uri.Builder builder = new Uri.Builder();
        // Same single-request pattern, for the group's template links.
        builder.path(SAApiClient.ApiRequest.GET_GROUPS_ID_RELATIONS_TEMPLATE.getPath(mContext,
                group.getGroupId()));
        builder.appendQueryParameter("device", "mobile");
        HttpGet get = new HttpGet(builder.build().toString());
        SAApiUtils.GetTemplateGroupRelationsResponseHandler handler = 
                new SAApiUtils.GetTemplateGroupRelationsResponseHandler(mContext, this, mDbAdapter);
        StatusCode code = mClient.executeInSession(mContext, get, handler);
        if (!code.isOK()) {
            return code;
        }
        destination.addAll(handler.getRelation());
        return code;
    }

    /**
     * 表示場所を取得
     */
    private StatusCode getPlaceUserRelation(List<PlaceUserRelation> destination, User user)
            throws IOException, ClientProtocolException {
        Uri.Builder builder = new Uri.Builder();
        // Uses the user's id in the path, not a group id; like the group lookups it is one request
        // without paging.
        builder.path(SAApiClient.ApiRequest.GET_USERS_ID_RELATIONS_PLACE.getPath(mContext,
                user.getUserId()));
        builder.appendQueryParameter("device", "mobile");
        HttpGet get = new HttpGet(builder.build().toString());
        SAApiUtils.GetPlaceUserRelationsResponseHandler handler = 
                new SAApiUtils.GetPlaceUserRelationsResponseHandler(mContext, this, mDbAdapter);
        StatusCode code = mClient.executeInSession(mContext, get, handler);
        if (!code.isOK()) {
            return code;
        }
        destination.addAll(handler.getRelation());
        return code;
    }

    /**
     * 表示テンプレートを取得
     */
    private StatusCode getTemplateUserRelation(List<TemplateUserRelation> destination, User user)
            throws IOException, ClientProtocolException {
        Uri.Builder builder = new Uri.Builder();
        // The template counterpart of the user's place lookup, likewise unpaged.
        builder.path(SAApiClient.ApiRequest.GET_USERS_ID_RELATIONS_TEMPLATE.getPath(mContext,
                user.getUserId()));
        builder.appendQueryParameter("device", "mobile");
        HttpGet get = new HttpGet(builder.build().toString());
        SAApiUtils.GetTemplateUserRelationsResponseHandler handler = 
                new SAApiUtils.GetTemplateUserRelationsResponseHandler(mContext, this, mDbAdapter);
        StatusCode code = mClient.executeInSession(mContext, get, handler);
        if (!code.isOK()) {
            return code;
        }
        destination.addAll(handler.getRelation());
        return code;
    }

    @Override
    protected void onPostExecute(StatusCode code) {
        // A null listener is allowed and is simply not told. The maps passed on are the task's own
        // fields, filled during doInBackground.
        if (mListener != null) {
            if (code.isOK()) {
                mListener.onSuccess(mPlaceRestrictions, mTemplateRestrictions);
            } else {
                mListener.onFails(code);
            }
        }
    }
    
    
    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the listener hears
     * nothing. The client is shut down here as well as in doInBackground's finally block.
     */
    @Override
    protected void onCancelled() {
        mClient.shutdown();
        super.onCancelled();
    }
}
