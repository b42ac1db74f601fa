/*
 * Runs IMPushService end to end against StubServer's push socket and HTTP API, with Robolectric
 * shadows for notifications, alarms, media, wake locks and toasts. Most tests call open(), which
 * signs in, stores contacts and starts the service, optionally binding a listener that appends
 * each Bundle to heard. They then change server state through api() calls made as other accounts.
 * Next they wait with await or waitFor until the local DAOs show the change. Many end with
 * stubNotices(), whose empty result means the stub has no notice left pending for the account.
 */
package com.elritec.app.doctor.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.entity.*;
import com.elritec.app.doctor.persistence.*;
import com.elritec.app.doctor.util.FileUtil;
import com.elritec.stub.StubServer;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** IMPushService against the stub's WebSocket, opened as MainTabActivity and NetworkReceiver open it. */
public class IMPushServiceTest extends StubServerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MessageDAO messageDAO = new MessageDAO(ctx);
    /**
     * Bundles handed to the bound listener, in arrival order; tests read them by index, so extra
     * deliveries shift the expectations.
     */
    private final ArrayList<Bundle> heard = new ArrayList<>();
    /**
     * Set by open() or by the test itself; stubNotices() sends its ping intent to this instance,
     * so it must be set first.
     */
    private IMPushService service;

    @Test
    public void messageNoticeWithoutListenerStoresDownloadsNotifiesAndBeats() throws Exception {
        MockWebServer files = new MockWebServer(); // serves the voice file the stub can't
        files.enqueue(new MockResponse().setBody("amr"));
        String url = files.url("/records/v1.amr").toString();
        // Copies the default seed, appends voice message 7 from user 2 to user 1 whose audio URL
        // points at the MockWebServer, writes it to a temp file and restarts the stub on that
        // file.
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(StubServer.DEFAULT_SEED)), UTF_8));
        seed.getJSONArray("messages").add(JSON.parseObject("{id:7,sender_id:2,receiver_type:1,receiver_id:1,meta:{type:3},"
                + "body:{audio:'" + url + "'},created_at:'2024-05-22 08:00:00.000000'}"));
        File seedFile = File.createTempFile("seed", ".json");
        Files.write(seedFile.toPath(), seed.toJSONString().getBytes(UTF_8));
        stub.shutdown();
        stub = StubServer.start(0, seedFile.getPath());
        // ApiClient.baseUrl is static and port 0 picks a free port, so it must be pointed at the
        // restarted stub.
        ApiClient.baseUrl = stub.baseUrl();
        // The shadow MediaPlayer needs a duration for that source; 4700 ms here is what the
        // rounded length of 5 below is derived from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4700, 0));

        // No listener is bound, so the service is expected to post a notification instead of
        // handing the message over.
        open("13800000001", false);
        NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("李晓红", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // Three stored messages with user 2 are expected, the appended voice message among them.
        assertEquals(3, messageDAO.findMessageByUserId(2).size());
        Audio audio = messageDAO.findMessageByMessageId(7).body.audios;
        // The clip is expected in the disk cache's records folder under the URL's last path
        // segment.
        File file = FileUtil.getDiskCacheDir(ctx, "records", "v1.amr");
        assertEquals(url, audio.cloud);
        assertEquals(file.getAbsolutePath(), audio.local);
        assertEquals(5, audio.length); // 4.7 s, rounded
        // The served body "amr" is three bytes, so a length of 3 means the download finished.
        await(() -> file.length() == 3);
        files.shutdown();

        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(25000, shadowOf(alarms).getNextScheduledAlarm().interval); // the server's 30 s less 5
        await(() -> stubNotices().isEmpty());
    }

    @Test
    public void boundListenerGetsMessagesAndSignInElsewhere_friendAndGroupNoticesStored() throws Exception {
        // A listener is bound this time, so messages go to heard instead of the notification path.
        open("13800000001", true);
        await(() -> heard.size() == 1);
        assertEquals(6, ((Message) heard.get(0).getParcelable("message")).id);
        // As user 7 and user 2, change account 1's friends and group 2 through the stub, which
        // queues notices for account 1; the service is expected to store user 7 and group 2's new
        // name.
        api(login("13800000007"), "user/add?friend_id=1");
        api(login("13800000002"), "group/rename?group_id=2&name=随访群");
        await(() -> new UserDAO(ctx).findById(7) != null && "随访群".equals(new GroupDAO(ctx).findById(2).name));
        await(() -> stubNotices().isEmpty());

        // A second login of the same account makes the stub send -2004 to the socket still holding
        // the old token; the service is expected to pass it to the listener as a "notice" string.
        login("13800000001");
        await(() -> heard.size() == 2);
        assertEquals("您的帐号已在别的设备登录", heard.get(1).getString("notice"));
    }

    @Test
    public void requesterNoticeStoresRequesters_groupMessageWaitsForGroupAndSender() throws Exception {
        open("13800000003", false);
        // Removing group 1 after opening means group messages can only be stored once the service
        // has fetched the group and its sender again.
        new GroupDAO(ctx).deleteById(1); // group 1 and its member 张明华 are unknown here
        await(() -> new RequesterDAO(ctx).findById(6) != null && messageDAO.findMessageByGroupId(1).size() == 2);
        // A display name on message 4's sender shows that the sender's profile was fetched and
        // linked, not left empty.
        assertEquals("张明华", messageDAO.findMessageByMessageId(4).sender.displayName());
        await(() -> stubNotices().isEmpty());
    }

    @Test
    public void groupGoneDeletesItsStoredMessages() throws Exception {
        open("13800000001", true);
        // Group 2 is dropped locally and its message 6 stored directly from message/latest,
        // leaving a message whose group is unknown.
        new GroupDAO(ctx).deleteById(2);
        for (Message m : JSON.parseObject(api(token(), "message/latest").toJSONString(), Messages.class).messages) {
            if (m.id == 6) messageDAO.create(m); // group 2's message stored, its group not
        }
        Dao<com.elritec.app.doctor.entity.Notification, Integer> notices = DatabaseHelper.getHelper(ctx).getDao(com.elritec.app.doctor.entity.Notification.class);
        waitFor(() -> count(notices) > 0); // the socket is up and its 101 notice stored
        // run the main looper one task at a time until the notice has asked for the latest messages,
        // so that their reply waits unhandled while group 2 drops this account
        int asked = stub.requestCount();
        // Each poll runs at most one queued main-looper task, and only while no new request has
        // arrived, so the reply's handling stays queued afterwards.
        waitFor(() -> {
            if (stub.requestCount() == asked && !shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            return stub.requestCount() > asked;
        });
        Thread.sleep(300); // the stub has answered them
        // The creator removes account 1 from group 2; the stub then notices account 1 about group
        // 2. The test expects group 2's stored messages to be deleted while group 1 keeps its two.
        api(login("13800000002"), "group/member/remove?group_id=2&member_id=1");
        await(() -> messageDAO.findMessageByGroupId(2).isEmpty() && messageDAO.findMessageByGroupId(1).size() == 2);
        await(() -> stubNotices().isEmpty()); // the 302 answered -3102 too
    }

    @Test
    public void binaryOrKeylessFrameReleasesWakeLockAndToastsOnMainThread_syncWithoutMessageList() throws Exception {
        signIn("13800000001");
        // Created but never started, so onMessage is called directly with hand-made frames.
        service = Robolectric.buildService(IMPushService.class).create().get();
        // A binary frame is not handled, yet the wake lock taken for it must end up released.
        service.onMessage(ResponseBody.create(WebSocket.BINARY, new byte[]{1}));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Executors.newSingleThreadExecutor().submit(() -> { // a thread with no Looper, as the socket's reader
            // "{}" carries no known key; the toast with its raw text must still appear, posted to
            // the main thread from this thread without a Looper.
            service.onMessage(ResponseBody.create(WebSocket.TEXT, "{}"));
            return null;
        }).get();
        await(() -> "返回数据格式错误:{}".equals(ShadowToast.getTextOfLatestToast()));
        MockWebServer api = new MockWebServer(); // a sync reply with no message list
        api.enqueue(new MockResponse().setBody("{\"error\":0,\"message_sync_at\":\"9\"}"));
        ApiClient.baseUrl = api.url("/").toString();
        // A type 101 notice makes the service sync from the API, here the MockWebServer. A stored
        // cursor of "9" shows that a reply without "messages" is still accepted.
        service.onMessage(ResponseBody.create(WebSocket.TEXT, "{\"error\":0,\"notifications\":[{\"id\":1,\"type\":101}]}"));
        await(() -> "9".equals(Preferences.getMsgSyncAt(prefs)));
        api.shutdown();
    }

    @Test
    public void noUserStopsService_timerBeforeBeatMessageSendsNothing_closeCancelsAlarm() throws Exception {
        // With no user stored, creating the service is enough for it to stop itself.
        assertTrue(shadowOf(Robolectric.buildService(IMPushService.class).create().get()).isStoppedBySelf());
        signIn("13800000001");
        Preferences.setToken(prefs, "expired"); // the stub answers the token frame with -2001, no beat message
        service = Robolectric.buildService(IMPushService.class).create().get();
        service.onStartCommand(IMPushService.openIntent(ctx), 0, 0);
        // The service logs under "error--->" once the stub's -2001 reply arrives, so the socket is
        // open but no beat interval has been set.
        waitFor(() -> !ShadowLog.getLogsForTag("error--->").isEmpty());
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads during the tick are caught here; the previous handler
        // is restored in finally so later tests see the normal one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
        try {
            service.new BeatTimerTask().run(); // the timer's tick
            // Gives any work started by the tick on another thread time to fail before the check.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash.get());
        // A beat frame with a 30 s interval is expected to schedule the ping alarm, and the close
        // intent is expected to cancel it.
        service.onMessage(ResponseBody.create(WebSocket.TEXT, "{\"error\":0,\"flag\":{\"interval\":30,\"message\":\"beat\"}}"));
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        service.onStartCommand(IMPushService.closeIntent(ctx), 0, 0);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** Signs in, stores the contacts as MainTabActivity does, and opens the push service. */
    private void open(String mobile, boolean listen) throws IOException {
        // Contacts are stored before the service starts, so notices about known users and groups
        // find them locally.
        signIn(mobile);
        storeContacts();
        // create() runs only onCreate; the open intent is then delivered through onStartCommand,
        // as the receiver or activity would start it.
        service = Robolectric.buildService(IMPushService.class).create().get();
        if (listen) {
            ((IMPushService.Binder) service.onBind(IMPushService.openIntent(ctx))).getService().setListener(heard::add);
        }
        service.onStartCommand(IMPushService.openIntent(ctx), 0, 0);
    }

    private static long count(Dao<com.elritec.app.doctor.entity.Notification, Integer> notices) {
        try {
            return notices.countOf();
        } catch (SQLException e) {
            // SQLException is checked, so it is rethrown as an AssertionError to fit inside a
            // BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    /** Waits up to ten seconds, without running the main looper (the service's 30 s timer beat comes later). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is tested before each 20 ms sleep, so one that already holds returns at
        // once; after ten seconds the assertion fails the test.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
        }
    }

    /** The notices the stub still lists: its reply to the alarm's ping beat, as the service logs each frame. */
    private JSONArray stubNotices() throws InterruptedException {
        // Log entries tagged "json" seen so far; the entry at this index is the first frame that
        // arrives after the ping.
        int seen = ShadowLog.getLogsForTag("json").size();
        service.onStartCommand(IMPushService.pingIntent(ctx), 0, 0);
        waitFor(() -> ShadowLog.getLogsForTag("json").size() > seen);
        // The stub's beat reply lists the account's notices under "notifications", so an empty
        // array means none are still pending.
        return JSON.parseObject(ShadowLog.getLogsForTag("json").get(seen).msg).getJSONArray("notifications");
    }

    private String token() {
        return Preferences.getToken(prefs);
    }

    private String login(String mobile) throws IOException {
        // Each login issues a new token, and in the stub a second login of the same account also
        // kicks that account's older sockets.
        return api(null, "login?password=123456&mobile=" + mobile).getString("token");
    }
}
