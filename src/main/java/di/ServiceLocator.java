/*
 * Keeps one lazily created, process-wide map from a class key to a registered service object;
 * register fills the map and get reads from it.
 */
package di;

import java.util.HashMap;

public final class ServiceLocator {
    public static ServiceLocator instance;
    public final HashMap<Class<?>, Object> services = new HashMap<>();

    public static ServiceLocator getInstance() {
        if (instance == null) {
            instance = new ServiceLocator();
        }
        return instance;
    }

    // --- register <type>------------------------------------------------------
    public final void register(final Object service, final Class<?>  cls) {
        // Registering the same class again replaces the earlier object.
        services.put(cls, service);
    }

    // --- get <type>-----------------------------------------------------------
    @SuppressWarnings("unchecked")
    public final <T> T get(final Class<?>  cls) {
        if (services.containsKey(cls)) {
            // The cast is unchecked, so asking for the wrong T surfaces as a ClassCastException
            // where the caller assigns the result; an unknown key throws instead of returning
            // null.
            return (T) services.get(cls);
        }
        throw new RuntimeException("Could not find service: " + cls.getSimpleName());
    }
    // -----------------------------------------------------------------------------------
}
