package com.rentatro.pollhosterapp;

import eventserver.EventServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;

/** Tests against the stub event server, started for each test on a free port of 127.0.0.1. */
abstract class WithStub {

    EventServer stub;

    /** Starts the stub and points the app's settings at it. */
    @Before
    public void startStub() throws Exception {
        stub = new EventServer("127.0.0.1", 0, new File("stubs/events.json"));
        stub.start(0, true);
        MyApplication.server = MyApplication.rest = "127.0.0.1:" + stub.getListeningPort();
    }

    @After
    public void stopStub() {
        stub.stop();
    }
}
