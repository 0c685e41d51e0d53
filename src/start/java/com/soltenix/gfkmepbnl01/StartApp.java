/*
 * Resolves the package's launch intent and runs that activity through its full lifecycle. It then
 * follows each activity started in turn until none is left, so the last one is the screen the user
 * would land on. Finally it walks that screen's view tree to print visible texts, and renders the
 * decor view into a bitmap that is written as PNG.
 */
package com.soltenix.gfkmepbnl01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, as the README's start command runs it: Android's launch of the
 * manifest's launcher activity under Robolectric. It prints the texts on the screen the user sees
 * and saves a picture of it as target/start-screen.png. A driver, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class StartApp {
    /**
     * Written as a JUnit test only so the Robolectric runner sets up the Android environment; it
     * asserts nothing.
     */
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest activity that has the MAIN action and
        // the LAUNCHER category.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // Follow the screens of the app that open on top, such as the dashboard for a registered
        // participant.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null && intent.getComponent() != null) {
            activity = launch(intent);
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        printTexts(screen);
        // Sized from the decor view after setup has laid it out for the w411dp-h731dp-xxhdpi
        // screen; NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist in the working directory; otherwise
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/start-screen.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible, so the screen is laid out, and
        // any activity it starts in onCreate is recorded for the loop above.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk skips all of its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            // shown is null when the field is empty and has no hint; nothing is printed then.
            if (shown != null) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
