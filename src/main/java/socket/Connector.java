/*
 * Opens a TCP socket off the caller's thread and wraps it in a SocketConnection that points back
 * to this connector.
 */
package socket;

import java.net.Socket;

import callback.ConnectCallback;

public class Connector {
    /**
     * 在新线程中连接，完成后回调连接或异常
     */
    public void connect(final String host, final int port, final ConnectCallback callback) {
        final Connector self = this;
        // The blocking Socket constructor runs on this new thread, and the callback runs there
        // too, once: either with the exception and a null connection, or with null and the open
        // connection.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketConnection connection;
                try {
                    connection = new SocketConnection(new Socket(host, port), self);
                } catch (Exception e) {
                    callback.onConnect(e, null);
                    return;
                }
                callback.onConnect(null, connection);
            }
        }).start();
    }
}
