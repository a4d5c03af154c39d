/*
 * Error callback shared by the listeners, carrying a numeric code and a message.
 */
package com.bmob.btp.callback;

public interface BaseListener {
    void onError(int code, String message);
}
