/*
 * Handles the first handshake reply: it decrypts the address of a job server, connects to it, and
 * moves the session onto that new connection. The payload holds a two-byte status, one byte that
 * is not read, a 16-byte key and an encrypted body. The body is decrypted with AES using that key,
 * then with DES using an 8-byte key built from the cluster IP and the app key, and is then decoded
 * into JSON for JobServerInfo. Listener calls here are made directly, not through the main-thread
 * post helpers.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.CommonUtils;
import com.bmob.utils.Constants;

import util.ByteUtil;

import java.net.InetSocketAddress;

import model.JobServerInfo;

import org.json.JSONObject;

import session.CommandContext;
import session.SessionManager;

import socket.Channel;
import socket.Connection;

import packet.IncomingPacket;

import callback.ConnectCallback;

import common.CipherType;
import common.ErrorCode;
import common.SessionInfo;

import config.AppConfig;

import crypto.CipherUtil;
import crypto.EncodedPacket;

import handler.PacketHandler;

public class OneHandCommand extends CommandBase {
    private Channel channel;
    private IncomingPacket packet;
    private Context context;
    /**
     * Kept in a field because the asynchronous connect callback reports to it after execute has
     * returned.
     */
    ShakeHandListener shakeHandListener;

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
        // Reports finished unconditionally, whatever the outcome of the connection.
        return true;
    }

    @Override
    public final void execute(Context ctx, Channel channel, CommandContext sessionContext) {
        this.context = ctx;
        this.packet = sessionContext.getPacket();
        this.channel = channel;
        //获取回调函数
        shakeHandListener =(ShakeHandListener)sessionContext.getListener();
        try{

            byte[] data = this.packet.getData();
            //取出响应状态值
            byte[] header_status = new byte[2];
            for (int i = 0; i < header_status.length; i++) {
                header_status[i] = data[i];
            }

            int status_code = ErrorCode.Success.getValue() + ByteUtil.toInt(header_status);
            ErrorCode result = ErrorCode.fromCode(status_code);
            if (result == ErrorCode.Success) {
                //取出session
                byte[] info = new byte[16];
                for (int i = 0; i < info.length; i++) {
                    info[i] = data[i + 1 + 2];
                }
                // 加密的数据体
                byte[] info2 = new byte[data.length - info.length - 1 - 2];
                for (int i = 0; i < info2.length; i++) {
                    info2[i] = data[i + info.length + 1 + 2];
                }
                String appkey = AppConfig.getAppKey(ctx);
                String cluster = CommonUtils.getServerHost(true);
                // Only the resolved address is used; the port plays no part. If the host cannot be
                // resolved, getAddress returns null and the resulting NullPointerException reaches
                // the catch below.
                InetSocketAddress isa = new InetSocketAddress(cluster,100);
                byte[] ip = isa.getAddress().getAddress();

                // The 8-byte DES key is filled with the IP bytes first and then with app key
                // bytes. An IPv4 address gives 4 IP bytes plus the first 4 app key bytes, and a
                // 16-byte IPv6 address fills all 8 from the IP. An app key shorter than the
                // remaining gap throws, which is reported as a parse error.
                byte[] session_id = new byte[8];
                int ipLen = ip.length;
                byte[] appkeys = appkey.getBytes(Constants.CHARSET);
                for (int i = 0,x = 0; i < session_id.length; i++) {
                    if (i < ipLen) {
                        session_id[i] = ip[i];
                    } else {
                        session_id[i] = appkeys[x];
                        x++;
                    }
                }
                //先用session进行aes解密，再用session_id进行des解密
                byte[] contentBytes = CipherUtil.decrypt(info2, info, CipherType.AES);
                contentBytes = CipherUtil.decrypt(contentBytes, session_id, CipherType.DES);
                EncodedPacket unEncodePacket = new EncodedPacket(contentBytes, null, (byte) 1);
                // info is reused to hold the decoded plain text.
                info = unEncodePacket.decode();
                // 最终解析出来的数据
                String lastDecodeInfo = ByteUtil.bytesToString(info);
                JSONObject jo = new JSONObject(lastDecodeInfo);
                final JobServerInfo oh = new JobServerInfo(jo);
                BmobLog.i("command:One hand解密后得到的真实数据= " + lastDecodeInfo);
                // The connection is made asynchronously. The callback runs once the attempt to the
                // job server's host and port completes.
                channel.getConnector().connect(oh.getHost(), oh.getPort(), new ConnectCallback() {

                    @Override
                    public final void onConnect(Exception ex, Connection socket) {
                        if(ex == null){
                            // Closes the channel this reply arrived on before switching to the new
                            // socket.
                            close();
                            BmobLog.i("command:One-->连接Job Server成功:");
                            // Reuses the current session context if there is one. Otherwise it
                            // creates one from the job server info and the handshake listener, and
                            // that context is sent as the first write.
                            CommandContext sc = SessionManager.getInstance(context).getCurrentContext();
                            if(sc == null){
                                sc = SessionManager.getInstance(context).createContext(oh,shakeHandListener);
                            }

                            socket.write(sc.toByteBuffer());

                            // Packets arriving on the new socket go to a new PacketHandler; the
                            // cast requires the Connection to also be a Channel.
                            socket.setHandler(new PacketHandler(context, (Channel) socket));
                        }else{
                            BmobLog.i("command:One-->连接Job Server失败 = "+ex.getMessage());
                            if(shakeHandListener != null){
                                shakeHandListener.onOneHands(ErrorCode.SDK_ERROR_CONNECT_JOB_SERVER_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_CONNECT_JOB_SERVER_FAIL));
                            }
                        }

                    }
                });

            }else{
                BmobLog.i("command:One hand返回错误："+status_code);
                if(shakeHandListener != null){
                    // A status other than success is passed to the listener unchanged, together
                    // with its mapped message.
                    shakeHandListener.onOneHands(status_code,ErrorCode.messageOf(ErrorCode.fromCode(status_code)));
                }
            }

        }catch(Exception e){
            BmobLog.i("command:One hand："+e);
            if(shakeHandListener != null){
                shakeHandListener.onOneHands(ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(),e.getMessage());
            }
        }
    }

    /**
     * 关闭，主要用于关闭不再使用的资源
     */
    @Override
    public final void close() {
        // Depends on the channel stored by execute.
        this.channel.close();
    }

    /**
     * 清空，主要用于清除所有无用的数据，能减少就减少
     */
    @Override
    public final void clear() {
        //清除全局任务
        SessionManager.getInstance(context).remove(getCommandId(), this.getSessionInfo());
    }

}
