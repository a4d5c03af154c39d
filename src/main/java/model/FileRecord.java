/*
 * One probe outcome: target address, the ip given to the task, elapsed milliseconds, success flag
 * and finish time. AddressTask builds these records. The JSON constructor and toJSON use the same
 * five keys, so records round-trip through storage and are sent by SessionManager.sendFiles.
 */
package model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次地址探测的记录
 */
public class FileRecord {
    private final String address;
    private final String ip;
    private final long cost;
    private final boolean ok;
    private final long time;

    public FileRecord(String address, String ip, long cost, boolean ok, long time) {
        this.address = address;
        this.ip = ip;
        this.cost = cost;
        this.ok = ok;
        this.time = time;
    }

    public FileRecord(JSONObject jo) throws JSONException {
        this(jo.getString("address"), jo.getString("ip"), jo.getLong("cost"), jo.getBoolean("ok"), jo.getLong("time"));
    }

    public JSONObject toJSON() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("address", address);
        map.put("ip", ip);
        map.put("cost", cost);
        map.put("ok", ok);
        map.put("time", time);
        return new JSONObject(map);
    }
}
