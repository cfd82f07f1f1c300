/*
 * Holds a public, replaceable slot for a group of three reflected methods, plus a shared group
 * whose methods are all null.
 */
package app.async;

import java.lang.reflect.Method;

/**
 * Holds a cached set of reflected methods.
 */
public final class ReflectionCache
{
    public static final MethodSet EMPTY = new MethodSet(null, null, null);

    /**
     * Not final, so any code can replace it; stays null until assigned, which is distinct from
     * EMPTY.
     */
    public static MethodSet cached = null;

    public static final class MethodSet
    {
        public final Method firstMethod;

        public final Method secondMethod;

        public final Method thirdMethod;

        public MethodSet(Method firstMethod, Method secondMethod, Method thirdMethod)
        {
            this.firstMethod = firstMethod;
            this.secondMethod = secondMethod;
            this.thirdMethod = thirdMethod;
        }
    }
}
