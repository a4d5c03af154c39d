/*
 * Process-wide registry of request sessions, keyed by command id and session number, and the entry
 * point for sending requests. Each request method calls create, which numbers a new session and
 * registers a CommandContext holding the listener and attachment; send then writes that context's
 * frame to the channel. Replies return through PacketHandler, which finds the context with get.
 * connect opens the first connection and sends the first handshake. createContext and both
 * createCommandContext methods only register a context and leave sending to the caller.
 */
package session;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.utils.CommonUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import model.FileInfo;
import model.FileRecord;
import model.JobServerInfo;
import model.UploadInfo;
import model.VideoPlayInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.ConnectCallback;

import common.CommandType;
import common.ErrorCode;
import common.SessionInfo;

import config.AppConfig;

import handler.PacketHandler;

import socket.Channel;
import socket.Connection;
import socket.Connector;

/**
 * 按（命令id，会话）保存所有会话，并发出各个请求
 */
public class SessionManager {
    private static SessionManager instance;
    /**
     * Keyed by "commandId:sessionId" strings; entries stay until remove is called.
     */
    private final Map<String, CommandContext> contexts = new ConcurrentHashMap<String, CommandContext>();
    /**
     * Session counter; incrementAndGet makes the first session 1 and keeps numbers unique within
     * the process.
     */
    private final AtomicLong sessions = new AtomicLong();
    private Context context;

    public static synchronized SessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SessionManager();
        }
        // Keeps only the application context, replaced on every call.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public CommandContext get(int commandId, SessionInfo sessionInfo) {
        return contexts.get(key(commandId, sessionInfo));
    }

    public void remove(int commandId, SessionInfo sessionInfo) {
        contexts.remove(key(commandId, sessionInfo));
    }

    /**
     * 等待回应的第二次握手
     */
    public CommandContext getCurrentContext() {
        // Returns the first TWO_HAND context found. ConcurrentHashMap iteration order is
        // unspecified, so when several are pending, any one of them may come back.
        for (CommandContext c : contexts.values()) {
            if (c.getCommandId() == CommandType.TWO_HAND) {
                return c;
            }
        }
        return null;
    }

    /**
     * 连接调度服务器，发出第一次握手
     */
    public void connect(final ShakeHandListener listener) {
        new Connector().connect(CommonUtils.getServerHost(true), CommonUtils.getServerPort(), new ConnectCallback() {
            @Override
            public void onConnect(Exception ex, Connection connection) {
                if (ex == null) {
                    // The first handshake is registered and written before the handler is
                    // attached; its body is the app key encoded as UTF-8.
                    connection.write(create(CommandType.ONE_HAND, null, appKey(), listener, null).toByteBuffer());
                    connection.setHandler(new PacketHandler(context, (Channel) connection));
                } else if (listener != null) {
                    // Connection failure is reported only through onOneHands, so with a null
                    // listener it goes unreported.
                    listener.onOneHands(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), ErrorCode.messageOf(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
                }
            }
        });
    }

    public CommandContext createContext(JobServerInfo info, ShakeHandListener listener) {
        // Registers the second handshake with the job server info attached; nothing is sent here.
        return create(CommandType.TWO_HAND, null, appKey(), listener, info);
    }

    public CommandContext createCommandContext() {
        // Registered with an empty body and no listener; the caller must write it.
        return create(CommandType.EXTRA_ADDRESS, null, new byte[0], null, null);
    }

    public CommandContext createCommandContext(CommonListener listener) {
        // Data request with action 0 and an empty JSON object; it is registered here but not sent.
        return create(CommandType.GET_DATA, null, data(0), listener, null);
    }

    public void requestIp(Channel channel, CommandListener listener) {
        send(channel, create(CommandType.GET_DATA, null, data(3), listener, null));
    }

    public void sendFiles(Channel channel, String fileName, List<FileRecord> records, CommonListener listener) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (FileRecord record : records) {
            list.add(record.toJSON());
        }
        // The records go out under action 2 as a JSON array of the objects built by toJSON.
        send(channel, create(CommandType.GET_DATA, null, data(2, "name", fileName, "records", new JSONArray(list)), listener, null));
    }

    public void upload(Channel channel, UploadInfo info, UploadListener listener) {
        // The upload header is plain JSON with no action prefix: name, size, block size 16384 and
        // the index width flag.
        byte[] body = json("name", info.getName(), "size", info.getSize(), "bs", info.getChunkSize(), "it", info.getIndexType());
        send(channel, create(CommandType.UPLOAD, null, body, listener, info));
    }

    public void download(Channel channel, FileInfo info, DownloadListener listener) {
        // The FileInfo travels as the context's attachment, next to the file id request.
        send(channel, create(CommandType.DOWNLOAD, null, json("un", info.getFileId()), listener, info));
    }

    public void getThumbnail(Channel channel, String fileId, String model, ThumbnailListener listener) {
        send(channel, create(CommandType.GET_DATA, null, data(1, "un", fileId, "model", model), listener, null));
    }

    public void submitJob(Channel channel, String fileId, SubmitListener listener) {
        send(channel, create(CommandType.GET_DATA, null, data(4, "un", fileId), listener, null));
    }

    public void getVideoPlay(Channel channel, String fileId, VideoPlayListener listener) {
        send(channel, create(CommandType.GET_DATA, null, data(5, "un", fileId), listener, null));
    }

    /**
     * 播放统计，沿用取得播放地址时的命令id和会话
     */
    public void reportPlay(Channel channel, VideoPlayInfo info, int seconds, CommonListener listener) {
        // Reuses the play info's command id and session, so create replaces the context that was
        // registered for the play address request under the same key.
        send(channel, create(info.getCommandId(), info.getSessionInfo(), data(6, "un", info.getUrl(), "sec", seconds), listener, null));
    }

    private CommandContext create(int commandId, SessionInfo sessionInfo, byte[] body, Object listener, Object attachment) {
        // Callers pass null to get a fresh session; only reportPlay supplies an existing one.
        if (sessionInfo == null) {
            sessionInfo = new SessionInfo(sessions.incrementAndGet());
        }
        CommandContext c = new CommandContext(commandId, sessionInfo, body, listener, attachment);
        // put replaces any context already stored under the same key.
        contexts.put(key(commandId, sessionInfo), c);
        return c;
    }

    private static void send(Channel channel, CommandContext c) {
        // When the channel is null or closed, nothing is written and the context stays registered,
        // marked ERROR.
        if (channel != null && channel.isOpen()) {
            channel.write(c.toByteBuffer());
        } else {
            c.setState(SessionState.ERROR);
        }
    }

    private byte[] appKey() {
        return AppConfig.getAppKey(context).getBytes(StandardCharsets.UTF_8);
    }

    private static String key(int commandId, SessionInfo sessionInfo) {
        // Command id 3 with session 7 gives the key "3:7".
        return commandId + ":" + sessionInfo.getId();
    }

    /**
     * 数据请求：操作id(2) + JSON
     */
    private static byte[] data(int action, Object... pairs) {
        byte[] body = json(pairs);
        // The action is written as a big-endian short before the JSON: action 3 with no pairs
        // gives 00 03 followed by the bytes of {}.
        return ByteBuffer.allocate(2 + body.length).putShort((short) action).put(body).array();
    }

    private static byte[] json(Object... pairs) {
        Map<String, Object> map = new HashMap<String, Object>();
        // Pairs alternate key and value: an odd count throws ArrayIndexOutOfBoundsException, and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        // HashMap gives no fixed key order in the resulting JSON text.
        return new JSONObject(map).toString().getBytes(StandardCharsets.UTF_8);
    }
}
