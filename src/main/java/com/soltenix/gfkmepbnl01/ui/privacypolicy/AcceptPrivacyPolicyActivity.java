/*
 * Shows the policy layout; the accept button records acceptance in the tracker and closes, which
 * returns to the screen beneath.
 */
package com.soltenix.gfkmepbnl01.ui.privacypolicy;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.ui.login.LoginActivity;

/**
 * Shows the privacy policy until the participant accepts it; the dashboard opens it again on each
 * resume until then.
 */
public class AcceptPrivacyPolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_privacy_policy);
        findViewById(R.id.acceptPrivacyPolicyButton).setOnClickListener(v -> {
            // Uses the tracker that LoginActivity created, which is null in a process where
            // LoginActivity has not run.
            LoginActivity.getTracker().setPrivacyPolicyAccepted(true);
            finish();
        });
    }
}
