/*
 * Serves as the Xposed entry point. It remembers the process name when the module loads, then, as
 * each package becomes ready, installs the app-charging hooks or the game-assistant hooks when
 * both package and process match. The app target is checked first and ends the call either way. A
 * failed install is logged instead of propagating.
 */
package dev.norletra.charge;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class ModernEntry extends XposedModule {
    private String processName;

    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        processName = param.getProcessName();
    }

    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        if (AppDirectCharge.target(param.getPackageName(), processName)) {
            try { AppDirectCharge.install(this, param.getClassLoader()); }
            catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                DiagnosticLog.warn("Custom app charging unsupported; no request sent", e);
            }
            return;
        }
        if (!GameDirectCharge.target(param.getPackageName(), processName)) return;
        try { GameDirectCharge.install(this, param.getClassLoader()); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            DiagnosticLog.warn("Stock charging hook unavailable; no request sent", e);
        }
    }
}
