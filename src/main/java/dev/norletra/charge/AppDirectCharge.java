/*
 * Installs Xposed hooks in the GameCube daemon process. While a selected app is focused on the
 * main display with wired power, the stock global controller is asked to turn on, and it is asked
 * to turn off again when the app or the power goes away. install resolves every required stock
 * class, method and field by reflection before it hooks anything, and it fails if a name, return
 * type or static modifier differs. A hook after the application's onCreate starts the Watch
 * receiver, which polls the foreground task every 650 ms on the main looper and also reacts to
 * power, screen and config changes. Optional hooks on the stock confirmation dialog check a dialog
 * opened by the module's own request again before its click is allowed through.
 */
package dev.norletra.charge;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/** Optionally watches selected main-display apps in the GameCube daemon process. */
final class AppDirectCharge {
    private static final String HOST = ChargeSettings.HOST_PACKAGE;
    private static final long POLL_MS = 650;

    /**
     * True only for the host package's ":daemon" process; the main host process and every other
     * package are skipped.
     */
    static boolean target(String packageName, String process) {
        return HOST.equals(packageName) && (HOST + ":daemon").equals(process);
    }

    /**
     * Throws before any hook is registered when a required stock member is absent or has a
     * different shape, so nothing is half installed; only the confirmation hooks further down are
     * optional, and their absence is just logged.
     */
    static void install(XposedModule module, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> app = Class.forName("com.vivo.gamecube.GameCubeApplication", false, loader);
        Class<?> assistant = Class.forName("com.vivo.gameassistant.r", false, loader);
        // The controller class comes from c0's declared return type rather than a fixed name; its
        // constructor, its h field, isOpen and the request method are then looked up on that
        // class.
        Class<?> controller = assistant.getDeclaredMethod("c0").getReturnType();
        if (controller.isPrimitive() || controller == void.class) {
            throw new NoSuchMethodException("Stock global controller unavailable");
        }
        // Resolving c0 again through method() also checks that it is an instance method with
        // exactly that return type.
        method(assistant, "c0", controller, false);
        Method onCreate = method(app, "onCreate", void.class, false);
        Method request = StockReflection.request(controller);
        Method open = method(controller, "isOpen", boolean.class, false);
        Constructor<?> constructor = controller.getConstructor(Context.class);
        Field global = field(controller, "h", boolean.class);
        // Other controller or request names are still used; the mismatch is only logged.
        if (!"df.c".equals(controller.getName()) || !"p0".equals(request.getName())) {
            DiagnosticLog.info("Trying untested GameCube global hook: controller=" + controller.getName()
                    + ", request=" + request.getName());
        }

        // These TaskInfo fields are read reflectively in foreground() and passed to
        // ChargePolicy.onMainDisplay.
        Class<?> taskInfo = Class.forName("android.app.TaskInfo", false, loader);
        Field focused = field(taskInfo, "isFocused", boolean.class);
        Field userId = field(taskInfo, "userId", int.class);
        Field displayId = field(taskInfo, "displayId", int.class);
        Method userIdentifier = method(UserHandle.class, "getIdentifier", int.class, false);
        // Resolved once at install time; foreground() rejects tasks whose userId differs from this
        // value.
        int currentUser = (Integer) userIdentifier.invoke(android.os.Process.myUserHandle());
        // The poll tick and the content observer run on this main-thread handler, and the hooks
        // compare against its looper, so Watch state is touched from one thread.
        Handler main = new Handler(Looper.getMainLooper());
        // One instance holds all watcher state; the hooks below read and write its controller,
        // dialog, showing and session fields directly.
        final class Watch extends BroadcastReceiver {
            final GamePowerSession session = new GamePowerSession();
            final Runnable tick = this::poll;
            Context app;
            ActivityManager tasks;
            PowerManager power;
            KeyguardManager keyguard;
            /**
             * Stays null until the first eligible request builds it.
             */
            Object controller;
            /**
             * The stock dialog captured while the module's own request runs; finish() dismisses
             * it, and the click hook only accepts clicks on this dialog.
             */
            Dialog dialog;
            /**
             * Package currently tracked, or null when no selected app is active.
             */
            String active;
            /**
             * showing is true only while the module's request call runs, so the dialog hook
             * captures only dialogs that call opens.
             */
            boolean constructed, enabled, wired, showing;

            /**
             * Returns early once app is set; app is assigned only after the host is confirmed as a
             * system app and global support is not reported as false.
             */
            void start(Application started) {
                if (app != null || !HOST.equals(started.getPackageName())) {
                    return;
                }
                if ((started.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    return;
                }
                try {
                    android.content.pm.PackageInfo info =
                            started.getPackageManager().getPackageInfo(HOST, 0);
                    DiagnosticLog.info(started, "Attempting selected-app charging on GameCube "
                            + info.versionName);
                    Boolean advertised = supportsGlobal(loader, started);
                    // A null answer (query failed) still continues; only an explicit false stops
                    // setup.
                    if (Boolean.FALSE.equals(advertised)) {
                        DiagnosticLog.info(started, "Stock reports no global direct charge; no request sent");
                        return;
                    }
                    app = started;
                    tasks = app.getSystemService(ActivityManager.class);
                    power = app.getSystemService(PowerManager.class);
                    keyguard = app.getSystemService(KeyguardManager.class);
                    IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
                    filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                    filter.addAction(Intent.ACTION_SCREEN_ON);
                    filter.addAction(Intent.ACTION_SCREEN_OFF);
                    filter.addAction(Intent.ACTION_USER_PRESENT);
                    // Power and screen broadcasts drive onReceive; the not-exported flag keeps
                    // broadcasts from other apps out while system broadcasts still arrive.
                    app.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                    // Any change notified on APP_MODE, as ChargeSettings.save sends after each
                    // write, re-reads the config through refresh() on the main handler.
                    app.getContentResolver().registerContentObserver(ConfigProvider.APP_MODE, false,
                            new ContentObserver(main) {
                                @Override
                                public void onChange(boolean self) {
                                    refresh();
                                }
                            });
                    DiagnosticLog.info(started, "Independent app watcher ready in GameCube daemon");
                    // The first refresh reads the config and battery state and starts the poll
                    // loop.
                    refresh();
                } catch (Exception | LinkageError error) {
                    // On failure the watcher is disabled; if app was already assigned, a later
                    // start() returns early and does not retry.
                    enabled = false;
                    finish();
                    DiagnosticLog.warn(started, "Independent app watcher unavailable", error);
                }
            }

            /**
             * Re-reads the mode switch and the wired state, ends a tracked app that is now
             * disabled or denied a threshold, then polls at once; poll() reschedules itself only
             * while enabled.
             */
            void refresh() {
                try {
                    enabled = ConfigProvider.appModeEnabled(app);
                    wired = isWired(battery());
                    if (active != null && (!enabled
                            || ConfigProvider.appThresholdFor(app, active)
                                    == ChargePolicy.DENIED)) {
                        finish();
                    }
                    poll();
                } catch (RuntimeException | LinkageError error) {
                    // Any failure stops the loop and gives up ownership through finish().
                    enabled = false;
                    main.removeCallbacks(tick);
                    finish();
                    DiagnosticLog.warn(app, "Unable to refresh selected app configuration", error);
                }
            }

            /**
             * Disconnect and screen-off end the session and stop polling; connect, screen-on,
             * user-present and any other action go through refresh(), which restarts polling if
             * the watcher is still enabled.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || intent.getAction() == null) {
                    return;
                }
                switch (intent.getAction()) {
                    case Intent.ACTION_POWER_DISCONNECTED -> {
                        wired = false;
                        finish();
                        main.removeCallbacks(tick);
                    }
                    case Intent.ACTION_SCREEN_OFF -> {
                        finish();
                        main.removeCallbacks(tick);
                    }
                    default -> refresh();
                }
            }

            /**
             * Returns the sticky battery intent without registering a receiver; it may be null,
             * which isWired treats as not plugged.
             */
            Intent battery() {
                return app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }

            /**
             * Returns the top package only when the screen is interactive and unlocked and the
             * single top task is focused, running, on display 0 and owned by the current user; any
             * failed check gives null, which poll() treats as leaving the app.
             */
            String foreground() throws ReflectiveOperationException {
                if (tasks == null || power == null || !power.isInteractive()
                        || keyguard == null || keyguard.isKeyguardLocked()) {
                    return null;
                }
                // Only the top task is requested; a null or empty list means no foreground app.
                List<ActivityManager.RunningTaskInfo> list = tasks.getRunningTasks(1);
                if (list == null || list.size() != 1 || list.get(0) == null
                        || list.get(0).topActivity == null) {
                    return null;
                }
                ActivityManager.RunningTaskInfo task = list.get(0);
                if (!ChargePolicy.onMainDisplay(focused.getBoolean(task), task.isRunning,
                        displayId.getInt(task), userId.getInt(task), currentUser)) {
                    return null;
                }
                String value = task.topActivity.getPackageName();
                // A name that fails ChargePolicy.validPackage, such as one without a dot, counts
                // as no app.
                return ChargePolicy.validPackage(value) ? value : null;
            }

            void poll() {
                // A pending tick is removed first, so calls from refresh and from the timer never
                // stack two loops.
                main.removeCallbacks(tick);
                // Unplugged, screen off or disabled ends the session without rescheduling; a later
                // broadcast or config change restarts polling through refresh().
                if (!enabled || !wired || power == null || !power.isInteractive()) {
                    finish();
                    return;
                }
                try {
                    String current = foreground();
                    // A change of foreground app ends the old session before the new one is
                    // entered: switching from A to B calls finish() for A, then enter() and
                    // power(true) for B; switching to no app only finishes.
                    if (current == null || !current.equals(active)) {
                        finish();
                        active = current;
                        if (current != null) {
                            session.enter();
                            session.power(true);
                        }
                    }
                    if (session.claim()) {
                        requestIfEligible();
                    }
                    // Checked on every tick, so a controller that stock reports closed, including
                    // one the module opened, is reported to the session.
                    if (controller != null && Boolean.FALSE.equals(open.invoke(controller))) {
                        session.relinquishCharge();
                    }
                } catch (Exception | LinkageError error) {
                    finish();
                    enabled = false;
                    DiagnosticLog.warn(app, "Custom app observation stopped", error);
                }
                // The failure path above clears enabled, so the loop stops here and is not retried
                // every 650 ms.
                if (enabled) {
                    main.postDelayed(tick, POLL_MS);
                }
            }

            /**
             * Needs enabled, wired and an unchanged foreground app, then a present battery with
             * GOOD health at or above the app's threshold; level 30 of scale 100 at threshold 20
             * passes because 3000 >= 2000.
             */
            boolean stillEligible() throws ReflectiveOperationException {
                if (!enabled || !wired || !ChargePolicy.sameForeground(active, foreground())) {
                    return false;
                }
                // The threshold may be DENIED (-1), which ChargePolicy.eligible rejects through
                // validThreshold.
                int threshold = ConfigProvider.appThresholdFor(app, active);
                Intent battery = battery();
                return isWired(battery) && ChargePolicy.eligible(
                        battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                        battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1),
                        battery.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)
                                && battery.getIntExtra(BatteryManager.EXTRA_HEALTH,
                                -1) == BatteryManager.BATTERY_HEALTH_GOOD,
                        threshold);
            }

            /**
             * Eligibility is checked twice, before and after building the controller and reading
             * isOpen, so a change in between stops the request.
             */
            void requestIfEligible() throws ReflectiveOperationException {
                if (!stillEligible()) {
                    return;
                }
                if (!constructed) {
                    // Set before construction, so a constructor or h check that throws is not
                    // retried on later ticks and controller stays null.
                    constructed = true;
                    Object built = constructor.newInstance(app);
                    // An instance whose h field is false is rejected and never stored.
                    if (!global.getBoolean(built)) {
                        throw new IllegalStateException("Not a global controller");
                    }
                    controller = built;
                }
                // Requests only when stock reports closed; an already open controller is left
                // alone and is not claimed by the module.
                if (controller == null || !Boolean.FALSE.equals(open.invoke(controller))
                        || !stillEligible()) {
                    return;
                }
                // showing brackets the call so the confirm hook captures a dialog only when this
                // request opens one; finally clears it even if the call throws.
                showing = true;
                try {
                    request.invoke(controller, true, null);
                } finally {
                    showing = false;
                }
                // If stock opened at once and no dialog was captured, the module records ownership
                // now; with a captured dialog, the click hook records it after confirmation.
                boolean stockOwns = Boolean.TRUE.equals(open.invoke(controller));
                if (dialog == null && stockOwns) {
                    session.enabledByModule();
                }
                DiagnosticLog.info(app, "Sent stock global on request for " + active
                        + (stockOwns ? "; stock reports open"
                        : "; waiting for stock confirmation"));
            }

            /**
             * Called from many paths, including when nothing is active: clears the app and any
             * stock dialog and leaves the session, then sends an off request only if the session
             * reports module ownership and stock still reports open.
             */
            void finish() {
                active = null;
                // The field is cleared before dismissing, so the click hook, which compares its
                // dialog argument with this field, ignores clicks from the stale dialog.
                Dialog stale = dialog;
                dialog = null;
                if (stale != null) {
                    try {
                        if (stale.isShowing()) {
                            stale.dismiss();
                        }
                    } catch (RuntimeException error) {
                        DiagnosticLog.warn(app, "Unable to dismiss stale stock dialog", error);
                    }
                }
                boolean ownsCharge = session.takeOwnedCharge();
                session.leave();
                // Without module ownership or a controller, stock's on state is left untouched.
                if (!ownsCharge || controller == null) {
                    return;
                }
                try {
                    if (Boolean.TRUE.equals(open.invoke(controller))) {
                        request.invoke(controller, false, null);
                        DiagnosticLog.info(app,
                                "Sent stock global off request on selected app exit or power loss");
                    }
                } catch (Exception | LinkageError error) {
                    DiagnosticLog.warn(app, "Stock app off request failed", error);
                }
            }
        }
        // The single watcher shared by every hook below.
        Watch watch = new Watch();

