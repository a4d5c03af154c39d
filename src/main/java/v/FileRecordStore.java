/*
 * Stores a list of FileRecord objects per id, as newline-separated JSON in the app's files
 * directory. Reads and writes lock the one shared instance, so a save never interleaves with a
 * query. Saving replaces the whole file, deleting leaves it empty, and cleanup removes an empty
 * file.
 */
package v;

import android.content.Context;

import com.bmob.utils.BmobLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import model.FileRecord;

import org.json.JSONObject;

/**
 * 地址探测记录：每个fileId一个文件，每行一条JSON记录
 */
public class FileRecordStore {
    private static FileRecordStore instance;
    private File dir;

    public static synchronized FileRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new FileRecordStore();
        }
        // dir is reset from the caller's context on every call.
        instance.dir = context.getFilesDir();
        return instance;
    }

    public synchronized List<FileRecord> queryRecords(String fileId) {
        List<FileRecord> records = new ArrayList<FileRecord>();
        File file = file(fileId);
        if (!file.exists()) {
            return records;
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // If a line fails to parse, reading stops there; the records parsed before it
                    // are still returned after the log entry.
                    records.add(new FileRecord(new JSONObject(line)));
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            BmobLog.i("FileRecordStore-->读取记录出错：" + e);
        }
        return records;
    }

    public synchronized void saveRecords(String fileId, List<FileRecord> records) {
        try {
            // FileWriter without append truncates, so the given list replaces whatever was stored.
            FileWriter writer = new FileWriter(file(fileId));
            try {
                for (FileRecord record : records) {
                    writer.write(record.toJSON() + "\n");
                }
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            BmobLog.i("FileRecordStore-->保存记录出错：" + e);
        }
    }

    public void deleteRecords(String fileId) {
        // Leaves an empty file behind, which cleanupRecords can then delete.
        saveRecords(fileId, new ArrayList<FileRecord>());
    }

    public synchronized void cleanupRecords(String fileId) {
        File file = file(fileId);
        // length() is also 0 for a missing file, and delete then does nothing.
        if (file.length() == 0) {
            file.delete();
        }
    }

    private File file(String fileId) {
        return new File(dir, "records_" + fileId);
    }
}
