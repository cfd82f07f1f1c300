/*
 * Checked exception whose message is always the fixed text "Code: 401".
 */
package app.auth;

public final class UnauthorizedException extends Exception {

    public UnauthorizedException() {
        super("Code: 401");
    }

}
