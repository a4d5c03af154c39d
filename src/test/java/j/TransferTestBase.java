package j;

import android.content.Context;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AppConfig;

import server.FileServer;

import session.SessionManager;

import socket.Channel;

/** Starts the stand-in server on a free port and points the library at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class TransferTestBase {
    static final String KEY = "test-app-key";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context context;
    File serverDir;
    FileServer server;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        serverDir = tmp.newFolder("server");
        server = new FileServer(0, KEY, serverDir);
        System.setProperty("server.host", "localhost");
        System.setProperty("server.port", String.valueOf(server.getPort()));
        AppConfig.init(context, KEY);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    SessionManager sessions() {
        return SessionManager.getInstance(context);
    }

    /** Connects as an app does and returns the job server's channel. */
    Channel connect() throws Exception {
        Recorder r = new Recorder();
        sessions().connect(r);
        r.await("twoHands 30000 success");
        return r.channel;
    }
}
