/*
 * Parses download metadata from the JSON keys name, size, bs, flag and cp. DownloadManager uses
 * size and bs to size the file and count blocks, name as the file name, and cp as the compress
 * type.
 */
package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载的文件信息：名称、大小、块大小、索引标识、压缩类型
 */
public class DownloadHeader {
    private final String name;
    private final long size;
    private final int blockSize;
    private final int flag;
    private final int compress;

    public DownloadHeader(JSONObject jo) throws JSONException {
        name = jo.getString("name");
        size = jo.getLong("size");
        // Used as a divisor in DownloadManager.prepare, so it must be positive.
        blockSize = jo.getInt("bs");
        flag = jo.getInt("flag");
        compress = jo.getInt("cp");
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getFlag() {
        return flag;
    }

    public int getCompress() {
        return compress;
    }
}
