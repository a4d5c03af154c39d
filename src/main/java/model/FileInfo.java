/*
 * Immutable download request. Its type takes a CommandType download value, which decides in
 * DownloadManager.prepare which blocks count as already done.
 */
package model;

/**
 * 要下载的文件：文件id、保存目录、下载类型
 */
public class FileInfo {
    private final String fileId;
    private final String dir;
    private final int type;

    public FileInfo(String fileId, String dir, int type) {
        this.fileId = fileId;
        this.dir = dir;
        this.type = type;
    }

    public String getFileId() {
        return fileId;
    }

    public String getDir() {
        return dir;
    }

    public int getType() {
        return type;
    }
}
