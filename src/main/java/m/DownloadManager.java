/*
 * Tracks one download at a time in a process-wide singleton. setFileInfo and setHeader must be
 * called before prepare, which sizes the target file and builds one flag per block. Callers then
 * ask getOffset for the next missing block, mark blocks done and read progress. For resumable
 * downloads, the count of leading finished blocks is saved in Preferences under a key derived from
 * the file path, and complete removes that key.
 */
package m;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import common.CommandType;

import config.Preferences;

import model.DownloadHeader;
import model.FileInfo;

/**
 * 当前下载的文件：哪些数据块已写入，未完成时保存进度以便继续下载
 */
public class DownloadManager {
    private static DownloadManager instance;
    private Context context;
    private FileInfo fileInfo;
    private DownloadHeader header;
    /**
     * One flag per block; the array is empty until prepare runs, so isComplete is true before
     * then.
     */
    private boolean[] done = new boolean[0];

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager();
        }
        // Keeps only the application context, replaced on every call.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setHeader(DownloadHeader header) {
        this.header = header;
    }

    public DownloadHeader getHeader() {
        return header;
    }

    public int getBufferSize() {
        return header.getBlockSize();
    }

    public int getCompressType() {
        return header.getCompress();
    }

    /**
     * The target is the header's name inside the FileInfo directory, so both must be set first.
     */
    public String getFilePath() {
        return new File(fileInfo.getDir(), header.getName()).getPath();
    }

    /**
     * 文件设为完整大小；普通下载从头开始，继续下载用保存的进度，部分下载用本地已有的整块
     */
    public void prepare() throws IOException {
        int bs = getBufferSize();
        RandomAccessFile raf = new RandomAccessFile(getFilePath(), "rw");
        // Read before resizing, so a PARTIAL download sees how many bytes were already on disk.
        long existing = raf.length();
        // Extends or truncates the file to its full size so blocks can be written at any offset.
        raf.setLength(header.getSize());
        raf.close();
        // Ceiling division: a size of 10000 with a block size of 4096 gives 3 blocks. The block
        // size must be positive.
        done = new boolean[(int) ((header.getSize() + bs - 1) / bs)];
        long ready = 0;
        // NORMAL and COMPLETE types leave ready at 0, so every block is fetched again.
        if (fileInfo.getType() == CommandType.RESUME) {
            // The saved value is the count of leading finished blocks written by setStatus; a
            // missing key counts as 0.
            ready = Integer.parseInt(new Preferences(context).getValue(key(), "0"));
        } else if (fileInfo.getType() == CommandType.PARTIAL) {
            // Only whole blocks count: 5000 bytes already on disk with a block size of 4096 marks
            // only block 0 done.
            ready = existing / bs;
        }
        // Also bounded by done.length, so a saved count larger than the current block count cannot
        // run past the array.
        for (int i = 0; i < ready && i < done.length; i++) {
            done[i] = true;
        }
    }

    /**
     * 第一个未完成的数据块
     */
    public int getOffset() {
        // Flags done, done, missing, done give an offset of 2; blocks finished later in the file
        // do not move it.
        int i = 0;
        while (i < done.length && done[i]) {
            i++;
        }
        return i;
    }

    public void markChunkDone(int index) {
        done[index] = true;
    }

    /**
     * Percent after the block at this index finishes: index 1 of 3 blocks gives 2*100/3 = 66.
     */
    public int getProgress(int index) {
        return (index + 1) * 100 / done.length;
    }

    /**
     * True once every block is done, and immediately true for a zero-size file.
     */
    public boolean isComplete() {
        return getOffset() >= done.length;
    }

    /**
     * The status saved for resume is the first unfinished block index, which equals the number of
     * leading done blocks that prepare restores.
     */
    public int getStatus() {
        return getOffset();
    }

    public void setStatus(int status) {
        new Preferences(context).setValue(key(), String.valueOf(status));
    }

    public void complete() {
        // A null value removes the saved progress, so a later RESUME download starts at block 0.
        new Preferences(context).setValue(key(), null);
    }

    /**
     * Five bytes: the type byte, then the index as a big-endian int; (1, 2) gives 01 00 00 00 02.
     */
    public byte[] createNotifyPayload(int type, int index) {
        return ByteBuffer.allocate(5).put((byte) type).putInt(index).array();
    }

    /**
     * The key depends on the full path, so two downloads to the same path share resume state.
     */
    private String key() {
        return "download_" + getFilePath();
    }
}
