package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.ixnedex.port.stubs.device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page (运行参数), from the device start. */
@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsTest {
    @Test
    public void changedValuesAreSavedAndSummarized() {
        Device device = Device.start();
        device.act("tap 运行参数");
        for (String action : new String[] {"tap 4096 MB", "tap 1600 × 900", "tap 125%", "tap 30 帧", "type 1 3.5",
                "tap 性能", "tap 开启声音", "tap 开启基础触控"}) device.act(action);
        assertTrue(device.act("tap 保存参数").contains("toast: 参数已保存"));
        assertEquals("1600 × 900 · 30 帧\nJava 堆 4096 MB · 声音关闭 · 基础触控关闭\n"
                + "字体与界面 125%（实际 115%） · 温控 性能", device.texts().get(3));
        LaunchSettings saved = LaunchSettings.load(device.activity());
        assertEquals(4096, saved.heapMB);
        assertEquals(350, saved.maxCombatZoomPercent);
        assertEquals("performance", saved.thermalPolicy);
    }

    @Test
    public void customAutomaticAndPresetResolutions() {
        Device device = Device.start();
        device.act("tap 运行参数");
        device.act("tap 自定义");
        device.act("type 1 2560");
        device.act("type 2 1440");
        device.act("tap 保存参数");
        assertEquals("2560 × 1440 · 60 帧\nJava 堆 6144 MB · 声音开启 · 基础触控开启\n"
                + "字体与界面 150% · 温控 标准", device.texts().get(3));
        device.act("tap 运行参数");
        device.act("tap 自适应手机全屏");
        device.act("tap 75%");
        device.act("tap 保存参数");
        assertTrue(device.texts().get(3).startsWith("手机全屏 · 渲染 75% · 60 帧"));
        device.act("tap 运行参数");
        device.act("tap 省资源");
        device.act("tap 保存参数");
        assertTrue(device.texts().get(3).startsWith("手机全屏 · 渲染 65% · 45 帧"));
        LaunchSettings saved = LaunchSettings.load(device.activity());
        assertEquals(2560, saved.width);
        assertTrue(saved.autoResolution);
    }

    @Test
    public void badValuesShowTheirMessageAndSaveNothing() {
        Device device = Device.start();
        device.act("tap 运行参数");
        device.act("tap 自定义");
        assertRefused(device, "type 1 abc", "请为自定义宽度和高度输入整数。");
        assertRefused(device, "type 1 1000", "画面宽度须为 1280 至 3840。");
        device.act("type 1 1920");
        assertRefused(device, "type 3 20", "战斗最大视野须为 0.5 至 10 倍，最多两位小数。");
    }

    @Test
    public void heapOverTheDeviceBudgetIsRefused() {
        Device device = Device.phone().memory(8L << 30).start();
        device.act("tap 运行参数");
        assertRefused(device, "tap 8192 MB", "Java 堆超过启动器上限（系统可见内存的 70%，约 5734 MB），请选择较小的值。");
    }

    @Test
    public void cancelAndBackSaveNothing() {
        Device device = Device.start();
        device.act("tap 运行参数");
        device.act("tap 2048 MB");
        device.act("tap 取消");
        assertTrue(device.texts().contains("SS Mobile · v1.0"));
        device.act("tap 运行参数");
        device.act("tap 2048 MB");
        device.act("back");
        assertTrue(device.texts().contains("SS Mobile · v1.0"));
        assertNothingSaved(device.activity());
    }

    private static void assertRefused(Device device, String change, String message) {
        device.act(change);
        String screen = device.act("tap 保存参数");
        assertTrue(screen, screen.contains("toast: " + message));
        assertEquals("运行参数设置", device.texts().get(0));
        assertEquals(message, device.texts().get(1));
        assertNothingSaved(device.activity());
    }

    private static void assertNothingSaved(Context context) {
        assertTrue(context.getSharedPreferences(LaunchSettings.PREFERENCES, Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
