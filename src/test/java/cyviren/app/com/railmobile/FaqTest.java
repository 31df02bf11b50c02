/*
 * Checks that each of the seven FAQ buttons starts its own help activity. buttons and screens are
 * matched by index. After checking the started intent's class, the test builds that activity from
 * the same intent, so a setup that throws fails the test.
 */
package cyviren.app.com.railmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    @Test
    public void eachButtonOpensItsHelpScreen() {
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        int[] buttons = {R.id.cmdRegistration, R.id.cmdChangPassword, R.id.cmdMonyPulling,
                R.id.cmdRequestAboutRaseed, R.id.cmdRequestAboutTransfer, R.id.cmdRequserAboutSaqef,
                R.id.cmdSadadReprots};
        List<Class<? extends Activity>> screens = List.of(Registration.class, ChangPassword.class, MonyPulling.class,
                RequestAboutRaseed.class, RequestAboutTransfer.class, RequserAboutSaqef.class,
                SadadReprots.class);
        for (int i = 0; i < buttons.length; i++) {
            faq.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(faq).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), started.getComponent().getClassName());
            // Running setup on each help screen checks that it can be created from the intent FAQ
            // sent.
            Robolectric.buildActivity(screens.get(i), started).setup();
        }
    }
}
