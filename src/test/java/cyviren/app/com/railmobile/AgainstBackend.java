package cyviren.app.com.railmobile;

import org.junit.After;
import org.junit.Before;

import backend.BackendStub;

/** A test class whose tests each run against a fresh backend stand-in (see AppRun). */
public abstract class AgainstBackend {
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
