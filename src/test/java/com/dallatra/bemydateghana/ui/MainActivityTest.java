/*
 * Checks under Robolectric that the launch intent opens MainActivity and that clicking the first
 * three children of its root layout, in turn, starts the three tap2paypdtn activities in the order
 * of the screens array.
 */
package com.dallatra.bemydateghana.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.dallatra.bemydateghana.tap2paypdtnActivityGhNew2;
import com.dallatra.bemydateghana.tap2paypdtnActivityVIPExtendGhNew2;
import com.dallatra.bemydateghana.tap2paypdtnActivityVIPGhNew2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLauncherOpensTheHomeScreenWhichOpensEachPaymentScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup buttons = home.findViewById(android.R.id.content);
        // The content frame wraps the layout set by the activity, so child 0 is that layout's
        // root, and the buttons must be its first three children.
        buttons = (ViewGroup) buttons.getChildAt(0);
        Class<?>[] screens = {tap2paypdtnActivityGhNew2.class, tap2paypdtnActivityVIPGhNew2.class, tap2paypdtnActivityVIPExtendGhNew2.class};
        for (int i = 0; i < screens.length; i++) {
            buttons.getChildAt(i).performClick();
            // getNextStartedActivity removes the start it returns, so each click is checked only
            // against the start it caused.
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
