/*
 * Walks through the app from its start: it starts GatewayServer, launches MainActivity from the
 * package's launch intent, clicks each home button in turn and builds the activity that each click
 * started. Its only assertion is that each PNG encodes, so it fails on content only if a screen
 * throws during setup or drawing. The names are matched to MainActivity's buttons by index, so
 * they must follow the order in which MainActivity adds them.
 */
package com.dallatra.bemydateghana;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dallatra.bemydateghana.ui.MainActivity;

import gateway.GatewayServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The app's start (mvn -B test -Dtest=StartApp): the gateway stand-in, the launcher's MainActivity, each payment
// screen opened from its button; a PNG of each screen goes to target/screens/.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        GatewayServer.start(RuntimeEnvironment.getApplication().getString(R.string.gateway_url));
        // Starting from the launch intent runs the launcher entry that the manifest declares, not
        // just a chosen class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shot(home, "main");
        // The content frame's first child is the LinearLayout that MainActivity passes to
        // setContentView.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        String[] names = {"registration_fee", "vip_subscription", "vip_extension"};
        for (int i = 0; i < names.length; i++) {
            buttons.getChildAt(i).performClick();
            // Robolectric records the started intent instead of launching it, so the activity is
            // built from that intent here.
            Intent opened = shadowOf(home).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
            // Runs callbacks posted during setup so the picture shows the screen after they have
            // run.
            shadowOf(Looper.getMainLooper()).idle();
            shot(screen, names[i]);
        }
    }

    static void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at exactly 480 by 800 pixels so that the drawing
        // matches the bitmap size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens if needed; the path is relative to the working directory of the
        // test run.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen " + name + ": " + file.getAbsolutePath());
    }
}
