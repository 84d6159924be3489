/*
 * Launcher code shared with MainScreenTest. start drives SplashScreen under Robolectric until it
 * fires an intent, then builds and returns that activity. launch then renders that activity
 * off-screen into a bitmap and walks its view tree for text.
 */
package com.altevik.tallyviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altevik.tallyviewer.utility.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher does, with Robolectric as the Android host: an optional
 * -Dlan_address goes into the default preferences, SplashScreen runs its time, and the screen it
 * opens is saved to target/screen.png and its texts printed. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /** Starts SplashScreen and returns the activity that it opens once its time has passed. */
    static Activity start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = null;
        // Polls every 100 ms for up to 10 s. Each idle runs what has been posted to the main
        // looper, so a delayed start in the splash can fire.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // After 10 s with no intent, the launch fails rather than rendering the splash.
        if (next == null) throw new AssertionError("SplashScreen opened nothing");
        // The activity class is looked up from the intent's component name, and the intent is
        // passed on so its extras reach that activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void launch() throws Exception {
        String lan = System.getProperty("lan_address");
        if (lan != null) {
            // commit writes synchronously, so the address is stored before the splash and the next
            // screen start.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("lan_address", lan).commit();
            System.out.println("lan_address: " + lan);
        }
        Activity screen = start();
        View root = screen.getWindow().getDecorView();
        // The decor view is measured exactly at 480 by 800 and then laid out, so it has a size
        // before it is drawn into a bitmap of the same size.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(root);
    }

    static void printTexts(View view) {
        // Only shown, non-empty TextViews are printed, which also covers buttons and edit fields
        // as TextView subclasses.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so the text comes out in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
