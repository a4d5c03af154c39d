/*
 * Passes a finished download's path to DownloadListener.onSuccess when run, and skips the call if
 * the listener is null.
 */
package j;

import com.bmob.btp.callback.DownloadListener;

final class DownloadSuccessRunnable implements Runnable {
    private final DownloadListener listener;
    private final String path;

    DownloadSuccessRunnable(final DownloadListener listener, final String path){
        this.listener = listener;
        this.path = path;
    }

    @Override
    public final void run(){
        if(listener != null){
            listener.onSuccess(path);
        }
    }
}
