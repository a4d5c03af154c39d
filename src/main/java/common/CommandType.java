/*
 * Integer constants for the wire protocol, in three independent groups: command ids, download
 * types and upload signs. Values repeat across groups (RESUME and ONE_HAND are both 1), so a value
 * only has meaning together with the field that carries it.
 */
package common;

public class CommandType {
    // 命令id
    public static final int ONE_HAND = 1;
    public static final int TWO_HAND = 2;
    public static final int GET_DATA = 3;
    public static final int UPLOAD = 4;
    public static final int DOWNLOAD = 5;
    public static final int EXTRA_ADDRESS = 6;

    // 下载类型
    public static final int NORMAL = 0;
    public static final int RESUME = 1;
    public static final int PARTIAL = 2;
    public static final int COMPLETE = 3;

    // 上传标识
    public static final int SIGN_NEW = 1;
    public static final int SIGN_RESUME = 2;
    public static final int SIGN_SKIP = 3;
    public static final int SIGN_EXISTS = 4;
}
