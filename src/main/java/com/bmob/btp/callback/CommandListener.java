/*
 * Listener for requests whose successful result arrives as an untyped object.
 */
package com.bmob.btp.callback;

public interface CommandListener extends BaseListener {
    void onSuccess(Object result);
}
