/*
 * Uploads a local a.bin over a fresh connection and checks the progress calls and the bytes the
 * server ends up holding.
 */
package j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import model.UploadInfo;

import org.junit.Test;

public class UploadTest extends TransferTestBase {
    private static final int CHUNK = UploadInfo.CHUNK_SIZE;

    private Recorder upload(byte[] content) throws Exception {
        File file = new File(tmp.newFolder(), "a.bin");
        Files.write(file.toPath(), content);
        Recorder r = new Recorder();
        sessions().upload(connect(), new UploadInfo(file.getPath()), r);
        // The server names the upload by length and name, as store() does, and the url is dns plus
        // that id.
        assertEquals("success a.bin " + dns() + content.length + "-a.bin", r.await("success", "error"));
        return r;
    }

    private byte[] onServer(byte[] content) throws Exception {
        return Files.readAllBytes(new File(serverDir, content.length + "-a.bin").toPath());
    }

    @Test
    public void newFileIsSentInChunks() throws Exception {
        byte[] content = random(3 * CHUNK + 100);
        Recorder r = upload(content);
        // 3 chunks plus 100 bytes need 4 chunks, so progress (i+1)*100/4 runs from 25 to 100. The
        // test also expects a second progress 100 after those.
        assertEquals(Arrays.asList("progress 25", "progress 50", "progress 75", "progress 100", "progress 100"),
                r.events.subList(0, 5));
        assertArrayEquals(content, onServer(content));
    }

    @Test
    public void storedFileIsNotSentAgain() throws Exception {
        byte[] content = random(2 * CHUNK);
        store("a.bin", content);
        // With the whole file already stored, the first call is progress 100.
        assertEquals(Arrays.asList("progress 100"), upload(content).events.subList(0, 1));
    }

    /** The server holds chunks 0 and 1: the client sends one chunk, then from the index the server names. */
    @Test
    public void partialFileIsSkippedThenResumed() throws Exception {
        byte[] content = random(4 * CHUNK - 10);
        // 4*CHUNK-10 still needs 4 chunks, so progress steps by 25. After chunk 0 (25) the upload
        // goes on at index 2 (75), so chunk 1's 50 never appears.
        Files.write(new File(serverDir, content.length + "-a.bin.part").toPath(), Arrays.copyOf(content, 2 * CHUNK));
        Recorder r = upload(content);
        assertFalse(r.events.contains("progress 50"));
        assertArrayEquals(content, onServer(content));
    }
}
