/*
 * Download listener: progress reported per path, then success with the file path.
 */
package com.bmob.btp.callback;

public interface DownloadListener extends BaseListener {
    void onProgress(String path, int progress);

    void onSuccess(String path);
}
