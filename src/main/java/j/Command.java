/*
 * Per-session command lifecycle: execute runs once per packet, clear runs once isFinished is true,
 * and close runs when the connection ends.
 */
package j;

import android.content.Context;

import session.CommandContext;

import socket.Channel;

public interface Command {
    boolean isFinished();

    int getCommandId();

    void execute(Context ctx, Channel channel, CommandContext sessionContext);

    void clear();

    void close();
}
