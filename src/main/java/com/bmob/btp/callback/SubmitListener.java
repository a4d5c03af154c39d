/*
 * Slicing job listener: integer progress updates, then a result string on success.
 */
package com.bmob.btp.callback;

public interface SubmitListener extends BaseListener {
    void onProgress(int progress);

    void onSuccess(String result);
}
