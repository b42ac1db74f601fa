/*
 * Stand-in for the app's server, which can't be had: a small HTTP API plus WebSocket push on one
 * port (okhttp3 MockWebServer with a custom Dispatcher), answering the paths that ApiClient calls.
 * All state lives in memory (StubState), loaded at start from stubs/server/seed.json; every reply
 * is computed from that state and the request, and every change stays in it until shutdown.
 *
 * Start alone:  mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.elritec.stub.StubServer
 *               (optional args: port, default 7510; seed path, default stubs/server/seed.json)
 * In a test:    StubServer stub = StubServer.start(0); ApiClient.baseUrl = stub.baseUrl(); ... stub.shutdown();
 */
package com.elritec.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

import com.elritec.stub.StubState.Account;
import com.elritec.stub.StubState.Group;
import com.elritec.stub.StubState.Message;
import com.elritec.stub.StubState.Notice;
import com.elritec.stub.StubState.Request;

public final class StubServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    public static final int DEFAULT_PORT = 7510;
    private static final int BEAT_INTERVAL = 30;

    private static final Pattern DOCTOR_PATH = Pattern.compile("doctor/(\\d+)/(praise|praises)");
    private static final Pattern PATIENT_PATH = Pattern.compile("patient/(\\d+)/disease");
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList("logout", "friends", "groups",
            "doctor/create", "doctor/title", "password", "doctor/profile", "doctor/home", "diseases",
            "user/profile", "user/search", "user/add", "requesters", "requester/accept", "group/profile",
            "group/create", "group/rename", "group/push", "group/save", "group/exit", "group/member/remove",
            "group/member/add", "message/forward", "message/latest"));
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(-2001, "登录已失效，请重新登录");
        MESSAGES.put(-2002, "手机号或密码错误");
        MESSAGES.put(-2003, "原密码错误");
        MESSAGES.put(-2004, "您的帐号已在别的设备登录");
        MESSAGES.put(-3001, "参数错误");
        MESSAGES.put(-3002, "用户不存在");
        MESSAGES.put(-3101, "没有权限");
        MESSAGES.put(-3102, "群组不存在或您已不在该群");
        // MockWebServer logs every request line at INFO, tokens in query strings included
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
    }

    /** A non-zero "error" reply. */
    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            super(MESSAGES.get(code));
            this.code = code;
        }
    }

    private final Object lock = new Object();
    private final StubState state;
    private final MockWebServer server = new MockWebServer();
    /** Open push sockets; guarded by lock. */
    private final List<PushSession> sessions = new ArrayList<>();
    /** One writer thread: okhttp-ws allows one active writer per socket, and frames keep their order. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "StubServer push");
            t.setDaemon(true);
            return t;
        }
    });

    private StubServer(StubState state) {
        this.state = state;
    }

    public static StubServer start(int port) {
        return start(port, DEFAULT_SEED);
    }

    public static StubServer start(int port, String seedPath) {
        try {
            final StubServer stub = new StubServer(StubState.load(seedPath));
            stub.server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    return stub.dispatch(request);
                }
            });
            stub.server.start(InetAddress.getByName("127.0.0.1"), port);
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start (seed " + seedPath + ", port " + port + ")", e);
        }
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    /** Requests answered so far (tests check that a refused input sent nothing). */
    public int requestCount() {
        return server.getRequestCount();
    }

    public void shutdown() {
        List<PushSession> open;
        synchronized (lock) {
            open = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (final PushSession session : open) {
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    session.closeQuietly(1001, "server shutdown");
                }
            });
        }
        sender.shutdown();
        try {
            sender.awaitTermination(2, TimeUnit.SECONDS);
            server.shutdown();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stub server shutdown failed", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = args.length > 1 ? args[1] : DEFAULT_SEED;
        final StubServer stub = start(port, seed);
        System.out.println("StubServer listening on " + stub.baseUrl() + " (push: ws://127.0.0.1:"
                + stub.server.getPort() + "/push), seed " + seed);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                stub.shutdown();
                stopped.countDown();
            }
        });
        stopped.await();
    }

    // ---- HTTP ----

    private MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // MockWebServer keeps every request for takeRequest(); nobody takes them here
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
        }
        String target = request.getPath() == null ? "/" : request.getPath();
        int q = target.indexOf('?');
        String path = (q >= 0 ? target.substring(0, q) : target).replaceAll("^/+|/+$", "");
        if (path.equals("push")) {
            if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return new MockResponse().withWebSocketUpgrade(new PushSession());
            }
            return json(400, error(-3001));
        }
        Map<String, String> params = new HashMap<>();
        if (q >= 0) parseForm(target.substring(q + 1), params);
        String contentType = request.getHeader("Content-Type");
        String body = request.getBody().readUtf8();
        if (!body.isEmpty() && (contentType == null || contentType.contains("x-www-form-urlencoded"))) {
            parseForm(body, params);
        }
        JSONObject reply;
        synchronized (lock) {
            try {
                reply = handle(request.getMethod(), path, params);
            } catch (ApiError e) {
                reply = error(e.code);
            }
            pushNotices();
        }
        if (reply == null) {
            JSONObject notFound = new JSONObject(true);
            notFound.put("error", 404);
            notFound.put("message", "no such path: " + path);
            return json(404, notFound);
        }
        return json(200, reply);
    }

    private static MockResponse json(int code, JSONObject reply) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(reply.toJSONString());
    }

    private static void parseForm(String form, Map<String, String> into) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, "UTF-8");
                String value = eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), "UTF-8") : "";
                into.put(key, value);
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is left out, as if it had not been sent
            }
        }
    }

    private static JSONObject ok() {
        JSONObject o = new JSONObject(true);
        o.put("error", 0);
        return o;
    }

    private static JSONObject error(int code) {
        JSONObject o = new JSONObject(true);
        o.put("error", code);
        o.put("message", MESSAGES.get(code));
        return o;
    }

    private static JSONObject ok(JSONObject entity) {
        JSONObject o = ok();
        if (entity != null) o.putAll(entity);
        return o;
    }

    private static String text(Map<String, String> p, String name) throws ApiError {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new ApiError(-3001);
        return v.trim();
    }

    private static int number(Map<String, String> p, String name) throws ApiError {
        try {
            return Integer.parseInt(text(p, name));
        } catch (NumberFormatException e) {
            throw new ApiError(-3001);
        }
    }

    private static boolean flag(Map<String, String> p, String name) throws ApiError {
        String v = text(p, name);
        if (v.equals("1") || v.equalsIgnoreCase("true")) return true;
        if (v.equals("0") || v.equalsIgnoreCase("false")) return false;
        throw new ApiError(-3001);
    }

    /** "1,2,3" (brackets and blanks tolerated) as user ids that must exist. */
    private List<Integer> userIds(Map<String, String> p, String name) throws ApiError {
        List<Integer> ids = new ArrayList<>();
        for (String part : text(p, name).replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (part.isEmpty()) continue;
            try {
                ids.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                throw new ApiError(-3001);
            }
        }
        for (int id : ids) user(id);
        return ids;
    }

    private Account user(int id) throws ApiError {
        Account a = state.accounts.get(id);
        if (a == null) throw new ApiError(-3002);
        return a;
    }

    private Account caller(Map<String, String> p) throws ApiError {
        Account a = state.accountByToken(p.get("token"));
        if (a == null) throw new ApiError(-2001);
        return a;
    }

    /** The group, when it exists and the caller is a member; -3102 otherwise. */
    private Group memberGroup(Map<String, String> p, Account me) throws ApiError {
        Group g = state.groups.get(number(p, "group_id"));
        if (g == null || !g.members.containsKey(me.id)) throw new ApiError(-3102);
        return g;
    }

    private static JSONObject list(String key, JSONArray items) {
        JSONObject o = ok();
        o.put(key, items);
        return o;
    }

    /** The reply for one call, or null for an unknown path. Runs under lock. */
    private JSONObject handle(String method, String path, Map<String, String> p) throws ApiError {
        if (path.equals("login")) return login(p);
        if (path.equals("version")) return ok(state.build);
        if (!PATHS.contains(path) && !DOCTOR_PATH.matcher(path).matches() && !PATIENT_PATH.matcher(path).matches()) {
            return null;
        }
        Account me = caller(p);
        switch (path) {
            case "logout":
                state.signOut(p.get("token"));
                return ok();
            case "friends": {
                JSONArray users = new JSONArray();
                for (int id : state.friendsOf(me.id)) {
                    Account a = state.accounts.get(id);
                    if (a != null) users.add(state.userJson(a, me.id));
                }
                return list("users", users);
            }
            case "groups": {
                JSONArray groups = new JSONArray();
                for (Group g : state.groups.values()) {
                    if (g.members.containsKey(me.id)) groups.add(state.groupJson(g, me.id));
                }
                return list("groups", groups);
            }
            case "doctor/create":
                return doctorCreate(p, me);
            case "doctor/title": {
                String title = text(p, "title");
                if (me.doctor == null) throw new ApiError(-3001);
                me.doctor.put("title", state.catalogItem("title", title));
                return ok();
            }
            case "password": {
                String old = p.get("old_password");
                String fresh = text(p, "new_password");
                if (old == null || !old.equals(me.password)) throw new ApiError(-2003);
                me.password = fresh;
                return ok();
            }
            case "doctor/profile": {
                if (me.doctor == null || (!p.containsKey("honour") && !p.containsKey("skill"))) {
                    throw new ApiError(-3001);
                }
                if (p.containsKey("honour")) me.doctor.put("honour", p.get("honour"));
                if (p.containsKey("skill")) me.doctor.put("skill", p.get("skill"));
                return ok();
            }
            case "doctor/home": {
                Account a = isBlank(p.get("user_id")) ? me : user(number(p, "user_id"));
                JSONObject o = ok();
                o.put("user", state.userJson(a, me.id));
                if (a.doctor != null) o.put("doctor", state.doctorJson(a));
                o.put("praised", state.praisesOf(a.id).contains(me.id));
                return o;
            }
            case "diseases":
                return list("diseases", new JSONArray(new ArrayList<Object>(state.diseases.values())));
            case "user/profile": {
                Account a = isBlank(p.get("user_id")) ? me : user(number(p, "user_id"));
                return ok(state.userJson(a, me.id));
            }
            case "user/search":
                return userSearch(p, me);
            case "user/add":
                return userAdd(p, me);
            case "requesters": {
                JSONArray users = new JSONArray();
                for (Request r : state.requests) {
                    Account a = state.accounts.get(r.fromId);
                    if (r.toId != me.id || a == null) continue;
                    JSONObject o = new JSONObject(true);
                    o.put("id", a.id);
                    o.put("nick_name", a.profile.getString("nick_name"));
                    o.put("header_image_url", a.profile.getString("header_image_url"));
                    o.put("verify_message", r.verifyMessage);
                    if (a.doctor != null) o.put("doctor", state.doctorJson(a));
                    users.add(o);
                }
                return list("users", users);
            }
            case "requester/accept": {
                Account a = user(number(p, "requester_id"));
                Request r = state.request(a.id, me.id);
                if (r == null) throw new ApiError(-3001);
                state.requests.remove(r);
                Request back = state.request(me.id, a.id);
                if (back != null) state.requests.remove(back);
                state.befriend(me.id, a.id);
                state.notice(a.id, StubState.NOTICE_FRIEND, me.id, 0);
                return ok(state.userJson(a, me.id));
            }
            case "group/profile":
                return ok(state.groupJson(memberGroup(p, me), me.id));
            case "group/create":
                return groupCreate(p, me);
            case "group/rename": {
                Group g = memberGroup(p, me);
                g.name = text(p, "name");
                g.members.get(me.id).saved = true; // as the renamer's app records it
                state.groupNotice(g, me.id);
                return ok();
            }
            case "group/push": {
                Group g = memberGroup(p, me);
                g.members.get(me.id).canPushMessage = flag(p, "can_push_message");
                return ok();
            }
            case "group/save": {
                Group g = memberGroup(p, me);
                g.members.get(me.id).saved = flag(p, "saved");
                return ok();
            }
            case "group/exit": {
                Group g = memberGroup(p, me);
                g.members.remove(me.id);
                if (g.members.isEmpty()) {
                    state.groups.remove(g.id);
                } else {
                    if (g.creatorId == me.id) g.creatorId = g.members.keySet().iterator().next();
                    state.groupNotice(g, me.id);
                }
                return ok();
            }
            case "group/member/remove": {
                Group g = memberGroup(p, me);
                if (g.creatorId != me.id) throw new ApiError(-3101);
                int memberId = number(p, "member_id");
                if (memberId == me.id || !g.members.containsKey(memberId)) throw new ApiError(-3001);
                g.members.remove(memberId);
                state.groupNotice(g, 0);
                state.notice(memberId, StubState.NOTICE_GROUP, 0, g.id);
                return ok();
            }
            case "group/member/add": {
                Group g = memberGroup(p, me);
                boolean changed = false;
                for (int id : userIds(p, "member_ids")) {
                    if (!g.members.containsKey(id)) {
                        state.addMember(g, id);
                        changed = true;
                    }
                }
                if (changed) state.groupNotice(g, me.id);
                return ok(state.groupJson(g, me.id));
            }
            case "message/forward":
                return messageForward(p, me);
            case "message/latest":
                return messageLatest(p, me);
            default:
                break;
        }
        Matcher m = DOCTOR_PATH.matcher(path);
        if (m.matches()) {
            Account doctor = user(Integer.parseInt(m.group(1)));
            if (m.group(2).equals("praises")) {
                JSONArray users = new JSONArray();
                for (int id : state.praisesOf(doctor.id)) {
                    Account a = state.accounts.get(id);
                    if (a != null) users.add(state.userJson(a, me.id));
                }
                return list("users", users);
            }
            if (doctor.doctor == null) throw new ApiError(-3002);
            if ("DELETE".equals(method)) {
                state.praisesOf(doctor.id).remove(me.id);
            } else {
                state.praisesOf(doctor.id).add(me.id);
            }
            JSONObject o = ok();
            o.put("praise_count", state.praisesOf(doctor.id).size());
            return o;
        }
        m = PATIENT_PATH.matcher(path);
        if (m.matches()) {
            int diseaseId = number(p, "disease_id");
            Account patient = user(Integer.parseInt(m.group(1)));
            if (!state.diseases.containsKey(diseaseId)) throw new ApiError(-3001);
            patient.diseaseId = diseaseId;
            JSONObject o = ok();
            o.put("status", 1);
            return o;
        }
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private JSONObject login(Map<String, String> p) throws ApiError {
        Account a = state.accountByMobile(p.get("mobile"));
        if (a == null || a.password == null || !a.password.equals(p.get("password"))) throw new ApiError(-2002);
        String[] token = new String[1];
        String old = state.signIn(a, token);
        if (old != null) {
            String kicked = error(-2004).toJSONString();
            for (PushSession s : sessions) {
                if (old.equals(s.token)) send(s, kicked);
            }
        }
        JSONObject o = ok(state.userJson(a, a.id));
        o.put("token", token[0]);
        return o;
    }

    private JSONObject doctorCreate(Map<String, String> p, Account me) throws ApiError {
        String realName = text(p, "real_name");
        JSONObject hospital = state.catalogItem("hospital", text(p, "hospital"));
        JSONObject department = state.catalogItem("department", text(p, "department"));
        JSONObject title = state.catalogItem("title", text(p, "title"));
        me.profile.put("real_name", realName);
        if (isBlank(me.profile.getString("name"))) me.profile.put("name", realName);
        JSONObject d = me.doctor;
        if (d == null) {
            d = new JSONObject(true);
            d.put("id", state.newDoctorId());
            d.put("consultation_count", 0);
            d.put("schedule_count", 0);
            d.put("lecture_count", 0);
            d.put("skill", "");
            d.put("honour", "");
            d.put("works", new JSONArray());
            d.put("educations", new JSONArray());
            me.doctor = d;
        }
        d.put("authed", false);
        d.put("hospital", hospital);
        d.put("department", department);
        d.put("title", title);
        return ok(state.userJson(me, me.id));
    }

    private JSONObject userSearch(Map<String, String> p, Account me) throws ApiError {
        String keyword = text(p, "keyword");
        JSONArray users = new JSONArray();
        for (Account a : state.accounts.values()) {
            if (a.id == me.id || a.doctor == null) continue;
            for (String key : new String[]{"nick_name", "name", "real_name", "mobile"}) {
                String v = a.profile.getString(key);
                if (v != null && v.contains(keyword)) {
                    users.add(state.userJson(a, me.id));
                    break;
                }
            }
        }
        return list("users", users);
    }

    private JSONObject userAdd(Map<String, String> p, Account me) throws ApiError {
        Account target = user(number(p, "friend_id"));
        if (target.id == me.id) throw new ApiError(-3001);
        int status;
        if (state.areFriends(me.id, target.id)) {
            status = 1;
        } else if (!target.profile.getBooleanValue("verify_when_follow")) {
            state.befriend(me.id, target.id);
            for (Iterator<Request> it = state.requests.iterator(); it.hasNext(); ) {
                Request r = it.next();
                if ((r.fromId == me.id && r.toId == target.id) || (r.fromId == target.id && r.toId == me.id)) it.remove();
            }
            state.notice(target.id, StubState.NOTICE_FRIEND, me.id, 0);
            state.notice(me.id, StubState.NOTICE_FRIEND, target.id, 0);
            status = 1;
        } else {
            Request r = state.request(me.id, target.id);
            if (r == null) {
                r = new Request();
                r.fromId = me.id;
                r.toId = target.id;
                state.requests.add(r);
            }
            r.verifyMessage = p.get("verify_message");
            state.notice(target.id, StubState.NOTICE_REQUEST, me.id, 0);
            status = 2;
        }
        JSONObject o = ok();
        o.put("status", status);
        return o;
    }

    private JSONObject groupCreate(Map<String, String> p, Account me) throws ApiError {
        Set<Integer> ids = new LinkedHashSet<>();
        ids.add(me.id);
        ids.addAll(userIds(p, "member_ids"));
        if (ids.size() < 2) throw new ApiError(-3001);
        String name = p.get("name");
        if (isBlank(name)) {
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (int id : ids) {
                if (n++ == 3) break;
                if (sb.length() > 0) sb.append("、");
                sb.append(state.accounts.get(id).profile.getString("nick_name"));
            }
            name = sb.toString();
        }
        Group g = state.newGroup(name.trim(), me.id);
        for (int id : ids) state.addMember(g, id);
        state.groupNotice(g, me.id);
        return ok(state.groupJson(g, me.id));
    }

    private JSONObject messageForward(Map<String, String> p, Account me) throws ApiError {
        int receiverType = number(p, "receiver_type");
        int receiverId = number(p, "receiver_id");
        Message source = state.message(number(p, "message_id"));
        if (source == null || !state.canSee(me.id, source)) throw new ApiError(-3001);
        if (receiverType == 1) {
            if (user(receiverId).id == me.id) throw new ApiError(-3001);
        } else if (receiverType == 2) {
            Group g = state.groups.get(receiverId);
            if (g == null || !g.members.containsKey(me.id)) throw new ApiError(-3102);
        } else {
            throw new ApiError(-3001);
        }
        JSONObject meta;
        try {
            meta = isBlank(p.get("meta")) ? copy(source.meta) : JSON.parseObject(p.get("meta"), Feature.OrderedField);
        } catch (JSONException | ClassCastException e) {
            throw new ApiError(-3001);
        }
        if (meta == null || !meta.containsKey("type")) throw new ApiError(-3001);
        meta.remove("id");
        JSONObject body = copy(source.body);
        body.remove("id");
        Message m = state.newMessage(me.id, receiverType, receiverId, meta, body);
        for (int id : state.receivers(m)) {
            state.notice(id, StubState.NOTICE_MESSAGE, receiverType == 1 ? me.id : 0, receiverType == 2 ? receiverId : 0);
        }
        return ok(state.messageJson(m, me.id));
    }

    private static JSONObject copy(JSONObject o) {
        return o == null ? new JSONObject(true) : JSON.parseObject(o.toJSONString(), Feature.OrderedField);
    }

    private JSONObject messageLatest(Map<String, String> p, Account me) throws ApiError {
        String at = p.get("message_sync_at");
        long cursor = 0;
        if (!isBlank(at) && !at.trim().equals("null")) {
            try {
                cursor = Long.parseLong(at.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(-3001);
            }
        }
        int size = isBlank(p.get("size")) ? 30 : number(p, "size");
        if (size <= 0) throw new ApiError(-3001);
        JSONArray list = new JSONArray();
        long next = cursor;
        for (Message m : state.messages) {
            if (list.size() == size) break;
            if (m.id > cursor && state.canSee(me.id, m)) {
                list.add(state.messageJson(m, me.id));
                next = m.id;
            }
        }
        JSONObject o = list("messages", list);
        o.put("message_sync_at", String.valueOf(next));
        return o;
    }

    // ---- WebSocket push ----

    /** Sends a fresh beat frame to every open socket of each account with new notices. Under lock. */
    private void pushNotices() {
        for (int accountId : state.dirty) {
            for (PushSession s : sessions) {
                Account a = state.accountByToken(s.token);
                if (a != null && a.id == accountId) send(s, beat(a));
            }
        }
        state.dirty.clear();
    }

    private String beat(Account a) {
        JSONObject o = ok();
        JSONObject flag = new JSONObject(true);
        flag.put("interval", BEAT_INTERVAL);
        flag.put("message", "beat");
        o.put("flag", flag);
        JSONArray notifications = new JSONArray();
        for (Notice n : state.noticesOf(a.id)) notifications.add(state.noticeJson(n));
        o.put("notifications", notifications);
        return o.toJSONString();
    }

    private void send(final PushSession session, final String frame) {
        if (sender.isShutdown()) return;
        sender.execute(new Runnable() {
            @Override
            public void run() {
                if (session.closed) return;
                try {
                    session.webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, frame));
                } catch (IOException | IllegalStateException e) {
                    session.closeQuietly(1011, "write failed");
                }
            }
        });
    }

    /** One push socket, bound to an account's token by its first "token=" frame. */
    private final class PushSession implements WebSocketListener {
        volatile WebSocket webSocket;
        volatile boolean closed;
        /** guarded by lock */
        String token;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            this.webSocket = webSocket;
            synchronized (lock) {
                sessions.add(this);
            }
        }

        @Override
        public void onMessage(ResponseBody message) throws IOException {
            String text;
            try {
                text = message.string().trim();
            } finally {
                message.close();
            }
            synchronized (lock) {
                if (text.startsWith("n_id=")) {
                    Account a = state.accountByToken(token);
                    if (a != null) {
                        try {
                            state.acknowledge(a.id, Integer.parseInt(text.substring(5).trim()));
                        } catch (NumberFormatException e) {
                            send(this, error(-3001).toJSONString());
                        }
                    }
                    return;
                }
                if (text.startsWith("token=")) token = text.substring(6).trim();
                Account a = state.accountByToken(token);
                send(this, a == null ? error(-2001).toJSONString() : beat(a));
            }
        }

        @Override
        public void onPong(Buffer payload) {
        }

        @Override
        public void onClose(int code, String reason) {
            gone();
        }

        @Override
        public void onFailure(IOException e, Response response) {
            gone();
        }

        private void gone() {
            closed = true;
            synchronized (lock) {
                sessions.remove(this);
            }
        }

        /** On the sender thread only. */
        void closeQuietly(int code, String reason) {
            if (closed) return;
            closed = true;
            try {
                webSocket.close(code, reason);
            } catch (IOException | IllegalStateException e) {
                // already closed by the peer
            }
            synchronized (lock) {
                sessions.remove(this);
            }
        }
    }
}
