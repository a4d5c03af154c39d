package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.ErrorCode;

import config.AppConfig;

import org.junit.Test;

public class ConnectTest extends TransferTestBase {
    @Test
    public void dispatcherNamesJobServerThatAcceptsTheSession() throws Exception {
        Recorder r = new Recorder();
        sessions().connect(r);
        assertEquals("twoHands 30000 success", r.await("twoHands", "oneHands"));
        assertTrue(r.channel.isOpen());
    }
}
