/*
 * Parses the upload reply's integer sign and its url from JSON; both keys are required.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadResponse {
    private final int sign;
    private final String url;

    public UploadResponse(JSONObject jo) throws JSONException {
        sign = jo.getInt("sign");
        url = jo.getString("url");
    }

    public int getSign() {
        return sign;
    }

    public String getUrl() {
        return url;
    }
}
