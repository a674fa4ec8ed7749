package org.ixnedex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.ixnedex.port.stubs.device.Device;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Game import (ZIP and EXE), offline update and save transfer, from the device start as a user
 * does them. The user's game is the stand-in game ZIP (stubs/game); other ZIPs are derived from it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTransferJobsTest {
    /**
     * File name of the helper in the app's nativeLibraryDir. Tests either delete it or rename it
     * to real-<name> and put a wrapper script under this name.
     */
    private static final String HELPER = "libss_inno_reader.so";

    /**
     * A fresh folder for each test. newFolder throws if the folder already exists, so
     * fakeInnoextract, which creates installer/app and bin, can run only once per test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void firstImportOfTheGameZipInstallsItAndHomeOffersStart() throws Exception {
        Device device = Device.start();
        // Before any game is imported, the home page offers the import button.
        assertTrue(device.screen().contains("[导入游戏 ZIP / EXE]"));
        done(device, "tap 导入游戏 ZIP / EXE");
        String done = done(device, "pick " + StandInGame.zip());
        assertTrue(done, done.contains("导入完成"));
        assertTrue(done, done.contains("游戏已导入"));
        device.act("tap 返回启动器");
        String home = until(device, "游戏版本：1.0-stand-in");
        assertTrue(home, home.startsWith("== LauncherActivity"));
        assertTrue(home, home.contains("[启动游戏]"));
        assertTrue(home, home.contains("游戏版本：1.0-stand-in"));
    }

    @Test
    public void zipsThatAreNotOneWholeGameAreRefusedAndNothingIsInstalled() throws Exception {
        // noCore drops every .jar entry. twoCores keeps everything, and the next line adds a
        // second full copy under second/, so two core folders exist. missingJar drops only the
        // entry ending in /fs.sound_obf.jar.
        File noCore = derive("no-core.zip", (name, data) -> name.endsWith(".jar") ? null : data);
        File twoCores = derive("two-cores.zip", (name, data) -> data);
        addEntries(twoCores, StandInGame.zip(), "second/");
        File missingJar = derive("missing-jar.zip",
                (name, data) -> name.endsWith("/fs.sound_obf.jar") ? null : data);
        Device device = Device.start();
        done(device, "tap 导入游戏 ZIP / EXE");
        String refused = done(device, "pick " + noCore);
        assertTrue(refused, refused.contains("未能唯一识别 ixnedex-core"));
        // After a refusal the page offers the select button instead of the launcher's import
        // button, so each retry taps that one.
        done(device, "tap 选择游戏 ZIP / EXE");
        refused = done(device, "pick " + twoCores);
        assertTrue(refused, refused.contains("未能唯一识别 ixnedex-core"));
        done(device, "tap 选择游戏 ZIP / EXE");
        refused = done(device, "pick " + missingJar);
        assertTrue(refused, refused.contains("游戏包不完整"));
        assertFalse(refused, refused.contains("导入完成"));
        // None of the three refusals may leave a game folder behind in the external files
        // directory.
        assertFalse(new File(external(device), "game").exists());
        String home = device.act("tap 返回启动器");
        assertTrue(home, home.contains("[导入游戏 ZIP / EXE]"));
        assertFalse(home, home.contains("[启动游戏]"));
    }

    /**
     * No Debian package builds an Inno Setup installer, so innoextract is stood in for on the
     * helper's PATH by a script that lays out the stand-in game as innoextract would (app/...).
     */
    @Test
    public void exeImportExtractsTheGameThroughTheHelper() throws Exception {
        Device device = Device.start();
        // A null gate makes the script copy the game tree at once, without waiting.
        fakeInnoextract(device, null);
        done(device, "tap 导入游戏 ZIP / EXE");
        String done = done(device, "pick " + exe());
        assertTrue(done, done.contains("导入完成"));
        device.act("tap 返回启动器");
        String home = until(device, "游戏版本：1.0-stand-in");
        assertTrue(home, home.contains("[启动游戏]"));
        assertTrue(home, home.contains("游戏版本：1.0-stand-in"));
    }

    @Test
    public void exeImportRunsTheHelperAndWithoutItSaysTheComponentIsMissing() throws Exception {
        Device device = Device.start();
        done(device, "tap 导入游戏 ZIP / EXE");
        // Debian's innoextract, run by the helper, finds no installer in this EXE.
        String failed = done(device, "pick " + exe());
        assertTrue(failed, failed.contains("EXE 提取失败"));
        // The first pick ran the real helper and failed. After the helper file is deleted, the
        // same pick must report the missing component instead, which shows the app checks for the
        // helper before running it.
        Files.delete(new File(device.activity().getApplicationInfo().nativeLibraryDir, HELPER).toPath());
        done(device, "tap 选择游戏 ZIP / EXE");
        failed = done(device, "pick " + exe());
        assertTrue(failed, failed.contains("当前安装未包含 EXE 提取组件"));
        assertFalse(new File(external(device), "game").exists());
    }

    @Test
    public void offlineUpdateReplacesTheGameAndKeepsTheSaves() throws Exception {
        Device device = Device.start();
        importGame(device);
        // The save lives inside the game folder that the update replaces, so the last assertion
        // proves that saves survive the replacement.
        File saves = new File(external(device), "game/saves");
        writeSave(new File(saves, "alpha"), "alpha");
        File newer = newerGame(temp.getRoot());
        done(device, "tap 离线更新游戏");
        String confirm = done(device, "tap 选择游戏 ZIP / EXE");
        // A confirmation to replace the game files must appear before any file picker opens.
        assertTrue(confirm, confirm.contains("替换游戏文件？"));
        device.act("tap 选择新版 ZIP / EXE");
        String done = done(device, "pick " + newer);
        assertTrue(done, done.contains("游戏已更新"));
        device.act("tap 返回启动器");
        String home = until(device, "游戏版本：1.1-stand-in");
        assertTrue(home, home.contains("游戏版本：1.1-stand-in"));
        // The save must come back byte for byte, not just still exist.
        assertArrayEquals(campaign("alpha"), read(new File(saves, "alpha/campaign.xml")));
    }

    @Test
    public void savesImportTwiceRenamingTheClashThenExportReadsBackWhole() throws Exception {
        Device device = Device.start();
        importGame(device);
        // Two saves, alpha and beta, each made of descriptor.xml and campaign.xml under
        // saves/<name>/.
        File zip = temp.newFile("two-saves.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String save : new String[] {"alpha", "beta"}) {
                put(out, "saves/" + save + "/descriptor.xml", descriptor());
                put(out, "saves/" + save + "/campaign.xml", campaign(save));
            }
        }
        done(device, "tap 存档转移");
        device.act("tap 导入存档 ZIP");
        String first = done(device, "pick " + zip);
        assertTrue(first, first.contains("已导入 2 个存档。"));
        String listed = done(device, "tap 完成");
        // Imported saves are listed with [x], that is, selected.
        assertTrue(listed, listed.contains("[x] alpha") && listed.contains("[x] beta"));
        device.act("tap 导入存档 ZIP");
        String again = done(device, "pick " + zip);
        // The second import clashes with both names, so the copies are stored as <name>-import-2.
        assertTrue(again, again.contains("其中 2 个同名存档另存为副本"));
        listed = done(device, "tap 完成");
        assertTrue(listed, listed.contains("[x] alpha-import-2") && listed.contains("[x] beta-import-2"));

        // Tapping each copy's label toggles it off. The export below therefore holds only alpha
        // and beta, as its entry names show.
        for (String save : new String[] {"alpha", "beta"}) device.act("tap " + save + "-import-2");
        device.act("tap 导出所选存档");
        File export = new File(temp.getRoot(), "export/saves.zip");
        String exported = done(device, "save " + export);
        assertTrue(exported, exported.contains("已导出 2 个存档"));
        Map<String, byte[]> entries = entries(export);
        // Names are compared sorted, so the order in which the app writes ZIP entries does not
        // matter.
        assertEquals(new ArrayList<>(List.of("saves/alpha/campaign.xml", "saves/alpha/descriptor.xml",
                "saves/beta/campaign.xml", "saves/beta/descriptor.xml")), sorted(entries));
        assertArrayEquals(campaign("beta"), entries.get("saves/beta/campaign.xml"));
        assertArrayEquals(descriptor(), entries.get("saves/alpha/descriptor.xml"));

        // Toggling off the last two selected saves leaves nothing selected. Export must then
        // refuse with a message and open no save picker.
        device.act("tap alpha");
        device.act("tap beta");
        String none = device.act("tap 导出所选存档");
        assertTrue(none, none.contains("请至少选择一个存档。"));
        assertTrue(none, device.pendingPicker() == null);
    }

    @Test
    public void aSecondJobAndBackAreRefusedWhileAJobRuns() throws Exception {
        Device device = Device.start();
        File gate = new File(temp.getRoot(), "gate");
        fakeInnoextract(device, gate);
        done(device, "tap 导入游戏 ZIP / EXE");
        // act is used here instead of done, so the screen is captured while the job is still held
        // at the gate.
        String running = device.act("pick " + exe());
        assertTrue(running, running.contains("[选择游戏 ZIP / EXE] (disabled)"));
        assertTrue(running, running.contains("(working…)"));
        // Back is refused with a toast, and the page stays on GameTransferActivity.
        String back = device.act("back");
        assertTrue(back, back.startsWith("== GameTransferActivity"));
        assertTrue(back, back.contains("toast: 正在处理文件，请完成后返回。"));
        // Creating the gate lets the script stop waiting and copy the game tree, so the job can
        // finish.
        assertTrue(gate.createNewFile());
        String done = until(device, "导入完成");
        assertTrue(done, done.contains("导入完成"));
    }

    /** Performs action, then lets time pass until no file job is running. */
    private static String done(Device device, String action) {
        String screen = device.act(action);
        for (int i = 0; i < 600 && screen.contains("(working…)"); i++) screen = device.act("wait 50");
        return screen;
    }

    /** Lets time pass until the screen shows text (the app's reader threads post late). */
    private static String until(Device device, String text) {
        String screen = device.screen();
        for (int i = 0; i < 200 && !screen.contains(text); i++) screen = device.act("wait 50");
        return screen;
    }

    /**
     * Precondition for the update and save tests: a completed import, with the launcher offering
     * the start button afterwards.
     */
    private void importGame(Device device) throws IOException {
        done(device, "tap 导入游戏 ZIP / EXE");
        assertTrue(done(device, "pick " + StandInGame.zip()).contains("导入完成"));
        assertTrue(device.act("tap 返回启动器").contains("[启动游戏]"));
    }

    private static File external(Device device) {
        return device.activity().getExternalFilesDir(null);
    }

    /**
     * The file is written once per test and reused for every pick. It is just short ASCII text
     * beginning with MZ.
     */
    private File exe() throws IOException {
        File exe = new File(temp.getRoot(), "setup.exe");
        if (!exe.exists()) Files.write(exe.toPath(), "MZ installer stand-in".getBytes(StandardCharsets.US_ASCII));
        return exe;
    }

    /**
     * Puts an innoextract stand-in before Debian's on the helper's PATH: it writes the stand-in
     * game under app/ in its --output-dir, after gate exists when one is given.
     */
    private void fakeInnoextract(Device device, File gate) throws IOException {
        // The StandInGame ZIP is unpacked into installer/app, and the script later copies
        // installer's contents, giving the app/... layout. Directory entries only create folders.
        File tree = temp.newFolder("installer", "app");
        try (ZipFile zip = new ZipFile(StandInGame.zip())) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                File target = new File(tree, entry.getName());
                if (entry.isDirectory()) { target.mkdirs(); continue; }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) { Files.copy(in, target.toPath()); }
            }
        }
        File bin = temp.newFolder("bin");
        // The script scans its arguments for the value after --output-dir. With a gate, it first
        // polls for up to 600 times 0.05 s, then copies the tree. The paths are placed inside
        // single quotes, so they must not contain one.
        script(new File(bin, "innoextract"), "while [ $# -gt 0 ]; do [ \"$1\" = --output-dir ] && out=\"$2\"; shift; done\n"
                + (gate == null ? "" : "n=0; while [ ! -e '" + gate + "' ] && [ $n -lt 600 ]; do sleep 0.05; n=$((n+1)); done\n")
                + "mkdir -p \"$out\" && cp -R '" + tree.getParent() + "'/. \"$out\"/\n");
        File libs = new File(device.activity().getApplicationInfo().nativeLibraryDir);
        File real = new File(libs, "real-" + HELPER);
        // The real helper is renamed first, so the wrapper written under its name can exec it with
        // bin prepended to PATH and the same arguments.
        Files.move(new File(libs, HELPER).toPath(), real.toPath());
        script(new File(libs, HELPER), "PATH='" + bin + "':\"$PATH\" exec '" + real + "' \"$@\"\n");
    }

    private static void script(File file, String body) throws IOException {
        // A #!/bin/sh line is added in front of the body. The assertion fails the test if the file
        // cannot be made executable.
        Files.write(file.toPath(), ("#!/bin/sh\n" + body).getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setExecutable(true));
    }

    /** The stand-in game ZIP with its version constant raised from 1.0-stand-in to 1.1-stand-in. */
    static File newerGame(File dir) throws IOException {
        // Only the jar ending in /starfarer_obf.jar is touched, and within it only
        // com/fs/starfarer/Version.class. Both versions are 12 bytes long, which replace needs.
        return derive(dir, "newer.zip", (name, data) -> name.endsWith("/starfarer_obf.jar")
                ? rewriteJar(data, "com/fs/starfarer/Version.class",
                        c -> replace(c, "1.0-stand-in", "1.1-stand-in"))
                : data);
    }

    /**
     * Writes into this test's temporary folder root.
     */
    private File derive(String name, BiFunction<String, byte[], byte[]> change) throws IOException {
        return derive(temp.getRoot(), name, change);
    }

    /** The stand-in game ZIP with each entry passed through change (null drops it). */
    static File derive(File dir, String name, BiFunction<String, byte[], byte[]> change) throws IOException {
        File out = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
            // entries returns a LinkedHashMap, so the output keeps the source ZIP's entry order.
            for (Map.Entry<String, byte[]> e : entries(StandInGame.zip()).entrySet()) {
                byte[] data = change.apply(e.getKey(), e.getValue());
                if (data != null) put(zip, e.getKey(), data);
            }
        }
        return out;
    }

    /** Rewrites zip with the entries of from added under prefix. */
    private static void addEntries(File zip, File from, String prefix) throws IOException {
        // Everything is read into memory before the FileOutputStream below truncates the file. If
        // a prefixed name equals an existing one, the map replaces the old entry.
        Map<String, byte[]> all = entries(zip);
        for (Map.Entry<String, byte[]> e : entries(from).entrySet()) all.put(prefix + e.getKey(), e.getValue());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> e : all.entrySet()) put(out, e.getKey(), e.getValue());
        }
    }

    /**
     * Copies every entry into a new in-memory jar, passing only the named one through change.
     * IOException is wrapped in an unchecked exception because the method is called from inside a
     * BiFunction lambda, which cannot throw checked exceptions.
     */
    private static byte[] rewriteJar(byte[] jar, String entry, java.util.function.UnaryOperator<byte[]> change) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(jar));
                 ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                    byte[] data = in.readAllBytes();
                    put(out, e.getName(), e.getName().equals(entry) ? change.apply(data) : data);
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Replaces a constant of the same length in a class file. */
    private static byte[] replace(byte[] data, String from, String to) {
        byte[] a = from.getBytes(StandardCharsets.UTF_8), b = to.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i + a.length <= data.length; i++) {
            int j = 0;
            while (j < a.length && data[i + j] == a[j]) j++;
            if (j == a.length) {
                byte[] copy = data.clone();
                System.arraycopy(b, 0, copy, i, b.length);
                return copy;
            }
        }
        // Fails when the constant is not found, so the test stops instead of silently using an
        // unpatched jar.
        throw new IllegalStateException("No " + from + " in the class");
    }

    /**
     * Names map to contents in ZIP order. Directory entries get empty arrays.
     */
    private static Map<String, byte[]> entries(File file) throws IOException {
        Map<String, byte[]> all = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                try (InputStream in = zip.getInputStream(entry)) {
                    all.put(entry.getName(), in.readAllBytes());
                }
            }
        }
        return all;
    }

    private static List<String> sorted(Map<String, byte[]> entries) {
        List<String> names = new ArrayList<>(entries.keySet());
        // A null comparator sorts by natural String order.
        names.sort(null);
        return names;
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        // Names ending in / are written as directory entries with no data.
        if (!name.endsWith("/")) out.write(data);
        out.closeEntry();
    }

    private static void writeSave(File folder, String name) throws IOException {
        // mkdirs returns false if the folder already exists, so each save name can be written only
        // once.
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "descriptor.xml").toPath(), descriptor());
        Files.write(new File(folder, "campaign.xml").toPath(), campaign(name));
    }

    private static byte[] descriptor() {
        return "<SaveGameData><saveFileVersion>1</saveFileVersion><compressed>false</compressed></SaveGameData>"
                .getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] campaign(String name) {
        return ("<CampaignEngine><name>" + name + "</name></CampaignEngine>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] read(File file) throws IOException {
        assertNotNull(file);
        return Files.readAllBytes(file.toPath());
    }
}
