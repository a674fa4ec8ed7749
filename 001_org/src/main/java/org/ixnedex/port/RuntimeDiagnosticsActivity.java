/*
 * Shows a text of local runtime diagnostics that refreshes itself, and lets the user save a
 * summary through the system document creator. While the activity is resumed, a main-thread
 * runnable starts a background read every 5 seconds, joining report() with the last recorded exit
 * of the ":game" process. A save runs chooseDestination, then the picker, then onActivityResult,
 * then a worker thread that writes report() to the returned content URI. The picking flag and the
 * static WRITING flag keep the save button disabled and block a second picker or a concurrent
 * write; picking is kept in the saved instance state.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.Os;
import android.system.OsConstants;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/** 本机诊断页面，可将诊断摘要保存到用户选择的位置。 */
public final class RuntimeDiagnosticsActivity extends Activity {

	/**
	 * Request code that onActivityResult uses to recognise the document-creation result.
	 */
	private static final int CREATE_SUMMARY = 3101;
	/**
	 * Static, so a write started by one instance still blocks saving in a recreated instance; it
	 * is claimed by compareAndSet in onActivityResult and cleared in the worker's finally block.
	 */
	private static final AtomicBoolean WRITING = new AtomicBoolean();
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final Runnable refresh = new Runnable() {

		@Override
		public void run() {
			// Stops the loop once onPause has run, even if a post was already queued.
			if (!visible) return;
			updateSaveButton();
			read();
			ui.postDelayed(this, 5000L);
		}
	};
	private TextView text;
	private Button save;
	private boolean visible;
	private boolean picking;
	/**
	 * Only touched on the main thread; it prevents overlapping reader threads when a read takes
	 * longer than the 5-second period.
	 */
	private boolean reading;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		ScrollView scroll = new ScrollView(this);
		scroll.setFitsSystemWindows(true);
		// From API 30 the window draws edge to edge, and the scroll view pads itself by the
		// system-bar and cutout insets instead of relying on fitsSystemWindows.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
			scroll.setFitsSystemWindows(false);
			scroll.setOnApplyWindowInsetsListener((v, insets) -> {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			});
		}
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		// 24 dp converted to pixels, for example 66 px at density 2.75.
		int pad = Math.round(24f * getResources().getDisplayMetrics().density);
		page.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(this);
		title.setText("运行诊断 · 本机记录");
		title.setTextSize(24f);
		page.addView(title);
		save = new Button(this);
		save.setText("保存诊断摘要");
		save.setAllCaps(false);
		save.setOnClickListener(v -> chooseDestination());
		page.addView(save);
		text = new TextView(this);
		text.setTextSize(16f);
		text.setTextIsSelectable(true);
		page.addView(text);
		Button close = new Button(this);
		close.setText("返回");
		close.setOnClickListener(v -> finish());
		page.addView(close);
		scroll.addView(page);
		setContentView(scroll);
		// Restores picking so that a picker still open across recreation keeps the button disabled
		// until its result arrives.
		picking = saved != null && saved.getBoolean("picking_summary");
		updateSaveButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		updateSaveButton();
		ui.post(refresh);
	}

	@Override
	protected void onPause() {
		visible = false;
		ui.removeCallbacks(refresh);
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle saved) {
		saved.putBoolean("picking_summary", picking);
		super.onSaveInstanceState(saved);
	}

	private void updateSaveButton() {
		if (save != null) save.setEnabled(!picking && !WRITING.get());
	}

	private void chooseDestination() {
		// Ignores repeated taps while a picker is open or a write is running.
		if (picking || WRITING.get()) return;
		Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		create.addCategory(Intent.CATEGORY_OPENABLE);
		create.setType("text/plain");
		create.putExtra(Intent.EXTRA_TITLE, "ixnedex-diagnostics.txt");
		create.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try {
			// The flag is set before launching so that a RuntimeException from
			// startActivityForResult can reset it.
			picking = true;
			updateSaveButton();
			startActivityForResult(create, CREATE_SUMMARY);
		} catch (RuntimeException ignored) {
			picking = false;
			updateSaveButton();
			message("系统文件选择器暂不可用。");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request != CREATE_SUMMARY) return;
		// Cleared for every result of this request, cancellation included, before the result code
		// is checked.
		picking = false;
		updateSaveButton();
		if (result != RESULT_OK) return;
		Uri uri = data == null ? null : data.getData();
		// Only content URIs are written; a missing or different scheme is reported and nothing is
		// written.
		if (uri == null || !"content".equals(uri.getScheme())) {
			message("未取得可写入的位置，请重试。");
			return;
		}
		// The atomic claim lets only one write run at a time, even across activity instances.
		if (!WRITING.compareAndSet(false, true)) {
			message("诊断摘要正在保存。");
			return;
		}
		updateSaveButton();
		new Thread(() -> {
			boolean ok = false;
			try {
				byte[] bytes = report().getBytes(StandardCharsets.UTF_8);
				// Mode "wt" truncates the file so that a shorter summary leaves no stale tail; a
				// null stream is treated as a failure.
				try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
					if (out == null) throw new IOException();
					out.write(bytes);
				}
				ok = true;
			} catch (Exception ignored) {
			} finally {
				// Cleared on success and on failure alike, so saving is possible again either way.
				WRITING.set(false);
			}
			boolean success = ok;
			ui.post(() -> {
				// Skips the UI update if this instance is gone; a new instance reads WRITING again
				// in onResume.
				if (isDestroyed() || isFinishing()) return;
				updateSaveButton();
				message(success ? "诊断摘要已保存。" : "保存失败，请重新选择位置。已有文件可能不完整。");
			});
		}, "Save offline diagnostics").start();
	}

	private void message(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}

	private void read() {
		if (reading) return;
		reading = true;
		new Thread(() -> {
			String value;
			try {
				// Any exception from either part replaces the whole text with a fallback message.
				value = report() + exitSummary();
			} catch (Exception ignored) {
				value = "暂时无法读取本机记录。";
			}
			String result = value;
			ui.post(() -> {
				// Reset even when the page is hidden, so the next refresh can start a new read.
				reading = false;
				if (!visible || isDestroyed()) return;
				text.setText(result);
			});
		}, "Read runtime diagnostics").start();
	}

	/**
	 * When the external files directory is unavailable, empty Properties stand in for both files;
	 * values that cannot be read stay at -1 or null.
	 */
	private String report() {
		File dir = getExternalFilesDir(null);
		Properties performance = dir == null ? new Properties() : RuntimeDiagnosticReport.load(new File(dir, "runtime-performance.properties"));
		Properties android = dir == null ? new Properties() : RuntimeDiagnosticReport.load(new File(dir, "runtime-android.properties"));
		String version = null;
		long longVersion = -1L;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
			// getLongVersionCode exists from API 28; older releases use the int versionCode.
			longVersion = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
		} catch (Exception ignored) {
		}
		long page = -1L;
		try {
			page = Os.sysconf(OsConstants._SC_PAGESIZE);
		} catch (RuntimeException ignored) {
		}
		long total = -1L;
		try {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (manager != null) {
				ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
				manager.getMemoryInfo(memory);
				total = memory.totalMem;
			}
		} catch (RuntimeException ignored) {
		}
		RuntimeDiagnosticReport.Environment environment = new RuntimeDiagnosticReport.Environment(
				version,
				longVersion,
				Build.VERSION.SDK_INT,
				Build.SUPPORTED_ABIS,
				page,
				total);
		return RuntimeDiagnosticReport.render(environment, performance, android, System.currentTimeMillis());
	}

	private String exitSummary() {
		// Exit history needs API 30; earlier releases add nothing to the text.
		if (Build.VERSION.SDK_INT < 30) return "";
		try {
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			if (manager == null) return "";
			// A pid of 0 requests records for every process of the package, up to 10.
			List<ApplicationExitInfo> list = manager.getHistoricalProcessExitReasons(
					getPackageName(),
					0,
					10);
			for (ApplicationExitInfo info : list) {
				// Only records of the ":game" process count; the first match is taken as the
				// latest, since the platform returns records newest first.
				if (!(getPackageName() + ":game").equals(info.getProcessName())) continue;
				String reason;
				switch (info.getReason()) {
					case ApplicationExitInfo.REASON_EXIT_SELF:
						reason = "进程自行退出";
						break;
					case ApplicationExitInfo.REASON_LOW_MEMORY:
						reason = "系统因内存不足回收";
						break;
					case ApplicationExitInfo.REASON_CRASH:
						reason = "应用异常退出";
						break;
					case ApplicationExitInfo.REASON_CRASH_NATIVE:
						reason = "原生运行环境异常退出";
						break;
					case ApplicationExitInfo.REASON_ANR:
						reason = "应用无响应";
						break;
					case ApplicationExitInfo.REASON_USER_REQUESTED:
						reason = "用户或调试工具关闭";
						break;
					default:
						reason = "系统原因代码 " + info.getReason();
						break;
				}
				return "\n最近一次游戏进程退出（历史，未必是异常）：\n" + new Date(info.getTimestamp()) + " · " + reason + "\n";
			}
		} catch (RuntimeException ignored) {
		}
		// Reached when no record matches, the list is empty, or a RuntimeException occurs.
		return "\n系统未提供游戏进程退出记录。\n";
	}
}
