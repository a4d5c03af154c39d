/*
 * Base for commands that parse a server reply and report results to listener callbacks. Its
 * defaults do nothing: command id 0, null session info, and empty execute, close and clear, so
 * subclasses override the parts they use. The post helpers wrap each callback in a Runnable and
 * pass it to postResponse, so listeners run on the Android main thread. Each Runnable checks its
 * listener for null when it runs, so a missing callback is skipped without error.
 */
package j;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;

import common.SessionInfo;

import model.VideoPlayInfo;

import session.CommandContext;

import socket.Channel;

public class CommandBase implements Command{

    /**
     * Volatile so that a flag set on the thread running execute is seen by code on another thread
     * that polls isFinished.
     */
    protected volatile boolean finished = false;

    public void close() {

    }

    @Override
    public boolean isFinished() {
        return finished;
    }


    @Override
    public int getCommandId() {
        return 0;
    }

    public SessionInfo getSessionInfo() {
        return null;
    }

    @Override
    public void execute(Context ctx, Channel channel, CommandContext sessionContext) {

    }

    @Override
    public void clear() {

    }

    /**
     * Builds a new Handler bound to the main Looper on every call; the Runnable runs later on the
     * main thread, not before this method returns.
     */
    public static void postResponse(Runnable runnable) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }
    /**
     * Sends progress 100 before onSuccess, so progress always reaches full, even when no chunk
     * progress was sent, as for a file that is already stored.
     */
    public final void postUploadSuccess(final UploadListener listener, final String fileName, final String url) {
        postResponse(new Runnable() {
            @Override
            public final void run() {
                if (listener != null){
                    listener.onProgress(100);  //100%
                    listener.onSuccess(fileName,url);
                }
            }
        });
    }

    public final void postSubmitSuccess(final String result, final SubmitListener listener) {
        postResponse(new Runnable() {
            @Override
            public final void run() {
                if(listener != null){
                    listener.onSuccess(result);
                }
            }
        });
    }
    public final void postVideoPlaySuccess(final VideoPlayListener listener, final VideoPlayInfo info) {
        postResponse(new Runnable() {
            @Override
            public final void run() {
                if (listener != null){
                    // This helper always passes false as the first onSuccess argument.
                    listener.onSuccess(false,info);
                }
            }
        });
    }


    public final void postError(final BaseListener listener, final int code, final String message) {
        postResponse(new Runnable() {
            @Override
            public final void run() {
                if (listener != null){
                    listener.onError(code,message);
                }
            }
        });
    }

}
