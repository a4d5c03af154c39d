/*
 * Handles one incoming download packet. It reads a two-byte return code and a type byte. A type 0
 * packet carries a JSON header that configures the DownloadManager, moves the session to
 * DOWNLOADING and tells the server which offset to start from. Any other type carries one chunk,
 * which is written into the target file at its index. Each written chunk reports progress to the
 * listener. Once the manager reports completion, the command posts success, sends a COMPLETE
 * notice, completes the manager, marks itself finished and removes its session. execute must run
 * first, because packet and downloadManager are only set there.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.utils.BmobLog;

import util.ByteUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import m.DownloadManager;

import packet.IncomingPacket;
import packet.OutgoingPacket;

import model.DownloadHeader;
import model.FileInfo;

import org.json.JSONObject;

import session.CommandContext;
import session.SessionManager;
import session.SessionState;

import common.CommandType;
import common.ErrorCode;
import common.SessionInfo;

import socket.Channel;

//下载数据
public class DownloadCommand extends CommandBase {
    /**
     * Set in execute. getCommandId and getSessionInfo read it, so calling them before execute
     * fails on null.
     */
    private IncomingPacket packet;
    private DownloadListener downloadListener;
    private Context context;
    private Channel channel;
    private FileInfo fileInfo;
    private CommandContext commandContext;

    @Override
    public int getCommandId() {
        return packet.getCommandId();
    }

    @Override
    public SessionInfo getSessionInfo() {
        return packet.getSessionInfo();
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public void close() {
        // Only touches the manager's status while the download is incomplete. downloadManager
        // comes from execute, so close assumes execute has run.
        if (!downloadManager.isComplete()){
            downloadManager.setStatus(downloadManager.getStatus());
        }
    }

    @Override
    public void execute(Context context, Channel channel, CommandContext commandContext) {
        this.context = context;
        // The manager is obtained and given this command's FileInfo before any parsing, so both
        // the header branch and writeChunk work on the same state.
        downloadManager = DownloadManager.getInstance(context);
        this.commandContext = commandContext;
        packet = commandContext.getPacket();
        downloadListener = (DownloadListener) commandContext.getListener();
        fileInfo = (FileInfo) commandContext.getAttachment();
        downloadManager.setFileInfo(fileInfo);
        this.channel = channel;
        try {
            byte[] bytes = packet.getData();
            byte[] b = new byte[2];// 返回码
            for (int i = 0; i < 2; i++) {
                b[i] = bytes[i];
            }
            // 标识，0表示指令包，其他表示数据包
            byte type = bytes[2];
            // The return code is an offset from Success. A state of 0 gives exactly Success's
            // value, and any other state maps through fromCode to a different ErrorCode and takes
            // the error branch.
            int state = ByteUtil.toInt(b);
            int code = ErrorCode.Success.getValue() + state;
            ErrorCode resultCode = ErrorCode.fromCode(code);
            if (resultCode == ErrorCode.Success) {
                if (type == 0x00) { // 指令包
                    // The header JSON is everything after the three-byte prefix. For example, a
                    // 50-byte packet yields 47 bytes of text.
                    byte[] headerBytes = new byte[bytes.length - 3];
                    for (int i = 0, j = headerBytes.length; i < j; i++)
                        headerBytes[i] = bytes[i + 3];
                    String result = ByteUtil.bytesToString(headerBytes);
                    BmobLog.i("CommandDownload 接收到的文件握手信息：" + result);
                    DownloadHeader header = new DownloadHeader(new JSONObject(result));
                    downloadManager.setHeader(header);
                    //准备下载
                    downloadManager.prepare();
                    //判断是否需要通知下载情况
                    commandContext.setState(SessionState.DOWNLOADING);
                    fileType = fileInfo.getType();
                    // RESUME and PARTIAL both start from the manager's current offset, while
                    // NORMAL starts from 0.
                    int notifyState = 0;// 默认是从0开始
                    if (fileType != CommandType.NORMAL) {
                        if (fileType == CommandType.RESUME) {
                            // 如果是继续下载
                            notifyState = downloadManager.getOffset();
                        } else if (fileType == CommandType.PARTIAL) {
                            // 如果是部分下载
                            notifyState = downloadManager.getOffset();
                        }
                    }
                    // The notice is always sent with type NORMAL whatever fileType is. Only the
                    // index carries the start point.
                    notifyServer(CommandType.NORMAL, notifyState);
                } else {
                    // Any nonzero type byte is treated as a data chunk.
                    writeChunk(bytes);
                }
            } else {
                BmobLog.i("CommandDownload-->状态码错误：" + code);
                postError(downloadListener, code,ErrorCode.messageOf(resultCode));
            }
        } catch (Exception e) {
            BmobLog.i("CommandDownload-->解析数据包错误：" + e);
            // Short arrays, bad JSON and failures in prepare all arrive here and are reported as a
            // parse exception.
            postError(downloadListener,ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(),e.getMessage());
        }
    }

    /**
     * 写入数据
     */
    private void writeChunk(byte[] data) {
        //////////////////一\解析index//////////////////
        DownloadHeader header = downloadManager.getHeader();
        // The header flag picks the width of the chunk index: 1 means four bytes, while 0 and any
        // other value mean two.
        int flag = header.getFlag();
        byte[] b;
        if (flag == 0) {
            b = new byte[2];
        } else {
            if (flag == 1) {
                b = new byte[4];
            } else {
                b = new byte[2];
            }
        }
        for (int i = 0; i < b.length; i++) {
            b[i] = data[i + 3];
        }
        // Layout is return code (bytes 0–1), type (byte 2), index, then payload. With flag 1, the
        // index is data[3..6] and the payload starts at data[7].
        int index = ByteUtil.toInt(b);
        final int bufferSize = downloadManager.getBufferSize(); // chunk
        //////////////////二\从data中获取字节流,写入文件//////////////////
        RandomAccessFile raf = null; // 随机写文件
        try {
            // Keeps index*bufferSize within int range before skipBytes. With bufferSize 65536,
            // index 32767 gives 2147418112 and passes, but 32768 gives 2147483648 and is rejected.
            if (index < 0 || (long) index * bufferSize > Integer.MAX_VALUE) {
                throw new IOException("invalid chunk index: " + index);
            }
            raf = new RandomAccessFile(downloadManager.getFilePath(), "rw");
            raf.skipBytes(index * bufferSize);
            // Payload length is the packet length minus the prefix and index. For example, 1031
            // bytes with a four-byte index leaves 1024.
            byte[] bytes = new byte[data.length - 3 - b.length];
            for (int i = 0, j = bytes.length; i < j; i++) {
                bytes[i] = data[i + 3 + b.length];
            }
            // 2.1 如果支持压缩，需要进行解压缩
            if (downloadManager.getCompressType() == 1) {
                // 支持GZIP，需要解压缩
                byte[] compressBuffer = new byte[downloadManager.getBufferSize()];
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                GZIPInputStream goout = new GZIPInputStream(bais);
                int compressTmp;
                int totalWritten = 0;
                // Each read asks for at most bufferSize bytes, matching compressBuffer's size.
                while ((compressTmp = goout.read(compressBuffer, 0, bufferSize)) != -1) {
                    totalWritten += compressTmp;
                    // A chunk that inflates past one bufferSize is rejected, so it cannot spill
                    // into the next chunk's region.
                    if (totalWritten > bufferSize) {
                        goout.close();
                        throw new IOException("decompressed chunk exceeds buffer size");
                    }
                    raf.write(compressBuffer, 0, compressTmp);
                }
                goout.close();
            } else {
                raf.write(bytes, 0, bytes.length);
            }
            // 2.2 写入数据操作，成功后修改chunk对应的索引
            downloadManager.markChunkDone(index);
            int progress = downloadManager.getProgress(index);
            postResponse(new DownloadProgressRunnable(downloadListener, downloadManager.getFilePath(), progress));
        } catch (Exception e) {
            BmobLog.i("CommandDownload-->写入数据错误：" + e);
            postError(downloadListener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
        } finally {
            //判断文件下载是否完毕，完毕后返回执行的状态和完整的文件路径
            if (downloadManager.isComplete()) {
                finishDownload();
            }
            if (raf != null) {
                try {
                    // Close failures are ignored because the write outcome has already been
                    // decided.
                    raf.close();
                } catch (IOException e) {
                }
            }
        }

    }

    private void finishDownload() {
        // Success goes to the listener before the server is told COMPLETE with the manager's
        // status. The session is removed last, after the state is FINISHED.
        postResponse(new DownloadSuccessRunnable(downloadListener, downloadManager.getFilePath()));
        notifyServer(CommandType.COMPLETE, downloadManager.getStatus());
        downloadManager.complete();
        finished = true;
        commandContext.setState(SessionState.FINISHED);
        SessionManager.getInstance(context).remove(getCommandId(), getSessionInfo());
    }

    /**
     * Sends a notice under this command's id and session, with a payload built by the manager from
     * type and index. A closed or null channel and any exception both set the session to ERROR and
     * report a socket-connect failure.
     */
    private void notifyServer(int type, int index) {
        //通知服务端当前下载状态
        ByteBuffer buffer = null;
        try {
            OutgoingPacket packet = new OutgoingPacket((short) getCommandId(),
                    getSessionInfo(), downloadManager.createNotifyPayload(type, index));
            buffer = packet.toByteBuffer();
            if (channel != null&&channel.isOpen()) {
                channel.write(buffer);
            }else {
                commandContext.setState(SessionState.ERROR);
                postError(downloadListener,ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(),ErrorCode.messageOf(ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL));
            }
        } catch (Exception e) {
            BmobLog.i("notifyServer--->type = " + type + "错误异常：" + e.getMessage());
            commandContext.setState(SessionState.ERROR);
            postError(downloadListener, ErrorCode.SDK_ERROR_CONNECT_SOCKET_FAIL.getValue(), e.getMessage());
        }
    }

    @Override
    public void clear() {

    }

    /**
     * Assigned in execute and shared by writeChunk, finishDownload, notifyServer and close.
     */
    private DownloadManager downloadManager;
    /**
     * Holds the FileInfo type from the most recent header packet, and stays 0 until one arrives.
     */
    private int fileType = 0;
}
