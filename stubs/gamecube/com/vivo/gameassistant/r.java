/*
 * Stand-in for the game assistant's in-game controller (com.vivo.gameassistant.r): x1 enters or
 * leaves a game, U0 names the game in front, c0 gives the direct-charge controller and U is the
 * assistant's Context. x1 runs through the libxposed stand-in so that the module's hook sees it.
 */
package com.vivo.gameassistant;

import android.app.ActivityManager;
import android.content.Context;

import df.c;

import io.github.libxposed.api.XposedModule;

import java.util.List;

public class r {
    Context U;
    private final c controller;
    private boolean inGame;

    public r(Context context) {
        U = context;
        controller = new c(context, false);
    }

    public void x1(boolean entered) {
        XposedModule.call(r.class, "x1", this, () -> {
            inGame = entered;
            return null;
        }, entered);
    }

    /** The package of the top task while in a game, else null. */
    public String U0() {
        if (!inGame) return null;
        List<ActivityManager.RunningTaskInfo> tasks =
                U.getSystemService(ActivityManager.class).getRunningTasks(1);
        return tasks.isEmpty() || tasks.get(0).topActivity == null
                ? null : tasks.get(0).topActivity.getPackageName();
    }

    public c c0() {
        return controller;
    }
}
