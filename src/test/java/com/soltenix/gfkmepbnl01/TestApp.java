/*
 * Static helpers shared by the Robolectric tests. They reach the application, the tracker's named
 * preferences file and the paused main looper, and they enter the app through LoginActivity as a
 * user would. Trackers built here read the same stored state as the app's own, so a test can check
 * results without holding the activity's tracker.
 */
package com.soltenix.gfkmepbnl01;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.soltenix.gfkmepbnl01.ui.login.LoginActivity;
import com.wakoopa.pokey.Tracker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Steps the tests share: the app's stored state, the main looper, and the way in through the
 * launcher.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The tracker's state, where the backend's flags are set.
     */
    public static SharedPreferences pokey() {
        // POKEYPREFS in private mode; writes through this object reach the tracker because both
        // use the same named file.
        return app().getSharedPreferences("POKEYPREFS", Context.MODE_PRIVATE);
    }

    /**
     * A tracker that reads the state that every tracker of the app shares.
     */
    public static Tracker tracker() {
        // A null listener, so this tracker sends no callbacks; each call builds a new one.
        return new Tracker(null, app(), BuildSettings.region, BuildSettings.key, BuildSettings.secret);
    }

    public static void setFlag(String flag) {
        // apply updates memory at once, so the next read by any tracker sees the flag.
        pokey().edit().putBoolean(flag, true).apply();
    }

    public static void idle() {
        // Runs everything that is due now on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long seconds) {
        // Moves the paused clock forward and runs whatever falls due, e.g. a task posted 10 s
        // ahead runs at idleFor(10) but not at idleFor(9).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static Intent nextActivity() {
        // Removes and returns the oldest recorded activity start, or null when none is left.
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Launches the app and, when it shows the login form, registers with the pincode.
     */
    public static LoginActivity login(String pincode) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A registered tracker makes LoginActivity finish during setup, so there is no form to
        // fill in.
        if (!login.isFinishing()) {
            submit(login, pincode);
        }
        return login;
    }

    public static void submit(LoginActivity login, String pincode) {
        ((EditText) login.findViewById(R.id.pincode)).setText(pincode);
        login.findViewById(R.id.loginButton).performClick();
        // Lets the registration callback run before the caller checks its result.
        idle();
    }

    /**
     * Registers at the launcher, which starts the tracker, and opens the dashboard it leads to.
     */
    public static ActivityController<MainActivity> dashboard() {
        login("1234");
        // login leaves the dashboard intent as the next started activity; building from it gives
        // MainActivity the intent the app sent. If none was recorded, nextActivity returns null.
        return Robolectric.buildActivity(MainActivity.class, nextActivity()).setup();
    }
}
