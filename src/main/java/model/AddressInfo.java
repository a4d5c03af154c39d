/*
 * Parses an address entry from JSON with required type, ip and port keys; the port stays a string,
 * and AddressTask parses it as an integer when connecting.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressInfo {
    private final int type;
    private final String ip;
    private final String port;

    public AddressInfo(JSONObject jo) throws JSONException {
        type = jo.getInt("type");
        ip = jo.getString("ip");
        port = jo.getString("port");
    }

    public int getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }
}
