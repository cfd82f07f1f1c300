/*
 * Checked exception that shouldAutoReconnect treats as a reason not to retry.
 */
package app.download;

public final class AbortException extends Exception {
}
