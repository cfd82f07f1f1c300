/*
 * Checked exception that carries the HTTP status code along with its message.
 */
package app.download;

public final class HttpErrorException extends Exception {

    public final int statusCode;

    public HttpErrorException(String message, int status) {
        super(message);
        this.statusCode = status;
    }
}
