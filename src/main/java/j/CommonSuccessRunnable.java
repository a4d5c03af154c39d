/*
 * Task for the main thread that calls onSuccess on a CommonListener; it does nothing when the
 * listener is null.
 */
package j;

import com.bmob.btp.callback.CommonListener;

final class CommonSuccessRunnable implements Runnable{
    private final CommonListener listener;

    CommonSuccessRunnable(final CommonListener listener){
        this.listener = listener;
    }

    @Override
    public final void run(){
        if (listener != null){
            listener.onSuccess();
        }
    }
}
