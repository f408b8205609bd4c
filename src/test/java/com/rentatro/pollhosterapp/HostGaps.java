package com.rentatro.pollhosterapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Fills two gaps of Robolectric, the host, for the start and the tests (robolectric.properties
 * registers both): a toast has a view, as on a device below target SDK 30, and R.raw.pop has the
 * media info that ShadowMediaPlayer needs to create a player for it.
 */
public class HostGaps {

    @Implements(Toast.class)
    public static class ToastView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }
    }

    @Implements(MediaPlayer.class)
    public static class PopSound extends ShadowMediaPlayer {
        @Implementation
        protected static MediaPlayer create(Context context, int resid) {
            addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.pop),
                    new MediaInfo(200, 0));
            return ShadowMediaPlayer.create(context, resid);
        }
    }
}
