/*
 * Stand-in for the phone the game assistant runs on, over Robolectric's system services: the
 * battery and charger, the app in front and the screen, each change sent as the system sends it.
 */
package device;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

public final class Phone {
    private final Context context;

    public Phone(Context context) {
        this.context = context;
    }

    /** Battery at level percent; plugged is a BatteryManager.BATTERY_PLUGGED_ value or 0. */
    public void battery(int level, int plugged) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        context.sendStickyBroadcast(battery);
        context.sendBroadcast(new Intent(plugged == 0
                ? Intent.ACTION_POWER_DISCONNECTED : Intent.ACTION_POWER_CONNECTED));
        idle(0);
    }

    /** Puts packageName's task in front, focused on the main display. */
    public void foreground(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
        task.isRunning = true;
        task.isFocused = true;
        task.displayId = 0;
        task.userId = android.os.Process.myUserHandle().getIdentifier();
        Shadows.shadowOf(context.getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    public void screen(boolean on) {
        Shadows.shadowOf(context.getSystemService(PowerManager.class)).setIsInteractive(on);
        context.sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
        idle(0);
    }

    /** Lets time pass on the main thread. */
    public void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
