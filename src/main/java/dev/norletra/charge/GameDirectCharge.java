/*
 * Hooks the target package's assistant process so that, while a game is in the foreground on AC or
 * USB power, the stock sidebar controller is asked to open once. On exit it is closed only if this
 * module opened it. install resolves stock methods, the controller type and a Context field by
 * reflection, then hooks the controller's request method and a lifecycle method whose boolean
 * argument marks entry or exit. The local Watch class registers for battery and screen broadcasts
 * on entry, drives a GamePowerSession, and runs requestIfEligible on a main-looper handler 250 ms
 * after power becomes eligible. Each gate asks ConfigProvider, and DENIED stops the request.
 */
package dev.norletra.charge;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Requests vivo's own sidebar charging toggle instead of directly commanding hardware. */
final class GameDirectCharge {
    static final String PKG = "com.vivo.gamecube";

    static boolean target(String packageName, String processName) {
        return PKG.equals(packageName) && (PKG + ":assistantui").equals(processName);
    }

    static void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        // A failed lookup throws before any hook is placed.
        Class<?> stock = Class.forName("com.vivo.gameassistant.r", false, loader);
        Method onRoute = method(stock, "x1", void.class, boolean.class);
        Method foreground = method(stock, "U0", String.class);
        Class<?> controllerType = stock.getDeclaredMethod("c0").getReturnType();
        if (controllerType.isPrimitive() || controllerType == void.class) {
            throw new NoSuchMethodException("Stock charge controller unavailable");
        }
        Method getController = method(stock, "c0", controllerType);
        Method isOpen = method(controllerType, "isOpen", boolean.class);
        Method request = StockReflection.request(controllerType);
        Field chargeContext = chargeContext(stock);
        // Unrecognized controller or request names only add a log line, and install goes on.
        if (!("if.c".equals(controllerType.getName()) || "df.c".equals(controllerType.getName()))
                || !"p0".equals(request.getName())) {
            DiagnosticLog.info("Trying untested GameCube hook: controller="
                    + controllerType.getName() + ", request=" + request.getName());
        }
        // Watch state is changed only on this main-looper handler. Hook calls on other threads
        // either post to it or are skipped.
        Handler handler = new Handler(Looper.getMainLooper());

        final class Watch extends BroadcastReceiver {
            final GamePowerSession session = new GamePowerSession();
            String activePackage;
            Context app;
            /**
             * owner is the stock object whose entry started the watch. ownedController is set only
             * when a module request left the controller open, and it is the only controller leave
             * may close.
             */
            Object owner, ownedController;
            /**
             * A fresh object for each watch. It is volatile because exit hooks on other threads
             * read it to tag the exit they post.
             */
            volatile Object generation;
            /**
             * True only during invokeStock, which lets the request hook tell the module's calls
             * from stock ones.
             */
            boolean moduleAction;
            final Runnable attempt = this::requestIfEligible;

