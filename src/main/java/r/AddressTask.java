/*
 * Probes one address by connecting to it through the channel's connector and then records the
 * attempt. In the connect callback, the elapsed time and success flag are appended to the records
 * stored under "ip:port", and any connection that was opened is closed. The task then adds itself
 * to TaskCache so the probe can be reported later.
 */
package r;

import android.content.Context;

import com.bmob.utils.TaskCache;

import java.util.List;

import callback.ConnectCallback;

import model.AddressInfo;
import model.FileRecord;

import socket.Channel;
import socket.Connection;

import v.FileRecordStore;

/**
 * 探测一个公网地址：连接它，记下结果，等下次连接时上报
 */
public class AddressTask implements Runnable {
    private final Context context;
    private final Channel channel;
    private final AddressInfo addressInfo;
    private final String ip;

    public AddressTask(Context context, Channel channel, AddressInfo addressInfo, String ip) {
        this.context = context;
        this.channel = channel;
        this.addressInfo = addressInfo;
        this.ip = ip;
    }

    /**
     * Identifies the probed address as ip:port; this string is also the storage key for its
     * records.
     */
    public String getFileId() {
        return addressInfo.getIp() + ":" + addressInfo.getPort();
    }

    public String getFileName() {
        return "address_" + getFileId();
    }

    @Override
    public void run() {
        final AddressTask self = this;
        // Taken before connect, so the recorded cost is the time until the callback runs.
        final long start = System.currentTimeMillis();
        channel.getConnector().connect(addressInfo.getIp(), Integer.parseInt(addressInfo.getPort()), new ConnectCallback() {
            @Override
            public void onConnect(Exception ex, Connection connection) {
                long now = System.currentTimeMillis();
                FileRecordStore store = FileRecordStore.getInstance(context);
                List<FileRecord> records = store.queryRecords(getFileId());
                // The attempt counts as a success when the callback received no exception.
                records.add(new FileRecord(getFileId(), ip, now - start, ex == null, now));
                store.saveRecords(getFileId(), records);
                if (connection != null) {
                    ((Channel) connection).close();
                }
                // self refers to the task, because this inside the callback would be the anonymous
                // callback object.
                TaskCache.addTask(context, self);
            }
        });
    }
}
