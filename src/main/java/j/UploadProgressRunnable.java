/*
 * Delivers one upload progress value to UploadListener.onProgress when run on the main thread; a
 * null listener is skipped.
 */
package j;

import com.bmob.btp.callback.UploadListener;

final class UploadProgressRunnable implements Runnable {
    private final UploadListener listener;
    private final int progress;

    UploadProgressRunnable(final UploadListener listener, final int progress){
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    public final void run(){
        if (listener != null){
            listener.onProgress(progress);
        }
    }
}
