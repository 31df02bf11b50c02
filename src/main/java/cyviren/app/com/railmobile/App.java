package cyviren.app.com.railmobile;

import androidx.multidex.MultiDexApplication;

import com.firebase.client.Firebase;

/**
 * Inherits multidex setup; onCreate also gives the Firebase client the app's context.
 */
public class App extends MultiDexApplication {
  @Override
  public void onCreate() {
    super.onCreate();
    Firebase.setAndroidContext(this);
  }
}
