/*
 * Stores and reads the app key under "app_key" in Preferences; getAppKey returns an empty string
 * until init has run.
 */
package config;

import android.content.Context;

public class AppConfig {
    public static void init(Context context, String appKey) {
        new Preferences(context).setValue("app_key", appKey);
    }

    public static String getAppKey(Context context) {
        return new Preferences(context).getValue("app_key", "");
    }
}
