package parsing;

/**
 * Adds no members; NumberParser builds on it.
 */
public class BaseParser {

}
