/*
 * Checks which IMPushService intent the connectivity receiver starts for a given sign-in state and
 * network state, under Robolectric. Each test stores a user id or leaves it unset, sets the
 * shadowed active network, and then calls broadcast(). broadcast() delivers the connectivity
 * action, runs the main looper and takes the next started service intent.
 */
package com.elritec.app.doctor.receiver;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.persistence.Preferences;
import com.elritec.app.doctor.service.IMPushService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** NetworkReceiver as Android delivers the connectivity broadcast to it (the manifest's filter). */
public class NetworkReceiverTest extends StubServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);

    @Test
    public void signedInOpensServiceWhenConnectedAndClosesItWithoutNetwork() {
        // A stored user id counts as signed in. The second test stores none and expects no intent
        // at all.
        Preferences.setUserId(prefs, 1);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // filterEquals compares action, data, type, class and categories but not extras, so only
        // the kind of intent is checked.
        assertTrue(IMPushService.openIntent(app).filterEquals(broadcast()));
        // A null active network means no connection, and the test expects the receiver to close
        // the service in that case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(IMPushService.closeIntent(app).filterEquals(broadcast()));
    }

    @Test
    public void signedOutWithServiceNotRunningStartsNothing() {
        assertNull(broadcast());
    }

    /** Sends the connectivity change; returns the service intent started in answer, if any. */
    private Intent broadcast() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // sendBroadcast only queues delivery on the main looper. idle() runs the receiver so that
        // a started service is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns and gives null when none was
        // started, which the signed-out test asserts.
        return shadowOf(app).getNextStartedService();
    }
}
