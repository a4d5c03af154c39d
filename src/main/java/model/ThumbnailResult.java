/*
 * Parses a thumbnail reply: a byte result code from "r", the URL, and the file id from "un", the
 * same key that requests use for file ids.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailResult {
    private final byte result;
    private final String url;
    private final String fileId;

    public ThumbnailResult(JSONObject jo) throws JSONException {
        result = (byte) jo.getInt("r");
        url = jo.getString("url");
        fileId = jo.getString("un");
    }

    public byte getResult() {
        return result;
    }

    public String getUrl() {
        return url;
    }

    public String getFileId() {
        return fileId;
    }
}
