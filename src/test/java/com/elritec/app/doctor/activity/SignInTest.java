/*
 * Tests sign-in, doctor sign-up through AuthActivity and the launcher's routing against the stub
 * server. clickSignIn starts a fresh LoginActivity, types mobile and password and clicks, and fill
 * does the same for AuthActivity's four fields. Outcomes are read from preferences, from the
 * activity each screen launched via nextStarted, from toasts and from UserDAO and GroupDAO rows
 * written once the main screen loads.
 */
package com.elritec.app.doctor.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends StubServerTest {

    /**
     * A new LoginActivity on each call, so nothing from an earlier attempt carries over.
     */
    private LoginActivity clickSignIn(String mobile, String password) {
        LoginActivity activity = start(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) activity.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    private void fill(AuthActivity activity, String realName, String hospital, String department, String title) {
        ((EditText) activity.findViewById(R.id.real_name)).setText(realName);
        ((EditText) activity.findViewById(R.id.hospital)).setText(hospital);
        ((EditText) activity.findViewById(R.id.department)).setText(department);
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        // Submits at once; callers then await finishing or read the toast.
        activity.findViewById(R.id.submit_btn).performClick();
    }

    /** Runs the main looper for a while: a reply, had anything been sent, would have arrived. */
    private void settle() {
        // Fixed 500 ms window; await keeps running the looper until the deadline has passed.
        final long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void doctorSignsInAndMainScreenStoresFriendsAndGroups() {
        LoginActivity login = clickSignIn("13800000001", "123456");
        await(login::isFinishing);
        Intent main = nextStarted(login, MainTabActivity.class);
        // Sign-in stores the token and the user id in preferences before the main screen starts.
        assertNotNull(Preferences.getToken(prefs));
        assertEquals(1, Preferences.getUserId(prefs));

        // Called before MainTabActivity starts, in both tests that start it.
        MainTabActivityTest.bindablePushService();
        MainTabActivity activity = start(MainTabActivity.class, main);
        assertEquals("张明华", ((TextView) activity.findViewById(R.id.left_drawer).findViewById(R.id.name)).getText().toString());
        final UserDAO userDAO = new UserDAO(activity);
        final GroupDAO groupDAO = new GroupDAO(activity);
        // Friends, patients and groups are stored asynchronously, so all three counts are polled
        // together until the last download lands.
        await(() -> userDAO.findFriends(1).size() == 1 && userDAO.findPatients(1).size() == 2
                && groupDAO.findAll().size() == 2);
        assertEquals("李晓红", userDAO.findFriends(1).get(0).nick_name);
    }

    @Test
    public void patientOnlyAccountSignsUpAsDoctorThroughAuth() {
        // This account has no doctor record, so sign-in leads to AuthActivity instead of the main
        // screen.
        LoginActivity login = clickSignIn("13900000006", "123456");
        await(login::isFinishing);
        AuthActivity auth = start(AuthActivity.class, nextStarted(login, AuthActivity.class));
        fill(auth, "赵丽", "市第一人民医院", "心内科", "主治医师");
        await(auth::isFinishing);
        // After a successful submit the main screen is launched.
        nextStarted(auth, MainTabActivity.class);
        User user = new UserDAO(auth).findById(6);
        assertNotNull(user.doctor);
        // The stored user now has a doctor record that is not yet authenticated.
        assertFalse(user.doctor.authed);
    }

    @Test
    public void emptyFieldsToastAndSendNothing() {
        LoginActivity login = clickSignIn("", "123456");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.mobile)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password)).setText("");
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        // AuthActivity needs a signed-in account with no doctor record.
        signIn("13900000006");
        AuthActivity auth = start(AuthActivity.class, new Intent(login, AuthActivity.class));
        // The department is left blank, which must be refused before sending.
        fill(auth, "赵丽", "市第一人民医院", "", "主治医师");
        assertEquals("请填写完整信息", ShadowToast.getTextOfLatestToast());

        // Gives any stray request time to reply before the checks below.
        settle();
        // Exactly the three validation toasts, none from a server reply.
        assertEquals(3, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // No doctor record was stored for the account, so nothing was submitted.
        assertNull(new UserDAO(auth).findById(6).doctor);
    }

    @Test
    public void wrongPasswordShowsItsToast() {
        final LoginActivity login = clickSignIn("13800000001", "654321");
        // The server's wrong-password error is shown through this string resource.
        final String expected = login.getString(R.string.toast_f_2002);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // A failed sign-in stores no token and keeps the screen open.
        assertNull(Preferences.getToken(prefs));
        assertFalse(login.isFinishing());
    }

    @Test
    public void launcherRoutesSignedInAccounts() {
        signIn("13900000006");
        // A null intent, as from the home screen; the launcher decides from the stored sign-in.
        LauncherActivity launcher = start(LauncherActivity.class, null);
        await(launcher::isFinishing);
        // An account without a doctor record is routed to AuthActivity.
        nextStarted(launcher, AuthActivity.class);

        signIn("13800000001");
        launcher = start(LauncherActivity.class, null);
        await(launcher::isFinishing);
        // A doctor account goes straight to the main screen.
        Intent main = nextStarted(launcher, MainTabActivity.class);
        MainTabActivityTest.bindablePushService();
        MainTabActivity activity = start(MainTabActivity.class, main);
        assertEquals("张明华", ((TextView) activity.findViewById(R.id.left_drawer).findViewById(R.id.name)).getText().toString());
    }
}
