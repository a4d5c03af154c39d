/*
 * Maps numeric error codes to short messages that listeners receive through getValue and
 * messageOf. The SDK_ERROR_ constants use 10001 to 10008 and the others use 30000 to 30003.
 * fromCode turns a received number back into a constant, and messageOf accepts its null result for
 * unknown codes.
 */
package common;

public enum ErrorCode {
    Success(30000, "success"),
    APP_KEY_REFUSED(30001, "app key refused"),
    FILE_NOT_FOUND(30002, "file not found"),
    BAD_REQUEST(30003, "bad request"),
    SDK_ERROR_CONNECT_SOCKET_FAIL(10001, "connect to server failed"),
    SDK_ERROR_CONNECT_JOB_SERVER_FAIL(10002, "connect to job server failed"),
    SDK_ERROR_PARSE_EXCEPTION(10003, "parse exception"),
    SDK_ERROR_UPLOADING_EXCEPTION(10004, "uploading exception"),
    SDK_ERROR_THUMBNAIL_SUMBIT_TASK_FAIL(10005, "thumbnail task failed"),
    SDK_ERROR_REPORT_FAIL(10006, "report failed"),
    SDK_ERROR_VIDEO_PLAY_CONVERT_FAIL(10007, "video play address failed"),
    SDK_ERROR_JOB_FAIL(10008, "slicing job failed");

    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear scan over all constants; returns null when no constant has the code, for example
     * fromCode(42).
     */
    public static ErrorCode fromCode(int code) {
        for (ErrorCode c : values()) {
            if (c.value == code) {
                return c;
            }
        }
        return null;
    }

    /**
     * Accepts null and returns "unknown error", so messageOf(fromCode(code)) needs no null check.
     */
    public static String messageOf(ErrorCode code) {
        return code == null ? "unknown error" : code.message;
    }

    /**
     * 切片任务失败的错误码
     */
    public static int getJobErrorCode(byte status) {
        // Returns SDK_ERROR_JOB_FAIL's code, 10008, for every status byte.
        return SDK_ERROR_JOB_FAIL.value;
    }

    /**
     * The status appears only in the message: status 3 gives "slicing job failed, status 3".
     */
    public static String getJobErrorMessage(byte status) {
        return SDK_ERROR_JOB_FAIL.message + ", status " + status;
    }
}
