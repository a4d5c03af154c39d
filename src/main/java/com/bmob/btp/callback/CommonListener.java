/*
 * Listener for requests that report success without any result value.
 */
package com.bmob.btp.callback;

public interface CommonListener extends BaseListener {
    void onSuccess();
}
