/*
 * Reads the server address from JVM system properties, falling back to localhost and 9000, and
 * joins string lists with commas. SessionManager.connect uses the host and port for its first
 * connection.
 */
package com.bmob.utils;

import android.text.TextUtils;

import java.util.List;

public class CommonUtils {
    /**
     * 服务器地址，由系统属性 server.host 指定
     */
    public static String getServerHost(boolean cluster) {
        return System.getProperty("server.host", "localhost");
    }

    /**
     * 服务器端口，由系统属性 server.port 指定
     */
    public static int getServerPort() {
        // Throws NumberFormatException if server.port is set but is not an integer.
        return Integer.parseInt(System.getProperty("server.port", "9000"));
    }

    public static String listToString(List<String> list) {
        // A null list yields an empty string; the list [a, b] yields "a,b".
        return list == null ? "" : TextUtils.join(",", list);
    }
}