            void enter(Object vivo) {
                try {
                    String current = (String) foreground.invoke(vivo);
                    // A repeat entry from the same owner for the same package keeps the running
                    // watch. Anything else ends the old watch first, so at most one registration
                    // exists.
                    if (owner == vivo && current != null && current.equals(activePackage)) return;
                    leave();
                    Context owningContext = (Context) chargeContext.get(vivo);
                    if (!ChargePolicy.validPackage(current)) {
                        DiagnosticLog.info(owningContext,
                                "Stock foreground package unavailable; no request sent");
                        return;
                    }
                    // The owning Context must belong to the target package and carry FLAG_SYSTEM,
                    // or the entry is silently dropped.
                    if (owningContext == null
                            || !PKG.equals(owningContext.getPackageName())
                            || (owningContext.getApplicationInfo().flags
                            & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) return;
                    Context context = owningContext.getApplicationContext();
                    if (context == null) return;
                    // DENIED means charging is off for this package, so nothing is registered.
                    if (ConfigProvider.thresholdFor(context, current) == ChargePolicy.DENIED) {
                        DiagnosticLog.info(context, "GameCube configuration did not authorize foreground "
                                + current);
                        return;
                    }
                    IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    // On API 33 and later the receiver is not exported. The returned sticky
                    // battery intent goes to update at once, so a charger that is already plugged
                    // in counts without waiting for a broadcast.
                    Intent sticky = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
                            : context.registerReceiver(this, filter);
                    app = context;
                    owner = vivo;
                    activePackage = current;
                    generation = new Object();
                    session.enter();
                    update(sticky);
                    DiagnosticLog.info(context, "Watching wired power in game; app=" + current);
                } catch (Exception | LinkageError e) {
                    leave();
                    DiagnosticLog.warn(app, "Watch unavailable", e);
                }
            }

            void exit(Object vivo) { if (owner == vivo) leave(); }

            void leave() {
                // Cleared first so that exits already posted from other threads find a different
                // generation and do nothing.
                generation = null;
                activePackage = null;
                handler.removeCallbacks(attempt);
                Object controller = ownedController;
                ownedController = null;
                // Ownership is read before session.leave resets it. The off request goes out only
                // if the module opened the controller and the controller still reports open.
                boolean ownsCharge = session.takeOwnedCharge();
                session.leave();
                if (ownsCharge && controller != null) {
                    // Turn off only the sidebar this module enabled.
                    try {
                        if (Boolean.TRUE.equals(isOpen.invoke(controller))) {
                            invokeStock(controller, false);
                            DiagnosticLog.info(app, "Sent stock off request on game exit");
                        }
                    } catch (Exception | LinkageError e) {
                        DiagnosticLog.warn(app, "Stock off request skipped", e);
                    }
                }
                owner = null;
                Context context = app;
                app = null;
                if (context != null) {
                    // unregisterReceiver throws when the receiver is not registered, and that is
                    // ignored.
                    try { context.unregisterReceiver(this); } catch (RuntimeException ignored) {}
                }
            }

            void update(Intent battery) {
                boolean wired = wired(battery);
                // Unplugging forgets the owned controller, so a later exit never closes a sidebar
                // that was opened during an earlier plug.
                if (!wired) ownedController = null;
                session.power(wired);
                if (session.pending()) {
                    // A repeat battery broadcast does not restart the 250 ms delay, and losing the
                    // pending state cancels it.
                    if (!handler.hasCallbacks(attempt)) handler.postDelayed(attempt, 250);
                } else handler.removeCallbacks(attempt);
            }

            @Override public void onReceive(Context context, Intent intent) {
                // After leave, app is null, so broadcasts still in flight are dropped. A
                // power-disconnect is handled as an unplugged battery intent.
                if (app == null || intent == null) return;
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) leave();
                else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) update(null);
                else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) update(intent);
            }

            void invokeStock(Object controller, boolean open) throws ReflectiveOperationException {
                moduleAction = true;
                // The second argument is always null. finally resets moduleAction even when the
                // stock call throws.
                try { request.invoke(controller, open, null); }
                finally { moduleAction = false; }
            }

            void requestIfEligible() {
                if (!session.pending() || app == null) return;
                try {
                    // Registering a null receiver returns the current sticky battery intent, so
                    // the plug state is read fresh when this runs.
                    Intent battery = app.registerReceiver(
                            null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (!wired(battery)) {
                        update(null);
                        return;
                    }
                    // claim uses up the session's one attempt, so every return below ends it. For
                    // example, if the keyguard is locked at this point, no retry comes until an
                    // unplug and replug or a new entry.
                    if (!session.claim()) return;
                    int threshold = ConfigProvider.thresholdFor(app, activePackage);
                    if (threshold == ChargePolicy.DENIED) {
                        DiagnosticLog.info(app, "Configuration no longer permits "
                                + activePackage + "; no request sent");
                        leave();
                        return;
                    }
                    PowerManager power = app.getSystemService(PowerManager.class);
                    KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
                    if (power == null || !power.isInteractive()
                            || keyguard == null || keyguard.isKeyguardLocked()) return;
                    // The battery must be present with good health. ChargePolicy.eligible then
                    // weighs level and scale against the minimum percent.
                    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    boolean good = battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                            && battery.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)
                            == BatteryManager.BATTERY_HEALTH_GOOD;
                    if (!ChargePolicy.eligible(level, scale, good, threshold)) {
                        DiagnosticLog.info(app, "Battery eligibility not met for "
                                + activePackage + " (minimum " + threshold + "%)");
                        return;
                    }
                    Object controller = getController.invoke(owner);
                    // A controller that is already open is left alone and never recorded as owned.
                    if (controller == null || Boolean.TRUE.equals(isOpen.invoke(controller))) return;
                    if (!ChargePolicy.sameForeground(
                            activePackage, (String) foreground.invoke(owner))) {
                        DiagnosticLog.info(app, "Stock foreground app changed; no request sent");
                        leave();
                        return;
                    }
                    invokeStock(controller, true);
                    // Ownership is recorded only if the controller reports open right after the
                    // call. If it opens later, leave will not close it.
                    boolean enabled = Boolean.TRUE.equals(isOpen.invoke(controller));
                    if (enabled) {
                        session.enabledByModule();
                        ownedController = controller;
                    }
                    DiagnosticLog.info(app, "Sent stock sidebar request for " + activePackage
                            + (enabled ? "; stock reports open" : "; waiting for stock confirmation"));
                } catch (Exception | LinkageError e) {
                    DiagnosticLog.warn(app, "Stock request skipped", e);
                }
            }
        }
        Watch watch = new Watch();
        // Every call of the stock request method passes through here, including the module's own
        // calls, which moduleAction filters out. The call always proceeds unchanged.
        module.hook(request).intercept(chain -> {
            if (Looper.myLooper() == handler.getLooper() && !watch.moduleAction
                    && watch.ownedController == chain.getThisObject()) {
                // A concurrent stock toggle/request owns the sidebar now. Do not turn it off
                // on game exit merely because this module participated earlier.
                watch.ownedController = null;
                watch.session.relinquishCharge();
            }
            return chain.proceed();
        });
        module.hook(onRoute).intercept(chain -> {
            // True marks entry and anything else marks exit. Exit is handled before the stock
            // method runs and entry after it returns, so enter reads the foreground package once
            // the stock call is done. Entries off the main thread are ignored.
            boolean enter = Boolean.TRUE.equals(chain.getArg(0));
            Object vivo = chain.getThisObject();
            boolean main = Looper.myLooper() == handler.getLooper();
            if (!enter) {
                if (main) watch.exit(vivo);
                else {
                    // The posted exit runs only if the generation it captured is still current, so
                    // a stale exit cannot end a newer watch.
                    Object active = watch.generation;
                    if (active != null) handler.post(() -> {
                        if (watch.generation == active) watch.exit(vivo);
                    });
                }
            }
            Object result = chain.proceed();
            if (enter && main) watch.enter(vivo);
            return result;
        });
        DiagnosticLog.info("Stock game lifecycle hook installed (controller="
                + controllerType.getName() + ")");
    }

    /**
     * Only declared methods with exactly these parameter types are found. A different return type
     * or a static method counts as missing.
     */
    private static Method method(Class<?> type, String name, Class<?> returns,
                                 Class<?>... arguments) throws ReflectiveOperationException {
        Method method = type.getDeclaredMethod(name, arguments);
        if (method.getReturnType() != returns || Modifier.isStatic(method.getModifiers())) {
            throw new NoSuchMethodException(name);
        }
        method.setAccessible(true);
        return method;
    }

    /**
     * The field named "U" wins when it is a non-static Context. Otherwise exactly one non-static
     * Context field must exist, and finding none or several throws, which stops install.
     */
    private static Field chargeContext(Class<?> stock) throws NoSuchFieldException {
        Field preferred = null;
        try { preferred = stock.getDeclaredField("U"); }
        catch (NoSuchFieldException ignored) {}
        if (preferred != null && !Modifier.isStatic(preferred.getModifiers())
                && Context.class.isAssignableFrom(preferred.getType())) {
            preferred.setAccessible(true);
            return preferred;
        }
        Field selected = null;
        for (Field field : stock.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())
                    || !Context.class.isAssignableFrom(field.getType())) continue;
            if (selected != null) throw new NoSuchFieldException("Ambiguous GameCube charge context");
            selected = field;
        }
        if (selected == null) throw new NoSuchFieldException("Unsupported GameCube charge context");
        selected.setAccessible(true);
        DiagnosticLog.info("Trying untested GameCube context field " + selected.getName());
        return selected;
    }

    /**
     * A null intent, wireless charging or any plug type other than AC or USB reads as unplugged.
     */
    private static boolean wired(Intent battery) {
        int plugged = battery == null ? 0
                : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    private GameDirectCharge() {}
}