        // Any lookup failure in this block leaves these null, and only the request path is used.
        Method confirm = null;
        Method clickConfirm = null;
        Field confirmDialog = null;
        try {
            Class<?> utils = Class.forName("com.vivo.gameassistant.utils.l", false, loader);
            Class<?> builder = Class.forName("com.originui.widget.dialog.u", false, loader);
            Class<?> dialog = Class.forName("com.originui.widget.dialog.VDialog", false, loader);
            if (!Dialog.class.isAssignableFrom(dialog)) {
                throw new NoSuchMethodException("Stock dialog type");
            }
            confirm = method(utils, "o", dialog, true, builder, int.class);
            // The listener is the controller's nested $d class, and its a field must have the
            // controller's type.
            Class<?> listener = Class.forName(controller.getName() + "$d", false, loader);
            clickConfirm = method(listener, "onClick", void.class, false,
                    DialogInterface.class, int.class);
            confirmDialog = field(listener, "a", controller);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DiagnosticLog.warn("Stock confirmation hook unavailable; continuing with request hook only",
                    error);
        }

        if (confirm != null && clickConfirm != null && confirmDialog != null) {
            try {
                Field ownerField = confirmDialog;
                // After the stock builder returns, a Dialog built on the main thread while the
                // module's request runs is stored as watch.dialog.
                module.hook(confirm).intercept(chain -> {
                    Object result = chain.proceed();
                    if (Looper.myLooper() == main.getLooper() && watch.showing
                            && result instanceof Dialog stockDialog) {
                        watch.dialog = stockDialog;
                    }
                    return result;
                });
                // Clicks on a listener owned by another controller pass through unchanged; for the
                // module's own controller, only a main-thread click on the captured dialog goes
                // on, and any other click is swallowed.
                module.hook(clickConfirm).intercept(chain -> {
                    if (watch.controller == null
                            || ownerField.get(chain.getThisObject()) != watch.controller) {
                        return chain.proceed();
                    }
                    Dialog current = watch.dialog;
                    if (current == null || chain.getArg(0) != current
                            || Looper.myLooper() != main.getLooper()) {
                        return null;
                    }
                    // Eligibility and isOpen are checked again at click time; if the app changed,
                    // the battery fell below the threshold or stock is already open, the dialog is
                    // dismissed instead of confirmed.
                    try {
                        if (!watch.stillEligible()
                                || !Boolean.FALSE.equals(open.invoke(watch.controller))) {
                            current.dismiss();
                            return null;
                        }
                    } catch (Exception | LinkageError error) {
                        current.dismiss();
                        DiagnosticLog.warn(watch.app,
                                "Selected app confirmation no longer eligible", error);
                        return null;
                    } finally {
                        // Cleared on every outcome, so the same dialog cannot confirm twice.
                        watch.dialog = null;
                    }
                    Object result = chain.proceed();
                    try {
                        // Ownership is recorded only if stock reports open after the original
                        // click handler has run.
                        if (Boolean.TRUE.equals(open.invoke(watch.controller))) {
                            watch.session.enabledByModule();
                        }
                    } catch (Exception | LinkageError error) {
                        DiagnosticLog.warn(watch.app,
                                "Unable to attribute confirmed stock request", error);
                    }
                    return result;
                });
            } catch (RuntimeException | LinkageError error) {
                DiagnosticLog.warn("Stock confirmation hooks unavailable; continuing with request hook only",
                        error);
            }
        }

