package app.function;

import kotlin.jvm.functions.Function1;

/** Maps one value to another; Kotlin code takes it as a (P) -> R. */
public interface ValueMapper<P, R> extends Function1<P, R>
{
}
