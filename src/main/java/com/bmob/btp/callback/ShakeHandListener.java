/*
 * Receives the outcomes of the two handshakes; only the second hands back a Channel.
 */
package com.bmob.btp.callback;

import socket.Channel;

public interface ShakeHandListener {
    void onOneHands(int code, String message);

    void onTwoHands(Channel channel, int code, String message);
}
