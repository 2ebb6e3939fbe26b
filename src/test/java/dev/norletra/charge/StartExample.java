package dev.norletra.charge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;

import com.vivo.gameassistant.r;
import com.vivo.gamecube.GameCubeApplication;

import device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lsposed.standin.ModuleLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;

/**
 * The start example, kept out of the plain test run: the module loaded as LSPosed loads it into
 * the stand-in game assistant's processes, then a game and a picked app on a plugged-in phone,
 * then the settings screen as the launcher opens it.
 * Run it with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String HOST = GameCubeApplication.PACKAGE;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Phone phone = new Phone(context);
        ClassLoader loader = getClass().getClassLoader();

        // The user's settings: on from 30 %, for the stock games.
        ChargeSettings.setEnabled(context, true);
        ChargeSettings.setPercent(context, 30);

        // LSPosed's part: the assistant's processes start with the module loaded.
        GameCubeApplication.install(context);
        for (String process : new String[] {HOST + ":assistantui", HOST + ":daemon", HOST}) {
            System.out.println("LSPosed: " + process + " loaded "
                    + ModuleLoader.start(loader, process, HOST, loader));
        }
        System.out.println("LSPosed: com.android.settings loaded " + ModuleLoader.start(
                loader, "com.android.settings", "com.android.settings", loader));
        GameCubeApplication gameCube = new GameCubeApplication(context);

        // The phone's part: screen on, 80 % on an AC charger, a game in front.
        phone.screen(true);
        phone.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        phone.foreground("com.example.racing");
        r assistant = new r(gameCube);
        assistant.x1(true);
        phone.idle(300);
        report("In game com.example.racing");
        assistant.x1(false);
        report("Left the game");

        // The user picks a video app; the daemon starts and the app comes to the front.
        ChargeSettings.setApps(context, Set.of("com.example.video"));
        phone.foreground("com.example.video");
        gameCube.onCreate();
        phone.idle(700);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle(0);
        report("Picked app com.example.video in front, stock dialog confirmed");
        phone.battery(80, 0);
        report("Charger unplugged");

        System.out.println("Diagnostic log:\n" + ConfigProvider.readLog(context));

        // The settings screen, opened as the launcher opens it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, launch)
                .setup().get();
        System.out.println("Settings screen '" + screen.getTitle() + "': direct charge "
                + (screen.enabled.isChecked() ? "on" : "off") + ", from "
                + screen.percent.getText() + " %, "
                + (screen.pickedApps.isChecked() ? "picked apps" : "stock games"));
    }

    private static void report(String step) {
        System.out.println(step + "; the stock controller was asked:");
        ShadowLog.getLogsForTag("gamecube").forEach(item -> System.out.println("  " + item.msg));
        ShadowLog.clear();
    }
}
