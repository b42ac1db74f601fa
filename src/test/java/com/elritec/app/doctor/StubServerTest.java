package com.elritec.app.doctor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elritec.app.doctor.callback.UserCallback;
import com.elritec.app.doctor.entity.Group;
import com.elritec.app.doctor.entity.Groups;
import com.elritec.app.doctor.entity.User;
import com.elritec.app.doctor.entity.Users;
import com.elritec.app.doctor.persistence.GroupDAO;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.persistence.UserDAO;
import com.elritec.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: a fresh in-process stub server for each test, ApiClient pointed at it,
 * and helpers that wait for the real network while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {
    protected StubServer stub;
    protected SharedPreferences prefs;

    @Before
    public void startStub() throws ReflectiveOperationException {
        dropPooledSegments();
        stub = StubServer.start(0);
        ApiClient.baseUrl = stub.baseUrl();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopStub() {
        stub.shutdown();
    }

    /**
     * Empties okio's segment pool, which the app and the stub share in this JVM: the previous
     * test's push sockets, closed at its end under okhttp-ws 3.4.2, were seen to leave a segment
     * there that a late write still changes, breaking the next request body.
     */
    private static void dropPooledSegments() throws ReflectiveOperationException {
        Class<?> pool = Class.forName("okio.SegmentPool");
        Field next = pool.getDeclaredField("next");
        Field byteCount = pool.getDeclaredField("byteCount");
        next.setAccessible(true);
        byteCount.setAccessible(true);
        synchronized (pool) {
            next.set(null, null);
            byteCount.setLong(null, 0);
        }
    }

    /** Runs the main looper until the condition holds, or fails after thirty seconds. */
    protected void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not met in time");
    }

    /** A direct call to the stub as the given token, for a test's own setup (the stub takes query parameters). */
    protected JSONObject api(String token, String path) throws IOException {
        String url = stub.baseUrl() + path + (path.contains("?") ? "&" : "?") + "token=" + token;
        return JSON.parseObject(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string());
    }

    /** Stores the signed-in account's friends and groups as MainTabActivity does. */
    protected void storeContacts() {
        String token = Preferences.getToken(prefs);
        try {
            for (User user : JSON.parseObject(api(token, "friends").toJSONString(), Users.class).users) {
                new UserDAO(RuntimeEnvironment.getApplication()).create(user);
            }
            for (Group group : JSON.parseObject(api(token, "groups").toJSONString(), Groups.class).groups) {
                new GroupDAO(RuntimeEnvironment.getApplication()).create(group);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the stub has answered, after a pause so that one just sent counts. */
    protected int served() throws InterruptedException {
        Thread.sleep(300);
        return stub.requestCount();
    }

    /** Signs the account in through ApiClient and stores it as LoginActivity does; returns its id. */
    protected int signIn(String mobile) {
        final User[] signedIn = new User[1];
        ApiClient.getInstance().login(new FormBody.Builder().add("mobile", mobile).add("password", "123456").build(),
                new UserCallback() {
                    @Override
                    protected void onSuccess(User user) {
                        signedIn[0] = user;
                    }

                    @Override
                    protected void onFailure(BaseException exception) {
                        throw new AssertionError("sign-in failed: " + exception.getStatusCode());
                    }
                });
        await(() -> signedIn[0] != null);
        Preferences.setToken(prefs, signedIn[0].token);
        Preferences.setUserId(prefs, signedIn[0].id);
        Preferences.setFirst(prefs, false);
        new UserDAO(RuntimeEnvironment.getApplication()).create(signedIn[0]);
        return signedIn[0].id;
    }

    /** A real tap at (x, y) in the view: DOWN, UP, then the press delay a list waits out before its click. */
    protected static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static void touch(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A real tap in the middle of the list's row at the position (headers included). */
    protected static void touchRow(ListView list, int position) {
        touchRow(list, position, View.NO_ID);
    }

    /** A real tap in the middle of the view with the id (the row itself for NO_ID) in the row at the position. */
    protected static void touchRow(ListView list, int position, int viewId) {
        list.setSelection(position); // scrolled to, as a user would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the rows out
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View target = viewId == View.NO_ID ? row : row.findViewById(viewId);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        touch(list, at[0] - origin[0] + target.getWidth() / 2f, at[1] - origin[1] + target.getHeight() / 2f);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    /** The next activity the given one started, asserted to be of the expected class. */
    protected Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " but was " + intent,
                intent != null && expected.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }
}
