/*
 * NullPointerException subtype with no message and no added members.
 */
package app.lazy;

public final class LazyNullError extends NullPointerException {}
