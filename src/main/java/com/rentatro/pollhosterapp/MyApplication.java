package com.rentatro.pollhosterapp;

import android.app.Application;

/**
 * The app's Application: hands the screen in front to ConnectivityReceiver and holds the event
 * server's addresses, read once from the system properties hoster.server and hoster.rest.
 */
public class MyApplication extends Application {

    /** Host and port of the event server (HTTP and WebSockets on one port). */
    static String server;
    /** Host and port of the REST server that validates scanned QR codes. */
    static String rest;

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        server = System.getProperty("hoster.server", "203.0.113.10:1880");
        rest = System.getProperty("hoster.rest", "192.168.1.119:8080");
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityReceiverListener listener) {
        ConnectivityReceiver.connectivityReceiverListener = listener;
    }
}
