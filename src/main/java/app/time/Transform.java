package app.time;

/** Turns one text into another, such as a stored date into the text shown for it. */
public interface Transform
{
    /**
     * Returns the new text. No checked exception is declared, so failures must be handled inside.
     */
    String transform(String text);
}
