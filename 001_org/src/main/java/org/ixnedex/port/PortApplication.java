package org.ixnedex.port;

import android.app.Application;

public final class PortApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    // Throwable is caught, so even Errors here do not stop the app from starting.
    try {
      AnalysisRuntime.start(this);
    } catch (Throwable ignored) {
      // Startup failures here are deliberately ignored.
    }
  }
}
