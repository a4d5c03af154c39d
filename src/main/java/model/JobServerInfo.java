/*
 * Host and port parsed from JSON; SessionManager.createContext attaches this to the second
 * handshake's session.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调度服务器指定的任务服务器
 */
public class JobServerInfo {
    private final String host;
    private final int port;

    public JobServerInfo(JSONObject jo) throws JSONException {
        host = jo.getString("host");
        port = jo.getInt("port");
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
