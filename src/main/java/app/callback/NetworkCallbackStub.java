/*
 * Supplies an empty final class whose only role is to implement MimeTypes.Host.
 */
package app.callback;

import mimetype.MimeTypes;

/**
 * The empty body compiles only if Host leaves no abstract method unimplemented.
 */
public final class NetworkCallbackStub
        implements MimeTypes.Host {}
