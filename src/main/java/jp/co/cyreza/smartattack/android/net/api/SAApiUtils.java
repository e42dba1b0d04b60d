/*
 * Provides blocking GET calls against the sync API, together with HttpClient response handlers
 * that parse the replies and save them locally. Each static execute method sends its request
 * through SAApiClient.executeInSession. On status 200 it buffers the whole body and returns either
 * parsed model objects, one JSON member, or raw bytes; on any other status it returns null. The
 * handlers share one read loop in BaseResponseHandler, which watches a SyncDataTask for
 * cancellation and then calls onSuccess. Subclasses either write the parsed rows through DbAdapter
 * and report hasNext for paging, or keep relation lists in fields that the caller reads
 * afterwards.
 */
package jp.co.cyreza.smartattack.android.net.api;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.List;

import jp.co.cyreza.smartattack.android.ExceptionStatus;
import jp.co.cyreza.smartattack.android.StatusCode;
import jp.co.cyreza.smartattack.android.db.DbAdapter;
import jp.co.cyreza.smartattack.android.db.FolderRelation;
import jp.co.cyreza.smartattack.android.db.Group;
import jp.co.cyreza.smartattack.android.db.Place;
import jp.co.cyreza.smartattack.android.db.PlaceGroupRelation;
import jp.co.cyreza.smartattack.android.db.PlaceUserRelation;
import jp.co.cyreza.smartattack.android.db.Template;
import jp.co.cyreza.smartattack.android.db.TemplateGroupRelation;
import jp.co.cyreza.smartattack.android.db.TemplateUserRelation;
import jp.co.cyreza.smartattack.android.db.User;
import jp.co.cyreza.smartattack.android.db.UserGroupRelation;
import jp.co.cyreza.smartattack.android.net.HttpStatusCode;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SAApiUtils {

    /**
     * Fetches one page of groups for the user identified by regKey. It returns
     * Group.parseApiResponse of the body, or null when the status is anything but 200. JSON and
     * I/O errors propagate to the caller rather than being turned into null.
     */
    public static List<Group> executeGetGroups(
            final SAApiClient client,
            final Context context,
            final String regKey,
            final String updatedFrom,
            final int limit,
            final int offset)
            throws ClientProtocolException, IOException,
            JSONException {

        // Only the path and the query string are set on the builder, so the string passed to
        // HttpGet carries no scheme or host of its own.
        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_GROUPS_JSON.getPath(context));
        builder.appendQueryParameter("user", regKey);
        // A null updatedFrom drops the updated_from parameter completely, instead of sending it
        // with an empty value.
        if (updatedFrom != null) {
            builder.appendQueryParameter("updated_from", updatedFrom);
        }
        // Paging parameters are appended in order after the filters, so limit 50 and offset 100
        // give the query "...&limit=50&offset=100&device=mobile".
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("device", "mobile");

        final HttpResponse response = client
                .executeInSession(context, new HttpGet(builder.build().toString()));
        List<Group> groupList = null;
        // Only an exact 200 counts as success; 204, 304 and every other code leave groupList null.
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The whole entity is copied into memory before parsing, so a very large page is held
            // in memory in full.
            response.getEntity().writeTo(buffer);

            // The body is decoded as UTF-8 whatever charset the response headers declare.
            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            groupList = Group.parseApiResponse(json);
        }
        // The entity is consumed on both the success and the non-200 paths, releasing the
        // connection before the method returns.
        response.getEntity().consumeContent();
        return groupList;
    }

    /**
     * Same request and response pattern as executeGetGroups, but it filters by group id and parses
     * the body with User.parseApiResponse.
     */
    public static List<User> executeGetUsers(
            final SAApiClient client,
            final Context context,
            final String groupId,
            final String updatedFrom,
            final int limit,
            final int offset)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_USERS_JSON.getPath(context));
        builder.appendQueryParameter("group", groupId);
        if (updatedFrom != null) {
            builder.appendQueryParameter("updated_from", updatedFrom);
        }
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);
        List<User> userList = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);

            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            userList = User.parseApiResponse(json);
        }
        response.getEntity().consumeContent();
        return userList;
    }

    /**
     * Fetches one user by id, which is embedded in the path rather than passed as a query
     * parameter. It returns only the top-level "user" object. optJSONObject yields null when that
     * member is missing or is not an object, so null can mean a non-200 status or a body of an
     * unexpected shape.
     */
    public static JSONObject executeGetUser(
            final SAApiClient client,
            final Context context,
            final String id)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_USERS_ID_JSON.getPath(context, id));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);
        JSONObject user = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);

            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            user = json.optJSONObject("user");
        }
        response.getEntity().consumeContent();
        return user;
    }

    /**
     * Fetches one page of places filtered by both group and user id. The result is null unless the
     * status is 200. The local named usersList holds Place objects.
     */
    public static List<Place> executeGetPlaces(
            final SAApiClient client,
            final Context context,
            final String groupId,
            final String userId,
            final String updatedFrom,
            final int limit,
            final int offset)

            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_PLACES_JSON.getPath(context));
        builder.appendQueryParameter("group", groupId);
        builder.appendQueryParameter("user", userId);
        if (updatedFrom != null) {
            builder.appendQueryParameter("updated_from", updatedFrom);
        }
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);
        final List<Place> usersList;
        // The status test is inverted compared with the group and user calls, but the outcome is
        // the same: null for any status other than 200.
        if (response.getStatusLine().getStatusCode() != 200) {
            usersList = null;
        } else {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);
            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            usersList = Place.parseApiResponse(json);
        }
        response.getEntity().consumeContent();
        return usersList;
    }

    /**
     * Fetches a single place by id and returns its top-level "place" object, or null when the
     * status is not 200 or the member is absent.
     */
    public static JSONObject executeGetPlace(
            final SAApiClient client,
            final Context context,
            final String placeId)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_PLACES_ID_JSON.getPath(context, placeId));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);

        JSONObject place = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);

            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            place = json.optJSONObject("place");
        }
        response.getEntity().consumeContent();
        return place;
    }

    /**
     * Works like executeGetPlaces, but passes true and the caller's DbAdapter on to
     * Template.parseApiResponse. Parsing a template page can therefore depend on local database
     * state.
     */
    public static List<Template> executeGetTemplates(
            final SAApiClient client,
            final Context context,
            final String groupId,
            final String userId,
            final String updatedFrom,
            final int limit,
            final int offset,
            final DbAdapter adapter)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_TEMPLATES_JSON.getPath(context));
        builder.appendQueryParameter("group", groupId);
        builder.appendQueryParameter("user", userId);
        if (updatedFrom != null) {
            builder.appendQueryParameter("updated_from", updatedFrom);
        }
        builder.appendQueryParameter("limit", String.valueOf(limit));
        builder.appendQueryParameter("offset", String.valueOf(offset));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);
        final List<Template> templateList;
        if (response.getStatusLine().getStatusCode() != 200) {
            templateList = null;
        } else {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);
            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            templateList = Template.parseApiResponse(json, true, adapter);
        }
        response.getEntity().consumeContent();
        return templateList;
    }

    /**
     * Fetches one template at a given version, with both the id and targetVersion placed in the
     * path. The template sits directly under the top-level "template" key of the reply.
     */
    public static JSONObject executeGetTemplate(
            final SAApiClient client,
            final Context context,
            final String id,
            final String targetVersion)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_TEMPLATES_ID_VERSION_JSON.getPath(context, id, targetVersion));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);
        JSONObject template = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);

            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            template = json.optJSONObject("template");
        }
        response.getEntity().consumeContent();
        return template;
    }

    /**
     * Unlike the versioned overload, this reply nests the template one level deeper, at
     * templates.template. Null comes back if either level is missing or the status is not 200.
     */
    public static JSONObject executeGetTemplate(
            final SAApiClient client,
            final Context context,
            final String id)
            throws ClientProtocolException, IOException,
            JSONException {

        final Uri.Builder builder = new Uri.Builder();
        builder.path(SAApiClient.ApiRequest.GET_TEMPLATES_ID_JSON.getPath(context, id));
        builder.appendQueryParameter("device", "mobile");

        final HttpGet request = new HttpGet(builder.build().toString());
        final HttpResponse response = client.executeInSession(context, request);

        JSONObject template = null;
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);
            final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            final JSONObject templates = json.optJSONObject("templates");
            // Guards against a reply with no "templates" object, which would otherwise throw a
            // NullPointerException on the chained lookup.
            template = templates != null ? templates.optJSONObject("template") : null;
        }
        response.getEntity().consumeContent();
        return template;
    }

    /**
     * Downloads an image as raw bytes. The path goes straight into HttpGet, with no Uri.Builder
     * and no device parameter. A 200 reply with an empty body returns a zero-length array, not
     * null, so callers can tell "no data" apart from a failed request.
     */
    public static byte[] executeGetImage(
            final SAApiClient client,
            final Context context,
            final String id)
            throws ClientProtocolException, IOException,
            URISyntaxException {

        // Because the HttpGet constructor is given a bare string, a path with characters that are
        // illegal in a URI fails at construction with IllegalArgumentException.
        final HttpGet getImageId = new HttpGet(
                SAApiClient.ApiRequest.GET_IMAGES_ID_JSON.getPath(context, id));

        byte[] file = null;
        final HttpResponse response = client.executeInSession(context, getImageId);
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);
            file = buffer.toByteArray();
        }
        response.getEntity().consumeContent();
        return file;
    }

    /**
     * Same as executeGetImage, but downloads voice data from the voice endpoint for the given id.
     */
    public static byte[] executeGetVoice(
            final SAApiClient client,
            final Context context,
            final String id)
            throws ClientProtocolException, IOException,
            URISyntaxException {

        final HttpGet getVoiceId = new HttpGet(
                SAApiClient.ApiRequest.GET_VOICES_ID_JSON.getPath(context, id));

        byte[] file = null;
        final HttpResponse response = client.executeInSession(context, getVoiceId);
        if (response.getStatusLine().getStatusCode() == 200) {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            response.getEntity().writeTo(buffer);
            file = buffer.toByteArray();
        }
        response.getEntity().consumeContent();
        return file;
    }

    /**
     * Template for response handling: handleResponse turns a non-200 status into an
     * HttpStatusCode, reads a 200 body while watching for cancellation, and hands the parsed JSON
     * to onSuccess. As a ResponseHandler it can be passed to an HttpClient execute call, which
     * supplies the response. A handler instance stores per-response state in its subclass fields,
     * and each new response overwrites that state.
     */
    public static abstract class BaseResponseHandler implements ResponseHandler<StatusCode> {

        private final Context mContext;

        private final DbAdapter mDbAdapter;

        /**
         * Polled after each chunk read so that a cancelled sync stops downloading partway through
         * the body.
         */
        private final SyncDataTask mTask;

        public BaseResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter dbAdapter) {
            mContext = context;
            mDbAdapter = dbAdapter;
            mTask = task;
        }

        public DbAdapter getDbAdapter() {
            return mDbAdapter;
        }

        public Context getContext() {
            return mContext;
        }

        @Override
        public StatusCode handleResponse(final HttpResponse response)
                throws ClientProtocolException, IOException {
            // Starts as OK; this value also serves as the marker that tells the code further down
            // whether the read loop finished without being cancelled.
            StatusCode statusCode = HttpStatusCode.OK;
            if (response.getStatusLine().getStatusCode() != 200) {
                // Maps the raw code, for example 404 or 500, through HttpStatusCode.getInstance.
                // In this case the body is never read and onSuccess is not called.
                statusCode = HttpStatusCode.getInstance(response.getStatusLine().getStatusCode());
            } else {
                final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                final InputStream responseStream = response.getEntity().getContent();
                try {
                    // Reads in 1024-byte chunks; a 2500-byte body needs at least three reads, such
                    // as 1024, 1024 and 452, and each read is followed by a cancellation check.
                    final byte[] chunk = new byte[1024];
                    int size;
                    while ((size = responseStream.read(chunk, 0, chunk.length)) != -1) {
                        // The chunk just read is thrown away once cancellation is seen, so the
                        // buffer holds only part of the body and is never parsed.
                        if (mTask.isCancelled()) {
                            statusCode = SyncDataTask.TaskStatus.CANCEL;
                            break;
                        }
                        buffer.write(chunk, 0, size);
                    }

                    // Reference comparison works here because statusCode is either the
                    // HttpStatusCode.OK constant it started as or the CANCEL constant set in the
                    // loop.
                    if (statusCode == HttpStatusCode.OK) {
                        final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                        statusCode = onSuccess(json);
                    }
                } catch (final JSONException e) {
                    statusCode = ExceptionStatus.JSON_EXCEPTION;
                } finally {
                    // Closing the stream and consuming the entity in finally runs on normal
                    // completion, on cancellation and on parse errors alike.
                    if (responseStream != null) {
                        responseStream.close();
                    }
                    response.getEntity().consumeContent();
                }
            }
            return statusCode;
        }

        /**
         * Called only for a fully read 200 body that parsed as JSON; whatever it returns becomes
         * the result of handleResponse.
         */
        public abstract StatusCode onSuccess(JSONObject jsonData) throws JSONException;

        /**
         * Tells the caller whether another page should be requested. It reflects the most recent
         * onSuccess call, and subclasses report false before any response has arrived.
         */
        public abstract boolean hasNext();
    }

    /**
     * Parses a page of groups, records the paging flag, writes the groups through
     * DbAdapter.updateGroups and returns that call's status. It also keeps the parsed list so the
     * caller can read it afterwards.
     */
    public static class GetGroupsResponseHandler extends BaseResponseHandler {

        /**
         * Null until a successful onSuccess; every later response replaces it.
         */
        private List<Group> mGroups;

        private boolean mHasNext;

        public GetGroupsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            // The list is stored before the database update runs, so getGroups returns it even
            // when updateGroups reports a failure status.
            mGroups = Group.parseApiResponse(jsonData);
            mHasNext = Group.hasNext(jsonData);
            return getDbAdapter().updateGroups(mGroups);
        }

        public List<Group> getGroups() {
            return mGroups;
        }
    }

    /**
     * Parses a page of users, records the paging flag and saves the users through
     * DbAdapter.updateUsers. The list is not kept, so the returned status is the only result.
     */
    public static class GetUsersResponseHandler extends BaseResponseHandler {

        private boolean mHasNext;

        public GetUsersResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            final List<User> users = User.parseApiResponse(jsonData);
            // hasNext is set before the database write, so a failed write still leaves the paging
            // flag describing the page that was received.
            mHasNext = User.hasNext(jsonData);
            return getDbAdapter().updateUsers(users);
        }
    }

    /**
     * Parses a page of places and writes them through DbAdapter.updatePlaces; the status it
     * returns comes from that update.
     */
    public static class GetPlacesResponseHandler extends BaseResponseHandler {

        private boolean mHasNext;

        public GetPlacesResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            final List<Place> places = Place.parseApiResponse(jsonData);
            mHasNext = Place.hasNext(jsonData);
            return getDbAdapter().updatePlaces(places);
        }
    }

    /**
     * Parses a page of folder relations with FolderRelation and saves them through
     * DbAdapter.updateFolderRelations, tracking hasNext for paging.
     */
    public static class GetPlacesRelationsResponseHandler extends BaseResponseHandler {

        private boolean mHasNext;

        public GetPlacesRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            final List<FolderRelation> relations = FolderRelation.parseApiResponse(jsonData);
            mHasNext = FolderRelation.hasNext(jsonData);
            return getDbAdapter().updateFolderRelations(relations);
        }
    }

    /**
     * Parses a page of templates, passing true and this handler's DbAdapter on to
     * Template.parseApiResponse, then writes the parsed list through updateTemplates.
     */
    public static class GetTemplatesResponseHandler extends BaseResponseHandler {

        private boolean mHasNext;

        public GetTemplatesResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return mHasNext;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            final List<Template> templates = Template.parseApiResponse(jsonData, true, getDbAdapter());
            mHasNext = Template.hasNext(jsonData);
            return getDbAdapter().updateTemplates(templates);
        }
    }

    /**
     * Keeps parsed user–group relations in memory without writing to the database. It always
     * reports OK after a parse succeeds and never asks for another page.
     */
    public static class GetUserGroupRelationsResponseHandler extends BaseResponseHandler {

        private List<UserGroupRelation> mRelations;

        public GetUserGroupRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            // Fixed at false, so a caller that loops on hasNext sends exactly one request for this
            // handler.
            return false;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            mRelations = UserGroupRelation.parseApiResponse(jsonData);
            return HttpStatusCode.OK;
        }

        /**
         * Null until a successful onSuccess, and still null after a non-200, cancelled or
         * unparsable response.
         */
        public List<UserGroupRelation> getRelation() {
            return mRelations;
        }
    }

    /**
     * Same pattern as the user–group handler, applied to place–group relations: parse into a
     * field, return OK, single page.
     */
    public static class GetPlaceGroupRelationsResponseHandler extends BaseResponseHandler {

        private List<PlaceGroupRelation> mRelations;

        public GetPlaceGroupRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            mRelations = PlaceGroupRelation.parseApiResponse(jsonData);
            return HttpStatusCode.OK;
        }

        public List<PlaceGroupRelation> getRelation() {
            return mRelations;
        }
    }

    /**
     * Parses place–user relations into memory for the caller to collect. It never pages and never
     * touches DbAdapter.
     */
    public static class GetPlaceUserRelationsResponseHandler extends BaseResponseHandler {

        private List<PlaceUserRelation> mRelations;

        public GetPlaceUserRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            mRelations = PlaceUserRelation.parseApiResponse(jsonData);
            return HttpStatusCode.OK;
        }

        public List<PlaceUserRelation> getRelation() {
            return mRelations;
        }
    }

    /**
     * Holds template–group relations from one single-page response; getRelation stays null until
     * onSuccess runs.
     */
    public static class GetTemplateGroupRelationsResponseHandler extends BaseResponseHandler {

        private List<TemplateGroupRelation> mRelations;

        public GetTemplateGroupRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return false;
        }


        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            mRelations = TemplateGroupRelation.parseApiResponse(jsonData);
            return HttpStatusCode.OK;
        }

        public List<TemplateGroupRelation> getRelation() {
            return mRelations;
        }
    }

    /**
     * Parses template–user relations into memory, with no database write and no paging.
     */
    public static class GetTemplateUserRelationsResponseHandler extends BaseResponseHandler {

        private List<TemplateUserRelation> mRelations;

        public GetTemplateUserRelationsResponseHandler(
                final Context context,
                final SyncDataTask task,
                final DbAdapter adapter) {
            super(context, task, adapter);
        }

        @Override
        public boolean hasNext() {
            return false;
        }


        @Override
        public StatusCode onSuccess(final JSONObject jsonData)
                throws JSONException {
            mRelations = TemplateUserRelation.parseApiResponse(jsonData);
            return HttpStatusCode.OK;
        }

        public List<TemplateUserRelation> getRelation() {
            return mRelations;
        }
    }

    // 外部からインスタンスを生成されないように
    private SAApiUtils() {
    }
}
