package com.teltenex.compass;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the app as a new process would, and ends the activities it started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void newProcess() {
        AppRun.newProcess();
    }

    @After
    public void endProcess() {
        AppRun.endProcess();
    }
}
