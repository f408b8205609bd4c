/*
 * Splash screen that plays an HTML asset in a WebView and checks connectivity. When online, it
 * forwards to CodeVerification and finishes itself. When offline, a loader shows for two seconds
 * and is then replaced by an error message and a retry button. Retry and onResume both re-check
 * the connection and forward as soon as it is up.
 */
package com.rentatro.pollhosterapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    Intent intent;
    WebView webView;
    String imgpath;
    TextView errmessage;
    ProgressBar loader;
    ImageButton retry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = (WebView) findViewById(R.id.webView);
        retry = (ImageButton) findViewById(R.id.button);
        errmessage = (TextView) findViewById(R.id.errormsg);
        loader = (ProgressBar) findViewById(R.id.loader);

        imgpath = "file:///android_asset/loadimg.html";
        webView.loadUrl(imgpath);

        // Tints the indeterminate loader grey, keeping only the tint colour's hue over the
        // drawable's shape.
        loader.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_IN);



        // One intent is reused by all three paths that forward to CodeVerification.
        intent = new Intent(this, CodeVerification.class);

        Log.d("Is onLine", "" + isOnline());
        // When online, finish() in onCreate ends this activity without onResume running. When
        // offline, onResume still runs and checks again.
        if (isOnline()) {
            Toast toast = Toast.makeText(getApplicationContext(), "We are Connected Now...", Toast.LENGTH_SHORT);
            View tv = toast.getView();
            tv.setBackgroundResource(R.color.transparentBG);
            toast.show();
            startActivity(intent);
            finish();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "You don't have internet Connection", Toast.LENGTH_SHORT);
            View tv = toast.getView();
            tv.setBackgroundResource(R.color.transparentBG);
            toast.show();
            anInterval();
        }

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    // When online, the "connected" asset is loaded just before this activity
                    // finishes.
                    imgpath = "file:///android_asset/connectedimg.html";
                    webView.loadUrl(imgpath);
                    startActivity(intent);
                    finish();
                } else {
                    imgpath = "file:///android_asset/loadimg.html";
                    webView.loadUrl(imgpath);
                    // When offline, the loader is restored and the error and retry are hidden, so
                    // anInterval can reveal them again two seconds later.
                    loader.setVisibility(View.VISIBLE);
                    errmessage.setVisibility(View.INVISIBLE);
                    retry.setVisibility(View.INVISIBLE);
                    anInterval();
                }

            }
        });
    }

    /**
     * Uses only the active network. No active network, or one that is present but not connected,
     * returns false.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo status = connectivityManager.getActiveNetworkInfo();
        if (status != null && status.isConnected()) {
            return true;
        } else
            return false;
    }

    /**
     * A background thread waits 2000 ms, then swaps the loader for the error message and retry
     * button. The view changes run through runOnUiThread because views may only be changed on the
     * UI thread. An interrupted sleep is logged, and the swap still happens.
     */
    public void anInterval() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        errmessage.setVisibility(View.VISIBLE);
                        retry.setVisibility(View.VISIBLE);
                        loader.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a connection that came up while this screen was in the background and forwards
        // immediately.
        if (isOnline()) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("Hoster App", " killed");

    }
}
