package com.landedor.go.android;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tests that start the app against the update-server stand-in and follow it to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenCase {
    /** The stand-in's content folder (a copy). */
    protected File content;
    protected MainActivity main;

    @Before
    public void startApp() throws Exception {
        AppHarness.resetStatics();
        content = AppHarness.startServer("com.minetro.go.android");
        main = AppHarness.startToMain();
    }

    @After
    public void stopServer() {
        AppHarness.stopServer();
    }
}
