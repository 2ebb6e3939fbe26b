/*
 * Stand-in for the libxposed API (io.github.libxposed.api), which no registry serves: only the
 * members this module calls. The framework (here stubs/lsposed) calls onModuleLoaded once per
 * process and onPackageReady once per loaded package.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {}

    default void onPackageReady(PackageReadyParam param) {}
}
