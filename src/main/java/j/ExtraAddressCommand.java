/*
 * Parses a reply whose body, after a two-byte return code, is a JSON array of addresses. Entries
 * of type 0 are stored in Preferences as extra_ip and extra_port. Entries of AddressType.PUBLIC
 * become AddressTasks on the AddressConnector, using the cached network_ip or first requesting one
 * through SessionManager. Failures are only logged and never reach a listener. isFinished returns
 * the inherited finished flag, which this class never sets.
 */
package j;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.utils.BmobLog;

import config.Preferences;

import util.ByteUtil;

import model.AddressInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import session.CommandContext;
import session.SessionManager;

import r.AddressConnector;
import r.AddressTask;

import common.AddressType;
import common.ErrorCode;
import common.SessionInfo;

import packet.IncomingPacket;

import socket.Channel;

//额外地址
public class ExtraAddressCommand extends CommandBase {
    private IncomingPacket packet;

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

    }

    @Override
    public void execute(final Context context, final Channel channel, CommandContext commandContext) {
        packet = commandContext.getPacket();
        // A null packet skips all work, but getCommandId and getSessionInfo would then fail on
        // null.
        if (packet != null) {
            try {
                byte[] bytes = packet.getData();
                byte[] b = new byte[2];// 返回码
                for (int i = 0; i < 2; i++) {
                    b[i] = bytes[i];
                }
                int state = ByteUtil.toInt(b);
                // A state of 0 yields exactly Success's value, and any other state is logged as an
                // error.
                int code = ErrorCode.Success.getValue() + state;
                ErrorCode resultCode = ErrorCode.fromCode(code);
                if (resultCode == ErrorCode.Success) {
                    // The JSON text is every byte after the return code.
                    byte[] b1 = new byte[bytes.length - 2];
                    for (int i = 0; i < b1.length; i++) {
                        b1[i] = bytes[i + 2];
                    }
                    String addresses = ByteUtil.bytesToString(b1);
                    JSONArray arr = new JSONArray(addresses);
                    // An empty array changes nothing.
                    if (arr.length() > 0) {
                        for (int i = 0, l = arr.length(); i < l; i++) {
                            JSONObject object = arr.getJSONObject(i);
                            final AddressInfo addressInfo = new AddressInfo(object);
                            final Preferences preferences = new Preferences(context);
                            if (addressInfo.getType() == 0) {
                                //额外地址，保存到本地，便于后期连接
                                String ip = addressInfo.getIp();
                                String port = addressInfo.getPort();
                                // Several type 0 entries overwrite each other, so the last one in
                                // the array wins.
                                preferences.setValue("extra_ip", ip);
                                preferences.setValue("extra_port", port);
                            } else if (addressInfo.getType() == AddressType.PUBLIC) {
                                //公网地址，连接公网
                                final AddressConnector connector = AddressConnector.getInstance(context);
                                String ip = preferences.getValue("network_ip", "");
                                // The empty-string default marks that no network IP has been
                                // stored yet.
                                if (ip.equals("")) {
                                    //IP未获取过
                                    SessionManager.getInstance(context).requestIp(channel, new CommandListener() {
                                        @Override
                                        public void onSuccess(Object object) {
                                            String ip = (String) object;
                                            // The task is built only after the IP arrives, inside
                                            // the callback.
                                            AddressTask addressTask = new AddressTask(context,channel, addressInfo,ip);
                                            connector.addTask(addressTask);
                                            // Each queued task starts a new thread running the
                                            // connector.
                                            new Thread(connector).start();
                                        }

                                        @Override
                                        public void onError(int code, String msg) {
                                        }
                                    });
                                } else {
                                    //IP已获取过并存入缓存中
                                    AddressTask addressTask = new AddressTask(context,channel, addressInfo,ip);
                                    connector.addTask(addressTask);
                                    new Thread(connector).start();
                                }
                            }
                        }
                    }
                } else {
                    // Only logged, so callers get no error callback.
                    BmobLog.i("CommandExtraAddress-->状态码错误：" + code);
                }
            } catch (Exception e) {
                // Bad JSON and short arrays are swallowed here as well.
                BmobLog.i("CommandExtraAddress解析返回的数据出错：" + e);
            }

        }
    }

    @Override
    public void clear() {

    }

}
