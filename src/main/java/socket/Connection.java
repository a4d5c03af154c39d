/*
 * A connection that sends buffers and passes incoming packets to a handler.
 */
package socket;

import java.nio.ByteBuffer;

import handler.PacketHandler;

public interface Connection {
    void write(ByteBuffer buffer);

    void setHandler(PacketHandler handler);
}
