/*
 * Drives the notifications screen and the push service inside Robolectric. openWith writes a JSON
 * root through an offline Firebase client, logs in, and opens the screen from the drawer menu.
 * Each screen test then checks what that value produces: list rows, or a toast with the progress
 * bar hidden. The last two tests check that a destroyed screen stops receiving updates, and that
 * only a push carrying a notification body posts a system notification, which opens MainActivity.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AgainstBackend {
    @Test
    public void writtenNotificationsAreShownAsRows() throws Exception {
        // The root holds two entries, so the list should show exactly two rows, in the order they
        // were written.
        Notification_Act screen = openWith("{\"Notifications\":[{\"Content\":\"خصم 10%\",\"Date\":\"2024-05-01\"},"
                + "{\"Content\":\"صيانة\",\"Date\":\"2024-05-02\"}]}");
        ListView list = screen.findViewById(R.id.list_notification);
        // The adapter is only set once the written value reaches the screen, so the rows cannot be
        // read before this point.
        AppRun.waitFor(() -> list.getAdapter() != null);
        // Robolectric does not lay out list rows on its own; populateItems makes getChildCount and
        // getChildAt reflect the adapter's items.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("خصم 10%", ((TextView) first.findViewById(R.id.tv_content)).getText().toString());
        assertEquals("2024-05-02", ((TextView) second.findViewById(R.id.tv_date)).getText().toString());
        // Only the first row is expected to carry the colorPrimaryDark background; the second row
        // has no background drawable at all.
        assertEquals(screen.getColor(R.color.colorPrimaryDark), ((ColorDrawable) first.getBackground()).getColor());
        assertNull(second.getBackground());
        // The loading bar must be hidden once the rows are shown.
        assertEquals(View.GONE, screen.findViewById(R.id.notifi_Bar).getVisibility());
    }

    @Test
    public void emptyArraySaysThereAreNoNewNotifications() throws Exception {
        Notification_Act screen = openWith("{\"Notifications\":[]}");
        AppRun.waitFor(() -> screen.findViewById(R.id.notifi_Bar).getVisibility() == View.GONE);
        assertEquals("لا توجد إشعارات جديدة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyDatabaseSaysThereAreNoNewNotifications() throws Exception {
        // Writing null clears the root, so the screen sees no value at all, as opposed to an empty
        // array; both cases must give the same toast.
        Notification_Act screen = openWith(null);
        AppRun.waitFor(() -> screen.findViewById(R.id.notifi_Bar).getVisibility() == View.GONE);
        assertEquals("لا توجد إشعارات جديدة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedScreenNoLongerListens() throws Exception {
        // The empty root is written before the first screen is built, so that screen finishes
        // loading and hides its bar before it is destroyed.
        write("{\"Notifications\":[]}");
        ActivityController<Notification_Act> closed = Robolectric.buildActivity(Notification_Act.class).setup();
        AppRun.waitFor(() -> closed.get().findViewById(R.id.notifi_Bar).getVisibility() == View.GONE);
        closed.pause().stop().destroy();
        ListView list = openWith("{\"Notifications\":[{\"Content\":\"صيانة\",\"Date\":\"2024-05-02\"}]}")
                .findViewById(R.id.list_notification);
        AppRun.waitFor(() -> list.getAdapter() != null);
        // The second write reaches the new screen. The destroyed screen's list stays without an
        // adapter, which shows it stopped listening.
        assertNull(((ListView) closed.get().findViewById(R.id.list_notification)).getAdapter());
    }

    @Test
    public void pushWithBodyPostsNotificationThatOpensMainMenu() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        Bundle message = new Bundle();
        message.putString("from", "123456789");
        message.putString("offer", "1");
        // This bundle has only data keys and no notification payload, so nothing may be posted.
        service.onMessageReceived(new RemoteMessage(message));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        // The gcm.n.e flag and the gcm.notification.body key give the same bundle a notification
        // payload with this body.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.notification.body", "تم تحديث الباقات");
        service.onMessageReceived(new RemoteMessage(message));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("تم تحديث الباقات", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's content intent must target MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The database cannot be had here: its client is kept offline and the root value is written
     * through it, as the publisher would; then the screen is opened from the drawer.
     */
    private static Notification_Act openWith(String root) throws InterruptedException {
        write(root);
        // The value is written before logging in, so it is already held by the offline client when
        // the screen attaches its listener.
        MainActivity main = AppRun.logIn();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.mnunotification, 0);
        return AppRun.next(main, Notification_Act.class);
    }

    private static void write(String root) {
        Firebase database = new Firebase("https://project-placeholder.firebaseio.com/");
        // Going offline keeps setValue local to this client, so listeners in the app see the
        // written value without any server.
        Firebase.goOffline();
        database.setValue(root);
    }
}