        // watch.start runs after the stock onCreate completes; calls that are not on the main
        // looper are ignored.
        module.hook(onCreate).intercept(chain -> {
            Object result = chain.proceed();
            if (Looper.myLooper() == main.getLooper()) {
                watch.start((Application) chain.getThisObject());
            }
            return result;
        });
    }

    /**
     * Only AC or USB counts as wired; other plug types, no plug and a null intent all give false.
     */
    private static boolean isWired(Intent battery) {
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB;
    }

    /**
     * Returns TRUE or FALSE from calling h1 on the object that static q returns, or null when the
     * query cannot be made; start() stops only on FALSE.
     */
    private static Boolean supportsGlobal(ClassLoader loader, Context context) {
        try {
            Class<?> common = Class.forName("com.vivo.common.a", false, loader);
            Object system = method(common, "q", common, true).invoke(null);
            return Boolean.TRUE.equals(method(common, "h1", boolean.class, false).invoke(system));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            DiagnosticLog.warn(context, "Global support query unavailable; trying stock controller", error);
            return null;
        }
    }

    /**
     * Requires a declared instance field with exactly this type; a static field or a different
     * type throws NoSuchFieldException, so a changed stock build fails at install.
     */
    private static Field field(Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        Field result = owner.getDeclaredField(name);
        if (result.getType() != type || Modifier.isStatic(result.getModifiers())) {
            throw new NoSuchFieldException(name);
        }
        result.setAccessible(true);
        return result;
    }

    /**
     * Requires the exact parameter list, the exact return type and the expected static modifier,
     * or else throws NoSuchMethodException.
     */
    private static Method method(Class<?> owner, String name, Class<?> returns,
            boolean isStatic, Class<?>... arguments) throws ReflectiveOperationException {
        Method result = owner.getDeclaredMethod(name, arguments);
        if (result.getReturnType() != returns
                || Modifier.isStatic(result.getModifiers()) != isStatic)
            throw new NoSuchMethodException(name);
        result.setAccessible(true);
        return result;
    }

    private AppDirectCharge() {}
}
