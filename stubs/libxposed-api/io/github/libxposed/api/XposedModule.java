/*
 * Stand-in for the libxposed API's XposedModule (io.github.libxposed.api), which no registry
 * serves: only the members this module calls. hook(method).intercept(hooker) records the hooker,
 * and a hooked method of the stand-in host (stubs/gamecube) runs through call, which passes it
 * along the chain of hookers, the latest first, down to the original body.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedModuleInterface {
    private static final Map<Method, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    public interface Chain {
        Object proceed() throws Throwable;

        Object getThisObject();

        Object getArg(int index);
    }

    public interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    public interface HookBuilder {
        void intercept(Hooker hooker);
    }

    public final HookBuilder hook(Method origin) {
        return hooker -> HOOKS.computeIfAbsent(origin, key -> new CopyOnWriteArrayList<>())
                .add(0, hooker);
    }

    /** Runs the method name of owner as hooked: its hookers in turn, then original. */
    public static Object call(Class<?> owner, String name, Object thisObject,
                              Callable<?> original, Object... args) {
        List<Hooker> hookers = HOOKS.entrySet().stream()
                .filter(hook -> hook.getKey().getDeclaringClass() == owner
                        && hook.getKey().getName().equals(name))
                .map(Map.Entry::getValue).findFirst().orElse(List.of());
        try {
            return new Step(hookers, 0, thisObject, original, args).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /** Drops every hook, as a fresh process has none. */
    public static void unhookAll() {
        HOOKS.clear();
    }

    private record Step(List<Hooker> hookers, int index, Object thisObject,
                        Callable<?> original, Object[] args) implements Chain {
        @Override
        public Object proceed() throws Throwable {
            return index < hookers.size()
                    ? hookers.get(index).intercept(
                            new Step(hookers, index + 1, thisObject, original, args))
                    : original.call();
        }

        @Override
        public Object getThisObject() {
            return thisObject;
        }

        @Override
        public Object getArg(int index) {
            return args[index];
        }
    }
}
