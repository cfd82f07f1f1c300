package app.reflect;

import kotlin.Function;

/**
 * A Callable usable as a Kotlin Function, adding external, infix, inline and operator flags.
 */
public interface FunctionInfo<R> extends Callable<R>, Function<R> {
    @Override
    boolean isSuspend();

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();
}
