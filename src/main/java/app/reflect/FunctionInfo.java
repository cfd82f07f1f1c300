package app.reflect;

import app.invoke.Invokable;

public interface FunctionInfo<R> extends Callable<R>, Invokable<R> {
    @Override
    boolean isSuspend();

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();
}
