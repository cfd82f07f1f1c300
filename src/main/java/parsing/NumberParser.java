/*
 * A parser base type that extends BaseParser and adds no members.
 */
package parsing;

public class NumberParser extends BaseParser {

}
