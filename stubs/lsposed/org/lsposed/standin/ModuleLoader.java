/*
 * Stand-in for LSPosed, the framework that loads libxposed modules into app processes: it reads
 * the module's META-INF/xposed/java_init.list and scope.list, and for a process of a scoped
 * package creates each listed class and calls onModuleLoaded and onPackageReady, as LSPosed does
 * when the process starts.
 */
package org.lsposed.standin;

import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ModuleLoader {
    private ModuleLoader() {}

    /** Starts a process of packageName: returns the modules loaded into it, none out of scope. */
    public static List<XposedModuleInterface> start(ClassLoader module, String processName,
            String packageName, ClassLoader app) throws ReflectiveOperationException, IOException {
        List<XposedModuleInterface> loaded = new ArrayList<>();
        if (!lines(module, "META-INF/xposed/scope.list").contains(packageName)) return loaded;
        for (String name : lines(module, "META-INF/xposed/java_init.list")) {
            XposedModuleInterface entry = (XposedModuleInterface)
                    module.loadClass(name).getDeclaredConstructor().newInstance();
            entry.onModuleLoaded(() -> processName);
            entry.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
                @Override
                public String getPackageName() {
                    return packageName;
                }

                @Override
                public ClassLoader getClassLoader() {
                    return app;
                }
            });
            loaded.add(entry);
        }
        return loaded;
    }

    private static List<String> lines(ClassLoader module, String resource) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream input = module.getResourceAsStream(resource)) {
            if (input == null) throw new IOException("Module has no " + resource);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.isBlank()) lines.add(line.trim());
            }
        }
        return lines;
    }
}
