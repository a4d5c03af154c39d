/*
 * Routes each incoming packet to its session. It looks up the session in SessionManager by command
 * id and session number, stores the packet there, and runs that session's Command, which is
 * created from the command id on first use. One instance is bound to one Channel, set as that
 * channel's handler in SessionManager.connect. It also remembers every command it created, so
 * onClosed can close all of them when the connection ends.
 */
package handler;

import android.content.Context;

import com.bmob.utils.BmobLog;

import java.util.ArrayList;
import java.util.List;

import common.CommandType;

import j.Command;
import j.DownloadCommand;
import j.ExtraAddressCommand;
import j.GetDataCommand;
import j.OneHandCommand;
import j.TwoHandCommand;
import j.UploadCommand;

import packet.IncomingPacket;

import session.CommandContext;
import session.SessionManager;

import socket.Channel;

/**
 * 把收到的数据包交给对应会话的命令执行
 */
public class PacketHandler {
    private final Context context;
    private final Channel channel;
    /**
     * Every command created on this channel, kept so onClosed can close each one.
     */
    private final List<Command> commands = new ArrayList<Command>();

    public PacketHandler(Context context, Channel channel) {
        this.context = context;
        this.channel = channel;
    }

    public void handle(IncomingPacket packet) {
        CommandContext sessionContext = SessionManager.getInstance(context).get(packet.getCommandId(), packet.getSessionInfo());
        // A packet with no registered session, for example after SessionManager.remove, is logged
        // and dropped.
        if (sessionContext == null) {
            BmobLog.i("PacketHandler-->没有对应的会话，丢弃：" + packet.getCommandId());
            return;
        }
        // Stored before execute so the command can read this packet through the context.
        sessionContext.setPacket(packet);
        Command command = sessionContext.getCommand();
        // The command is kept in the context and reused for later packets of the same session, so
        // it can hold state across several packets.
        if (command == null) {
            command = createCommand(packet.getCommandId());
            sessionContext.setCommand(command);
            commands.add(command);
        }
        command.execute(context, channel, sessionContext);
        // clear runs only after a command reports itself finished; close still runs later, in
        // onClosed.
        if (command.isFinished()) {
            command.clear();
        }
    }

    /**
     * 连接结束，关闭执行过的命令
     */
    public void onClosed() {
        for (Command command : commands) {
            command.close();
        }
    }

    private static Command createCommand(int commandId) {
        switch (commandId) {
            case CommandType.ONE_HAND:
                return new OneHandCommand();
            case CommandType.TWO_HAND:
                return new TwoHandCommand();
            case CommandType.GET_DATA:
                return new GetDataCommand();
            case CommandType.UPLOAD:
                return new UploadCommand();
            case CommandType.DOWNLOAD:
                return new DownloadCommand();
            // Any other id, including EXTRA_ADDRESS (6) and unknown ids, gets an
            // ExtraAddressCommand.
            default:
                return new ExtraAddressCommand();
        }
    }
}
