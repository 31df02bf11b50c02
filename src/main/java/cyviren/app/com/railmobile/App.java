package cyviren.app.com.railmobile;

import androidx.multidex.MultiDexApplication;

/**
 * Inherits multidex setup; onCreate adds nothing beyond the parent's.
 */
public class App extends MultiDexApplication {
  @Override
  public void onCreate() {
    super.onCreate();
  }
}
