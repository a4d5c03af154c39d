/*
 * Downloads files stored on the server and compares the bytes written locally. The last test skips
 * the socket. A fake Channel captures the download request, and hand-built packets go straight to
 * a PacketHandler to check which chunks DownloadManager accepts.
 */
package j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import common.CommandType;
import common.SessionInfo;

import handler.PacketHandler;

import m.DownloadManager;

import model.FileInfo;

import org.junit.Test;

import packet.IncomingPacket;

import socket.Channel;
import socket.Connector;

public class DownloadTest extends TransferTestBase {
    /**
     * Block size of 16384 bytes that the layout assertions are built on.
     */
    private static final int BLOCK = 16 * 1024;

    private String download(String fileId, File dir, int type) throws Exception {
        Recorder r = new Recorder();
        sessions().download(connect(), new FileInfo(fileId, dir.getPath(), type), r);
        return r.await("success", "error");
    }

    @Test
    public void fileArrivesInGzipChunks() throws Exception {
        // Three whole blocks plus a 7-byte tail, so the last chunk is short.
        byte[] content = random(3 * BLOCK + 7);
        File dir = tmp.newFolder();
        File local = new File(dir, "d.bin");
        assertEquals("success " + local.getPath(), download(store("d.bin", content), dir, CommandType.NORMAL));
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));
    }

    /** The two whole chunks on disk are kept; the rest comes from the server. */
    @Test
    public void partialDownloadStartsAfterTheChunksOnDisk() throws Exception {
        byte[] content = random(4 * BLOCK);
        File dir = tmp.newFolder();
        File local = new File(dir, "d.bin");
        // Two whole blocks plus 5 extra zero bytes; those 5 bytes get overwritten with server
        // data.
        byte[] kept = new byte[2 * BLOCK + 5];
        Files.write(local.toPath(), kept);
        download(store("d.bin", content), dir, CommandType.PARTIAL);
        byte[] expected = content.clone();
        // The server file is random, so zeros in the first 32768 bytes show those bytes were kept,
        // not fetched.
        Arrays.fill(expected, 0, 2 * BLOCK, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void unknownFileIsAnError() throws Exception {
        // "1-none" was never stored, and the test expects error 30002.
        assertEquals("error 30002", download("1-none", tmp.newFolder(), CommandType.NORMAL));
    }

    /** A chunk that unpacks to more than one buffer, or has a negative index, is not marked done but reported. */
    @Test
    public void oversizedOrMisplacedChunkIsNotMarkedDone() throws Exception {
        final ByteBuffer[] request = new ByteBuffer[1];
        Channel channel = new Channel() {
            public boolean isOpen() { return true; }
            public void write(ByteBuffer buffer) { request[0] = buffer; }
            public void close() { }
            public Connector getConnector() { return null; }
        };
        File dir = tmp.newFolder();
        Recorder r = new Recorder();
        sessions().download(channel, new FileInfo("x", dir.getPath(), CommandType.NORMAL), r);
        // Reads the long at byte 6. In the frame layout SocketConnection reads (4-byte length,
        // 2-byte command), that is the session id, so the packets below belong to this download.
        SessionInfo session = new SessionInfo(request[0].getLong(6));
        PacketHandler handler = new PacketHandler(context, channel);
        String header = "{\"name\":\"g.bin\",\"size\":16,\"bs\":8,\"flag\":1,\"cp\":1}";
        // A type 0 packet carrying a JSON header for a 16-byte file g.bin.
        handler.handle(packet(session, header.getBytes(StandardCharsets.UTF_8), 0, -1));
        DownloadManager manager = DownloadManager.getInstance(context);
        // Chunk 0 unpacks to 9 bytes, one more than the 8 given in the header, so it must be
        // refused.
        handler.handle(packet(session, gzip(new byte[9]), 1, 0));
        byte[] ones = new byte[8];
        Arrays.fill(ones, (byte) 1);
        // Correct size, but index -1.
        handler.handle(packet(session, gzip(ones), 1, -1));
        assertEquals(0, manager.getStatus());
        assertEquals("error 10003", r.await("error", "success"));
        // Neither bad chunk reached the file, which still holds 16 zero bytes.
        assertArrayEquals(new byte[16], Files.readAllBytes(new File(dir, "g.bin").toPath()));
        // A valid chunk 0 moves the status to 1, while chunk 1 is still missing.
        handler.handle(packet(session, gzip(new byte[8]), 1, 0));
        assertEquals(1, manager.getStatus());
        assertFalse(manager.isComplete());
    }

    private static IncomingPacket packet(SessionInfo session, byte[] payload, int type, int index) {
        // Body: a zero short, the type byte, a 4-byte index only when the type is not 0, then the
        // payload.
        ByteBuffer body = ByteBuffer.allocate(3 + (type == 0 ? 0 : 4) + payload.length).putShort((short) 0).put((byte) type);
        if (type != 0) {
            body.putInt(index);
        }
        return new IncomingPacket(CommandType.DOWNLOAD, session, body.put(payload).array());
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
