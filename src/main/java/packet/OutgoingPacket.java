/*
 * Serializes one request frame into a ByteBuffer ready to be written; CommandContext.toByteBuffer
 * builds one for each send.
 */
package packet;

import java.nio.ByteBuffer;

import common.SessionInfo;

/**
 * 发送的数据包：长度(4) 命令id(2) 会话(8) 数据
 */
public class OutgoingPacket {
    private final short commandId;
    private final SessionInfo sessionInfo;
    private final byte[] body;

    public OutgoingPacket(short commandId, SessionInfo sessionInfo, byte[] body) {
        this.commandId = commandId;
        this.sessionInfo = sessionInfo;
        this.body = body;
    }

    public ByteBuffer toByteBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(4 + 2 + 8 + body.length);
        // The length field excludes itself: a 10-byte body gives a length of 20 in a 24-byte
        // buffer. ByteBuffer writes in big-endian order.
        bb.putInt(2 + 8 + body.length).putShort(commandId).putLong(sessionInfo.getId()).put(body);
        // flip sets the position to 0 and the limit to the end of the data, so a writer sends all
        // the bytes.
        bb.flip();
        return bb;
    }
}
