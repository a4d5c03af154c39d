/*
 * Handles the reply to the second handshake. On success it writes the buffers of two freshly
 * created command contexts to the channel, or marks both ERROR if the channel is closed. It then
 * reports the result to the ShakeHandListener and resends file tasks held in TaskCache. Error
 * codes and parse exceptions are passed to the listener with their code and message. isFinished
 * always returns true. clear removes the session using the packet, so it needs execute to have run
 * first.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.utils.BmobLog;
import com.bmob.utils.TaskCache;

import util.ByteUtil;

import java.util.List;

import packet.IncomingPacket;

import model.FileRecord;

import session.CommandContext;
import session.SessionManager;
import session.SessionState;

import r.AddressTask;

import common.ErrorCode;
import common.SessionInfo;

import v.FileRecordStore;

import socket.Channel;

//两次握手
public class TwoHandCommand extends CommandBase{
    private ShakeHandListener handListener;
    private IncomingPacket packet;
    private Context context;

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
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public void execute(Context context, Channel channel, CommandContext commandContext) {
        this.context = context;
        packet = commandContext.getPacket();
        handListener = (ShakeHandListener) commandContext.getListener();
        try {
            byte[] bytes = packet.getData();
            byte[] b = new byte[2];// 返回码
            for (int i = 0; i < 2; i++) {
                b[i] = bytes[i];
            }
            int state = ByteUtil.toInt(b);
            int code = ErrorCode.Success.getValue() + state;
            // The code is Success's value plus the state. A state of 0 means success.
            BmobLog.i("command:Two hand返回码= " + code);
            ErrorCode resultCode = ErrorCode.fromCode(code);
            if (resultCode == ErrorCode.Success) {
                CommandContext commandContext1 = SessionManager.getInstance(context).createCommandContext();
                CommandContext commandContext2 = SessionManager.getInstance(context).createCommandContext(null);
                // Both buffers are written in order only when the channel is open.
                if (channel != null&&channel.isOpen()) {
                    channel.write(commandContext1.toByteBuffer());
                    channel.write(commandContext2.toByteBuffer());
                }else {
                    commandContext1.setState(SessionState.ERROR);
                    commandContext2.setState(SessionState.ERROR);
                }
                if (handListener != null) {
                    // The listener hears success even when the channel was closed and both
                    // contexts were set to ERROR.
                    handListener.onTwoHands(channel, code, "success");
                }
                //发送暂存的数据量
                sendFiles(context, channel);
            }else{
                BmobLog.i("command:Two hand返回错误："+code);
                if (handListener != null) {
                    handListener.onTwoHands(channel,code,ErrorCode.messageOf(resultCode));
                }
            }
        } catch (Exception e) {
            BmobLog.i("command:Two hand：" + e);
            if (handListener!=null) {
                handListener.onTwoHands(channel, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
            }
        }

    }

    private void sendFiles(Context context, Channel channel) {
        List<AddressTask> addressTasks = TaskCache.getTasks(context, true);
        // A null or empty task list sends nothing.
        if (addressTasks != null && addressTasks.size() > 0) {
            for (int i = 0, s = addressTasks.size(); i < s; i++) {
                final AddressTask task = addressTasks.get(i);
                String fileId = task.getFileId();
                // The records queried for a file id are saved back under the same id before
                // sending.
                List<FileRecord> fileRecords = FileRecordStore.getInstance(context).queryRecords(fileId);
                FileRecordStore.getInstance(context).saveRecords(fileId, fileRecords);
                SessionManager.getInstance(context).sendFiles(channel, task.getFileName(),
                        fileRecords, new CommonListener() {
                            @Override
                            public void onSuccess() {
                                // Records are deleted and cleaned up only after a successful send.
                                // On error they stay in the store.
                                FileRecordStore.getInstance(context).deleteRecords(task.getFileId());
                                FileRecordStore.getInstance(context).cleanupRecords(task.getFileId());
                            }

                            @Override
                            public void onError(int code, String msg) {
                            }
                        });
            }
        }
    }

    @Override
    public void clear() {
        // Uses the packet's id and session, so it fails if execute never ran.
        SessionManager.getInstance(context).remove(getCommandId(), getSessionInfo());
    }
}
