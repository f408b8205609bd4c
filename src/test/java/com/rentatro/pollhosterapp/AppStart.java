package com.rentatro.pollhosterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import android.widget.Toast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
        Toast toast = ShadowToast.getLatestToast();
        watch(screen, 10, () -> shadowOf(typed).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != null || ShadowToast.getLatestToast() != toast);
        Activity room = Screen.follow(screen);
        if (room != null) {
            watch(room, Long.getLong("watch", 60), room::isFinishing);
            System.out.println(room.isFinishing() ? "[" + room.getClass().getSimpleName() + " closed]" : "");
        }
    }

    /** Prints what activity shows and each change of it, until done holds or the seconds pass. */
    static void watch(Activity activity, long seconds, BooleanSupplier done) throws InterruptedException {
        String shown = "";
        for (long end = System.currentTimeMillis() + 1000 * seconds; !done.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = Screen.describe(activity);
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        }
    }
}
