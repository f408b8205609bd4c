package com.rentatro.pollhosterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host (README): launches MainActivity, follows each
 * activity it starts and prints what the screen shows. With -Dpin=CODE it then types the PIN on
 * the PIN tab and, in the event room, prints each change of the screen for -Dwatch seconds (default
 * 60) or until the room closes. Surefire's default run leaves it out.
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
        String pin = System.getProperty("pin");
        if (pin == null) {
            return;
        }
        CodeVerification.eventcode.performClick();
        Screen.idleUntil(() -> true, "the PIN tab");
        ((KeyCode) Screen.fragment(screen, R.id.CodeHandler)).otpOne.setText(pin);
        Activity typed = screen;
        String before = Screen.describe(screen);
        Screen.idleUntil(() -> shadowOf(typed).peekNextStartedActivity() != null || !Screen.describe(typed).equals(before), "an answer");
        System.out.println(Screen.describe(screen));
        Activity room = Screen.follow(screen);
        String shown = "";
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("watch", 60); room != null
                && !room.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!Screen.describe(room).equals(shown)) {
                shown = Screen.describe(room);
                System.out.println(shown);
            }
        }
        if (room != null && room.isFinishing()) {
            System.out.println("[" + room.getClass().getSimpleName() + " closed]");
        }
    }
}
