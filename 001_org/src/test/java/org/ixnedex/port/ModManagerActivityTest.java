package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.ixnedex.port.stubs.device.Device;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Mod manager's jobs, driven from the device start. */
@RunWith(RobolectricTestRunner.class)
public class ModManagerActivityTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private File game() { return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "game"); }
    private File mods() { return new File(game(), "mods"); }
    private ModRepository repository() throws IOException { return new ModRepository(mods(), new File(game(), ".mobile-mod-staging")); }

    /** Performs the action and waits for the job it starts to finish. */
    private static String act(Device device, String line) {
        String screen = device.act(line);
        for (int i = 0; i < 1200 && screen.contains("(working…)"); i++) screen = device.act("wait 50");
        return screen;
    }

    private Device manager() {
        Device device = Device.start();
        String screen = act(device, "start ModManagerActivity");
        assertTrue(screen, screen.startsWith("== ModManagerActivity"));
        return device;
    }

    /** A Mod folder; extra entries are alternating path and text. */
    private File mod(File dir, String id, String name, String... extra) throws IOException {
        ModCompatibilityTest.write(new File(dir, "mod_info.json"), "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"description\":\"d\",\"version\":\"1.0\"}");
        for (int i = 0; i < extra.length; i += 2) ModCompatibilityTest.write(new File(dir, extra[i]), extra[i + 1]);
        return dir;
    }

    private ModRepository.Entry install(ModRepository repo, File source, String folder) throws IOException {
        File stage = repo.createStage();
        copy(source, stage);
        return repo.install(stage, folder);
    }

    private static void copy(File from, File to) throws IOException {
        for (File f : from.listFiles()) {
            File target = new File(to, f.getName());
            if (f.isDirectory()) { target.mkdirs(); copy(f, target); } else Files.copy(f.toPath(), target.toPath());
        }
    }

    private static File zip(File zip, File... roots) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File root : roots) add(out, root, roots.length == 1 ? "" : root.getName() + "/");
        }
        return zip;
    }

    private static void add(ZipOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) { add(out, f, prefix + f.getName() + "/"); continue; }
            out.putNextEntry(new ZipEntry(prefix + f.getName())); out.write(Files.readAllBytes(f.toPath())); out.closeEntry();
        }
    }

    private static String pick(Device device, String button, File file) {
        device.act("tap " + button);
        String screen = act(device, "pick " + file.getAbsolutePath());
        assertTrue(screen, screen.contains("-- dialog"));
        return screen;
    }

    @Test public void openRecoversAndListsMods() throws Exception {
        ModRepository repo = repository();
        install(repo, mod(temp.newFolder("alpha"), "alpha", "Alpha"), "alpha"); repo.setEnabled("alpha", true);
        install(repo, ModCompatibilityTest.jarMod(temp.newFolder("case")), "case");
        new ModConversion(game()).apply(new File(mods(), "case"), ModCompatibility.scan(new File(mods(), "case"), null, null).patches);
        install(repo, mod(temp.newFolder("ghost"), "ghost", "Ghost", "data/a.txt", "1"), "ghost"); repo.setEnabled("ghost", true);
        // A converted Mod with a second backup layer, then its folder deleted by hand.
        File ghost = new File(mods(), "ghost");
        ModConversion conversion = new ModConversion(game());
        conversion.apply(ghost, Collections.singletonList(new ModCompatibility.Patch("data/a.txt", utf8("1"), utf8("2"), "r")));
        conversion.applyAdditional(ghost, Collections.singletonList(new ModCompatibility.Patch("data/a.txt", utf8("2"), utf8("3"), "r")));
        deleteTree(ghost);
        File leftover = repo.createStage();

        String screen = act(manager(), "wait 10");
        assertTrue(screen, screen.contains("已安装 2 个 Mod，已启用 1 个。"));
        assertTrue(screen, screen.contains("Alpha\nID：alpha · 版本：1.0\n文件夹：alpha\n状态：已启用"));
        assertTrue(screen, screen.contains("文件夹：case\n状态：未启用 · 已转换（有原文件备份）"));
        assertTrue(screen, screen.contains("没有对应的 Mod 文件夹：ghost"));
        assertFalse(leftover.exists());
    }

    @Test public void importsModZip() throws Exception {
        File source = zip(new File(temp.getRoot(), "one.zip"), mod(temp.newFolder("zipped"), "zipped", "Zipped", "data/config/a.json", "{}"));
        String screen = pick(manager(), "导入 Mod ZIP", source);
        assertTrue(screen, screen.contains("已导入：Zipped（zipped）\n文件夹：one"));
        assertTrue(screen, screen.contains("Zipped\nID：zipped"));
        assertTrue(new File(mods(), "one/data/config/a.json").isFile());
        assertFalse(source.exists());
        assertEquals(Collections.emptyList(), repository().enabledIds());
    }

    @Test public void importsModFolderAndDeletesSourceAfterCopy() throws Exception {
        File source = mod(temp.newFolder("folded"), "folded", "Folded", "graphics/x.png", "png");
        String screen = pick(manager(), "导入 Mod 文件夹", source);
        assertTrue(screen, screen.contains("已导入：Folded（folded）\n文件夹：folded"));
        assertTrue(new File(mods(), "folded/graphics/x.png").isFile());
        assertFalse(screen, source.exists());
    }

    @Test public void batchImportInstallsDisabledAndSkipsWithReasons() throws Exception {
        install(repository(), mod(temp.newFolder("old"), "taken", "Taken"), "taken");
        File dir = temp.newFolder("pack");
        File source = zip(new File(temp.getRoot(), "pack.zip"), mod(new File(dir, "first"), "first", "First"), mod(new File(dir, "second"), "second", "Second"), mod(new File(dir, "again"), "taken", "Again"));
        String screen = pick(manager(), "批量导入 ZIP", source);
        assertTrue(screen, screen.contains("批量导入完成：已安装 2 个，未导入 1 个。"));
        assertTrue(screen, screen.contains("未导入 · Again\nagain：相同 Mod ID 已安装，已跳过，原版本未覆盖。"));
        assertTrue(new File(mods(), "first/mod_info.json").isFile() && new File(mods(), "second/mod_info.json").isFile());
        assertEquals(Collections.emptyList(), repository().enabledIds());
        assertTrue(source.exists());
    }

    @Test public void importRefusals() throws Exception {
        install(repository(), mod(temp.newFolder("held"), "held", "Held"), "held");
        Device device = manager();
        File empty = temp.newFolder("empty"); ModCompatibilityTest.write(new File(empty, "readme.txt"), "x");
        File noInfo = zip(new File(temp.getRoot(), "noinfo.zip"), empty);
        assertTrue(pick(device, "导入 Mod ZIP", noInfo).contains("ZIP 中找不到 mod_info.json。"));
        act(device, "tap 确定");
        File dir = temp.newFolder("two");
        File two = zip(new File(temp.getRoot(), "two.zip"), mod(new File(dir, "a"), "a", "A"), mod(new File(dir, "b"), "b", "B"));
        assertTrue(pick(device, "导入 Mod ZIP", two).contains("ZIP 包含多个 Mod，请使用批量导入。"));
        act(device, "tap 确定");
        File same = mod(temp.newFolder("same"), "held", "Same");
        assertTrue(pick(device, "导入 Mod 文件夹", same).contains("已安装相同 Mod ID：held"));
        assertTrue(noInfo.exists() && two.exists() && same.exists());
        assertFalse(new File(mods(), "same").exists() || new File(mods(), "a").exists());
    }

    @Test public void enablesAndDisablesOneMod() throws Exception {
        install(repository(), mod(temp.newFolder("solo"), "solo", "Solo"), "solo");
        Device device = manager();
        assertTrue(act(device, "tap 启用：Solo").contains("已启用：Solo"));
        assertEquals(Arrays.asList("solo"), repository().enabledIds());
        act(device, "tap 确定");
        assertTrue(act(device, "tap 禁用：Solo").contains("已禁用：Solo"));
        assertEquals(Collections.emptyList(), repository().enabledIds());
    }

    @Test public void enableAllInDependencyOrderConvertsAndStopsBlockedThenDisableAll() throws Exception {
        ModRepository repo = repository();
        File user = mod(temp.newFolder("user"), "user", "User");
        ModCompatibilityTest.write(new File(user, "mod_info.json"), "{\"id\":\"user\",\"name\":\"User\",\"description\":\"d\",\"dependencies\":[{\"id\":\"base\",\"name\":\"Base\"}]}");
        install(repo, user, "a-user");
        install(repo, mod(temp.newFolder("base"), "base", "Base"), "b-base");
        install(repo, ModCompatibilityTest.jarMod(temp.newFolder("case")), "case");
        install(repo, mod(temp.newFolder("native"), "native", "Native", "data/scripts/N.java", "class N { static { System.loadLibrary(\"n\"); } }"), "native");
        byte[] jar = Files.readAllBytes(new File(mods(), "case/jars/t.jar").toPath());

        Device device = manager();
        String screen = act(device, "tap 全部启用");
        assertTrue(screen, screen.contains("已启用 3 个 Mod；已转换 1 个；未启用 1 个。"));
        assertTrue(screen, screen.contains("未启用 · Native\n文件夹：native\n兼容检查未通过："));
        assertEquals(Arrays.asList("base", "case", "user"), repo.enabledIds());
        assertFalse(Arrays.equals(jar, Files.readAllBytes(new File(mods(), "case/jars/t.jar").toPath())));

        act(device, "tap 确定");
        assertTrue(act(device, "tap 全部禁用").contains("已全部禁用：清除 3 个启用项"));
        assertEquals(Collections.emptyList(), repo.enabledIds());
    }

    @Test public void detailsShowPlanThenApplyAndRestore() throws Exception {
        File source = ModCompatibilityTest.jarMod(temp.newFolder("case"));
        ModCompatibilityTest.write(new File(source, "data/scripts/Run.java"), "class Run { ProcessBuilder b; }");
        install(repository(), source, "case");
        File jar = new File(mods(), "case/jars/t.jar"); byte[] original = Files.readAllBytes(jar.toPath());
        Device device = manager();

        String screen = act(device, "tap 兼容详情：Case");
        assertTrue(screen, screen.contains("【提示】Java 源码启动外部进程"));
        assertTrue(screen, screen.contains("计划转换 1 个文件：\n· jars/t.jar：修正 1 个类中完整资源路径的准确大小写"));
        screen = act(device, "tap 应用转换");
        assertTrue(screen, screen.contains("已转换 1 个文件"));
        assertNotEquals(ModJarResourcePaths.sha256(original), ModJarResourcePaths.sha256(Files.readAllBytes(jar.toPath())));

        act(device, "tap 确定");
        screen = act(device, "tap 兼容详情：Case");
        assertTrue(screen, screen.contains("已转换：原文件备份保留") && screen.contains("没有需要转换的文件。"));
        assertTrue(act(device, "tap 恢复原版").contains("已恢复转换前的原文件"));
        assertTrue(Arrays.equals(original, Files.readAllBytes(jar.toPath())));
    }

    @Test public void deleteRemovesModAndConversionRecord() throws Exception {
        ModRepository repo = repository();
        install(repo, ModCompatibilityTest.jarMod(temp.newFolder("case")), "case"); repo.setEnabled("case", true);
        File folder = new File(mods(), "case");
        ModConversion conversion = new ModConversion(game());
        conversion.apply(folder, ModCompatibility.scan(folder, null, null).patches);
        assertTrue(conversion.hasBackup(folder));

        Device device = manager();
        act(device, "tap 删除：Case");
        assertTrue(act(device, "tap 删除").contains("已删除：Case，其转换记录已清除。"));
        assertFalse(folder.exists());
        assertEquals(Collections.emptyList(), repo.enabledIds());
        File[] records = new File(game(), ".mobile-mod-conversion").listFiles();
        assertTrue(records == null || records.length == 0);
    }

    private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
