/*
 * Mutable pair of a name and a value string, both initialised non-null.
 */
package app.download;

public final class StringPair {

    public String name = "";

    public String value = "";
}
