/*
 * Tests pass one Recorder per request, then block in await until a matching call appears, idling
 * the main looper between checks. Each callback turns its arguments into short text such as
 * "success <result>" or "error <code>", so results compare as strings.
 */
package j;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import model.VideoPlayInfo;

import socket.Channel;

/** Every listener of the library, writing down each call. */
public class Recorder implements ShakeHandListener, CommonListener, CommandListener, UploadListener, DownloadListener,
        ThumbnailListener, SubmitListener, VideoPlayListener {
    /**
     * Both callbacks and the waiting test thread use this list, so it is synchronized. Iterating
     * it still needs its lock.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set from callbacks and read by the test thread, hence volatile.
     */
    public volatile Channel channel;
    public volatile VideoPlayInfo video;

    /** Idles the main looper, where listeners are posted, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 10 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the first call that starts with one of the words, and returns it. */
    public String await(final String... starts) throws InterruptedException {
        final String[] found = new String[1];
        await(() -> {
            // Holding the list's lock while iterating keeps a concurrent add from breaking the
            // loop.
            synchronized (events) {
                // Events are scanned in arrival order, so the earliest matching call wins,
                // whatever order the words are given in.
                for (String e : events) {
                    for (String s : starts) {
                        if (e.startsWith(s)) {
                            found[0] = e;
                            return true;
                        }
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    public void onOneHands(int code, String message) {
        events.add("oneHands " + code);
    }

    public void onTwoHands(Channel channel, int code, String message) {
        // Set before the event is added, so a waiter that sees twoHands also sees the channel.
        this.channel = channel;
        events.add("twoHands " + code + " " + message);
    }

    public void onError(int code, String message) {
        events.add("error " + code);
    }

    public void onSuccess() {
        events.add("success");
    }

    public void onSuccess(Object result) {
        events.add("success " + result);
    }

    public void onProgress(int progress) {
        events.add("progress " + progress);
    }

    public void onSuccess(String first, String second) {
        events.add("success " + first + " " + second);
    }

    public void onProgress(String path, int progress) {
        // The path is dropped, so download progress reads the same as upload progress.
        events.add("progress " + progress);
    }

    public void onSuccess(String result) {
        events.add("success " + result);
    }

    public void onSuccess(boolean hasAd, VideoPlayInfo info) {
        // Stored before the event, so reportPlay can use it as soon as await returns.
        video = info;
        events.add("success " + hasAd + " " + info.getUrl());
    }
}
