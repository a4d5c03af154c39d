/*
 * Describes a local file to upload, reading its name and length once at construction. The chunk
 * count and index width follow from the fixed 16 KiB chunk size.
 */
package model;

import java.io.File;

/**
 * 要上传的文件
 */
public class UploadInfo {
    public static final int CHUNK_SIZE = 16 * 1024;
    private final String path;
    private final String name;
    private final long size;

    public UploadInfo(String path) {
        File file = new File(path);
        this.path = path;
        this.name = file.getName();
        this.size = file.length();
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public int getChunkCount() {
        // Ceiling division: 40000 bytes gives 3 chunks, and a missing file has length 0 and
        // therefore 0 chunks.
        return (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    /**
     * 0：索引2字节；1：块数需要4字节
     */
    public int getIndexType() {
        // More than 65535 chunks, which means files over about 1 GiB, need 4-byte indexes.
        return getChunkCount() > 0xffff ? 1 : 0;
    }
}
