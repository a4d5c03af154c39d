/*
 * Each test stores a file on the server, connects, makes one request and checks the single success
 * or error call. It then repeats the request with an input the server rejects.
 */
package j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import socket.Channel;

/** The data requests that an app starts: thumbnail, slicing job, video address, play statistics. */
public class DataTest extends TransferTestBase {
    @Test
    public void thumbnailOnlyForStoredFileAndListedModel() throws Exception {
        String fileId = store("v.mp4", random(100));
        Channel channel = connect();
        Recorder ok = new Recorder();
        sessions().getThumbnail(channel, fileId, "100x100", ok);
        // The thumbnail result is the file id, then dns + id + "_" + model.
        assertEquals("success " + fileId + " " + dns() + fileId + "_100x100", ok.await("success", "error"));
        Recorder refused = new Recorder();
        sessions().getThumbnail(channel, fileId, "1x1", refused);
        // "1x1" is not among the models 100x100,200x200 stored at connect, so error 10005 is
        // expected.
        assertEquals("error 10005", refused.await("success", "error"));
    }

    @Test
    public void slicingJobReportsProgressThenItsParts() throws Exception {
        String fileId = store("v.mp4", random(100));
        Channel channel = connect();
        Recorder r = new Recorder();
        sessions().submitJob(channel, fileId, r);
        // A 100-byte file in four parts is 25 bytes each, so the first progress call is 25 and
        // part _3 holds 25 bytes.
        assertEquals("success " + fileId + "_0," + fileId + "_1," + fileId + "_2," + fileId + "_3", r.await("success", "error"));
        assertEquals("progress 25", r.events.get(0));
        assertEquals(25, new File(serverDir, fileId + "_3").length());
        Recorder unknown = new Recorder();
        // Nothing was stored under "1-none", so the job fails with 10008.
        sessions().submitJob(channel, "1-none", unknown);
        assertEquals("error 10008", unknown.await("success", "error"));
    }

    @Test
    public void videoAddressThenPlayStatistics() throws Exception {
        String fileId = store("v.mp4", random(100));
        Channel channel = connect();
        Recorder video = new Recorder();
        sessions().getVideoPlay(channel, fileId, video);
        // false is the hasAd flag, followed by the video url dns + id.
        assertEquals("success false " + dns() + fileId, video.await("success", "error"));
        Recorder played = new Recorder();
        // Reports 42 seconds for the VideoPlayInfo the previous call delivered; the server log
        // writes it as "42s".
        sessions().reportPlay(channel, video.video, 42, played);
        assertEquals("success", played.await("success", "error"));
        String log = new String(Files.readAllBytes(new File(serverDir, "server.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("play " + dns() + fileId + " 42s"));
        Recorder unknown = new Recorder();
        sessions().getVideoPlay(channel, "1-none", unknown);
        assertEquals("error 10007", unknown.await("success", "error"));
    }
}
