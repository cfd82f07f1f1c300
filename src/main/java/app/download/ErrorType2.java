/*
 * Named error kinds a download can be tagged with, including a rename.
 */
package app.download;

public enum ErrorType2 {

    InvalidFileSize,
    PreallocationFailed, 
    NoNetwork,
    ResetDownloadFailed,
    Timeout,
    Renamed;
}
