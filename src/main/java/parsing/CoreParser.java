/*
 * A parser base type that inherits Checks and adds no members.
 */
package parsing;

import download.Checks;

public class CoreParser extends Checks {

}
