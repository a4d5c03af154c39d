/*
 * Parses an ip string and a long "t" value from JSON; both keys are required.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkIpResult {
    private final String ip;
    private final long time;

    public NetworkIpResult(JSONObject jo) throws JSONException {
        ip = jo.getString("ip");
        time = jo.getLong("t");
    }

    public String getIp() {
        return ip;
    }

    public long getTime() {
        return time;
    }
}
