/*
 * Upload listener: integer progress updates, then the stored file name and URL.
 */
package com.bmob.btp.callback;

public interface UploadListener extends BaseListener {
    void onProgress(int progress);

    void onSuccess(String fileName, String url);
}
