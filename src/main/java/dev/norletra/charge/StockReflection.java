/*
 * Finds a two-argument charge-request method in a class hierarchy by reflection and makes it
 * invocable. request walks from the owner up to, but excluding, Object: first it takes a p0 match
 * from the nearest class holding one, else the sole interface-payload match anywhere; shape is the
 * signature test both passes share.
 */
package dev.norletra.charge;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class StockReflection {
    static Method request(Class<?> owner) throws NoSuchMethodException {
        // Prefer a method named p0 declared closest to the owner class.
        for (Class<?> current = owner; current != null && current != Object.class; current = current.getSuperclass()) {
            Method selected = null;
            for (Method method : current.getDeclaredMethods()) {
                if (shape(method, false) && "p0".equals(method.getName())) {
                    // Two p0 matches in one class fail at once instead of falling back to a
                    // superclass.
                    if (selected != null) throw new NoSuchMethodException("Ambiguous stock charge request p0");
                    selected = method;
                }
            }
            if (selected != null) return accessible(selected);
        }
        // Otherwise accept the single method in the whole hierarchy with an interface payload.
        Method selected = null;
        int count = 0;
        for (Class<?> current = owner; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!shape(method, true)) continue;
                count++;
                selected = method;
            }
        }
        // count decides the outcome, not selected, which keeps only the last match seen.
        if (count != 1) throw new NoSuchMethodException(count == 0
                ? "Stock charge request not found" : "Ambiguous stock charge request");
        return accessible(selected);
    }

    private static Method accessible(Method method) {
        method.setAccessible(true);
        return method;
    }

    /**
     * Needs an instance, non-synthetic, non-bridge void method taking boolean then a reference
     * type; objectPayload also requires that type be an interface.
     */
    private static boolean shape(Method method, boolean objectPayload) {
        return !Modifier.isStatic(method.getModifiers())
                && !method.isSynthetic()
                && !method.isBridge()
                && method.getReturnType() == Void.TYPE
                && method.getParameterCount() == 2
                && method.getParameterTypes()[0] == boolean.class
                && !method.getParameterTypes()[1].isPrimitive()
                && (!objectPayload || method.getParameterTypes()[1].isInterface());
    }

    private StockReflection() {
    }
}
