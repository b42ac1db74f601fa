/*
 * Robolectric tests of the launcher's two routes. On first open it shows the feature pages, and
 * the enter button appears only on the third page and leads to login. On a later open without a
 * token it finishes and opens login, and a launcher that is destroyed at once starts nothing once
 * its delay has passed.
 */
package com.elritec.app.doctor.activity;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elritec.app.doctor.R;
import com.elritec.app.doctor.StubServerTest;
import com.elritec.app.doctor.persistence.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LauncherActivityTest extends StubServerTest {

    @Test
    public void firstOpenShowsFeaturePagesThenEnterGoesToLogin() {
        LauncherActivity activity = start(LauncherActivity.class, null);
        final View features = activity.findViewById(R.id.fetures_layout);
        await(() -> features.getVisibility() == View.VISIBLE);
        View enter = activity.findViewById(R.id.entrance_button);
        // The enter button stays hidden on the first feature pages.
        assertEquals(View.GONE, enter.getVisibility());

        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        assertEquals(View.VISIBLE, enter.getVisibility());
        enter.performClick();
        nextStarted(activity, LoginActivity.class);
    }

    @Test
    public void laterOpenWithoutTokenRoutesToLogin() throws InterruptedException {
        // Marking the app as opened before skips the feature pages.
        Preferences.setFirst(prefs, false);
        final LauncherActivity activity = start(LauncherActivity.class, null);
        await(activity::isFinishing);
        nextStarted(activity, LoginActivity.class);

        // Built and destroyed at once, as when the user leaves immediately after opening.
        LauncherActivity left = Robolectric.buildActivity(LauncherActivity.class).setup().pause().stop().destroy().get();
        Thread.sleep(2500); // the user backed out at once: the two seconds pass with no screen started
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(left).getNextStartedActivity());
    }
}
