/*
 * Thin wrapper over one private SharedPreferences file, "file_transfer", opened per instance.
 * AppConfig and DownloadManager read and write values through it, and every write uses commit.
 */
package config;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private final SharedPreferences sp;

    public Preferences(Context context) {
        sp = context.getSharedPreferences("file_transfer", Context.MODE_PRIVATE);
    }

    public String getValue(String key, String def) {
        return sp.getString(key, def);
    }

    /**
     * value 为 null 时删除该项
     */
    public void setValue(String key, String value) {
        // commit writes synchronously before returning, and its boolean result is discarded.
        sp.edit().putString(key, value).commit();
    }

    public void setLongValue(String key, long value) {
        sp.edit().putLong(key, value).commit();
    }
}
