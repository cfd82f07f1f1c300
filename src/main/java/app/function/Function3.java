/*
 * Three-argument function type over Kotlin's Function, called through invoke.
 */
package app.function;

import kotlin.Function;

public interface Function3<P1, P2, P3, R>
   extends Function<R>
{
    R invoke(P1 param1, P2 param2, P3 param3);
}
