/*
 * Parses the developer configuration from JSON. Every key (dns, limit, models, interval) is
 * required, and a missing or mistyped key makes the constructor throw JSONException.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开发者配置
 */
public class DeveloperConfig {
    private final String dns;
    private final long fileLimit;
    /**
     * Filled once from the "models" array, in order; getScaleModels returns this list itself
     * rather than a copy.
     */
    private final List<String> scaleModels = new ArrayList<String>();
    private final long serverInterval;

    public DeveloperConfig(JSONObject jo) throws JSONException {
        dns = jo.getString("dns");
        fileLimit = jo.getLong("limit");
        JSONArray models = jo.getJSONArray("models");
        for (int i = 0; i < models.length(); i++) {
            scaleModels.add(models.getString(i));
        }
        serverInterval = jo.getLong("interval");
    }

    public String getDns() {
        return dns;
    }

    public long getFileLimit() {
        return fileLimit;
    }

    public List<String> getScaleModels() {
        return scaleModels;
    }

    public long getServerInterval() {
        return serverInterval;
    }
}
