/*
 * One request session. The command id, session number, request body, caller's listener and an
 * optional attachment such as UploadInfo or FileInfo are fixed at creation. The latest incoming
 * packet, the command handling it and a state can change during the session. SessionManager
 * creates these through the package-private constructor and registers them, and PacketHandler
 * fills in the packet and the command.
 */
package session;

import java.nio.ByteBuffer;

import common.SessionInfo;

import j.Command;

import packet.IncomingPacket;
import packet.OutgoingPacket;

/**
 * 一个会话：请求、回调、附带的数据、收到的包和执行的命令
 */
public class CommandContext {
    private final int commandId;
    private final SessionInfo sessionInfo;
    private final byte[] body;
    private final Object listener;
    private final Object attachment;
    /**
     * Volatile, so a packet, command or state set by one thread is visible to other threads
     * reading the context.
     */
    private volatile IncomingPacket packet;
    private volatile Command command;
    private volatile SessionState state;

    CommandContext(int commandId, SessionInfo sessionInfo, byte[] body, Object listener, Object attachment) {
        this.commandId = commandId;
        this.sessionInfo = sessionInfo;
        this.body = body;
        this.listener = listener;
        this.attachment = attachment;
    }

    int getCommandId() {
        return commandId;
    }

    public Object getListener() {
        return listener;
    }

    public Object getAttachment() {
        return attachment;
    }

    public IncomingPacket getPacket() {
        return packet;
    }

    public void setPacket(IncomingPacket packet) {
        this.packet = packet;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    /**
     * Rebuilds the request frame on every call; the command id is narrowed to a short.
     */
    public ByteBuffer toByteBuffer() {
        return new OutgoingPacket((short) commandId, sessionInfo, body).toByteBuffer();
    }
}
