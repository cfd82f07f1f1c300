package app.function;

import kotlin.jvm.functions.Function0;

/** A value computed on demand; Kotlin code takes it as a () -> R. */
public interface Observable<R> extends Function0<R>
{
}
