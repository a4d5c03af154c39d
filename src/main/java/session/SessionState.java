/*
 * Four states a transfer session can be in, including failure.
 */
package session;

public enum SessionState {
    UPLOADING, DOWNLOADING, FINISHED, ERROR
}
