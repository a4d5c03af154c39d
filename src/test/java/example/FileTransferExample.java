/*
 * Every step uses the channel from the first connect. Each listener's calls go into their own
 * Recorder, and the test waits for the first success or error word before moving on. Later steps
 * reuse earlier results: the file id from the upload, the first scale model from the stored
 * settings, and the video info from the address call.
 */
package example;

import android.content.Context;

import com.bmob.utils.TaskCache;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import common.CommandType;

import config.AppConfig;
import config.Preferences;

import j.Recorder;

import model.FileInfo;
import model.UploadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.SessionManager;

import socket.Channel;

import v.FileRecordStore;

/**
 * The app's part, run in Robolectric against a running server (see README): connects, uploads a
 * file, downloads it back, asks for a thumbnail, a slicing job and a video address, sends play
 * statistics, then connects again so that the address records are reported. It prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app key and the upload file come from system properties, defaulting to demo-key and
        // pom.xml in the working directory.
        AppConfig.init(context, System.getProperty("app.key", "demo-key"));
        File file = new File(System.getProperty("upload.file", "pom.xml"));
        SessionManager sessions = SessionManager.getInstance(context);
        Preferences prefs = new Preferences(context);

        Recorder connect = new Recorder();
        sessions.connect(connect);
        print("connect", connect, connect.await("twoHands", "oneHands"));
        Channel channel = connect.channel;
        // Without a twoHands call no channel was recorded, and every later step needs one.
        if (channel == null) {
            return;
        }

        Recorder upload = new Recorder();
        sessions.upload(channel, new UploadInfo(file.getPath()), upload);
        print("upload", upload, upload.await("success", "error"));
        String dns = prefs.getValue("userDns", "");
        String fileId = upload.events.get(upload.events.size() - 1).split(" ")[2].substring(dns.length());
        System.out.println("settings: userDns=" + dns + " userFileLimit=" + prefs.getValue("userFileLimit", "")
                + " userScaleModels=" + prefs.getValue("userScaleModels", ""));

        // A fresh temp directory ensures the comparison reads the file just downloaded, not a
        // leftover.
        File dir = Files.createTempDirectory("download").toFile();
        Recorder download = new Recorder();
        sessions.download(channel, new FileInfo(fileId, dir.getPath(), CommandType.NORMAL), download);
        print("download", download, download.await("success", "error"));
        System.out.println("download: same bytes as the upload: "
                + Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, file.getName()).toPath())));

        Recorder thumbnail = new Recorder();
        // Uses the first entry of the comma-separated userScaleModels setting.
        sessions.getThumbnail(channel, fileId, prefs.getValue("userScaleModels", "").split(",")[0], thumbnail);
        print("thumbnail", thumbnail, thumbnail.await("success", "error"));

        Recorder job = new Recorder();
        sessions.submitJob(channel, fileId, job);
        print("slicing job", job, job.await("success", "error"));

        Recorder video = new Recorder();
        sessions.getVideoPlay(channel, fileId, video);
        print("video", video, video.await("success", "error"));
        // reportPlay needs the VideoPlayInfo captured by the video step, so it is skipped when
        // that step failed.
        if (video.video != null) {
            Recorder play = new Recorder();
            sessions.reportPlay(channel, video.video, 30, play);
            print("play statistics", play, play.await("success", "error"));
        }

        // Waits until connect's address probe is in TaskCache before reading the records it left
        // in FileRecordStore.
        Recorder.await(() -> !TaskCache.getTasks(context, false).isEmpty());
        final String address = TaskCache.getTasks(context, false).get(0).getFileId();
        final FileRecordStore store = FileRecordStore.getInstance(context);
        // Keeps the first record's JSON text, so the later wait can tell when that exact record is
        // gone.
        final String record = store.queryRecords(address).get(0).toJSON().toString();
        System.out.println("addresses: extra " + prefs.getValue("extra_ip", "") + ":" + prefs.getValue("extra_port", "")
                + ", public ip " + prefs.getValue("network_ip", "") + ", probe record " + record);

        Recorder again = new Recorder();
        sessions.connect(again);
        print("connect again", again, again.await("twoHands", "oneHands"));
        // The second connection reports stored records. The wait ends once this record is no
        // longer in the store.
        Recorder.await(() -> store.queryRecords(address).stream().noneMatch(x -> x.toJSON().toString().equals(record)));
        System.out.println("report: the probe record reached the server's log and left the store");
    }

    private static void print(String job, Recorder r, String result) {
        System.out.println(job + ": " + result + "   (all calls: " + r.events + ")");
    }
}
