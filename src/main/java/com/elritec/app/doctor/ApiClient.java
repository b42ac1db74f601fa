package com.elritec.app.doctor;

import com.elritec.app.doctor.callback.BuildCallback;
import com.elritec.app.doctor.callback.DiseasesCallback;
import com.elritec.app.doctor.callback.DoctorHomeCallback;
import com.elritec.app.doctor.callback.ErrorCallback;
import com.elritec.app.doctor.callback.GroupCallback;
import com.elritec.app.doctor.callback.GroupsCallback;
import com.elritec.app.doctor.callback.MessageCallback;
import com.elritec.app.doctor.callback.MessagesCallback;
import com.elritec.app.doctor.callback.RequestersCallback;
import com.elritec.app.doctor.callback.StatusCallback;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.callback.UsersCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ws.WebSocketCall;

/**
 * All server calls. Each one is enqueued on the shared OkHttpClient against baseUrl, which is read
 * at every call, and answers through its callback on the main thread. Form bodies are POSTed and
 * query maps become the query string of a GET.
 */
public class ApiClient {

    public static String baseUrl = "http://127.0.0.1:7510/";

    private static ApiClient instance;

    private OkHttpClient client;

    private ApiClient() {
        client = new OkHttpClient();
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void login(RequestBody body, UserCallback callback) {
        post("login", body, callback);
    }

    public void logout(RequestBody body, ErrorCallback callback) {
        post("logout", body, callback);
    }

    public void version(BuildCallback callback) {
        get("version", null, callback);
    }

    public void friends(String token, UsersCallback callback) {
        get("friends", Collections.singletonMap("token", token), callback);
    }

    public void groups(String token, GroupsCallback callback) {
        get("groups", Collections.singletonMap("token", token), callback);
    }

    public void doctorCreate(RequestBody body, UserCallback callback) {
        post("doctor/create", body, callback);
    }

    public void titleAuth(RequestBody body, ErrorCallback callback) {
        post("doctor/title", body, callback);
    }

    public void pwdModify(RequestBody body, ErrorCallback callback) {
        post("password", body, callback);
    }

    public void doctorProfileModify(RequestBody body, ErrorCallback callback) {
        post("doctor/profile", body, callback);
    }

    public void doctorHome(Map<String, String> params, DoctorHomeCallback callback) {
        get("doctor/home", params, callback);
    }

    public void doctorPraise(RequestBody body, int userId, ErrorCallback callback) {
        post("doctor/" + userId + "/praise", body, callback);
    }

    /**
     * A DELETE that carries the form body; the token also goes in the query string.
     */
    public void doctorDeletePraise(RequestBody body, int userId, String token, ErrorCallback callback) {
        HttpUrl url = HttpUrl.parse(baseUrl + "doctor/" + userId + "/praise").newBuilder()
                .addQueryParameter("token", token)
                .build();
        client.newCall(new Request.Builder().url(url).delete(body).build()).enqueue(callback);
    }

    public void doctorPraises(String token, int userId, UsersCallback callback) {
        get("doctor/" + userId + "/praises", Collections.singletonMap("token", token), callback);
    }

    public void diseases(String token, DiseasesCallback callback) {
        get("diseases", Collections.singletonMap("token", token), callback);
    }

    public void disease(RequestBody body, int patientId, StatusCallback callback) {
        post("patient/" + patientId + "/disease", body, callback);
    }

    public void userProfile(HashMap<String, String> params, UserCallback callback) {
        get("user/profile", params, callback);
    }

    public void userSearch(HashMap<String, String> params, UsersCallback callback) {
        get("user/search", params, callback);
    }

    public void userAdd(RequestBody body, StatusCallback callback) {
        post("user/add", body, callback);
    }

    public void requesters(String token, RequestersCallback callback) {
        get("requesters", Collections.singletonMap("token", token), callback);
    }

    public void requesterAccept(RequestBody body, UserCallback callback) {
        post("requester/accept", body, callback);
    }

    public void groupProfile(HashMap<String, String> params, GroupCallback callback) {
        get("group/profile", params, callback);
    }

    public void groupCreate(RequestBody body, GroupCallback callback) {
        post("group/create", body, callback);
    }

    public void groupRename(RequestBody body, ErrorCallback callback) {
        post("group/rename", body, callback);
    }

    public void groupMessagePush(RequestBody body, ErrorCallback callback) {
        post("group/push", body, callback);
    }

    public void groupSave(RequestBody body, ErrorCallback callback) {
        post("group/save", body, callback);
    }

    public void groupExit(RequestBody body, ErrorCallback callback) {
        post("group/exit", body, callback);
    }

    public void groupMemberRemove(RequestBody body, ErrorCallback callback) {
        post("group/member/remove", body, callback);
    }

    public void groupMemberAdd(RequestBody body, GroupCallback callback) {
        post("group/member/add", body, callback);
    }

    public void messageForward(RequestBody body, MessageCallback callback) {
        post("message/forward", body, callback);
    }

    public void messageLatest(HashMap<String, String> params, MessagesCallback callback) {
        get("message/latest", params, callback);
    }

    /**
     * A new, not yet enqueued call to the push socket at the ws:// (or wss://) form of baseUrl.
     * Reads never time out on it, because the server may stay silent between two beats.
     */
    public WebSocketCall websocket() {
        Request request = new Request.Builder()
                .url(baseUrl.replaceFirst("^http", "ws") + "push")
                .build();
        return WebSocketCall.create(client.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build(), request);
    }

    /**
     * Null values are left out, so an absent message_sync_at is not sent as "null".
     */
    private void get(String path, Map<String, String> params, Callback callback) {
        HttpUrl.Builder url = HttpUrl.parse(baseUrl + path).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    url.addQueryParameter(param.getKey(), param.getValue());
                }
            }
        }
        client.newCall(new Request.Builder().url(url.build()).build()).enqueue(callback);
    }

    private void post(String path, RequestBody body, Callback callback) {
        client.newCall(new Request.Builder().url(baseUrl + path).post(body).build()).enqueue(callback);
    }
}
