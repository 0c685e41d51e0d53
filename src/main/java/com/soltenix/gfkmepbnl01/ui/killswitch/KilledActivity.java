/*
 * Shows the fixed activity_killed layout and nothing else; it sets no listeners, reads no tracker
 * and keeps no state across recreation.
 */
package com.soltenix.gfkmepbnl01.ui.killswitch;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltenix.gfkmepbnl01.R;

/**
 * Shown once the tracker has been killed: the measurement on this device has ended.
 */
public class KilledActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_killed);
    }
}
