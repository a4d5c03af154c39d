/*
 * Thumbnail listener: success delivers the thumbnail's file id and its URL.
 */
package com.bmob.btp.callback;

public interface ThumbnailListener extends BaseListener {
    void onSuccess(String fileId, String url);
}
