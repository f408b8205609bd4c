package com.rentatro.pollhosterapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host (README): launches MainActivity, follows each
 * activity it starts and prints what the screen shows. Surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(Screen.describe(screen));
        for (Activity next; (next = Screen.follow(screen)) != null; ) {
            screen = next;
            Screen.idleUntil(() -> true, "the screen");
            System.out.println(Screen.describe(screen));
        }
    }
}
