/*
 * Parsed play address together with the session it came from, attached through withSession so
 * reportPlay can send statistics on the same command id and session.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

import common.SessionInfo;

/**
 * 视频播放地址，带着取得它的会话，以便上报播放统计
 */
public class VideoPlayInfo {
    private final byte flag;
    private final String url;
    private int commandId;
    private SessionInfo sessionInfo;

    public VideoPlayInfo(JSONObject jo) throws JSONException {
        flag = (byte) jo.getInt("flag");
        url = jo.getString("url");
    }

    /**
     * Mutates this object and returns it for chaining. Without this call, reportPlay sees command
     * id 0 and a null session, so SessionManager creates a new session for the report.
     */
    public VideoPlayInfo withSession(int commandId, SessionInfo sessionInfo) {
        this.commandId = commandId;
        this.sessionInfo = sessionInfo;
        return this;
    }

    public byte getFlag() {
        return flag;
    }

    public String getUrl() {
        return url;
    }

    public int getCommandId() {
        return commandId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }
}
