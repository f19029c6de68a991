package com.brabevel.lunchkaki;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Starts the replacement backend (stubs/server) once per test run, before the first test. */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        stubserver.Main.start();
    }
}
