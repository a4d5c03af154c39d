/*
 * Keeps one upload's state in a process-wide instance. The caller sets the upload info and the
 * server response, calls start to choose the first index, then reads chunks and marks them sent.
 * The next index is stored in Preferences under a key built from the file path, so a later run for
 * the same path resumes there. A new-file response or complete clears it.
 */
package upload;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import common.CommandType;

import config.Preferences;

import model.UploadInfo;
import model.UploadResponse;

/**
 * 当前上传的文件：读取数据块，记录已发送的位置以便续传
 */
public class UploadManager {
    private static UploadManager instance;
    private Context context;
    private UploadInfo uploadInfo;
    private UploadResponse response;
    private int next;

    public static synchronized UploadManager getInstance(Context context) {
        if (instance == null) {
            instance = new UploadManager();
        }
        // Every call replaces the context with the latest caller's application context.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void setUploadInfo(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
    }

    public UploadInfo getUploadInfo() {
        return uploadInfo;
    }

    public void setResponse(UploadResponse response) {
        this.response = response;
    }

    /**
     * 新文件从头开始，否则从上次发送的位置开始
     */
    public void start() {
        // Requires setUploadInfo and setResponse first, since both response and key() use them.
        if (response.getSign() == CommandType.SIGN_NEW) {
            new Preferences(context).setValue(key(), null);
        }
        next = getResumeIndex();
    }

    public int getResumeIndex() {
        return Integer.parseInt(new Preferences(context).getValue(key(), "0"));
    }

    /**
     * 索引（2或4字节）加上该块的数据
     */
    public byte[] readChunk(int index) throws IOException {
        // Example: index type 0, chunk size 1000, file size 3500, index 3. That gives offset 3000,
        // length 500, and a 502-byte buffer led by the index as a big-endian short.
        int width = uploadInfo.getIndexType() == 0 ? 2 : 4;
        long offset = (long) index * uploadInfo.getChunkSize();
        int length = (int) Math.min(uploadInfo.getChunkSize(), uploadInfo.getSize() - offset);
        ByteBuffer bb = ByteBuffer.allocate(width + length);
        if (width == 2) {
            bb.putShort((short) index);
        } else {
            bb.putInt(index);
        }
        RandomAccessFile raf = new RandomAccessFile(uploadInfo.getPath(), "r");
        try {
            raf.seek(offset);
            raf.readFully(bb.array(), width, length);
        } finally {
            raf.close();
        }
        return bb.array();
    }

    public void markSent(int index) {
        // Stored after every chunk, so a restart continues just after the last chunk sent.
        next = index + 1;
        new Preferences(context).setValue(key(), String.valueOf(next));
    }

    public boolean isComplete() {
        return next >= uploadInfo.getChunkCount();
    }

    public int getProgress(int index) {
        // Integer division: index 1 of 4 chunks gives 2*100/4 = 50.
        return (index + 1) * 100 / uploadInfo.getChunkCount();
    }

    public String getFileName() {
        return uploadInfo.getName();
    }

    public void complete(String url) {
        new Preferences(context).setValue(key(), null);
    }

    private String key() {
        return "upload_" + uploadInfo.getPath();
    }
}
