/*
 * Parses a slicing job's status, progress and result from the keys s, p and result. Status and
 * progress are cast to byte, so values outside -128 to 127 wrap around.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 切片任务的状态、进度和结果
 */
public class SubmitResult {
    private final byte status;
    private final byte progress;
    private final String result;

    public SubmitResult(JSONObject jo) throws JSONException {
        status = (byte) jo.getInt("s");
        progress = (byte) jo.getInt("p");
        result = jo.getString("result");
    }

    public byte getStatus() {
        return status;
    }

    public byte getProgress() {
        return progress;
    }

    public String getResult() {
        return result;
    }
}
