/*
 * Hosts the game's rendering surface and input for a Java runtime that runs inside this app
 * process. onCreate resolves the launch settings, and a background thread unpacks the runtime and
 * patches the game's settings.json. showSurface then builds either a launcher view, where AWT
 * frames are drawn as a bitmap overlay, or a game view with touch controls. surfaceCreated starts
 * the JVM thread once per process; static fields such as started, runningConfig, runningMode, the
 * command channels and the storage lock outlive the activity, so a recreated instance reattaches
 * to the running VM. Touch, keyboard and mouse input becomes GLFW or AWT events or channel
 * commands, while a 200 ms poller reads a state file and hands snapshots to the controls on the UI
 * thread.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import git.artdeell.dnbootstrap.glfw.GLFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.telvira.pojavlaunch.AWTInputBridge;
import net.telvira.pojavlaunch.BridgeHost;
import net.telvira.pojavlaunch.CallbackBridge;
import net.telvira.pojavlaunch.utils.JREUtils;

public final class MainActivity extends Activity implements SurfaceHolder.Callback {
  /**
   * GLFW action codes and the Escape key code used when synthesising events; gameBack sends 256 as
   * a press followed by a release.
   */
  private static final int GLFW_RELEASE = 0, GLFW_PRESS = 1, GLFW_REPEAT = 2, GLFW_KEY_ESCAPE = 256;
  /**
   * Static and random, so it is fixed for the life of the process and differs after a restart; the
   * supervisor, license prompt, command channels and snapshot readers are all given this same id.
   */
  private static final String STATE_SESSION = UUID.randomUUID().toString();
  /**
   * Serialises prepareFiles, so two instances in one process never unpack the runtime or patch
   * settings at the same time.
   */
  private static final Object PREPARE_LOCK = new Object();
  /**
   * The same AtomicInteger object is handed to JvmLaunchTask, so later set() calls from
   * applySurfaceFrameRate are visible to the running task.
   */
  private static final AtomicInteger runtimeDisplayRefreshRate = new AtomicInteger(60);
  /**
   * Makes sure CallbackBridge.minibridgeInit runs at most once per process, even when showSurface
   * runs again in a recreated activity.
   */
  private static boolean bridgeInitialized;
  /**
   * Set once the JVM thread has been started and never cleared; onCreate, prepareFiles and
   * surfaceCreated use it to skip a second launch in the same process.
   */
  private static volatile boolean started;
  private static CameraCommandChannel cameraCommands;
  private static UiCommandChannel uiCommands;
  /**
   * Kept statically so that an instance created after the VM failed shows that failure in onCreate
   * instead of a surface.
   */
  private static volatile Throwable vmFailure;
  private RuntimeEnvironment runtimeEnvironment;
  /**
   * The holder last passed to native GLFW; surfaceChanged and surfaceDestroyed act only when the
   * callback's holder is this one, so an old holder being destroyed cannot detach a newer one.
   */
  private static SurfaceHolder attachedSurface;
  /**
   * Captured in surfaceCreated just before the first launch, and restored by onCreate when the VM
   * is already running.
   */
  private static LaunchSettings runningConfig;
  private static String runningMode;
  /**
   * Acquired before the first launch and kept open for the rest of the process; it is closed only
   * if the launch fails before started is set.
   */
  private static GameStorageLock runningStorageLock;
  /**
   * Placeholder values that onCreate replaces with config.width and config.height; the surface
   * buffer and the AWT pixel buffer are sized from these.
   */
  private int renderWidth = 1280, renderHeight = 768;
  /**
   * surfaceReady gates input and drawing, foreground follows onResume and onPause, and stopped is
   * set in onDestroy so that tasks already posted do nothing.
   */
  private volatile boolean surfaceReady, foreground, stopped;
  private String mode;
  /**
   * Taken from the edit_controls extra and consumed once by the state poller when the first valid
   * scene arrives.
   */
  private boolean requestedLayoutEditor;
  private LaunchSettings config;
  private File external, game, core, jars;
  private TextView status;
  private ScheduledExecutorService stateReader;
  /**
   * Incremented by every start and stop of the reader; a tick, or a UI task it posted, whose
   * captured generation no longer matches returns without touching state.
   */
  private volatile int readerGeneration;
  private TouchGestureState gestures;
  private GameControls controls;
  private LicensePrompt licensePrompt;
  private AutomaticTextInput automaticText;
  /**
   * The map token, scroll token and scroll region are captured at ACTION_DOWN, so every action in
   * one gesture targets the scene as it was when the finger landed, even if a newer snapshot
   * arrives mid-gesture.
   */
  private String touchMapToken = "";
  private String touchScrollToken = "";
  private SceneSnapshot.ScrollRegion touchScrollRegion;
  /**
   * Posted holdDelayMillis after a touch down and removed on second finger, up, cancel or input
   * reset; the haptic buzz fires only when gestures.hold reports that the hold took effect.
   */
  private final Runnable surfaceHold = () -> {
    if (gestures != null && gestures.hold(SystemClock.uptimeMillis()) && this.surface != null) {
      this.surface.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }
  };
  /**
   * Pointer ids, not indices, with -1 meaning none; the pinch pair is set only when exactly two
   * fingers are down.
   */
  private int touchPointer = -1, pinchFirst = -1, pinchSecond = -1;
  private SurfaceView surface;
  private CombatSnapshot gameState = CombatSnapshot.unknown();
  private SceneSnapshot sceneState = SceneSnapshot.empty();
  /**
   * True while a poll result is waiting on the UI thread; each tick's compareAndSet skips work
   * until that task has run, so posted results never pile up.
   */
  private final AtomicBoolean stateUiPending = new AtomicBoolean();
  /**
   * The display refresh rate rounded and floored at 30: 59.94 Hz becomes 60 and 24 Hz becomes 30.
   */
  private volatile int displayRefreshRate = 60;
  /**
   * Starts as config.fps; the RuntimeSupervisor callback can change it, after which
   * applySurfaceFrameRate requests the new rate.
   */
  private int runtimeTargetFps = 60;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private RuntimeSupervisor runtimeSupervisor;
  /**
   * Key codes currently held on a hardware keyboard, so that releaseHardwareKeys can send a
   * release for each one when focus or a device goes away.
   */
  private final SparseBooleanArray hardwareKeys = new SparseBooleanArray();
  private boolean hardwareMode;
  private int hardwareModifiers;
  // AWT masks: 1024 = BUTTON1_DOWN, 4096 = BUTTON3_DOWN, 2048 = BUTTON2_DOWN.
  private final HardwareInputState hardwareMouse = new HardwareInputState((button,pressed)->{
    // Indexes follow the GLFW order, 0 left, 1 right and 2 middle; the AWT path drops buttons 3
    // and up, and the GLFW path passes the current modifier mask along.
    if (this.showingAwt) {if(button<3) AWTInputBridge.sendMousePress(button==0?1024:button==1?4096:2048,pressed);}
    else GLFW.sendMouseEvent(button,pressed?GLFW_PRESS:GLFW_RELEASE,hardwareModifiers);
  });
  private InputManager inputManager;
  /**
   * A device that is removed or changed first has its held keys released, because their key-up may
   * never arrive; each callback then re-evaluates whether hardware mode applies.
   */
  private final InputManager.InputDeviceListener deviceListener=new InputManager.InputDeviceListener(){
    @Override public void onInputDeviceAdded(int id){refreshHardwareInput();}
    @Override public void onInputDeviceRemoved(int id){releaseHardwareKeys();refreshHardwareInput();}
    @Override public void onInputDeviceChanged(int id){releaseHardwareKeys();refreshHardwareInput();}
  };
  private boolean showingAwt;
  private ImageView awtOverlay;
  private Bitmap awtBitmap;
  private ByteBuffer awtPixels;
  /**
   * Runs on the UI thread about every 33 ms, roughly 30 fps, while launcher mode is shown. Pixels
   * are copied only when renderAWTScreenFrame returns true, and a failure is logged and the loop
   * still reschedules. The early return stops the loop, which onResume and surfaceCreated start
   * again.
   */
  private final Runnable awtFrame = new Runnable() {
    @Override public void run() {
      if (!surfaceReady || stopped || !foreground || !showingAwt) return;
      try {
        if (JREUtils.renderAWTScreenFrame(awtPixels)) {
          // copyPixelsFromBuffer reads from the buffer's current position and advances it, so the
          // position is reset before every copy.
          awtPixels.position(0);
          awtBitmap.copyPixelsFromBuffer(awtPixels);
          if(awtOverlay!=null) awtOverlay.setImageBitmap(awtBitmap);
        }
      } catch (Throwable failure) {Log.w("IxnedexPort","AWT frame",failure);}
      ui.postDelayed(this, 33);
    }
  };

  /**
   * Resolves the mode and settings, then either reattaches to a VM already running in this process
   * or starts file preparation on a background thread; every error path shows the failure screen
   * and returns early.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    requestedLayoutEditor=getIntent().getBooleanExtra("edit_controls",false);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = getWindow().getAttributes();
      // ALWAYS on Android R and later and SHORT_EDGES on P and Q, so the fullscreen surface can
      // extend into the display cutout.
      attrs.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attrs);
    }
    BridgeHost.init(this);
    external = getExternalFilesDir(null);
    if (external == null) { showFailure(new IOException("应用存储暂不可用")); return; }
    game = new File(external, "game"); core = new File(game, "ixnedex-core");
    // The runtime variant is picked from the kernel page size; any RuntimeException from that
    // choice stops creation with the failure screen.
    try { runtimeEnvironment = RuntimeEnvironment.forPageSize(Os.sysconf(OsConstants._SC_PAGESIZE)); }
    catch (RuntimeException failure) { showFailure(failure); return; }
    runtime = new File(getFilesDir(), runtimeEnvironment.directory); jars = new File(getFilesDir(),"jars");
    mode = getIntent().getStringExtra("mode");
    // Any other value, including a missing extra, falls back to game mode.
    if(!"probe".equals(mode)&&!"launcher".equals(mode)) mode="game";
    config=LaunchSettings.fromIntent(getIntent());
    // A running VM was started with runningConfig and runningMode, so those replace the intent's
    // settings; onNewIntent tells the user that new settings apply only after the game is closed.
    if (started) { config = runningConfig; mode = runningMode; }
    else if(config.autoResolution){
      Rect bounds;
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) bounds=getWindowManager().getMaximumWindowMetrics().getBounds();
      else{
        DisplayMetrics metrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        bounds=new Rect(0,0,metrics.widthPixels,metrics.heightPixels);
      }
      try{config=config.resolveForDisplay(bounds.width(),bounds.height());}
      catch(IllegalArgumentException invalid){showFailure(invalid);return;}
    }
    // validate returns null when the settings are acceptable, and otherwise a message that becomes
    // the failure text.
    String validation=config.validate(this);
    if(validation!=null){showFailure(new IOException(validation));return;}
    renderWidth=config.width;renderHeight=config.height;runtimeTargetFps=config.fps;
    // The refresh rate is taken from the default display before a surface exists and is read again
    // after every frame-rate request.
    displayRefreshRate=Math.max(30,Math.round(getWindowManager().getDefaultDisplay().getRefreshRate()));runtimeDisplayRefreshRate.set(displayRefreshRate);
    if("game".equals(mode)){
      WeakReference<MainActivity> self=new WeakReference<>(this);
      // Only game mode gets a supervisor. Its fps callback holds a WeakReference, so it does not
      // keep a destroyed activity alive, and it applies the new rate on the UI thread only while
      // the activity is not stopped.
      runtimeSupervisor=new RuntimeSupervisor(this,new File(getFilesDir(),"runtime-control.properties"),
        new File(external,"runtime-android.properties"),STATE_SESSION,config.fps,config.thermalPolicy,fps->{
          MainActivity owner=self.get();
          if(owner!=null)owner.ui.post(()->{if(!owner.stopped){owner.runtimeTargetFps=fps;owner.applySurfaceFrameRate();}});
        });
    }
    // On Android 13 and later Back arrives through this dispatcher callback; older versions reach
    // gameBack through onBackPressed or the KEYCODE_BACK branch of dispatchKeyEvent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::gameBack);
    // Reattach path: preparation already ran in this process, so the surface is rebuilt at once
    // unless the VM has recorded a failure.
    if (started) {if(vmFailure!=null)showFailure(vmFailure);else showSurface();return;}
    showStatus("正在准备 Java 17 运行环境…");
    new Thread(() -> {
      // showSurface runs on the UI thread only if the activity was not destroyed while files were
      // being prepared.
      try { prepareFiles(); ui.post(() -> { if(!stopped)showSurface(); }); } catch (Throwable failure) { showFailure(failure); }
    }, "Prepare files").start();
  }

  /**
   * Replaces the entire content view and stores the new TextView in status; showFailureUi uses it
   * to find the panel to add buttons to.
   */
  private void showStatus(String text) {
    LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(30, 30, 30, 30);
    status = new TextView(this); status.setTextColor(0xffffffff); status.setTextSize(18); status.setText(text);
    panel.addView(status); setContentView(panel);
  }

  /**
   * The failure is stored statically before it is shown, so instances created later still see it
   * in onCreate.
   */
  static void vmFailed(Throwable failure) { vmFailure=failure; showFailure(failure); }

  /**
   * Static so it can run from background threads without an instance. The UI is shown through
   * BridgeHost's current activity, and only when that activity is a live MainActivity, so a
   * failure never targets a destroyed window.
   */
  private static void showFailure(Throwable failure) { AnalysisRuntime.failure(failure); Log.e("IxnedexPort", "Launch error",failure);BridgeHost.error("Launch error",failure); new Handler(Looper.getMainLooper()).post(() -> {
    Activity current = BridgeHost.activity();
    if (current instanceof MainActivity && !((MainActivity) current).stopped && !current.isFinishing()) ((MainActivity) current).showFailureUi(failure);
  }); }

  private void showFailureUi(Throwable failure) {
    showStatus("启动未完成\n" + failure + "\n\n诊断日志保存在应用文件目录。完成文件导入后重新打开应用。");
    LinearLayout panel = (LinearLayout) status.getParent();
    // Choosing another game archive is offered only before the VM has started; once it runs, only
    // the return-to-launcher button is added.
    if (!started) {
      Button select = new Button(this); select.setText("选择游戏 ZIP / EXE");
      select.setOnClickListener(v -> { startActivity(new Intent(this, GameTransferActivity.class).putExtra("mode","game").putExtra("autoPick",true)); finish(); });
      panel.addView(select);
    }
    Button launcher = new Button(this); launcher.setText("返回启动器");
    launcher.setOnClickListener(v -> { openLauncher(); finish(); });
    panel.addView(launcher);
  }

  /**
   * A VM cannot be relaunched inside a running process, so after a started game the confirmed path
   * opens the launcher and kills the process. Before a start, the activity relaunches itself with
   * the next mode and copies the current settings into the intent.
   */
  private void restartMode(String next) {
    if(started){
      new AlertDialog.Builder(this)
        .setMessage("关闭后回到启动页，可继续启动游戏。请先保存当前进度。")
        .setPositiveButton("关闭",(dialog,which)->{
          openLauncher(); finish();
          AnalysisRuntime.finishingGame(); Process.killProcess(Process.myPid());
        }).show();
      return;
    }
    Intent relaunch = new Intent(this, MainActivity.class).putExtra("mode", next);
    if(config!=null)config.applyTo(relaunch);
    finish(); startActivity(relaunch);
  }

  private File runtime;
  /**
   * Runs under PREPARE_LOCK and the storage file lock. started is checked again because another
   * instance may have launched the VM while this thread waited. Archive recovery, mod recovery and
   * enabled-mod recovery all run before patching, and the graphics compatibility result decides
   * how antialiasing is handled.
   */
  private void prepareFiles()throws IOException{ synchronized(PREPARE_LOCK){
    if(started)return;
    try(GameStorageLock lock=GameStorageLock.acquire(new File(getFilesDir(),"game-storage.lock"))){
      new GameArchive(external,new File(getFilesDir(),"game-storage.lock")).recoverLocked();
      ModRepository mods=new ModRepository(new File(game,"mods"),new File(game,".mobile-mod-staging"));
      mods.recover();
      ModBulkActivation.recoverEnabled(mods,game);
      prepareFilesBeforeJvm(GraphicsLibCompatibility.prepareEnabled(mods,game));
    }
  }}

  private void prepareFilesBeforeJvm(boolean disableAntialias)throws IOException{
    // Only arm64-v8a devices are accepted; anything else fails with an IOException before any file
    // is written.
    if(!Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a"))throw new IOException("此构建仅支持 ARM64 安卓设备");
    jars.mkdirs(); runtime.mkdirs();
    // The .complete marker is written only after the unzip finishes, so an interrupted extraction
    // is redone on the next start.
    if(!new File(runtime,".complete").isFile()){
      unzip(getAssets().open(runtimeEnvironment.asset),runtime);
      try(FileOutputStream complete=new FileOutputStream(new File(runtime,".complete"))){complete.write(1);}
    }
    // The installer reports how many asset jars it copied and how many it left unchanged, and both
    // counts go to the bridge log.
    AssetJarInstaller.Result jarResult=AssetJarInstaller.install(jars,name->getAssets().open(name));
    BridgeHost.log("Private runtime jars: updated="+jarResult.copied+", unchanged="+jarResult.skipped);
    if(!GameArchive.isInstalled(game))throw new IOException("游戏文件尚未完整导入，请返回启动器选择完整的游戏 ZIP 包。");

    // Copies the controls jar into the game core on every preparation, overwriting the previous
    // copy.
    try(InputStream input=new FileInputStream(new File(jars,"mobile-combat.jar"));
        OutputStream output=new FileOutputStream(new File(core,"ixnedex-mobile-controls.jar"))){copy(input,output);} 

  File settings=new File(core,"data/config/settings.json");
    if(settings.isFile()){
      String original=new String(java.nio.file.Files.readAllBytes(settings.toPath()),StandardCharsets.UTF_8);
      // Forces legacyLauncher to true; a key whose value is already true, or absent, is left as it
      // is.
      String text=original.replaceAll("(\"legacyLauncher\"\\s*:\\s*)false","$1true");
      // When the compatibility step asks for it, antialiasing is disabled; otherwise only the AA
      // sample query is turned off and an override of -1 is rewritten to 0.
      text=disableAntialias?RuntimeGraphicsSettings.disableAntialiasing(text)
        :text.replaceAll("(\"queryMaxAASamples\"\\s*:\\s*)true","$1false")
        .replaceAll("\"aaSamplesOverride\"\\s*:\\s*-1","\"aaSamplesOverride\":0");
      // setting throws when a key is missing, so a settings file without fps, vsync,
      // useSoftwareMouseCursor or screenScaleOverride stops preparation with that key named.
      text=setting(text,"fps",Integer.toString(config.fps));
      text=setting(text,"vsync","false");text=setting(text,"useSoftwareMouseCursor","true");
      text=setting(text,"screenScaleOverride",config.screenScaleOverrideValue());
      text=CombatViewSettings.override(text,config.maxCombatZoomPercent);
      // The contains check makes repeated preparation idempotent; the plugin is inserted once, as
      // the first entry after the opening brace of plugins.
      if(!text.contains("\"ixnedexMobileCombat\"")){
        Matcher plugins=Pattern.compile("(\"plugins\"\\s*:\\s*\\{)").matcher(text);
        if(!plugins.find())throw new IOException("游戏配置缺少 plugins 注册表");
        text=plugins.replaceFirst(Matcher.quoteReplacement(plugins.group(1)+"\n\t\t\"ixnedexMobileCombat\":\"org.ixnedex.port.MobileCombatPlugin\","));
      }
      // The file is rewritten only when some substitution changed the text.
      if(!original.equals(text))java.nio.file.Files.write(settings.toPath(),text.getBytes(StandardCharsets.UTF_8));
    }
    for(String dir:new String[]{"saves","screenshots","mods","preferences","logs"})new File(game,dir).mkdirs();
    // Overwritten on each preparation with device facts and the configured launch values for
    // diagnostics.
    try(PrintWriter report=new PrintWriter(new FileOutputStream(new File(external,"device.txt")))){
      report.println("model="+Build.MODEL);
      report.println("soc="+(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?Build.SOC_MODEL:Build.HARDWARE));
      report.println("android="+Build.VERSION.RELEASE);report.println("sdk="+Build.VERSION.SDK_INT);
      report.println("abis="+Arrays.toString(Build.SUPPORTED_ABIS));
      // Kept in its own try so that a failed page-size query does not abort the rest of the
      // report.
      try{report.println("page_size="+Os.sysconf(OsConstants._SC_PAGESIZE));}catch(Throwable ignored){}
      report.println("configured_heap_mb="+config.heapMB);
      report.println("configured_resolution="+renderWidth+"x"+renderHeight);report.println("automatic_resolution="+config.autoResolution);report.println("configured_fps="+config.fps);
      // Zero means the game's own zoom limit applies, and it is reported as game.
      report.println("configured_max_combat_zoom="+(config.maxCombatZoomPercent==0?"game":CombatViewSettings.label(config.maxCombatZoomPercent)));
    }
  }

  /**
   * Matches the key at the start of a line and replaces its value up to the next comma or line
   * end, keeping the indentation, for the first match only. For example, "  \"fps\": 60," with
   * value 30 becomes "  \"fps\":30,". The value is inserted exactly as given, so it must already
   * be valid JSON text.
   */
  private static String setting(String text,String key,String value)throws IOException{
    Matcher matcher=Pattern.compile("(?m)^(\\s*)\\\""+Pattern.quote(key)+"\\\"\\s*:\\s*[^,\\r\\n]+").matcher(text);
    if(!matcher.find())throw new IOException("游戏设置中缺少参数："+key);
    return matcher.replaceFirst(Matcher.quoteReplacement(matcher.group(1)+"\""+key+"\":"+value));
  }
  /**
   * Copies in 64 KiB chunks until end of stream; it closes neither stream, leaving that to the
   * caller.
   */
  private static void copy(InputStream input,OutputStream output)throws IOException{byte[]buffer=new byte[65536];for(int n;(n=input.read(buffer))!=-1;)output.write(buffer,0,n);}

  /**
   * Each entry's canonical path must begin with the destination's canonical path plus a separator,
   * or extraction stops with an IOException; parent directories are created for file entries.
   */
  private static void unzip(InputStream input,File destination)throws IOException{
    destination.mkdirs();String base=destination.getCanonicalPath()+File.separator;
    try(ZipInputStream zip=new ZipInputStream(new BufferedInputStream(input))){
      for(ZipEntry entry;(entry=zip.getNextEntry())!=null;){
        File output=new File(destination,entry.getName());
        if(!output.getCanonicalPath().startsWith(base))throw new IOException("Invalid archive path");
        if(entry.isDirectory())output.mkdirs();else{
          File parent=output.getParentFile();if(!parent.isDirectory()&&!parent.mkdirs())throw new IOException("Cannot create "+parent);
          try(FileOutputStream file=new FileOutputStream(output)){copy(zip,file);}
        }
      }
    }
  }

  private void showSurface() {
    try {
      // Created once per instance and started only while in the foreground; onResume and onPause
      // start and stop it afterwards.
      if(licensePrompt==null)licensePrompt=new LicensePrompt(this,new File(getFilesDir(),"license"),STATE_SESSION);
      if(foreground)licensePrompt.start();
      // Relative paths in the runtime resolve against the game core from here on.
      JREUtils.chdir(core.getAbsolutePath()); if (!bridgeInitialized) { CallbackBridge.minibridgeInit(); bridgeInitialized = true; }
      surface = new SurfaceView(this);
      // The buffer stays at render resolution whatever the view size, so the compositor scales it
      // on screen.
      surface.getHolder().setFixedSize(renderWidth, renderHeight);
      surface.getHolder().addCallback(this);
      surface.setFocusable(true);
      surface.setFocusableInTouchMode(true);
      surface.setOnTouchListener(this::touch);
      // Launcher mode stacks a full-screen ImageView over the surface to show AWT frames and take
      // touches, plus buttons for text entry and for finishing setup.
      if ("launcher".equals(mode)) {
        FrameLayout container=new FrameLayout(this);
        container.addView(surface); showingAwt=true; awtOverlay=new ImageView(this);
        awtOverlay.setScaleType(ImageView.ScaleType.FIT_XY);awtOverlay.setBackgroundColor(0xff000000);awtOverlay.setOnTouchListener(this::touch);
        container.addView(awtOverlay,new FrameLayout.LayoutParams(-1,-1));
        Button text=new Button(this);text.setText("输入文本");
        text.setOnClickListener(v->{
          AlertDialog.Builder input=new AlertDialog.Builder(this);EditText edit=new EditText(this);edit.setSingleLine(true);
          input.setTitle("输入到原游戏中当前选中的文本框").setView(edit)
            .setPositiveButton("输入",(d,which)->{
              // Each character goes to the AWT bridge one at a time; afterwards the array is
              // zero-filled and the field is cleared.
              char[]value=edit.getText().toString().toCharArray();
              for(char character:value)AWTInputBridge.sendChar(character);
              Arrays.fill(value,'\0');edit.setText("");
            }).setNegativeButton("取消",null).show();
        });
        container.addView(text,new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT));
        Button finish=new Button(this);finish.setText("完成设置并关闭");
        // restartMode relaunches in game mode before a start, or offers to close the process once
        // the VM runs.
        finish.setOnClickListener(v->restartMode("game"));
        container.addView(finish,new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.LEFT));
        setContentView(container);
      } else {
        FrameLayout container = new MultiTouchLayout(this);
        container.setBackgroundColor(0xff000000);
        container.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // Example: an area of 2400x1080 with a 1280x768 render gives a scale of min(1.875,
        // 1.40625) = 1.40625, so the view becomes 1800x1080 and CENTER gravity letterboxes it
        // horizontally.
        container.addOnLayoutChangeListener((view,left,top,right,bottom,oldLeft,oldTop,oldRight,oldBottom)->{
          int availableWidth=right-left,availableHeight=bottom-top;
          if(availableWidth<=0||availableHeight<=0)return;
          // Fit the fixed-size surface into the available area while keeping its aspect ratio.
          float scale=Math.min(availableWidth/(float)renderWidth,availableHeight/(float)renderHeight);
          int scaledWidth=Math.round(renderWidth*scale),scaledHeight=Math.round(renderHeight*scale);
          FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)surface.getLayoutParams();
          // Layout params are updated only on a real change, so that setLayoutParams does not
          // trigger endless layout passes.
          if(params.width!=scaledWidth||params.height!=scaledHeight){
            params.width=scaledWidth;params.height=scaledHeight;surface.setLayoutParams(params);
          }
        });
        // Probe mode gets no controls or gestures, so its touches take the plain cursor path in
        // touch().
        if(!"probe".equals(mode)){controls = new GameControls(this, container, this::openLauncher, this::gameBack);controls.setVisible(config.basicTouch);setupMobileInput();}
        setContentView(container);
      }
      surface.requestFocus();
    } catch (Throwable failure) { showFailure(failure); }
  }

  /**
   * Takes the storage lock before the first launch, attaches the native surface and starts the JVM
   * thread only once per process. Launcher mode then allocates a 4-byte-per-pixel buffer, which is
   * 3,932,160 bytes at 1280x768.
   */
  @Override public void surfaceCreated(SurfaceHolder holder) {
    AnalysisRuntime.event("surface","state","created");Log.i("IxnedexLifecycle","surfaceCreated begin; vmStarted="+started);
    try {
      if(!started&&runningStorageLock==null)runningStorageLock=GameStorageLock.acquire(new File(getFilesDir(),"game-storage.lock"));
      GLFW.nativeSurfaceCreated(holder.getSurface());
      attachedSurface = holder;surfaceReady = true; applySurfaceFrameRate();
      JREUtils.configureRenderspecDisplay(renderWidth, renderHeight, displayRefreshRate);
      if (!started) {
        // Recorded before the thread starts, so an instance recreated later restores this exact
        // config and mode.
        runningConfig=config;runningMode=mode;
        new Thread(new JvmLaunchTask(getApplicationContext(), config, external, game, core, runtime, jars,
          runtimeDisplayRefreshRate, mode, STATE_SESSION), "Ixnedex JVM").start();
        // Set after start() returns; if anything above throws first, the catch block releases the
        // lock because started is still false.
        started = true;
      }
      if ("launcher".equals(mode)) {
        awtPixels=ByteBuffer.allocateDirect(renderWidth*renderHeight*4).order(ByteOrder.nativeOrder());
        awtBitmap=Bitmap.createBitmap(renderWidth,renderHeight,Bitmap.Config.ARGB_8888);
        if(foreground)ui.post(awtFrame);
      }
      Log.i("IxnedexLifecycle","surfaceCreated complete");
    } catch (Throwable failure) {
      if(!started&&runningStorageLock!=null){try{runningStorageLock.close();}catch(IOException ignored){}runningStorageLock=null;}
      showFailure(failure);
    }
  }

  @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // The size is fixed by setFixedSize, so this only tells the native side about changes to its
    // own current holder.
    if (surfaceReady && attachedSurface == holder) GLFW.nativeSurfaceUpdated();
  }

  @Override public void surfaceDestroyed(SurfaceHolder holder) {
    AnalysisRuntime.event("surface","state","destroyed");Log.i("IxnedexLifecycle","surfaceDestroyed begin");
    // Held input is released first, then the AWT loop stops and its bitmap is recycled;
    // surfaceCreated allocates new buffers.
    releaseInputs(); surfaceReady = false; ui.removeCallbacks(awtFrame);
    if(awtOverlay!=null)awtOverlay.setImageDrawable(null);
    if(awtBitmap!=null){awtBitmap.recycle();awtBitmap=null;} awtPixels=null;
    if (attachedSurface == holder) {
      attachedSurface = null;
      GLFW.nativeSurfaceDestroyed();
    }
    Log.i("IxnedexLifecycle","surfaceDestroyed complete");
  }

  /**
   * Requests runtimeTargetFps from the surface on Android 11 and later, or through the window's
   * preferred refresh rate before that, then re-reads the display rate in case the mode changed.
   * Errors are only logged.
   */
  private void applySurfaceFrameRate() {
    if (surface == null || !surfaceReady) return;
    try {
      Surface target = surface.getHolder().getSurface();
      if (!target.isValid()) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // ONLY_IF_SEAMLESS lets the system honour the rate only when it can switch without a
        // visible mode change.
        target.setFrameRate(runtimeTargetFps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        target.setFrameRate(runtimeTargetFps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
      } else {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.preferredRefreshRate = runtimeTargetFps;
        getWindow().setAttributes(params);
      }
      float refresh = getWindowManager().getDefaultDisplay().getRefreshRate();
      displayRefreshRate = Math.max(30, Math.round(refresh));
      runtimeDisplayRefreshRate.set(displayRefreshRate);
    } catch (RuntimeException ignored) {
      Log.w("IxnedexPort", "Display frame-rate preference unavailable");
    }
  }

  /**
   * Coordinates become fractions of the touched view, with Math.max(1, …) guarding a zero size
   * before layout. There are three paths: the AWT mouse, the gesture recogniser, and a plain
   * left-button cursor. Every event is consumed, including those arriving before the surface is
   * ready.
   */
  private boolean touch(View view, MotionEvent event) {
    if (!surfaceReady) return true;
    double x = event.getX() / Math.max(1, view.getWidth()), y = event.getY() / Math.max(1, view.getHeight());
    if (showingAwt) {
      // Example: x = 0.5 on a 1280-wide render gives AWT position 640.
      AWTInputBridge.sendMousePos((int) (x * renderWidth), (int) (y * renderHeight));
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) AWTInputBridge.sendMousePress(1024, true);
      if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) AWTInputBridge.sendMousePress(1024, false);
      return true;
    }
    if (gestures != null) {
      int action = event.getActionMasked();
      for (int index = 0; index < event.getPointerCount(); index++) gestures.pointerPosition(event.getPointerId(index), event.getX(index), event.getY(index));
      if (action == MotionEvent.ACTION_DOWN) {
        touchPointer = event.getPointerId(0); pinchSecond = -1; pinchFirst = -1;
        // A target cursor hold is requested at touch down only in PILOT mode, and it is
        // re-evaluated when the finger lifts.
        cameraCommands.targetCursorHold(controls.getGestureMode() == TouchGestureState.Mode.PILOT);
        uiCommands.beginGesture(x, y);
        touchMapToken = sceneState.mapToken; touchScrollToken = sceneState.scrollToken;
        touchScrollRegion = sceneState.scrollAt(x, y);
        // On map pickers and refit, a touch on the map belongs to the map rather than a scroll region.
        if (("MAP_PICKER".equals(sceneState.gestureMode) || "REFIT".equals(sceneState.gestureMode)) && sceneState.isMapPoint(x, y)) touchScrollRegion = null;
        ui.removeCallbacks(surfaceHold);
        // The down is marked as a map touch, and a captured scroll region passes its axes along;
        // with no region the axes are 0.
        gestures.down(touchPointer, event.getX(), event.getY(), event.getEventTime(), sceneState.isMapPoint(x, y),
          touchScrollRegion == null ? 0 : touchScrollRegion.axes, touchScrollRegion != null);
        long holdDelay = gestures.holdDelayMillis();
        if (holdDelay > 0) ui.postDelayed(surfaceHold, holdDelay);
      } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
        ui.removeCallbacks(surfaceHold);
        cameraCommands.targetCursorHold(false);
        pinchFirst = event.getPointerId(0); pinchSecond = event.getPointerId(1);
        boolean mapPinch = !"MAP_PICKER".equals(sceneState.gestureMode) && !"REFIT".equals(sceneState.gestureMode)
          || sceneState.isMapPoint(event.getX(0) / Math.max(1, view.getWidth()), event.getY(0) / Math.max(1, view.getHeight()))
          && sceneState.isMapPoint(event.getX(1) / Math.max(1, view.getWidth()), event.getY(1) / Math.max(1, view.getHeight()));
        int index = event.getActionIndex();
        gestures.secondPointer(event.getPointerId(index), event.getX(index), event.getY(index),
          pointerDistance(event, 0, 1), event.getEventTime(), mapPinch);
      } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
        // Third and later fingers are reported but do not change the pinch pair.
        gestures.extraPointer();
      } else if (action == MotionEvent.ACTION_MOVE) {
        // Both pinch ids still present means a pinch; otherwise the primary finger moves. If that
        // finger is gone, the gesture is cancelled unless the recogniser holds it until the final
        // up.
        int first = event.findPointerIndex(pinchFirst), second = event.findPointerIndex(pinchSecond);
        if (first >= 0 && second >= 0) {
          TouchGestureState.Mode gestureMode = controls.getGestureMode();
          if (touchScrollRegion == null && (gestureMode == TouchGestureState.Mode.MAP
              || gestureMode == TouchGestureState.Mode.MAP_PICKER
              || gestureMode == TouchGestureState.Mode.REFIT
              || gestureMode == TouchGestureState.Mode.CAMPAIGN
              || gestureMode == TouchGestureState.Mode.TACTICAL)) {
            // Keep the cursor at the pinch midpoint so the zoom centres there.
            GLFW.cursorX = (event.getX(first) + event.getX(second)) * 0.5 / Math.max(1, surface.getWidth());
            GLFW.cursorY = (event.getY(first) + event.getY(second)) * 0.5 / Math.max(1, surface.getHeight());
            GLFW.sendMousePos();
          }
          // The raw finger distance in pixels is passed on, and the recogniser derives the zoom
          // from its change.
          gestures.pinch(pointerDistance(event, first, second));
        } else {
          int index = event.findPointerIndex(touchPointer);
          if (index >= 0) gestures.move(touchPointer, event.getX(index), event.getY(index));
          else if (!gestures.consumesUntilUp()) { gestures.cancel(); cameraCommands.targetCursorHold(false); }
        }
      } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
        ui.removeCallbacks(surfaceHold);
        int index = event.getActionIndex();
        // A final move to the lift point is reported before the up, so the gesture ends where the
        // finger left.
        gestures.move(event.getPointerId(index), event.getX(index), event.getY(index));
        gestures.pointerUp(event.getPointerId(index), action == MotionEvent.ACTION_UP, event.getEventTime());
        // The target cursor hold is re-evaluated only when the last finger lifts or the primary
        // finger does; it stays only while hovering in PILOT mode.
        if (action == MotionEvent.ACTION_UP || event.getPointerId(index) == touchPointer)
          cameraCommands.targetCursorHold(gestures.isHovering() && controls.getGestureMode() == TouchGestureState.Mode.PILOT);
      } else if (action == MotionEvent.ACTION_CANCEL) {
        ui.removeCallbacks(surfaceHold); gestures.cancel(); cameraCommands.targetCursorHold(false);
      }
      return true;
    }
    // The plain path, used in probe mode: the cursor follows the finger, and down or up drive the
    // left button through the controls, or GLFW directly when there are none.
    GLFW.cursorX = x; GLFW.cursorY = y; GLFW.sendMousePos();
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (controls != null) controls.pointerButton(true); else GLFW.sendMouseEvent(0, GLFW_PRESS, 0);
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      if (controls != null) controls.pointerButton(false); else GLFW.sendMouseEvent(0, GLFW_RELEASE, 0);
    }
    return true;
  }

  /**
   * Takes pointer indices, not ids; on POINTER_DOWN indices 0 and 1 are the two fingers.
   */
  private static float pointerDistance(MotionEvent event,int first,int second){
    return (float)Math.hypot(event.getX(first)-event.getX(second),event.getY(first)-event.getY(second));
  }

  /**
   * Wires the controls and gestures to the camera and UI channels. The channels are static,
   * created once and reused by later instances, and they are keyed by this process's session id.
   * The device listener is registered once; then hardware detection runs and polling starts.
   */
  private void setupMobileInput() {
    if(cameraCommands==null)cameraCommands=new CameraCommandChannel(new File(getFilesDir(),"mobile-camera.properties"),STATE_SESSION);
    if(uiCommands==null)uiCommands=new UiCommandChannel(new File(getFilesDir(),"mobile-ui-commands.properties"),STATE_SESSION);
    uiCommands.active(true);
    automaticText=new AutomaticTextInput(this,this::releaseInputs,(text,submit)->uiCommands.send("text",text,"submit",submit));
    controls.setUiAction((type,token,action,value)->uiCommands.send(type,token,action,value));
    controls.setDetectedTextInput(()->{
      if(sceneState.textActive)automaticText.reopen(sceneState);else controls.openTextInput();
    });
    // Gesture callbacks receive pixels; each output divides by the surface size, so GLFW and the
    // channels get fractions from 0 to 1.
    gestures = new TouchGestureState(new TouchGestureState.Output() {
      @Override public void move(float x, float y) {
        GLFW.cursorX = x / Math.max(1, surface.getWidth());
        GLFW.cursorY = y / Math.max(1, surface.getHeight()); GLFW.sendMousePos();
      }
      @Override public void left(boolean down) { controls.pointerButton(down); }
      @Override public void right(boolean down) { controls.pointerButton(1, down); }
      @Override public void click() { controls.clickSurface(); }
      @Override public void rightClick() { controls.rightClickSurface(); }
      @Override public void target(float x, float y) {
        controls.targetSurface(x / Math.max(1, surface.getWidth()), y / Math.max(1, surface.getHeight()));
      }
      @Override public void boxSelectionChanged(boolean armed) { controls.setBoxSelectionArmed(armed); }
      @Override public void hover(float x, float y) {
        move(x, y);
        cameraCommands.targetCursorHold(controls.getGestureMode() == TouchGestureState.Mode.PILOT);
      }
      // Uses the map token captured at touch down; defaultOrder chooses intel rather than
      // navigate, and the point is sent as "x,y" fractions.
      @Override public void mapAction(boolean defaultOrder,float x,float y) {
        uiCommands.send("map",touchMapToken,defaultOrder?"intel":"navigate",
          x/Math.max(1,surface.getWidth())+","+y/Math.max(1,surface.getHeight()));
      }
      @Override public void pan(float x,float y){
        cameraCommands.pan(x/Math.max(1,surface.getWidth()),y/Math.max(1,surface.getHeight()));
      }
      @Override public void endPan(){}
      // The vertical scroll is sent as a fraction of surface height against the scene's current
      // gesture token.
      @Override public void scroll(float dy){
        uiCommands.scroll(sceneState.gestureToken,dy/Math.max(1,surface.getHeight()));
      }
      @Override public void scroll(float x,float y){
        // Dropped when the touch did not start in a scroll region.
        if(touchScrollRegion!=null)uiCommands.scrollRegion(touchScrollToken,touchScrollRegion.id,
          x/Math.max(1,surface.getWidth()),y/Math.max(1,surface.getHeight()));
      }
      @Override public void zoom(double factor) {
        TouchGestureState.Mode mode = controls.getGestureMode();
        // PILOT and OBSERVE zoom the camera smoothly; every other mode asks the game UI to zoom
        // through the current gesture token.
        if (mode == TouchGestureState.Mode.PILOT || mode == TouchGestureState.Mode.OBSERVE) cameraCommands.zoomSmooth(factor);
        else uiCommands.zoom(sceneState.gestureToken,factor);
      }
    }, ViewConfiguration.get(this).getScaledTouchSlop());
    // A control-driven reset cancels the hold timer, the gesture and the cursor hold, and also
    // releases held hardware keys.
    controls.setInputReset(() -> { ui.removeCallbacks(surfaceHold); if (gestures != null) gestures.cancel(); cameraCommands.targetCursorHold(false); releaseHardwareKeys(); });
    controls.setNextShipAction(()->cameraCommands.nextShip());
    controls.setPilotAction((shipId,x,y,fire,zoom)->cameraCommands.pilot(shipId,x,y,fire,zoom));
    controls.setAutoAimAction((enabled,keys)->cameraCommands.autoAim(enabled,keys));
    controls.setFreeLookAction((enabled,touch,pitch,yaw)->cameraCommands.freeLook(enabled,touch,pitch,yaw));
    controls.setCameraStyleAction(centered->cameraCommands.cameraCentered(centered));
    controls.setCameraReturnAction(auto->cameraCommands.cameraAutoReturn(auto),()->cameraCommands.recenter());
    controls.setBoxSelectionAction(armed -> gestures.armBoxSelection(armed));
    // Registered once per instance, with callbacks on the UI handler, and unregistered in
    // onDestroy.
    if(inputManager==null){inputManager=(InputManager)getSystemService(INPUT_SERVICE);if(inputManager!=null)inputManager.registerInputDeviceListener(deviceListener,ui);}
    refreshHardwareInput();
    startStateReader();
  }

  private void stopStateReader() {
    // The generation is bumped before shutdown, so ticks already running and UI tasks already
    // posted see the mismatch and do nothing.
    readerGeneration++;
    if(stateReader!=null){stateReader.shutdownNow();stateReader=null;}
  }

  private void startStateReader() {
    // Needs the foreground and existing controls, and does nothing if a reader is already running.
    if(!foreground||controls==null||stateReader!=null)return;
    int generation=++readerGeneration;
    stateReader=Executors.newSingleThreadScheduledExecutor(task->{
      Thread thread=new Thread(task,"Mobile game state");thread.setDaemon(true);return thread;
    });
    // Runs immediately, then 200 ms after each previous run ends. A Throwable rethrown from a tick
    // stops all later runs of this schedule.
    stateReader.scheduleWithFixedDelay(()->{
      if(!foreground||stopped||generation!=readerGeneration||!stateUiPending.compareAndSet(false,true))return;
      try{
        // A missing or unparsable state file leaves the unknown and empty snapshots, and those are
        // still pushed to the UI.
        CombatSnapshot parsed=CombatSnapshot.unknown();SceneSnapshot scene=SceneSnapshot.empty();
        try(FileInputStream input=new FileInputStream(new File(getFilesDir(),"mobile-state.properties"))){
          Properties properties=new Properties();properties.load(input);
          parsed=CombatSnapshot.read(properties,STATE_SESSION,System.currentTimeMillis());
          scene=SceneSnapshot.read(properties,STATE_SESSION,System.currentTimeMillis());
        }catch(Exception ignored){}
        final CombatSnapshot snapshot=parsed;
        final SceneSnapshot sceneSnapshot=scene;
        // When post fails, the pending flag is cleared here, because the finally block will never
        // run.
        if(!ui.post(()->{
          try{
        // Checked again on the UI thread, since the activity may have paused, stopped or lost its
        // surface after the poll.
        if(stopped||!foreground||generation!=readerGeneration||controls==null||!surfaceReady)return;
        gameState=snapshot;controls.setGameState(snapshot);sceneState=sceneSnapshot;controls.setSceneState(sceneSnapshot);
        // The layout editor opens at most once per request, after the first valid scene and never
        // in AWT mode; in hardware mode the request is dropped with a toast.
        if(requestedLayoutEditor&&sceneSnapshot.valid&&!showingAwt){
          requestedLayoutEditor=false;
          if(hardwareMode)Toast.makeText(this,"请先断开键鼠，再编辑触控布局。",Toast.LENGTH_LONG).show();
          else controls.openLayoutEditor();
            }
        // Acknowledges the scene's ack so the UI channel knows which commands the game has already
        // seen.
        uiCommands.acknowledge(sceneSnapshot.ack);
        // Automatic text input is updated only in touch mode, outside AWT, when custom buttons are
        // not being edited, and while the window has focus or the text input is already active.
        if(sceneSnapshot.valid&&!hardwareMode&&!showingAwt&&!controls.isEditingCustomButtons()&&(hasWindowFocus()||automaticText.isActive()))automaticText.update(sceneSnapshot);
        // Camera commands are active only in touch mode with focus, and only when the snapshot is
        // known, in combat, and no interface is open.
        gestures.mode(controls.getGestureMode()); boolean cameraActive=!hardwareMode&&hasWindowFocus()&&snapshot.known&&snapshot.combat&&!snapshot.interfaceOpen;
        cameraCommands.activate(cameraActive,snapshot.battleId);
          }finally{stateUiPending.set(false);}
        }))stateUiPending.set(false);
      }catch(OutOfMemoryError ignored){
        // Drop this poll and try again on the next tick.
        stateUiPending.set(false);
      }catch(Throwable failure){stateUiPending.set(false);throw failure;}
    },0,200,TimeUnit.MILLISECONDS);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    // While any text input is active, keys go through normal dispatch so the text field receives
    // them.
    if((automaticText!=null&&automaticText.isActive())||(controls!=null&&controls.isTextInputActive()))return super.dispatchKeyEvent(event);
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      // Back generated by a mouse button is swallowed.
      if(event.isFromSource(InputDevice.SOURCE_MOUSE))return true;
      // Back acts on key-up, and the matching down is consumed so it triggers only once.
      if (event.getAction() == KeyEvent.ACTION_UP) gameBack();
      return true;
    }
    // In AWT mode only key-downs are forwarded: Enter, Delete, Tab and Space are sent with their
    // character and code, any key with a Unicode character goes as that character, and the rest
    // fall through to super.
    if (surfaceReady && showingAwt && event.getAction() == KeyEvent.ACTION_DOWN) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) { AWTInputBridge.sendKey('\n', 10); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) { AWTInputBridge.sendKey('\b', 8); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) { AWTInputBridge.sendKey('\t', 9); return true; }
      if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) { AWTInputBridge.sendKey(' ', 32); return true; }
      int character = event.getUnicodeChar(); if (character != 0) { AWTInputBridge.sendChar((char) character); return true; }
    }
    // Volume keys are left to the system; every other key goes to GLFW as a raw key event.
    if (surfaceReady && !showingAwt && event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_UP
        && event.getKeyCode()!=KeyEvent.KEYCODE_VOLUME_DOWN) {
      // During a driving transition presses are swallowed, but releases still pass so no key stays
      // stuck down.
      if(controls!=null&&controls.isDrivingTransition()&&event.getAction()==KeyEvent.ACTION_DOWN)return true;
      if(event.getAction()==KeyEvent.ACTION_DOWN)hardwareKeys.put(event.getKeyCode(),true);
      else hardwareKeys.delete(event.getKeyCode());
      hardwareModifiers=HardwareInputState.modifiers(event.isShiftPressed(),event.isCtrlPressed(),event.isAltPressed(),event.isMetaPressed());
      // A repeated down, with a repeat count above 0, becomes GLFW_REPEAT.
      GLFW.sendRawKeyEvent(event.getKeyCode(),event.getAction()==KeyEvent.ACTION_DOWN?
        (event.getRepeatCount()>0?GLFW_REPEAT:GLFW_PRESS):GLFW_RELEASE,hardwareModifiers,(char)event.getUnicodeChar());
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Hardware mode is on when any device passes HardwareInputState.peripheral; isEnabled is queried
   * only on API 27 and later, and isExternal only on API 29 and later. On a change, inputs are
   * released, the controls switch, automatic text closes and a toast announces the mode.
   */
  private void refreshHardwareInput(){
    if(controls==null)return;
    boolean hardware=false;
    for(int id:InputDevice.getDeviceIds()){
      InputDevice device=InputDevice.getDevice(id);
      if(device!=null)hardware|=HardwareInputState.peripheral(
        device.isVirtual(),Build.VERSION.SDK_INT<Build.VERSION_CODES.O_MR1||device.isEnabled(),
        Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q,Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&device.isExternal(),
        device.supportsSource(InputDevice.SOURCE_KEYBOARD)&&device.getKeyboardType()==InputDevice.KEYBOARD_TYPE_ALPHABETIC,
        device.supportsSource(InputDevice.SOURCE_MOUSE)||device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE),
        device.supportsSource(InputDevice.SOURCE_GAMEPAD)||device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }
    if(hardwareMode==hardware)return;
    releaseInputs();hardwareMode=hardware;controls.setHardwareMode(hardware);
    if(automaticText!=null)automaticText.close();
    Toast.makeText(this,hardware?"检测到键盘 / 鼠标，已隐藏触控 UI，使用原生键鼠输入":"键鼠已断开，已恢复触控布局",Toast.LENGTH_LONG).show();
  }

  private boolean nativeMouse(MotionEvent event){
    // Returns false, so normal dispatch handles the event, when not ready, not focused, during
    // text input, or when the source is not a mouse.
    if(!surfaceReady||surface==null||!foreground||!hasWindowFocus()||(automaticText!=null&&automaticText.isActive())||(controls!=null&&controls.isTextInputActive()))return false;
    if(!event.isFromSource(InputDevice.SOURCE_MOUSE)&&!event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE))return false;
    int action=event.getActionMasked();int[]location=new int[2];surface.getLocationOnScreen(location);
    double x=(event.getRawX()-location[0])/Math.max(1,surface.getWidth()),y=(event.getRawY()-location[1])/Math.max(1,surface.getHeight());
    // Relative mice report deltas; with the cursor at 0.5 and a delta of 128 on a 1280-wide
    // surface, x becomes 0.6. Absolute positions use screen coordinates minus the surface's
    // location on screen.
    if(event.isFromSource(InputDevice.SOURCE_MOUSE_RELATIVE)){x=GLFW.cursorX+event.getX()/Math.max(1,surface.getWidth());y=GLFW.cursorY+event.getY()/Math.max(1,surface.getHeight());}
    x=Math.max(0,Math.min(1,x));y=Math.max(0,Math.min(1,y));
    if(showingAwt)AWTInputBridge.sendMousePos((int)(x*renderWidth),(int)(y*renderHeight));
    else{GLFW.cursorX=x;GLFW.cursorY=y;GLFW.sendMousePos();}
    hardwareModifiers=HardwareInputState.modifiers((event.getMetaState()&KeyEvent.META_SHIFT_ON)!=0,(event.getMetaState()&KeyEvent.META_CTRL_ON)!=0,(event.getMetaState()&KeyEvent.META_ALT_ON)!=0,(event.getMetaState()&KeyEvent.META_META_ON)!=0);
    // A cancel passes button state 0, which releases every held button.
    hardwareMouse.buttons(action==MotionEvent.ACTION_CANCEL?0:event.getButtonState());
    // Wheel events go to GLFW only; AWT mode ignores them.
    if(action==MotionEvent.ACTION_SCROLL&&!showingAwt)GLFW.sendScrollEvent(event.getAxisValue(MotionEvent.AXIS_HSCROLL),event.getAxisValue(MotionEvent.AXIS_VSCROLL));
    return true;
  }

  @Override public boolean dispatchGenericMotionEvent(MotionEvent event){return nativeMouse(event)||super.dispatchGenericMotionEvent(event);}

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // 悬停只在一次接触开始时清除。
    if(gestures!=null&&gestures.isHovering()&&(event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN)){
      gestures.clearHover(); if(cameraCommands!=null)cameraCommands.targetCursorHold(false);
    }
    // nativeMouse runs before the views, so mouse events arriving as touches never reach the touch
    // listener.
    return nativeMouse(event)||super.dispatchTouchEvent(event);
  }

  /**
   * Brings an existing launcher to the front; this activity finishes only before the VM starts, so
   * a running game stays alive behind it.
   */
  private void openLauncher(){releaseInputs();Intent launcher=new Intent(this,LauncherActivity.class);launcher.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);startActivity(launcher);if(!started)finish();}

  private void gameBack() {
    // An open controls editor handles Back first.
    if (controls != null && controls.handleEditorBack()) return;
    // In the game, Back becomes an Escape press and release; in AWT mode or without a surface it
    // opens the launcher.
    if (surfaceReady && !showingAwt) {
      GLFW.sendKeyEvent(GLFW_KEY_ESCAPE, GLFW_PRESS, 0);
      GLFW.sendKeyEvent(GLFW_KEY_ESCAPE, GLFW_RELEASE, 0);
    } else openLauncher();
  }

  @Override public void onBackPressed() { gameBack(); }

  /**
   * Cancels the hold timer and the gesture, deactivates camera commands, releases control buttons,
   * then releases hardware keys and mouse buttons.
   */
  private void releaseInputs() {
    ui.removeCallbacks(surfaceHold);
    if (gestures != null) gestures.cancel();
    if(cameraCommands!=null)cameraCommands.activate(false);
    if (controls != null) controls.releaseAll();
    releaseHardwareKeys();
  }
  private void releaseHardwareKeys(){
    // Mouse buttons and modifiers are reset before each recorded key gets its GLFW release.
    hardwareMouse.release();hardwareModifiers=0;
    for(int index=0;index<hardwareKeys.size();index++)GLFW.sendRawKeyEvent(hardwareKeys.keyAt(index),GLFW_RELEASE,0,(char)0);
    hardwareKeys.clear();
  }

  /**
   * Stops the license prompt, the state polling and the AWT loop; tells the supervisor and the UI
   * channel that the app is in the background; suspends automatic text; then releases all held
   * input.
   */
  @Override protected void onPause() { Log.i("IxnedexLifecycle","onPause begin"); if(licensePrompt!=null)licensePrompt.stop();foreground=false;stopStateReader(); ui.removeCallbacks(awtFrame); if(controls!=null)controls.closeCargoSplit();if(runtimeSupervisor!=null)runtimeSupervisor.foreground(false);if(uiCommands!=null)uiCommands.active(false);if(automaticText!=null)automaticText.suspend();releaseInputs(); super.onPause(); Log.i("IxnedexLifecycle","onPause complete"); }
  /**
   * Restarts polling, re-checks hardware and resumes automatic text only in touch mode; restarts
   * the license prompt, supervisor foreground state, the AWT loop and the UI channel.
   */
  @Override protected void onResume() { Log.i("IxnedexLifecycle","onResume begin"); super.onResume(); foreground=true;startStateReader();refreshHardwareInput();if(automaticText!=null&&(controls==null||!controls.hardwareMode()))automaticText.resume();if(licensePrompt!=null)licensePrompt.start();if(runtimeSupervisor!=null)runtimeSupervisor.foreground(true); if(surfaceReady&&showingAwt){ui.removeCallbacks(awtFrame);ui.post(awtFrame);}if(uiCommands!=null)uiCommands.active(true); Log.i("IxnedexLifecycle","onResume complete"); }
  /**
   * Held keys and touches are released on focus loss, because their up events would go to another
   * window.
   */
  @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if(!focus) releaseInputs(); }
  /**
   * Stores the new intent and re-reads edit_controls; with a VM already running, the other new
   * settings are not applied.
   */
  @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);
    requestedLayoutEditor=intent.getBooleanExtra("edit_controls",false);
    if(started)Toast.makeText(this,"已返回正在运行的游戏；新参数在保存并关闭游戏后生效。",Toast.LENGTH_LONG).show();}
  @Override public void onTrimMemory(int level){super.onTrimMemory(level);if(runtimeSupervisor!=null)runtimeSupervisor.trimMemory(level);}


  /**
   * Everything is torn down and stopped is set before inputs are released. When the activity is
   * finishing after the VM started, the process is killed, so the static started flag and its lock
   * reset for the next launch.
   */
  @Override protected void onDestroy() {
    if(inputManager!=null)inputManager.unregisterInputDeviceListener(deviceListener);
    if(licensePrompt!=null)licensePrompt.stop();stopStateReader();if(runtimeSupervisor!=null)runtimeSupervisor.close();
    if(automaticText!=null)automaticText.close();if(controls!=null)controls.close();stopped = true; releaseInputs(); ui.removeCallbacks(awtFrame); super.onDestroy();
    if(isFinishing()&&started){
      AnalysisRuntime.finishingGame();
      Process.killProcess(Process.myPid());
    }
  }
}
