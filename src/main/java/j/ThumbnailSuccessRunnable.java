/*
 * Delivers a thumbnail's file id and full URL to ThumbnailListener.onSuccess when run. The
 * constructor takes the file id before the URL, the same order as the callback's arguments.
 */
package j;

import com.bmob.btp.callback.ThumbnailListener;

final class ThumbnailSuccessRunnable implements Runnable {
    private final ThumbnailListener listener;
    private final String url;
    private final String fileId;

    ThumbnailSuccessRunnable(final ThumbnailListener listener, final String fileId, final String url){
        this.listener = listener;
        this.fileId = fileId;
        this.url = url;
    }

    @Override
    public final void run(){
        if (listener != null){
            listener.onSuccess(fileId,url);
        }
    }
}
