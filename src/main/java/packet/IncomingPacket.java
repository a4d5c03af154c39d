/*
 * Received packet holding the command id, session and raw payload; PacketHandler uses the first
 * two to find the session and passes the whole packet to that session's command.
 */
package packet;

import common.SessionInfo;

public class IncomingPacket {
    private final int commandId;
    private final SessionInfo sessionInfo;
    private final byte[] data;

    public IncomingPacket(int commandId, SessionInfo sessionInfo, byte[] data) {
        this.commandId = commandId;
        this.sessionInfo = sessionInfo;
        this.data = data;
    }

    public int getCommandId() {
        return commandId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public byte[] getData() {
        return data;
    }
}
