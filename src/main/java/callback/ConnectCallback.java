/*
 * Callback for a connection attempt's outcome: an exception on failure, otherwise the open
 * connection.
 */
package callback;

import socket.Connection;

public interface ConnectCallback {
    void onConnect(Exception ex, Connection connection);
}
