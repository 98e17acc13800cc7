// Stand-in for Icepick's runtime (not served): runs the checked-in Target$$Icepick injectors.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds and caches, per class, the generated $$Icepick injector, falling back up the superclass
 * chain to a do-nothing injector, and runs its save or restore on the bundle.
 */
public class Icepick {

    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();

    public static void saveInstanceState(Object target, Bundle state) {
        injector(target.getClass()).save(target, state);
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        injector(target.getClass()).restore(target, state);
    }

    /**
     * The injector of the nearest class that has one, or one that does nothing.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injector(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector == null) {
            try {
                injector = (Injector.Object<Object>) Class.forName(cls.getName() + "$$Icepick", true,
                        cls.getClassLoader()).newInstance();
            } catch (ClassNotFoundException e) {
                Class<?> parent = cls.getSuperclass();
                injector = parent == null ? new Injector.Object<Object>() : injector(parent);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create the state injector of " + cls, e);
            }
            INJECTORS.put(cls, injector);
        }
        return injector;
    }
}
