/*
 * Each test gets a fresh temporary server folder with a FileServer on it, and AppConfig is
 * initialised with the key that server accepts. Helpers put files straight into the server folder
 * and build expected urls. connect() goes through SessionManager and waits for the whole connect
 * sequence, including the address probe, before a test continues.
 */
package j;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bmob.utils.TaskCache;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AppConfig;

import r.AddressTask;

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
        // Port 0 lets the system pick a free port, which is read back with getPort.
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

    String dns() {
        return "btp://127.0.0.1:" + server.getPort() + "/";
    }

    static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so the same size always yields the same bytes.
        new Random(size).nextBytes(b);
        return b;
    }

    /** Puts a file on the server as an upload would leave it, and returns its id. */
    String store(String name, byte[] content) throws Exception {
        // Ids have the form <length>-<name>; for example, 100 bytes named v.mp4 give "100-v.mp4".
        String fileId = content.length + "-" + name;
        Files.write(new File(serverDir, fileId).toPath(), content);
        return fileId;
    }

    /**
     * Connects as an app does, waits until the probe of the public address has landed in
     * TaskCache (the last step of connecting), and returns the job server's channel.
     */
    Channel connect() throws Exception {
        Recorder r = new Recorder();
        sessions().connect(r);
        // Anything but the successful handshake fails the test here.
        assertEquals("twoHands 30000 success", r.await("twoHands", "oneHands"));
        awaitProbe();
        return r.channel;
    }

    String awaitProbe() throws Exception {
        final String address = "127.0.0.1:" + server.getPort();
        Recorder.await(() -> {
            for (AddressTask t : TaskCache.getTasks(context, false)) {
                if (t.getFileId().equals(address)) {
                    return true;
                }
            }
            return false;
        });
        return address;
    }
}
