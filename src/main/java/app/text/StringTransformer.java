/*
 * Declares a single method that maps one string to another.
 */
package app.text;

public interface StringTransformer {
    String transform(String input);
}
