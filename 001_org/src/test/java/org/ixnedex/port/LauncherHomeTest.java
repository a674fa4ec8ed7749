/*
 * Checks the launcher's home page on a fresh Device: the title, version lines, settings summary
 * and avatar, which page each button opens, and what the start button does with and without game
 * files. Expected values are read from the running app itself. The label and versionName come from
 * the package manager, and the Java version comes from the release file inside the runtime.zip
 * asset. The start-button test fakes a game by writing one-byte files under the names
 * GameArchive.REQUIRED lists.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.ixnedex.port.stubs.device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's home page, from the device start. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {
    @Test
    public void homeShowsTitleVersionsAndSettingsSummary() throws Exception {
        Device device = Device.start();
        Activity home = device.activity();
        String label = home.getApplicationInfo().loadLabel(home.getPackageManager()).toString();
        String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
        // The first text on the page is the app label.
        assertEquals(label, device.texts().get(0));
        assertTrue(device.texts().contains("SS Mobile · v" + version));
        assertTrue(device.texts().contains("游戏版本：未导入\nJava：OpenJDK " + bundledJavaVersion(home)));
        // The whole summary string is compared exactly, so any change to its wording or separators
        // fails here.
        assertTrue(device.texts().contains("手机全屏 · 渲染 100% · 60 帧\nJava 堆 6144 MB · 声音开启 · 基础触控开启\n"
                + "字体与界面 150%（实际 140%） · 温控 标准"));
        ArrayList<View> avatar = new ArrayList<>();
        home.getWindow().getDecorView().findViewsWithText(avatar, "作者头像，查看软件说明", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertNotNull(((ImageView) avatar.get(0)).getDrawable());
    }

    @Test
    public void homeShowsTheGameVersionAfterImport() throws Exception {
        Device device = Device.start();
        String java = "\nJava：OpenJDK " + bundledJavaVersion(device.activity());
        device.act("tap 导入游戏 ZIP / EXE");
        device.act("pick " + StandInGame.zip());
        // Polls for up to 600 times 100 ms until a dialog appears, which is the import result.
        for (int i = 0; i < 600 && device.dialogs().isEmpty(); i++) device.act("wait 100");
        assertTrue(device.act("tap 返回启动器").contains("游戏版本：1.0-stand-in" + java));
        assertTrue(device.texts().contains("启动游戏"));
    }

    @Test
    public void eachButtonOpensItsPage() {
        Device device = Device.start();
        device.act("tap 运行参数");
        assertEquals("运行参数设置", device.texts().get(0));
        device.act("tap 取消");
        assertOpens(device, "导入游戏 ZIP / EXE", GameTransferActivity.class, "game", true);
        assertOpens(device, "游戏文件管理", GameTransferActivity.class, "game", false);
        assertOpens(device, "存档转移", GameTransferActivity.class, "saves", false);
        assertOpens(device, "Mod 管理器", GameTransferActivity.class, "game", true);
        assertOpens(device, "编辑游戏控件", GameTransferActivity.class, "game", true);
        // The analysis page gets no mode extra, so null is expected.
        assertOpens(device, "分析模式与日志", AnalysisActivity.class, null, false);
        assertTrue(device.act("tap 作者头像，查看软件说明").contains("-- dialog\n本软件免费使用"));
        device.act("tap 知道了");
        assertTrue(device.dialogs().isEmpty());
    }

    @Test
    public void exitFinishesTheLauncher() {
        Device device = Device.start();
        device.act("tap 退出启动器");
        assertNull(device.activity());
    }

    @Test
    public void startGameWithNoGameOpensTheImportPage() throws Exception {
        Device device = Device.start();
        Context context = device.activity();
        File core = new File(context.getExternalFilesDir(null), "game/ixnedex-core");
        // REQUIRED is private, so reflection reads the jar names that count as a game.
        Field required = GameArchive.class.getDeclaredField("REQUIRED");
        required.setAccessible(true);
        for (String jar : (String[]) required.get(null)) write(new File(core, jar));
        write(new File(core, "data/config/settings.json"));
        // The launcher is restarted so that it sees the written files and offers the start button.
        device.act("start LauncherActivity");
        assertTrue(device.texts().contains("启动游戏"));
        deleteTree(core);
        // The files are deleted after the start button appeared. Tapping it must then open the
        // import page with autoPick, which shows the launcher checks again at tap time.
        assertOpens(device, "启动游戏", GameTransferActivity.class, "game", true);
    }

    /**
     * The button label serves as the assertion message. Afterwards, back is pressed until the
     * launcher is on top again or no activity is left.
     */
    private static void assertOpens(Device device, String button, Class<?> page, String mode, boolean autoPick) {
        device.act("tap " + button);
        Activity opened = device.activity();
        assertEquals(button, page, opened.getClass());
        assertEquals(button, mode, opened.getIntent().getStringExtra("mode"));
        assertEquals(button, autoPick, opened.getIntent().getBooleanExtra("autoPick", false));
        while (device.activity() != null && device.activity().getClass() != LauncherActivity.class) device.act("back");
    }

    private static String bundledJavaVersion(Context context) throws IOException {
        // Properties.load reads only until the end of the release entry. JAVA_VERSION is stored
        // quoted, so the quotes are stripped.
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("runtime.zip"))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (!entry.getName().equals("release")) continue;
                Properties release = new Properties();
                release.load(zip);
                return release.getProperty("JAVA_VERSION").replace("\"", "");
            }
        }
        // Reached only when runtime.zip contains no entry named release.
        throw new IOException("runtime.zip has no release file");
    }

    private static void write(File file) throws IOException {
        // Creates the parent folders, then writes a single byte x.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write('x');
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // Children are deleted first, so each folder is empty before its own delete. listFiles
        // returns null for a plain file, which ends the recursion.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
