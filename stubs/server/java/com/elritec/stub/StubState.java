/*
 * In-memory state of the stub server (see StubServer): loaded from the seed file, changed by the
 * requests, and rendered as the JSON the app's entities read. Not thread-safe on its own: StubServer
 * guards every use with one lock.
 */
package com.elritec.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StubState {

    static final int NOTICE_MESSAGE = 101;
    static final int NOTICE_REQUEST = 201;
    static final int NOTICE_FRIEND = 301;
    static final int NOTICE_GROUP = 302;

    static final class Account {
        int id;
        String password;
        /** user fields as the seed gives them (nick_name, mobile, sex, verify_when_follow, ...) */
        JSONObject profile;
        /** the doctor record (hospital/department/title objects, works, educations, counts), or null */
        JSONObject doctor;
        int diseaseId;
    }

    static final class Member {
        int userId;
        boolean canPushMessage = true;
        boolean saved;
    }

    static final class Group {
        int id;
        String name;
        String headerImageUrl;
        int creatorId;
        final LinkedHashMap<Integer, Member> members = new LinkedHashMap<>();
    }

    /** receiverType 1: receiverId is a user; 2: receiverId is a group. id is also the sync sequence. */
    static final class Message {
        int id;
        int senderId;
        int receiverType;
        int receiverId;
        JSONObject meta;
        JSONObject body;
        String createdAt;
    }

    static final class Request {
        int fromId;
        int toId;
        String verifyMessage;
    }

    static final class Notice {
        int id;
        int type;
        int friendId;
        int groupId;
    }

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, String> tokenOf = new HashMap<>();
    final Map<Integer, Set<Integer>> friends = new HashMap<>();
    final Map<Integer, Group> groups = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    /** doctor's user id -> ids of the users who praised that doctor */
    final Map<Integer, Set<Integer>> praises = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final Map<Integer, JSONObject> diseases = new LinkedHashMap<>();
    final Map<Integer, List<Notice>> notices = new HashMap<>();
    /** accounts whose notices changed since the last push */
    final Set<Integer> dirty = new LinkedHashSet<>();
    /** hospital / department / title objects by name, for doctor/create and doctor/title */
    final Map<String, Map<String, JSONObject>> catalogs = new HashMap<>();
    JSONObject build;

    private int nextMessageId = 1;
    private int nextGroupId = 1;
    private int nextNoticeId = 1;
    private int nextDoctorId = 1;

    static StubState load(String seedPath) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        JSONObject seed = JSON.parseObject(text, Feature.OrderedField);
        StubState s = new StubState();
        for (String kind : new String[]{"hospital", "department", "title"}) {
            s.catalogs.put(kind, new LinkedHashMap<String, JSONObject>());
        }
        for (Object o : array(seed, "diseases")) {
            JSONObject d = (JSONObject) o;
            s.diseases.put(d.getIntValue("id"), d);
        }
        for (Object o : array(seed, "users")) {
            JSONObject u = (JSONObject) o;
            Account a = new Account();
            a.id = u.getIntValue("id");
            a.password = u.getString("password");
            a.diseaseId = u.getIntValue("disease_id");
            a.doctor = u.getJSONObject("doctor");
            a.profile = new JSONObject(true);
            a.profile.putAll(u);
            for (String key : new String[]{"id", "user_id", "password", "disease_id", "disease", "doctor", "is_friend", "token"}) {
                a.profile.remove(key);
            }
            if (!a.profile.containsKey("verify_when_follow")) a.profile.put("verify_when_follow", false);
            if (!a.profile.containsKey("can_push_message")) a.profile.put("can_push_message", true);
            if (a.doctor != null) {
                a.doctor.remove("praise_count");
                s.nextDoctorId = Math.max(s.nextDoctorId, a.doctor.getIntValue("id") + 1);
                s.remember(a.doctor);
                for (Object w : array(a.doctor, "works")) s.remember((JSONObject) w);
            }
            s.accounts.put(a.id, a);
        }
        for (Object o : array(seed, "friendships")) {
            JSONArray pair = (JSONArray) o;
            s.befriend(pair.getIntValue(0), pair.getIntValue(1));
        }
        for (Object o : array(seed, "groups")) {
            JSONObject g = (JSONObject) o;
            Group group = new Group();
            group.id = g.getIntValue("id");
            group.name = g.getString("name");
            group.headerImageUrl = g.getString("header_image_url");
            group.creatorId = g.getIntValue("creator_id");
            for (Object mo : array(g, "members")) {
                JSONObject m = (JSONObject) mo;
                Member member = new Member();
                member.userId = m.getIntValue("id");
                member.canPushMessage = !m.containsKey("can_push_message") || m.getBooleanValue("can_push_message");
                member.saved = m.getBooleanValue("saved");
                group.members.put(member.userId, member);
            }
            s.groups.put(group.id, group);
            s.nextGroupId = Math.max(s.nextGroupId, group.id + 1);
        }
        for (Object o : array(seed, "messages")) {
            JSONObject m = (JSONObject) o;
            Message message = new Message();
            message.id = m.getIntValue("id");
            message.senderId = m.getIntValue("sender_id");
            message.receiverType = m.getIntValue("receiver_type");
            message.receiverId = m.getIntValue("receiver_id");
            message.meta = m.getJSONObject("meta");
            message.body = m.getJSONObject("body");
            message.createdAt = m.getString("created_at");
            s.messages.add(message);
            s.nextMessageId = Math.max(s.nextMessageId, message.id + 1);
        }
        for (Object o : array(seed, "praises")) {
            JSONObject p = (JSONObject) o;
            s.praisesOf(p.getIntValue("doctor_user_id")).add(p.getIntValue("user_id"));
        }
        for (Object o : array(seed, "requests")) {
            JSONObject r = (JSONObject) o;
            Request request = new Request();
            request.fromId = r.getIntValue("user_id");
            request.toId = r.getIntValue("friend_id");
            request.verifyMessage = r.getString("verify_message");
            s.requests.add(request);
        }
        s.build = seed.getJSONObject("build");
        // Seeded messages and requests are announced like live ones, so a client that connects
        // its push socket fetches them.
        for (Account a : s.accounts.values()) {
            for (Message m : s.messages) {
                if (s.canSee(a.id, m)) {
                    s.notice(a.id, NOTICE_MESSAGE, 0, 0);
                    break;
                }
            }
        }
        for (Request r : s.requests) s.notice(r.toId, NOTICE_REQUEST, r.fromId, 0);
        s.dirty.clear();
        return s;
    }

    private static JSONArray array(JSONObject o, String key) {
        JSONArray a = o.getJSONArray(key);
        return a != null ? a : new JSONArray();
    }

    private void remember(JSONObject holder) {
        for (String kind : new String[]{"hospital", "department", "title"}) {
            JSONObject item = holder.getJSONObject(kind);
            if (item != null && item.getString("name") != null) catalogs.get(kind).put(item.getString("name"), item);
        }
    }

    /** The catalog item whose id (when value is a number) or name equals value; a new one otherwise. */
    JSONObject catalogItem(String kind, String value) {
        Map<String, JSONObject> catalog = catalogs.get(kind);
        int maxId = 0;
        for (JSONObject item : catalog.values()) {
            if (String.valueOf(item.getIntValue("id")).equals(value)) return item;
            maxId = Math.max(maxId, item.getIntValue("id"));
        }
        JSONObject item = catalog.get(value);
        if (item == null) {
            item = new JSONObject(true);
            item.put("id", maxId + 1);
            item.put("name", value);
            catalog.put(value, item);
        }
        return item;
    }

    // ---- accounts, tokens, friends ----

    Account accountByToken(String token) {
        Integer id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    Account accountByMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (mobile != null && mobile.equals(a.profile.getString("mobile"))) return a;
        }
        return null;
    }

    /** Gives the account a new token and returns the replaced one (null when there was none). */
    String signIn(Account a, String[] newToken) {
        String old = tokenOf.remove(a.id);
        if (old != null) tokens.remove(old);
        newToken[0] = UUID.randomUUID().toString().replace("-", "");
        tokens.put(newToken[0], a.id);
        tokenOf.put(a.id, newToken[0]);
        return old;
    }

    void signOut(String token) {
        Integer id = tokens.remove(token);
        if (id != null) tokenOf.remove(id);
    }

    Set<Integer> friendsOf(int userId) {
        Set<Integer> set = friends.get(userId);
        if (set == null) {
            set = new LinkedHashSet<>();
            friends.put(userId, set);
        }
        return set;
    }

    boolean areFriends(int a, int b) {
        return friendsOf(a).contains(b);
    }

    void befriend(int a, int b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    Set<Integer> praisesOf(int doctorUserId) {
        Set<Integer> set = praises.get(doctorUserId);
        if (set == null) {
            set = new LinkedHashSet<>();
            praises.put(doctorUserId, set);
        }
        return set;
    }

    Request request(int fromId, int toId) {
        for (Request r : requests) {
            if (r.fromId == fromId && r.toId == toId) return r;
        }
        return null;
    }

    int newDoctorId() {
        return nextDoctorId++;
    }

    // ---- groups and messages ----

    Group newGroup(String name, int creatorId) {
        Group g = new Group();
        g.id = nextGroupId++;
        g.name = name;
        g.creatorId = creatorId;
        groups.put(g.id, g);
        return g;
    }

    Member addMember(Group g, int userId) {
        Member m = g.members.get(userId);
        if (m == null) {
            m = new Member();
            m.userId = userId;
            g.members.put(userId, m);
        }
        return m;
    }

    Message newMessage(int senderId, int receiverType, int receiverId, JSONObject meta, JSONObject body) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.senderId = senderId;
        m.receiverType = receiverType;
        m.receiverId = receiverId;
        m.meta = meta;
        m.body = body;
        // microseconds, as the real server writes them
        m.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "000";
        messages.add(m);
        return m;
    }

    Message message(int id) {
        for (Message m : messages) {
            if (m.id == id) return m;
        }
        return null;
    }

    boolean canSee(int userId, Message m) {
        if (m.receiverType == 2) {
            Group g = groups.get(m.receiverId);
            return g != null && g.members.containsKey(userId);
        }
        return m.senderId == userId || m.receiverId == userId;
    }

    /** Accounts other than the sender that receive the message. */
    List<Integer> receivers(Message m) {
        List<Integer> list = new ArrayList<>();
        if (m.receiverType == 2) {
            Group g = groups.get(m.receiverId);
            if (g != null) list.addAll(g.members.keySet());
        } else {
            list.add(m.receiverId);
        }
        list.remove(Integer.valueOf(m.senderId));
        return list;
    }

    // ---- notices ----

    void notice(int accountId, int type, int friendId, int groupId) {
        Notice n = new Notice();
        n.id = nextNoticeId++;
        n.type = type;
        n.friendId = friendId;
        n.groupId = groupId;
        noticesOf(accountId).add(n);
        dirty.add(accountId);
    }

    void groupNotice(Group g, int exceptUserId) {
        for (int userId : g.members.keySet()) {
            if (userId != exceptUserId) notice(userId, NOTICE_GROUP, 0, g.id);
        }
    }

    List<Notice> noticesOf(int accountId) {
        List<Notice> list = notices.get(accountId);
        if (list == null) {
            list = new ArrayList<>();
            notices.put(accountId, list);
        }
        return list;
    }

    void acknowledge(int accountId, int noticeId) {
        for (Iterator<Notice> it = noticesOf(accountId).iterator(); it.hasNext(); ) {
            if (it.next().id == noticeId) it.remove();
        }
    }

    // ---- JSON views ----

    JSONObject userJson(Account a, int viewerId) {
        JSONObject o = new JSONObject(true);
        o.put("id", a.id);
        o.put("user_id", a.id);
        o.putAll(a.profile);
        o.put("is_friend", a.id != viewerId && areFriends(viewerId, a.id));
        if (a.doctor != null) o.put("doctor", doctorJson(a));
        if (a.diseaseId != 0 && diseases.containsKey(a.diseaseId)) o.put("disease", diseases.get(a.diseaseId));
        return o;
    }

    JSONObject doctorJson(Account a) {
        JSONObject d = new JSONObject(true);
        d.putAll(a.doctor);
        d.put("praise_count", praisesOf(a.id).size());
        return d;
    }

    JSONObject memberJson(Account a) {
        JSONObject o = new JSONObject(true);
        o.put("id", a.id);
        o.put("nick_name", a.profile.getString("nick_name"));
        o.put("header_image_url", a.profile.getString("header_image_url"));
        if (a.doctor != null) o.put("doctor", doctorJson(a));
        return o;
    }

    JSONObject groupJson(Group g, int viewerId) {
        JSONObject o = new JSONObject(true);
        o.put("id", g.id);
        o.put("name", g.name);
        o.put("header_image_url", g.headerImageUrl);
        o.put("members_count", g.members.size());
        o.put("creator_id", g.creatorId);
        Member me = g.members.get(viewerId);
        o.put("can_push_message", me != null && me.canPushMessage);
        o.put("saved", me != null && me.saved);
        JSONArray members = new JSONArray();
        for (int userId : g.members.keySet()) {
            Account a = accounts.get(userId);
            if (a != null) members.add(memberJson(a));
        }
        o.put("members", members);
        return o;
    }

    /** The message as viewerId sees it: for one-to-one messages user_id is the other party. */
    JSONObject messageJson(Message m, int viewerId) {
        JSONObject o = new JSONObject(true);
        o.put("id", m.id);
        Account sender = accounts.get(m.senderId);
        if (m.receiverType == 2) {
            o.put("group_id", m.receiverId);
            o.put("user_id", 0);
        } else {
            int other = m.senderId == viewerId ? m.receiverId : m.senderId;
            o.put("group_id", 0);
            o.put("user_id", other);
            Account a = accounts.get(other);
            if (a != null) o.put("user", userJson(a, viewerId));
        }
        o.put("sender_id", m.senderId);
        if (sender != null) o.put("sender", userJson(sender, viewerId));
        if (m.receiverType == 2) {
            Group g = groups.get(m.receiverId);
            if (g != null) {
                JSONObject group = new JSONObject(true);
                group.put("id", g.id);
                group.put("name", g.name);
                group.put("header_image_url", g.headerImageUrl);
                group.put("members_count", g.members.size());
                group.put("creator_id", g.creatorId);
                o.put("group", group);
            }
        }
        o.put("meta", m.meta);
        o.put("body", m.body);
        o.put("created_at", m.createdAt);
        return o;
    }

    JSONObject noticeJson(Notice n) {
        JSONObject o = new JSONObject(true);
        o.put("id", n.id);
        o.put("type", n.type);
        o.put("friend_id", n.friendId);
        o.put("group_id", n.groupId);
        return o;
    }
}
