package dev.norletra.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.BatteryManager;

import com.originui.widget.dialog.VDialog;
import com.vivo.gameassistant.r;
import com.vivo.gamecube.GameCubeApplication;

import device.Phone;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lsposed.standin.ModuleLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Jobs 1-3: the module started as LSPosed starts it, in the stand-in game assistant. */
@RunWith(RobolectricTestRunner.class)
public class HookJobsTest {
    private static final String HOST = GameCubeApplication.PACKAGE;
    private static final String GAME = "com.example.racing";
    private static final String APP = "com.example.video";
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(context);
    private final ClassLoader loader = getClass().getClassLoader();
    private GameCubeApplication gameCube;

    @Before
    public void setUp() {
        // Without this, hooks installed in earlier tests would also fire and add duplicate
        // entries.
        XposedModule.unhookAll();
        GameCubeApplication.install(context);
        gameCube = new GameCubeApplication(context);
        ChargeSettings.setEnabled(context, true);
        ChargeSettings.setPercent(context, 30);
        phone.battery(80, AC);
    }

    /** What the stock controllers were asked and did, in order. */
    private static List<String> stock() {
        return ShadowLog.getLogsForTag("gamecube").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * The game is brought to the front before x1(true), so the top task is the game when the entry
     * hook runs.
     */
    private r enterGame() throws Exception {
        ModuleLoader.start(loader, HOST + ":assistantui", HOST, loader);
        r vivo = new r(gameCube);
        phone.foreground(GAME);
        vivo.x1(true);
        phone.idle(300);
        return vivo;
    }

    private void startDaemon() throws Exception {
        // APP is saved as picked before the daemon process starts and before APP comes to the
        // front.
        ChargeSettings.setApps(context, Set.of(APP));
        ModuleLoader.start(loader, HOST + ":daemon", HOST, loader);
        phone.foreground(APP);
        gameCube.onCreate();
        phone.idle(700);
    }

    /**
     * Clicks a button on the most recently shown dialog, which is the stock confirm dialog in
     * these tests.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void moduleStartDispatchesByProcess() throws Exception {
        // A process outside the assistant loads nothing. The assistant's main process loads one
        // item but writes nothing to the log.
        assertTrue(ModuleLoader.start(loader, "com.android.settings", "com.android.settings",
                loader).isEmpty());
        assertEquals(1, ModuleLoader.start(loader, HOST, HOST, loader).size());
        assertEquals("", ConfigProvider.readLog(context));
        ModuleLoader.start(loader, HOST + ":assistantui", HOST, loader);
        assertTrue(ConfigProvider.readLog(context).contains(
                "Stock game lifecycle hook installed (controller=df.c)"));
        ModuleLoader.start(loader, HOST + ":daemon", HOST, loader);
        gameCube.onCreate();
        assertTrue(ConfigProvider.readLog(context).contains("Independent app watcher ready"));
        ModuleLoader.start(loader, HOST + ":assistantui", HOST, new ClassLoader(null) {});
        assertTrue(ConfigProvider.readLog(context).contains(
                "Stock charging hook unavailable; no request sent"));
    }

    @Test
    public void gameGetsOneRequestAndOffOnlyWhenModuleOpenedIt() throws Exception {
        r vivo = enterGame();
        // A battery change while in the game sends no second request.
        phone.battery(81, AC);
        phone.idle(300);
        vivo.x1(false);
        assertEquals(List.of("p0(true) asked of the in-game controller", "direct charge on",
                "p0(false) asked of the in-game controller", "direct charge off"), stock());

        ShadowLog.clear();
        // Turning charging on directly, outside the module, produces the only pair listed.
        // Entering then sends nothing, and leaving sends no off because the module did not turn it
        // on.
        vivo.c0().p0(true, null);
        vivo.x1(true);
        phone.idle(300);
        vivo.x1(false);
        assertEquals(List.of("p0(true) asked of the in-game controller", "direct charge on"),
                stock());
    }

    @Test
    public void gameBelowPercentOrDisabledGetsNoRequest() throws Exception {
        // 29 percent is below the 30 percent minimum. The second entry happens with charging
        // disabled even though the battery reads 90; both refusals appear only in the log.
        phone.battery(29, AC);
        r vivo = enterGame();
        vivo.x1(false);
        ChargeSettings.setEnabled(context, false);
        phone.battery(90, AC);
        vivo.x1(true);
        phone.idle(300);
        assertEquals(List.of(), stock());
        assertTrue(ConfigProvider.readLog(context).contains("minimum 30%"));
        assertTrue(ConfigProvider.readLog(context).contains("did not authorize foreground"));
    }

    @Test
    public void gameScreenOffSendsOffButUnplugForgetsTheCharge() throws Exception {
        r vivo = enterGame();
        phone.screen(false);
        // Index 3 is the fourth entry, after p0(true), direct charge on and p0(false), so turning
        // the screen off sends off.
        assertEquals("direct charge off", stock().get(3));

        phone.screen(true);
        ShadowLog.clear();
        vivo.c0().p0(false, null);
        vivo.x1(true);
        phone.idle(300);
        // Unplugging while charging is on and then leaving the game sends no off: the list ends
        // with the module's on.
        phone.battery(80, 0);
        vivo.x1(false);
        assertEquals(List.of("p0(false) asked of the in-game controller", "direct charge off",
                "p0(true) asked of the in-game controller", "direct charge on"), stock());
    }

    @Test
    public void pickedAppGetsGlobalRequestAndOffOnLeaving() throws Exception {
        startDaemon();
        // The confirm dialog is built by the stock builder; the module's request goes through it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof VDialog);
        press(DialogInterface.BUTTON_POSITIVE);
        phone.idle(0);
        phone.foreground(GAME);
        phone.idle(700);
        assertEquals(List.of("p0(true) asked of the global controller", "direct charge on",
                "p0(false) asked of the global controller", "direct charge off"), stock());
    }

    @Test
    public void pickedAppCancelledDialogOwnsNothing() throws Exception {
        startDaemon();
        // Cancelling leaves charging off, so leaving for a game sends no off.
        press(DialogInterface.BUTTON_NEGATIVE);
        phone.idle(0);
        phone.foreground(GAME);
        phone.idle(700);
        assertEquals(List.of("p0(true) asked of the global controller"), stock());
    }

    @Test
    public void pickedAppOffOnUnplugAndSettingsChange() throws Exception {
        startDaemon();
        press(DialogInterface.BUTTON_POSITIVE);
        phone.idle(0);
        // Unplugging sends off. Plugging back in asks again, and the new dialog must be confirmed;
        // disabling in settings then sends the final off.
        phone.battery(80, 0);
        phone.battery(80, AC);
        phone.idle(700);
        press(DialogInterface.BUTTON_POSITIVE);
        phone.idle(0);
        ChargeSettings.setEnabled(context, false);
        phone.idle(0);
        assertEquals(List.of("p0(true) asked of the global controller", "direct charge on",
                "p0(false) asked of the global controller", "direct charge off",
                "p0(true) asked of the global controller", "direct charge on",
                "p0(false) asked of the global controller", "direct charge off"), stock());
    }
}
