/*
 * Stand-in for the Application of vivo's game assistant (com.vivo.gamecube), a system app that
 * can't be had here. It runs on a phone context under the package's own name and flags, and its
 * onCreate runs through the libxposed stand-in so that the module's hook sees it.
 */
package com.vivo.gamecube;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.github.libxposed.api.XposedModule;

import org.robolectric.Shadows;

public class GameCubeApplication extends Application {
    public static final String PACKAGE = "com.vivo.gamecube";

    public GameCubeApplication(Context phone) {
        attachBaseContext(phone);
    }

    /** Installs the assistant on the phone as the system app it ships as. */
    public static void install(Context phone) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "5.2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        Shadows.shadowOf(phone.getPackageManager()).installPackage(info);
    }

    @Override
    public void onCreate() {
        XposedModule.call(GameCubeApplication.class, "onCreate", this, () -> {
            super.onCreate();
            return null;
        });
    }

    @Override
    public String getPackageName() {
        return PACKAGE;
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        try {
            return getPackageManager().getApplicationInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }
}
