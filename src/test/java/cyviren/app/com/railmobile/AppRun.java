package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendStub;

/**
 * Shared steps of the tests: the backend stand-in on this machine, a clean app state, waiting for
 * the replies, and the way from the launcher to the main menu.
 */
final class AppRun {
    static final String AGENT = "711111111";
    static final String AGENT_PASSWORD = "1234";

    private AppRun() {
    }

    /** Starts a fresh stand-in, points SecVar.baseurl at it and clears what a run leaves behind. */
    static BackendStub startBackend() throws Exception {
        BackendStub backend = BackendStub.start();
        SecVar.baseurl = backend.baseUrl();
        SecVar.enk1 = "by";
        SecVar.syskey2 = "01";
        SecVar.tokenString = null;
        SecVar.islogin = 0;
        SecVar.verified = 0;
        SecVar.balance = 0.0;
        SecVar.username = "";
        SecVar.useraccount = "";
        SecVar.userpass = "";
        SecVar.tempvar = "";
        SecVar.mobpol = "0000000000000000";
        Field balload = MainActivity.class.getDeclaredField("balload");
        balload.setAccessible(true);
        balload.setInt(null, 0);
        return backend;
    }

    /** Runs the main looper until the condition holds, letting the app's threads reply. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 6000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the app did not get there");
    }

    /** The activity that the given one started next, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The launcher: the splash gets its device key, and after 4 s opens the log-in screen. */
    static Main2Activity start() throws InterruptedException {
        MainSplash splash = Robolectric.buildActivity(MainSplash.class).setup().get();
        waitFor(() -> !"01".equals(SecVar.syskey2));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return next(splash, Main2Activity.class);
    }

    /** Types the account and password and presses log-in; returns once a reply is shown. */
    static void typeLogin(Main2Activity login, String account, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.txtaccount)).setText(account);
        ((EditText) login.findViewById(R.id.txtpassword)).setText(password);
        login.findViewById(R.id.cmdlogin).performClick();
        waitFor(() -> login.findViewById(R.id.cmdlogin).isEnabled());
    }

    /** From the launcher to the main menu with the seeded agent, its balance loaded. */
    static MainActivity logIn() throws InterruptedException {
        Main2Activity login = start();
        typeLogin(login, AGENT, AGENT_PASSWORD);
        MainActivity main = next(login, MainActivity.class);
        waitFor(() -> SecVar.balance > 0);
        return main;
    }

    /**
     * Answers the next yes/no dialog (showmsg) with the given button, or with back for 0. showmsg
     * waits in a nested Looper.loop() that only an exception thrown by its handler ends.
     * Robolectric's paused main looper instead parks in LooperControlService.crashed(); a short
     * thread waits for that, clears the exception, puts the service back in its state and wakes
     * it, so Looper.loop() returns.
     */
    @SuppressWarnings("unchecked")
    static void answerNext(int button) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (button == 0) ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
            else ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            Object control = ReflectionHelpers.getField(shadowOf(Looper.getMainLooper()), "looperControlService");
            Object state = ReflectionHelpers.getField(control, "state");
            Thread release = new Thread(() -> {
                for (int i = 0; !(boolean) ReflectionHelpers.callInstanceMethod(control, "isCrashed"); i++) {
                    if (i == 100_000) {
                        return;
                    }
                    LockSupport.parkNanos(100_000);
                }
                ReflectionHelpers.callInstanceMethod(shadowOf(Looper.getMainLooper().getQueue()), "setUncaughtException",
                        ReflectionHelpers.ClassParameter.from(Throwable.class, null));
                synchronized (ReflectionHelpers.getField(control, "lock")) {
                    ReflectionHelpers.setField(control, "state", state);
                }
                ((Collection<Object>) ReflectionHelpers.getField(control, "controlQueue")).add(ReflectionHelpers
                        .callConstructor(ReflectionHelpers.loadClass(AppRun.class.getClassLoader(),
                                "org.robolectric.shadows.LooperControlService$EmptyCancelableFuture")));
            });
            release.setDaemon(true);
            release.start();
        });
    }

    static String text(AppCompatActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
