/*
 * Robolectric tests of LoginActivity, the launcher screen. TestApp.login builds the screen with a
 * pincode, and submit enters another one. A pincode of digits registers the device, starts the
 * tracker and moves on to MainActivity, while any other pincode shows an error. A later launch
 * skips the login once a participant is stored.
 */
package com.soltenix.gfkmepbnl01.ui.login;

import static com.soltenix.gfkmepbnl01.TestApp.app;
import static com.soltenix.gfkmepbnl01.TestApp.login;
import static com.soltenix.gfkmepbnl01.TestApp.nextActivity;
import static com.soltenix.gfkmepbnl01.TestApp.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.soltenix.gfkmepbnl01.MainActivity;
import com.soltenix.gfkmepbnl01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void launcherCreatesTheTrackerAndSendsARegisteredParticipantStraightOn() {
        assertEquals(LoginActivity.class.getName(),
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()).getComponent().getClassName());
        // Registers a participant. nextActivity() then discards the MainActivity it started, so
        // the check below sees only the relaunch.
        login("1234");
        assertNotNull(LoginActivity.getTracker().getParticipantId());
        nextActivity();

        // The pincode is never checked here: a participant is already stored, so the login screen
        // finishes and MainActivity starts.
        LoginActivity again = login("unused");
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void pincodeOfDigitsRegistersAndStartsTheTrackerWhileAnyOtherShowsTheError() {
        // An empty pincode fails the digits-only check in registerByPincode, so the error shows
        // and nothing starts. The empty pincode is still stored.
        LoginActivity login = login("");
        assertEquals("Invalid pincode", ((TextView) login.findViewById(R.id.loginError)).getText().toString());
        assertFalse(login.isFinishing());
        assertNull(nextActivity());

        submit(login, "20240611");
        assertTrue(login.isFinishing());
        assertTrue(LoginActivity.getTracker().isRunning());
        // getPincode returns the last pincode submitted, which registerByPincode stores before it
        // checks it.
        assertEquals("20240611", LoginActivity.getTracker().getPincode());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
