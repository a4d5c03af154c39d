/*
 * Checks connecting end to end. It covers the handshake outcome for a good, a refused and an
 * unreachable setup, the developer settings and addresses stored afterward, and that probe records
 * are reported on the next connection and then removed.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import config.AppConfig;
import config.Preferences;

import model.FileRecord;

import org.junit.Test;

import socket.Channel;

import v.FileRecordStore;

public class ConnectTest extends TransferTestBase {
    @Test
    public void dispatcherNamesJobServerThatAcceptsTheSession() throws Exception {
        // connect() already asserts twoHands 30000; this also checks that the returned channel is
        // open.
        assertTrue(connect().isOpen());
    }

    @Test
    public void refusedAppKeyAndUnreachableServerEndInOneHands() throws Exception {
        // A key the server was not started with; the test expects oneHands with code 30001.
        AppConfig.init(context, "other-key");
        Recorder refused = new Recorder();
        sessions().connect(refused);
        assertEquals("oneHands 30001", refused.await("oneHands", "twoHands"));

        // With the server closed nothing accepts the socket, and the test expects code 10001.
        server.close();
        Recorder unreachable = new Recorder();
        sessions().connect(unreachable);
        assertEquals("oneHands 10001", unreachable.await("oneHands", "twoHands"));
    }

    @Test
    public void developerSettingsAreStored() throws Exception {
        connect();
        Preferences p = new Preferences(context);
        assertEquals(dns(), p.getValue("userDns", ""));
        assertEquals("100x100,200x200", p.getValue("userScaleModels", ""));
        // 100L << 20 is 104857600, stored as decimal text.
        assertEquals(String.valueOf(100L << 20), p.getValue("userFileLimit", ""));
    }

    @Test
    public void publicIpIsStoredAndReturned() throws Exception {
        Channel channel = connect();
        Recorder r = new Recorder();
        sessions().requestIp(channel, r);
        // Both ends run on loopback, so the address the server sees is 127.0.0.1.
        assertEquals("success 127.0.0.1", r.await("success", "error"));
        assertEquals("127.0.0.1", new Preferences(context).getValue("network_ip", ""));
    }

    @Test
    public void extraAddressIsKeptAndPublicOneProbed() throws Exception {
        connect();
        // Records are kept under the server's host:port.
        String address = "127.0.0.1:" + server.getPort();
        Preferences p = new Preferences(context);
        assertEquals("127.0.0.1", p.getValue("extra_ip", ""));
        assertEquals(String.valueOf(server.getPort()), p.getValue("extra_port", ""));
        List<FileRecord> records = FileRecordStore.getInstance(context).queryRecords(address);
        assertEquals(1, records.size());
        assertTrue(records.get(0).toJSON().getBoolean("ok"));
    }

    @Test
    public void nextConnectionReportsTheRecordsAndDropsThem() throws Exception {
        connect();
        final String address = "127.0.0.1:" + server.getPort();
        final FileRecordStore store = FileRecordStore.getInstance(context);
        // Taken before reconnecting; the new connection should send this record and then drop it.
        final String record = store.queryRecords(address).get(0).toJSON().toString();
        sessions().connect(new Recorder());
        Recorder.await(() -> store.queryRecords(address).stream().noneMatch(x -> x.toJSON().toString().equals(record)));
        String logged = new String(Files.readAllBytes(new File(serverDir, "server.log").toPath()), "UTF-8");
        // The server log line names address_<host:port> and the JSON list of records it received.
        assertTrue(logged, logged.contains("report address_" + address + " [" + record + "]"));
        // Also waits for the second connection's probe to reach TaskCache before the test ends.
        awaitProbe();
    }
}
