/*
 * Wraps one socket as both a writable channel and a packet source. Writes go straight to the
 * socket, while setHandler starts a reader thread that parses length-prefixed frames into
 * IncomingPackets. Any write or read failure closes the socket.
 */
package socket;

import com.bmob.utils.BmobLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import common.SessionInfo;

import handler.PacketHandler;

import packet.IncomingPacket;

public class SocketConnection implements Channel, Connection {
    private final Socket socket;
    private final Connector connector;

    /**
     * Package-private, so code outside this package cannot build one directly.
     */
    SocketConnection(Socket socket, Connector connector) {
        this.socket = socket;
        this.connector = connector;
    }

    @Override
    public boolean isOpen() {
        return !socket.isClosed();
    }

    @Override
    public synchronized void write(ByteBuffer buffer) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            out.flush();
        } catch (IOException e) {
            BmobLog.i("write error: " + e);
            close();
        }
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public Connector getConnector() {
        return connector;
    }

    /**
     * 启动读线程：读出每一帧交给handler，连接结束时通知handler
     */
    @Override
    public void setHandler(final PacketHandler handler) {
        // Each call starts another reader thread, so call it once per connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                    while (true) {
                        // Frame: a 4-byte length that covers the 2-byte command, the 8-byte
                        // session id and the data. A length of 14 leaves 4 data bytes.
                        int length = in.readInt();
                        int commandId = in.readShort();
                        SessionInfo sessionInfo = new SessionInfo(in.readLong());
                        byte[] data = new byte[length - 2 - 8];
                        in.readFully(data);
                        // handle runs on this reader thread, so a slow handler holds back the next
                        // frame.
                        handler.handle(new IncomingPacket(commandId, sessionInfo, data));
                    }
                } catch (IOException e) {
                    BmobLog.i("connection closed: " + e);
                }
                // Reached only through the IOException. Closing first means isOpen is already
                // false when onClosed runs.
                close();
                handler.onClosed();
            }
        }).start();
    }
}
