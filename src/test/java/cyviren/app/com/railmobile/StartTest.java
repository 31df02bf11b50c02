/*
 * Checks start-up through MainSplash: the version label, getting and storing the device key in the
 * Login preferences, and the timed hand-over to the log-in screen. It also checks that a stored
 * key is reused, and that every layout file in the app's resources inflates.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AgainstBackend {
    @Test
    public void splashShowsVersionStoresDeviceKeyAndOpensLogIn() throws Exception {
        MainSplash splash = Robolectric.buildActivity(MainSplash.class).setup().get();
        assertTrue(AppRun.text(splash, R.id.tv_version_no).endsWith("3.0.4"));
        // The key counts as received once SecVar.syskey2 no longer holds "01"; it must then equal
        // the value stored under syskey2.
        AppRun.waitFor(() -> !"01".equals(SecVar.syskey2));
        assertEquals(SecVar.syskey2, RuntimeEnvironment.getApplication()
                .getSharedPreferences("Login", Context.MODE_PRIVATE).getString("syskey2", ""));

        // Nothing is started after 3 seconds but the log-in screen is started after 4, so the
        // splash delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.next(splash, Main2Activity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        MainSplash activity = Robolectric.buildActivity(MainSplash.class).setup().get();
        // The path is relative to the working directory. Each file name loses its .xml suffix so
        // the layout id can be looked up by name.
        for (String file : new java.io.File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            int id = activity.getResources().getIdentifier(name, "layout", activity.getPackageName());
            assertNotNull(name, LayoutInflater.from(activity).inflate(id, null));
        }
    }

    @Test
    public void storedDeviceKeyIsNotAskedForAgain() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE)
                .edit().putString("syskey2", "ABC").commit();
        Robolectric.buildActivity(MainSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored key must be kept, not replaced by a newly requested one.
        assertEquals("ABC", SecVar.syskey2);
    }
}
