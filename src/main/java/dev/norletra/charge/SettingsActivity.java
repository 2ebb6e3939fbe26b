/*
 * The module's one screen, built in code: the charging switch, the minimum percent, the choice of
 * the stock game list or picked launchable apps, the diagnostic log with its export, and the
 * module description. Every change is saved through ChargeSettings, which notifies the hooks.
 */
package dev.norletra.charge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import io.github.ralvinor.iqoo_direct_charge.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds every view once in onCreate from one ChargeSettings.read snapshot and wires each control
 * to write straight through a ChargeSettings setter. The percent is the exception: it is parsed,
 * checked and saved only when its button is pressed. The log view is filled in onResume instead,
 * so entries written while the screen was hidden appear when it returns. The fields have package
 * access, which lets SettingsActivityTest in the same package read and click them.
 */
public final class SettingsActivity extends Activity {
    Switch enabled;
    EditText percent;
    Button savePercent;
    RadioButton stockGames, pickedApps;
    /**
     * Keys are kept in insertion order, which is the package order of the TreeMap from
     * launchableApps. saveApps rebuilds the saved set only from these boxes, so a saved package
     * that has no launcher entry any more gets no box and is dropped at the next save.
     */
    final Map<String, CheckBox> apps = new LinkedHashMap<>();
    TextView log, description;
    Button export;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ChargeSettings settings = ChargeSettings.read(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels. At density 1.5 this gives 24 px, and the cast truncates any
        // fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);

        enabled = new Switch(this);
        enabled.setText("Direct charge while plugged in");
        enabled.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_battery, 0, 0, 0);
        enabled.setChecked(settings.enabled);
        // The listener is attached after setChecked. Restoring the saved state therefore writes
        // nothing back; attached earlier, setChecked would fire it and save.
        enabled.setOnCheckedChangeListener((view, on) -> ChargeSettings.setEnabled(this, on));
        column.addView(enabled);

        percent = new EditText(this);
        // Only the keyboard is numeric. Empty text still reaches savePercent, which handles it.
        percent.setInputType(InputType.TYPE_CLASS_NUMBER);
        percent.setHint("Minimum battery percent (20 to 100)");
        // Shows the saved value only; edits stay unsaved until the button is pressed.
        percent.setText(String.valueOf(settings.percent));
        column.addView(percent);
        savePercent = new Button(this);
        savePercent.setText("Save percent");
        savePercent.setOnClickListener(view -> savePercent());
        column.addView(savePercent);

        RadioGroup scope = new RadioGroup(this);
        stockGames = new RadioButton(this);
        stockGames.setText("Stock game list");
        stockGames.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_scope, 0, 0, 0);
        pickedApps = new RadioButton(this);
        pickedApps.setText("Picked apps");
        scope.addView(stockGames);
        scope.addView(pickedApps);
        (settings.customApps ? pickedApps : stockGames).setChecked(true);
        // Click listeners run only on user taps. Going back to stock games leaves the picked
        // packages stored, as SettingsActivityTest checks after this click.
        stockGames.setOnClickListener(view -> ChargeSettings.useStockGames(this));
        // Saves whatever boxes are checked right now, which may be none.
        pickedApps.setOnClickListener(view -> saveApps());
        column.addView(scope);
        for (Map.Entry<String, String> app : launchableApps().entrySet()) {
            CheckBox box = new CheckBox(this);
            // The label goes on the first line and the package on the second, so two apps with the
            // same label can still be told apart.
            box.setText(app.getValue() + "\n" + app.getKey());
            // Ticks come from the stored set even in stock-game mode, so earlier picks are shown
            // again.
            box.setChecked(settings.apps.contains(app.getKey()));
            // Any tap on a box, ticking or unticking, first selects picked apps and then saves all
            // boxes. One tap both chooses the mode and stores the set; setChecked fires no click
            // listener, so saveApps runs only once.
            box.setOnClickListener(view -> {
                pickedApps.setChecked(true);
                saveApps();
            });
            apps.put(app.getKey(), box);
            column.addView(box);
        }

        log = new TextView(this);
        log.setTextIsSelectable(true);
        column.addView(log);
        export = new Button(this);
        export.setText("Export log");
        export.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_export, 0, 0, 0);
        export.setOnClickListener(view -> exportLog());
        column.addView(export);

        description = new TextView(this);
        description.setText(R.string.module_description);
        description.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_info, 0, 0, 0);
        column.addView(description);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String text = ConfigProvider.readLog(this);
        // Re-read on every resume. An empty log is replaced by a notice rather than left blank.
        log.setText(text.isEmpty() ? "The diagnostic log is empty." : text);
    }

    private void savePercent() {
        int value;
        try {
            // trim accepts surrounding spaces. Empty text, non-digits or a number too large for
            // int all throw NumberFormatException.
            value = Integer.parseInt(percent.getText().toString().trim());
        } catch (NumberFormatException e) {
            // -1 lies outside the accepted range, so a bad parse takes the same refusal path as
            // "19". For "", value is -1, setPercent returns false, the error is shown and the
            // saved percent stays as it was.
            value = -1;
        }
        // setPercent reports whether the value was accepted. Success also clears an error left
        // over from an earlier attempt.
        if (ChargeSettings.setPercent(this, value)) percent.setError(null);
        else percent.setError("Enter a whole number from 20 to 100");
    }

    private void saveApps() {
        // The set replaces the stored one wholesale, so its order does not matter.
        Set<String> picked = new HashSet<>();
        for (Map.Entry<String, CheckBox> app : apps.entrySet()) {
            if (app.getValue().isChecked()) picked.add(app.getKey());
        }
        ChargeSettings.setApps(this, picked);
    }

    private void exportLog() {
        // The log is read again at click time, so the export can hold entries newer than the text
        // on screen, which was read in onResume.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " log")
                .putExtra(Intent.EXTRA_TEXT, ConfigProvider.readLog(this));
        startActivity(Intent.createChooser(share, "Export log"));
    }

    /** Launchable apps other than this one, package to label, sorted by package. */
    private Map<String, String> launchableApps() {
        PackageManager manager = getPackageManager();
        // A TreeMap sorts entries by package, and a package with several launcher activities
        // appears once, with the label of the last one found.
        Map<String, String> found = new TreeMap<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo info : manager.queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.packageName;
            // Skips this module's own package and any name ChargePolicy.validPackage rejects.
            if (!name.equals(getPackageName()) && ChargePolicy.validPackage(name)) {
                found.put(name, String.valueOf(info.loadLabel(manager)));
            }
        }
        return found;
    }
}
