/*
 * Starts MainActivity, the launcher, under Robolectric, online and offline. Online, it toasts,
 * finishes and opens CodeVerification. Offline, it shows a retry button after a delay, and either
 * a retry or coming back to the screen once online opens CodeVerification.
 */
package com.rentatro.pollhosterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void onlineOpensCodeVerification() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Nothing turns the network off here, so the launcher finds a connection at once.
        assertEquals("We are Connected Now...", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        assertTrue(Screen.follow(main) instanceof CodeVerification);
    }

    @Test
    public void offlineShowsRetryThatOpensCodeVerificationOnceOnline() throws Exception {
        Screen.online(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("You don't have internet Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, main.retry.getVisibility());
        // The retry button shows only after a delay, so right after setup it is still invisible.
        Screen.idleUntil(() -> main.retry.getVisibility() == View.VISIBLE, "the retry button");
        assertEquals(View.VISIBLE, main.errmessage.getVisibility());
        assertEquals(View.INVISIBLE, main.loader.getVisibility());
        // While offline, the launcher opens no other activity.
        assertEquals(null, Screen.follow(main));

        Screen.online(true);
        main.retry.performClick();

        // A retry while online loads the connected page and then opens CodeVerification.
        assertEquals("file:///android_asset/connectedimg.html", shadowOf((WebView) main.webView).getLastLoadedUrl());
        assertTrue(Screen.follow(main) instanceof CodeVerification);
    }

    @Test
    public void comingBackOnceOnlineLeavesTheLauncherForCodeVerification() throws Exception {
        Screen.online(false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Screen.online(true);

        // Resuming checks the connection again, so coming back online is enough to leave the
        // launcher without pressing retry.
        main.pause().resume();

        assertTrue(main.get().isFinishing());
        assertTrue(Screen.follow(main.get()) instanceof CodeVerification);
    }
}
