/*
 * Operations a sender needs on a connection: check it, write a buffer, close it.
 */
package socket;

import java.nio.ByteBuffer;

public interface Channel {
    boolean isOpen();

    void write(ByteBuffer buffer);

    void close();

    Connector getConnector();
}
