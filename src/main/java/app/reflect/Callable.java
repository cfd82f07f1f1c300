/*
 * Describes a callable member in the shape of Kotlin reflection: signature, modifiers and
 * visibility, invoked either positionally through call or by a parameter map through callBy.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

public interface Callable<R> extends KAnnotatedElement {
    String getName();

    List<Object> getParameters();

    KType getReturnType();

    List<Object> getTypeParameters();

    R call(Object... args);

    R callBy(Map<Object, ? extends Object> args);

    boolean isAbstract();

    boolean isSuspend();

    boolean isFinal();

    boolean isOpen();

    KVisibility getVisibility();
}
