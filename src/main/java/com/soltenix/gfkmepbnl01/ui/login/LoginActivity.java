/*
 * Builds a tracker from the build settings on every creation and keeps it in a static field. If
 * the tracker already knows a participant, the activity moves on to MainActivity and finishes.
 * Otherwise it shows a pincode form whose button asks the tracker to register. The tracker reports
 * back through the listener methods: success starts tracking and opens the dashboard, and an error
 * shows its message under the form.
 */
package com.soltenix.gfkmepbnl01.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.soltenix.gfkmepbnl01.BuildSettings;
import com.soltenix.gfkmepbnl01.MainActivity;
import com.soltenix.gfkmepbnl01.R;
import com.wakoopa.pokey.Tracker;
import com.wakoopa.pokey.TrackerEventListener;
import com.wakoopa.pokey.util.Debug;

/**
 * The launcher. It creates the tracker that the other screens read through getTracker(). A
 * registered tracker goes straight on to the dashboard; otherwise the participant registers by
 * pincode here.
 */
public class LoginActivity extends AppCompatActivity implements TrackerEventListener {
    /**
     * Static and replaced on each onCreate, so readers get the latest instance, or null in a
     * process where no LoginActivity has been created yet.
     */
    private static Tracker tracker;
    private TextView errorText;

    public static Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first argument is the listener (TestApp passes null there), so this activity
        // receives the tracker's callbacks; it is also passed as the context.
        tracker = new Tracker(this, this, BuildSettings.region, BuildSettings.key, BuildSettings.secret);
        tracker.setClientVersion(BuildSettings.version);

        // A stored participant id means registration is already done; returning before
        // setContentView means the form is never built.
        if (tracker.getParticipantId() != null) {
            openDashboard();
            return;
        }

        setContentView(R.layout.activity_login);
        EditText pincode = findViewById(R.id.pincode);
        errorText = findViewById(R.id.loginError);
        // The text is read at click time, not at setup. The result arrives later through
        // registeredByPincode or error.
        findViewById(R.id.loginButton).setOnClickListener(v -> tracker.registerByPincode(pincode.getText().toString()));
    }

    private void openDashboard() {
        startActivity(new Intent(this, MainActivity.class));
        // finish takes the login screen off the back stack, so back from the dashboard leaves the
        // app.
        finish();
    }

    @Override
    public void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType) {
        Debug.log("Login", "Registered by pincode, participant " + participantId);
        // 201: started by the user
        tracker.start(201);
        openDashboard();
    }

    @Override
    public void error(String msg, String detail) {
        Debug.log("Login", msg + ": " + detail);
        // Only the short message is shown; the detail goes to the log alone.
        errorText.setText(msg);
    }

    /**
     * The remaining callbacks are not used by this screen.
     */
    @Override
    public void acceptedUserAgreement() {
    }

    @Override
    public void hasAccepted(boolean hasAccepted) {
    }

    @Override
    public void registered(String participantId) {
    }

    @Override
    public void registeredDevices(boolean smartphone1, boolean smartphone2, boolean tablet1, boolean tablet2) {
    }
}
