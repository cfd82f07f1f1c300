package app.proxy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ProxyFactory {
    /**
     * Build a dynamic {@link Proxy} implementing {@code type} that
     * forwards every call to {@code delegate}; returns null when there is no handler.
     */
    @Nullable
    public static <T> T newProxy(@NonNull Class<T> type, @Nullable InvocationHandler delegate) {
        // A null handler yields a null proxy instead of an exception, so callers must null-check.
        if (delegate == null) return null;
        // The proxy is defined in this class's loader, so type must be visible from it.
        ClassLoader cl = ProxyFactory.class.getClassLoader();
        return type.cast(
                Proxy.newProxyInstance(cl, new Class<?>[]{ type }, delegate)
        );
    }

    /**
     * Minimal {@link InvocationHandler} that forwards straight through
     * to a backing object using reflection.
     */
    @RequiresApi(19)
    public static final class DelegatingHandler implements InvocationHandler {
        public final Object target;

        public DelegatingHandler(@NonNull Object target) {
            this.target = target;
        }

        @Override
        public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The method is looked up again in the target's own loader, so a target loaded
            // separately from the interface can still be called.
            ClassLoader cl = target.getClass().getClassLoader();
            try {
                Class<?> c = Class.forName(method.getDeclaringClass().getName(), true, cl);
                // Only methods declared directly on the declaring class are found; parameter types
                // must match exactly.
                Method m = c.getDeclaredMethod(method.getName(), method.getParameterTypes());
                return m.invoke(target, args);
            } catch (InvocationTargetException ite) {
                // The real exception from the target is rethrown unwrapped, so callers see it as
                // if called directly.
                throw ite.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Lookup or access failures become unchecked, since the proxied interface may
                // declare no checked exceptions.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
