/*
 * Holds a download path and a progress value and delivers them to DownloadListener.onProgress when
 * posted; a null listener makes it do nothing.
 */
package j;

import com.bmob.btp.callback.DownloadListener;

final class DownloadProgressRunnable implements Runnable {
    private final DownloadListener listener;
    private final String path;
    private final int progress;

    DownloadProgressRunnable(final DownloadListener listener, final String path, final int progress){
        this.listener = listener;
        this.path = path;
        this.progress = progress;
    }

    @Override
    public final void run(){
        if (listener != null){
            listener.onProgress(path, progress);
        }
    }
}
