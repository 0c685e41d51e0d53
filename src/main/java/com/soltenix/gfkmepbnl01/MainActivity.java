/*
 * Adds a new dashboard fragment to the window's content area on first creation only; the activity
 * holds no views or state of its own.
 */
package com.soltenix.gfkmepbnl01;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltenix.gfkmepbnl01.ui.dashboard.DashboardFragment;

/**
 * Hosts the dashboard.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            // commit() only schedules the add, so the fragment is attached after onCreate returns.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DashboardFragment()).commit();
        }
    }
}
