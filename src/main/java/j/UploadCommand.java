/*
 * Drives a file upload over the open channel once the server answers an upload request. execute
 * decodes a two-byte status and a one-byte type. Type 0 carries a JSON UploadResponse that starts
 * the UploadManager; any other type carries a binary handshake with a chunk sign and a start
 * index. Both paths then send chunks in a loop through sendChunk, send a single chunk, or treat
 * the file as already stored and call finishUpload. UploadManager holds the shared upload state,
 * and the stopped flag lets sendChunk end the loop when a send fails.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import util.ByteUtil;

import java.nio.ByteBuffer;

import model.UploadInfo;
import model.UploadResponse;

import org.json.JSONException;
import org.json.JSONObject;

import session.CommandContext;
import session.SessionManager;
import session.SessionState;

import packet.IncomingPacket;
import packet.OutgoingPacket;

import common.CommandType;
import common.ErrorCode;
import common.SessionInfo;

import config.Preferences;

import socket.Channel;

import upload.UploadManager;

public class UploadCommand extends CommandBase {
    /**
     * Sign from the last UploadResponse; only handleUploadResponse reads it.
     */
    private int sign = 0;
    /**
     * Set to true by sendChunk when a send fails, which ends both send loops.
     */
    private boolean stopped = false;
    private UploadListener uploadListener;
    private UploadManager uploadManager;
    private CommandContext session;
    private Channel channel;
    private IncomingPacket packet;
    private UploadInfo uploadInfo;
    private Context context;




    /**
     * 返回命令id
     */
    @Override
    public final int getCommandId() {
        return this.packet.getCommandId();
    }

    /**
     * 返回会话编号
     */
    @Override
    public final SessionInfo getSessionInfo() {
        return this.packet.getSessionInfo();
    }

    /**
     * 返回是否已经完成
     */
    @Override
    public final boolean isFinished() {
        return finished;
    }


    @Override
    public final void execute(Context ctx, Channel channel, CommandContext sessionContext) {
        this.context = ctx;
        session = sessionContext;
        this.packet = this.session.getPacket();
        this.uploadManager = UploadManager.getInstance(ctx);
        this.channel = channel;
        this.uploadListener = (UploadListener) session.getListener();
        // The attachment must be this upload's UploadInfo. The manager receives it before parsing,
        // so handleHandshakeResponse can read its index type.
        this.uploadInfo = (UploadInfo) session.getAttachment();
        this.uploadManager.setUploadInfo(this.uploadInfo);

        try{
            /**--------------------- 解析数据包 ---------------------*/
            byte[] data = this.packet.getData();
            //取出响应状态值
            byte[] header_status = new byte[2];
            for (int i = 0; i < header_status.length; i++) {
                header_status[i] = data[i];
            }
            //信息类型
            byte header_type = data[2];
            int status_code = ErrorCode.Success.getValue() + ByteUtil.toInt(header_status);
            ErrorCode result = ErrorCode.fromCode(status_code);
            //如果是成功，就开始读取文件传输信息
            if (result == ErrorCode.Success) {
                if(header_type == 0){
                    byte[] info = new byte[data.length - 3];
                    for (int i = 0; i < info.length; i++) {
                        info[i] = data[i + 3];
                    }

                    String info2 = ByteUtil.bytesToString(info);
                    BmobLog.i("CommandUpload-->接收到的文件握手返回：" + info2);
                    UploadResponse response = new UploadResponse(new JSONObject(info2));

                    // The response is stored and the manager started before handleUploadResponse
                    // runs, because it reads resume indexes and chunks from that manager.
                    uploadManager.setResponse(response);
                    uploadManager.start();
                    handleUploadResponse(response);

                }else{
                    handleHandshakeResponse(data);
                }
            } else {
                BmobLog.i("CommandUpload-->状态码错误："+status_code);
                postError(uploadListener,status_code,ErrorCode.messageOf(result));
            }
        }catch(Exception e){
            BmobLog.i("CommandUpload-->解析数据包错误："+e);
            postError(uploadListener,ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(),e.getMessage());
        }
    }


    /**
     * 处理握手数据的响应
     */
    private void handleHandshakeResponse(byte[] data) {
        //数据块序支持的类型
        byte header_ChunkSignType = data[3];
        //数据块序索引类型为sign相对应的索引字节数据
        int htype = uploadManager.getUploadInfo().getIndexType() ;   //0,2; 1,4
        int ntype = 0;
        // Index width: type 0 uses 2 bytes and type 1 uses 4; any other type leaves an index field
        // of zero length.
        if(htype == 0) {
            ntype = 2;
        }else if(htype == 1){
            ntype = 4;
        }
        // The index field starts at byte 4, after the status, type and sign bytes.
        byte[] header_ChunkIndex = new byte[ntype];
        for (int i = 0; i < header_ChunkIndex.length; i++) {
            header_ChunkIndex[i] = data[i + 4];
        }

        //数据块序索引值
        int index = ByteUtil.toInt(header_ChunkIndex);

        if (header_ChunkSignType == 0 || header_ChunkSignType == CommandType.SIGN_NEW || header_ChunkSignType == CommandType.SIGN_RESUME) {  //继续传送数据
            // Sends consecutive chunks synchronously from the given index until the manager
            // reports completion or sendChunk sets stopped; e.g. index 5 sends chunks 5, 6, 7 and
            // so on, in order.
            while (stopped == false) {
                if (uploadManager.isComplete()) {
                    break;
                }
                sendChunk(false, index);
                index++;
            }

        } else if (header_ChunkSignType == CommandType.SIGN_SKIP) {       //跳开之前的数据不传送，直接拉动到传送点
            // Sends only the chunk at index with over set, so that chunk is not marked as sent.
            sendChunk(true, index);
        } else if (header_ChunkSignType == CommandType.SIGN_EXISTS) {       //表示文件已经存在

            // The JSON body follows the 4 header bytes plus the index, e.g. with a 2-byte index it
            // starts at byte 6. Its "un" field is appended to the saved userDns to form the URL.
            byte[] info = new byte[data.length - 2 - 1 - 1  - ntype];
            for (int i = 0; i < info.length; i++) {
                info[i] = data[i + 2 + 1 + 1  + ntype];
            }

            String info2 = ByteUtil.bytesToString(info);
            JSONObject fileobj;
            try {
                fileobj = new JSONObject(info2);
                String fileId = fileobj.getString("un");
                String userDns = new Preferences(context).getValue("userDns", "");
                String url = userDns+fileId;
                postUploadSuccess(uploadListener,uploadManager.getFileName(),url);
                finishUpload(url);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * 处理上传数据包的响应
     */
    private void handleUploadResponse(UploadResponse response) {
        // The state is set to UPLOADING before any chunk is sent. sendChunk replaces it with
        // ERROR, or finishUpload replaces it with FINISHED.
        session.setState(SessionState.UPLOADING);
        //数据块序支持的类型
        this.sign = response.getSign();
        //数据块序索引值
        int index = 0;
        if (this.sign != CommandType.SIGN_NEW) {
            if (sign == CommandType.SIGN_RESUME) {
                index = uploadManager.getResumeIndex();
            }else if(sign == CommandType.SIGN_SKIP){
                index = uploadManager.getResumeIndex();
            }
        }

        if (sign == 0 || sign == CommandType.SIGN_NEW || sign == CommandType.SIGN_RESUME) {            //继续传送数据
            while (stopped == false) {
                if (uploadManager.isComplete()) {
                    break;
                }
                sendChunk(false, index);
                index++;
            }
        } else if (sign == CommandType.SIGN_SKIP) {                //跳开之前的数据不传送，直接拉动到传送点
            sendChunk(true, index);
        } else if (sign == CommandType.SIGN_EXISTS) {                //表示文件已经存在
            // The file is already stored: success is reported with the returned URL prefixed by
            // userDns, and no chunks are sent.
            String url = response.getUrl();
            String userDns = new Preferences(context).getValue("userDns", "");
            url = userDns+url;
            postUploadSuccess(uploadListener,uploadManager.getFileName(),url);
            finishUpload(url);
        }
    }

    /**
     * 装备数据wie当前包发送
     */
    private void sendChunk(boolean over, int index){
        try {
            // Each chunk packet reuses the reply's command id and session info; readChunk(index)
            // supplies the bytes.
            OutgoingPacket outpack = new OutgoingPacket((short) this.getCommandId(), this.getSessionInfo(), this.uploadManager.readChunk(index));
            ByteBuffer bb = outpack.toByteBuffer();
            if(channel != null && channel.isOpen()){
                this.channel.write(bb);
                // Progress is computed and posted only after a successful write.
                int progress = uploadManager.getProgress(index);
                postResponse(new UploadProgressRunnable(uploadListener, progress));
                // Only chunks sent by the loop are marked as sent; the single skip chunk is not.
                if(!over){
                    this.uploadManager.markSent(index);
                    stopped = false;
                }

            }else{
                // A closed or missing channel stops the loop, marks the session as ERROR and
                // reports a socket failure.
                stopped = true;
                session.setState(SessionState.ERROR);
                postError(uploadListener,ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
            }

            // Reached only when no exception was thrown; it resets the buffer's position and
            // limit.
            bb.clear();
        }catch (Exception e) {
            // Any failure while reading or writing the chunk also stops the loop and marks the
            // session as ERROR.
            stopped = true;
            session.setState(SessionState.ERROR);
            postError(uploadListener,ErrorCode.SDK_ERROR_UPLOADING_EXCEPTION.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_UPLOADING_EXCEPTION));
        }
    }

    /**
     * 完成上传，执行后续操作
     */
    private void finishUpload(String url){
        // Runs in this order: the manager records the URL, the command is marked finished, the
        // session becomes FINISHED, and then the task is removed from SessionManager.
        this.uploadManager.complete(url);
        this.finished = true;
        this.session.setState(SessionState.FINISHED);
        //清除全局任务
        SessionManager.getInstance(context).remove(this.getCommandId(), this.getSessionInfo());
    }

    /**
     * 关闭，主要用于关闭不再使用的资源
     */
    @Override
    public final void close() {
    }

    /**
     * 清空，主要用于清除所有无用的数据，能减少就减少
     */
    @Override
    public final void clear() {
    }

}
