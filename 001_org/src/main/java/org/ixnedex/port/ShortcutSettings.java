/*
 * Keeps a per-scene list of shortcut keys in the mobile_ui shared preferences as a comma-separated
 * string of key codes, resolving each code against a fixed catalog of labeled keys. load first
 * upgrades a scene still holding the old preset, then parses the stored codes into at most 16
 * distinct catalog entries. show builds a multi-choice dialog from the catalog, stops the user
 * from checking more than 16 items, and on save or reset writes the setting and calls refresh so
 * the caller can reload.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Lets the user pick up to 16 shortcuts for the current scene. */
public final class ShortcutSettings {
    private static final int PRESET_VERSION = 1;
    private static final String OLD_PRESET = "294,56,57";
    private static final String PRESET = OLD_PRESET + ",258,88";

    /**
     * Built once in the static block; insertion order sets the dialog order and the order in which
     * codes are saved. The addUnique loops skip codes already added with custom labels, so each
     * code appears once.
     */
    private static final List<Key> catalog = new ArrayList<>();
    static {
        add("Tab", 258);
        for (int n = 49; n <= 53; n++) add(String.valueOf((char) n), n);
        add("情报 E", 69); add("物品 I", 73); add("舰队 F", 70);
        add("装配 R", 82); add("角色 C", 67); add("确认 Enter", 257);
        add("快存 F5", 294); add("空格", 32); add("退格", 259);
        add("删除", 261); add("↑", 265); add("↓", 264);
        add("←", 263); add("→", 262);
        // hold is true only for these three modifier entries.
        catalog.add(new Key("Shift", 340, true));
        catalog.add(new Key("Ctrl", 341, true));
        catalog.add(new Key("Alt", 342, true));
        for (int n = 65; n <= 90; n++) addUnique(String.valueOf((char) n), n);
        for (int n = 48; n <= 57; n++) addUnique(String.valueOf((char) n), n);
        for (int n = 290; n <= 301; n++) addUnique("F" + (n - 289), n);
    }

    private static void add(String label, int code) { catalog.add(new Key(label, code, false)); }
    private static void addUnique(String label, int code) {
        for (Key key : catalog) if (key.code == code) return;
        add(label, code);
    }

    public static List<Key> load(Context context, String scene) {
        SharedPreferences preferences = context.getSharedPreferences("mobile_ui", Context.MODE_PRIVATE);
        String name = "shortcuts." + scene;
        String version = name + ".presetVersion";
        // A scene with nothing saved reads the current preset.
        String setting = preferences.getString(name, PRESET);
        // One-time migration per scene: the version key is set to 1 either way, but the stored
        // value is replaced only when it still equals the old preset, so customized lists are
        // kept.
        if (preferences.getInt(version, 0) < PRESET_VERSION) {
            SharedPreferences.Editor edit = preferences.edit().putInt(version, PRESET_VERSION);
            if (OLD_PRESET.equals(setting)) {
                setting = PRESET;
                edit.putString(name, setting);
            }
            edit.apply();
        }
        Set<Integer> seen = new HashSet<>();
        List<Key> result = new ArrayList<>();
        // An empty saved value splits into one empty token whose parse failure is ignored, giving
        // an empty list; repeated codes and codes not in the catalog are skipped.
        for (String token : setting.split(",")) {
            try {
                int code = Integer.parseInt(token);
                if (!seen.add(code)) continue;
                // Once 16 keys are taken, later codes are still recorded as seen but not added.
                for (Key key : catalog) if (key.code == code && result.size() < 16) {
                    result.add(key); break;
                }
            } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    public static void show(Activity activity, String scene, Runnable refresh) {
        String[] labels = new String[catalog.size()];
        boolean[] checked = new boolean[catalog.size()];
        Set<Integer> selected = new HashSet<>();
        for (Key key : load(activity, scene)) selected.add(key.code);
        for (int i = 0; i < catalog.size(); i++) {
            labels[i] = catalog.get(i).label;
            checked[i] = selected.contains(catalog.get(i).code);
        }
        new AlertDialog.Builder(activity)
                .setTitle("当前场景快捷键（可横向滑动）")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                    // The dialog writes each toggle into checked before this runs, so the count
                    // already includes the item just ticked; a seventeenth check is undone in both
                    // the array and the list view.
                    int count = 0;
                    for (boolean value : checked) if (value) count++;
                    if (isChecked && count > 16) {
                        checked[which] = false;
                        ((AlertDialog)dialog).getListView().setItemChecked(which, false);
                        Toast.makeText(activity, "最多设置 16 个快捷键", Toast.LENGTH_SHORT).show();
                    }
                })
                .setPositiveButton("保存", (dialog, which) -> {
                    StringBuilder value = new StringBuilder();
                    // Codes are saved in catalog order, not in the order the user ticked them.
                    for (int i = 0; i < checked.length; i++) if (checked[i]) {
                        if (value.length() > 0) value.append(',');
                        value.append(catalog.get(i).code);
                    }
                    activity.getSharedPreferences("mobile_ui", Context.MODE_PRIVATE).edit()
                            .putString("shortcuts." + scene, value.toString()).apply();
                    refresh.run();
                })
                .setNeutralButton("恢复预设", (dialog, which) -> {
                    // Reset stores the current preset directly, which the migration in load leaves
                    // as it is.
                    activity.getSharedPreferences("mobile_ui", Context.MODE_PRIVATE).edit()
                            .putString("shortcuts." + scene, PRESET).apply();
                    refresh.run();
                })
                .setNegativeButton("取消", null).show();
    }

    public static final class Key {
        public final String label;
        public final int code;
        public final boolean hold;
        Key(String label, int code, boolean hold) {
            this.label = label; this.code = code; this.hold = hold;
        }
    }
}
