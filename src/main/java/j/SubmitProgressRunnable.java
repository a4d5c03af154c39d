/*
 * Holds one job progress value and passes it to SubmitListener.onProgress when posted, as for
 * status 9 replies to action 4; a null listener is skipped.
 */
package j;

import com.bmob.btp.callback.SubmitListener;

final class SubmitProgressRunnable implements Runnable {
    private final SubmitListener listener;
    private final int progress;

    SubmitProgressRunnable(final SubmitListener listener, final int progress){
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
