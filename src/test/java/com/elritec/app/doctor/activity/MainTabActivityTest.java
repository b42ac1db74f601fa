/*
 * Robolectric tests of the main tab screen with a real push service bound to it. They check that
 * drawer entries and tab rows open their screens, that an update notification is posted on start,
 * that pushed messages raise the home badge and refresh the home list, and that both a drawer
 * sign-out and a sign-in on another device sign out locally. Each test signs in, registers the
 * service's binder, starts the activity and usually waits for the first push sync in that order.
 * `assertSignedOutToLogin` checks the cleared preferences and the login screen, then hands the
 * last close intent to the service. `bindablePushService` is also used by `ContactsTest`.
 */
package com.elritec.app.doctor.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elritec.app.doctor.ApiClient;
import com.elritec.app.doctor.BaseException;
import com.elritec.app.doctor.R;
import com.elritec.app.doctor.adapter.IndexAdapter;
import com.elritec.app.doctor.adapter.PatientAdapter;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.callback.MessageCallback;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.callback.UsersCallback;
import com.elritec.app.doctor.entity.Message;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;
import com.elritec.app.doctor.persistence.MessageDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.service.IMPushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import okhttp3.FormBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTabActivityTest extends StubServerTest {

    /**
     * Creates the real IMPushService for the signed-in account and hands its binder to the next
     * bindService, as Android would; call before MainTabActivity starts.
     */
    static IMPushService bindablePushService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = IMPushService.openIntent(app);
        // `create()` runs only `onCreate`, and the binder this service returns is what the
        // activity connects to.
        IMPushService service = Robolectric.buildService(IMPushService.class, open).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(open.getComponent(), service.onBind(open));
        return service;
    }

    /**
     * Set by `startSignedIn`; `assertSignedOutToLogin` delivers the close intent to this same
     * instance.
     */
    private IMPushService service;

    private MainTabActivity startSignedIn() {
        signIn("13800000001");
        service = bindablePushService();
        // An explicit intent for `MainTabActivity`, built from the application context.
        return start(MainTabActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class));
    }

    /** Waits until the push socket is signed in and its first beat (the seeded 101 notice) is handled. */
    private void awaitFirstSync(MainTabActivity activity) {
        final TextView notice1 = (TextView) activity.findViewById(R.id.notice1);
        // The first badge becomes visible only once the first push sync is handled, so its
        // visibility marks the end of the sync.
        await(() -> notice1.getVisibility() == View.VISIBLE);
    }

    /** A second sign-in of the account through ApiClient, leaving the app's preferences alone. */
    private String loginElsewhere(String mobile) {
        // A one-element array lets the callback hand back the new token, which stays `null` until
        // login succeeds.
        final String[] token = new String[1];
        ApiClient.getInstance().login(new FormBody.Builder().add("mobile", mobile).add("password", "123456").build(),
                new UserCallback() {
                    @Override
                    protected void onSuccess(User user) {
                        token[0] = user.token;
                    }

                    @Override
                    protected void onFailure(BaseException exception) {
                        throw new AssertionError(exception.getStatusCode());
                    }
                });
        await(() -> token[0] != null);
        return token[0];
    }

    private void assertSignedOutToLogin(MainTabActivity activity) {
        // Sign-out is complete when the activity finishes, the token is `null`, the user id is 0
        // and login has opened.
        await(activity::isFinishing);
        assertNull(Preferences.getToken(prefs));
        assertEquals(0, Preferences.getUserId(prefs));
        nextStarted(activity, LoginActivity.class);
        List<Intent> services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        // The most recent started service must carry the close action; earlier intents are
        // ignored.
        Intent close = services.get(services.size() - 1);
        assertEquals(IMPushService.closeIntent(activity).getAction(), close.getAction());
        // delivered as Android would: the service closes its socket and stops
        service.onStartCommand(close, 0, 1);
        // The service must stop itself after handling the close intent.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private ListView shownList(MainTabActivity activity) {
        return (ListView) activity.findViewById(R.id.list_view);
    }

    private Intent clickRow(MainTabActivity activity, int position, Class<?> expected) {
        ListView list = shownList(activity);
        // Passes the real child view and the adapter's item id, as a tap on the row would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return nextStarted(activity, expected);
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainTabActivity activity = startSignedIn();
        // Entries and screens pair by index; the term and about entries both open
        // `AboutUSActivity`.
        int[] entries = {R.id.my_homepage, R.id.my_patients, R.id.my_friends, R.id.my_qr_code, R.id.pwd_modify,
                R.id.term, R.id.about};
        Class<?>[] screens = {HomepageActivity.class, PatientsActivity.class, FriendsActivity.class,
                QRCodeGenerateActivity.class, PwdModifyActivity.class, AboutUSActivity.class, AboutUSActivity.class};
        for (int i = 0; i < entries.length; i++) {
            activity.findViewById(entries[i]).performClick();
            nextStarted(activity, screens[i]);
        }
        // The schedules entry opens nothing.
        activity.findViewById(R.id.my_schedules).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tabRowsOpenTheirScreens() {
        final MainTabActivity activity = startSignedIn();
        awaitFirstSync(activity);
        // After the first sync the home list shows four conversation rows.
        await(() -> shownList(activity).getChildCount() == 4);
        Intent chat = clickRow(activity, 0, MessageActivity.class);
        // A home row opens a group chat or a user chat, depending on whether the row came from a
        // group.
        assertTrue(chat.hasExtra("group") || chat.hasExtra("user"));

        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        // The tabs reuse the `list_view` id, so the wait checks for the patient adapter and its
        // two rows rather than the id alone.
        await(() -> shownList(activity).getAdapter() instanceof PatientAdapter && shownList(activity).getChildCount() == 2);
        User patient = clickRow(activity, 0, PatientActivity.class).getParcelableExtra("user");
        // The patient row's avatar opens a chat with that same patient.
        shownList(activity).getChildAt(0).findViewById(R.id.avatar).performClick();
        assertEquals(patient.id, ((User) nextStarted(activity, MessageActivity.class).getParcelableExtra("user")).id);

        tabs.setCurrentTab(2);
        // The mine tab's four rows: 0 opens patients, 1 opens the QR code, 2 opens nothing and 3
        // opens praises.
        await(() -> shownList(activity).getAdapter() instanceof IndexAdapter && shownList(activity).getChildCount() == 4);
        clickRow(activity, 0, PatientsActivity.class);
        clickRow(activity, 1, QRCodeGenerateActivity.class);
        // Row 2 is clicked directly because `clickRow` would expect a screen to start.
        shownList(activity).performItemClick(shownList(activity).getChildAt(2), 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        clickRow(activity, 3, PraisesActivity.class);
    }

    @Test
    public void updateNotificationPostedOnStart() {
        startSignedIn();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, and its title is checked below.
        await(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("发现新版本", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void signOutFromDrawerCallsServerAndOpensLogin() {
        MainTabActivity activity = startSignedIn();
        awaitFirstSync(activity);
        // The token is kept before sign-out so the server call below can show it no longer works.
        String token = Preferences.getToken(prefs);
        activity.findViewById(R.id.exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOutToLogin(activity);

        // the server no longer knows the token
        final int[] status = new int[1];
        ApiClient.getInstance().friends(token, new UsersCallback() {
            @Override
            protected void onSuccess(Users users) {
                // 1 marks an unexpected success, 0 means no reply yet and any other value is the
                // failure's status code.
                status[0] = 1;
            }

            @Override
            protected void onFailure(BaseException exception) {
                status[0] = exception.getStatusCode();
            }
        });
        await(() -> status[0] != 0);
        // The failure must carry status -2001.
        assertEquals(-2001, status[0]);
    }

    @Test
    public void messagePushRaisesHomeBadgeAndRefreshesHome() throws Exception {
        MainTabActivity activity = startSignedIn();
        List<?> connections = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // Exactly one service connection is bound.
        assertEquals(1, connections.size());
        final TextView notice1 = (TextView) activity.findViewById(R.id.notice1);
        final ListView home = (ListView) activity.findViewById(R.id.list_view);
        // the socket's first beat lists the seeded 101 notice: messages 1, 3, 5 and 6 are unread
        await(() -> "4".equals(notice1.getText().toString()) && home.getAdapter().getCount() == 4);
        assertEquals(View.VISIBLE, notice1.getVisibility());

        // 李晓红 forwards her message 1 to 张明华: the stub pushes a fresh 101 notice
        final Message[] sent = new Message[1];
        // The forwarding account signs in with `loginElsewhere`, so the app's own preferences keep
        // account 1. Receiver type 1 with receiver id 1 sends to user 1, and the badge must rise
        // from 4 to 5.
        ApiClient.getInstance().messageForward(new FormBody.Builder().add("token", loginElsewhere("13800000002"))
                .add("receiver_id", "1").add("receiver_type", "1").add("message_id", "1")
                .add("meta", "{\"type\":1}").build(), new MessageCallback() {
            @Override
            protected void onSuccess(Message message) {
                sent[0] = message;
            }

            @Override
            protected void onFailure(BaseException exception) {
                throw new AssertionError(exception.getStatusCode());
            }
        });
        await(() -> sent[0] != null && "5".equals(notice1.getText().toString()));

        // 王建国, a member of group 1 but no friend of 张明华, forwards message 3 into it
        final MessageDAO messages = new MessageDAO(RuntimeEnvironment.getApplication());
        // Receiver type 2 targets group 1; the stored group conversation must then reach 3
        // messages.
        api(loginElsewhere("13800000003"), "message/forward?receiver_type=2&receiver_id=1&message_id=3");
        await(() -> messages.findMessageByGroupId(1).size() == 3);
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Switching away and back makes the home tab reload from the database; idling lets the
        // reload finish.
        tabs.setCurrentTab(1);
        tabs.setCurrentTab(0); // the home tab reloads
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = shownList(activity);
        int row = 0;
        while (((Message) rows.getItemAtPosition(row)).group_id != 1) row++;
        // A group row's preview puts the sender's name and a colon before the text.
        assertEquals("王建国:这位患者的心电图大家看一下，ST段有压低。", ((TextView) rows.getAdapter().getView(row, null, rows)
                .findViewById(R.id.message)).getText().toString());
        touchRow(rows, row);
        MessageActivity chat = start(MessageActivity.class, nextStarted(activity, MessageActivity.class));
        ListView chatRows = (ListView) chat.findViewById(R.id.list_view);
        // The group chat holds 3 messages, and the newest (position 2) is labelled with its
        // sender's name.
        assertEquals(3, chatRows.getCount());
        assertEquals("王建国", ((TextView) chatRows.getAdapter().getView(2, null, chatRows).findViewById(R.id.member_name)).getText().toString());
    }

    @Test
    public void signedInElsewhereDialogSignsOutLocally() {
        MainTabActivity activity = startSignedIn();
        awaitFirstSync(activity);
        // Signing the same account in again makes the dialog appear, so its showing state is
        // awaited.
        loginElsewhere("13800000001");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的帐号已在别的设备登录", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSignedOutToLogin(activity);
    }
}
