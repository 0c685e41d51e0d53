/*
 * Holds typed references to the dashboard layout's views so the fragment can reach each one
 * without its own lookups. inflate builds the view tree from R.layout.fragment_dashboard,
 * optionally adds it to the parent, then hands the root to bind. bind casts the root to ScrollView
 * and runs the constructor, which looks up every view once. All fields are final and set once, so
 * a binding belongs to exactly one inflated tree, and a new inflation needs a new binding.
 */
package com.soltenix.gfkmepbnl01.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltenix.gfkmepbnl01.R;

/**
 * View binding of res/layout/fragment_dashboard.xml: one field for each view with an id.
 */
public final class FragmentDashboardBinding {
    /**
     * The root of the inflated tree, which getRoot hands back for the fragment to use as its view.
     */
    private final ScrollView rootView;
    /**
     * Usage stats and web usage each come as a pair of enabled and disabled layouts; this class
     * only finds them and never decides which one is visible.
     */
    public final LinearLayout UsageStatsEnabledLayout;
    public final LinearLayout UsageStatsDisabledLayout;
    public final LinearLayout WebUsageEnabledLayout;
    public final LinearLayout WebUsageDisabledLayout;
    /**
     * The audio measurement rows also come as a pair: one for missing permissions and one for
     * permissions granted.
     */
    public final LinearLayout AudioMeasurementNoPermissionsLayoutID;
    public final LinearLayout AudioMeasurementPermissionsGrantedLayoutID;
    public final LinearLayout trackerRunningLayout;
    /**
     * The debug layout and its two buttons are bound like any other view; whether they are shown
     * is decided outside this class.
     */
    public final LinearLayout trackerDebugLayout;
    public final ImageButton resumePauseButton;
    public final TextView trackerRunningStatusText;
    public final TextView trackerRunningDescriptionText;
    public final TextView trackerRunningInformationText;
    public final TextView trackerRunningTimeText;
    public final TextView UsageStatsDisabledLayoutTitleText;
    public final TextView UsageStatsDisabledLayoutText;
    public final TextView UsageStatsEnabledLayoutTitleText;
    public final TextView WebUsageDisabledLayoutTitleText;
    public final TextView WebUsageDisabledLayoutText;
    public final TextView WebUsageEnabledLayoutTitleText;
    public final TextView AudioMeasurementNoPermissionsLayoutTitleID;
    public final TextView AudioMeasurementNoPermissionsLayoutTextID;
    public final TextView AudioMeasurementPermissionsGrantedLayoutTitleID;
    public final Button openUsageStatsSettingButton;
    public final Button openWebUsageSettingButton;
    public final Button AudioMeasurementActionButtonID;
    public final Button startStopTrackerDebugButton;
    public final Button forceSyncDebugButton;

    /**
     * Private, so instances come only from bind or inflate. findViewById searches the whole tree
     * under the root and returns null for an id the layout lacks. A field is therefore null when
     * that view is missing, and nothing here checks for it.
     */
    private FragmentDashboardBinding(ScrollView rootView) {
        this.rootView = rootView;
        UsageStatsEnabledLayout = rootView.findViewById(R.id.UsageStatsEnabledLayout);
        UsageStatsDisabledLayout = rootView.findViewById(R.id.UsageStatsDisabledLayout);
        WebUsageEnabledLayout = rootView.findViewById(R.id.WebUsageEnabledLayout);
        WebUsageDisabledLayout = rootView.findViewById(R.id.WebUsageDisabledLayout);
        AudioMeasurementNoPermissionsLayoutID = rootView.findViewById(R.id.AudioMeasurementNoPermissionsLayoutID);
        AudioMeasurementPermissionsGrantedLayoutID = rootView.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutID);
        trackerRunningLayout = rootView.findViewById(R.id.trackerRunningLayout);
        trackerDebugLayout = rootView.findViewById(R.id.trackerDebugLayout);
        resumePauseButton = rootView.findViewById(R.id.resumePauseButton);
        trackerRunningStatusText = rootView.findViewById(R.id.trackerRunningStatusText);
        trackerRunningDescriptionText = rootView.findViewById(R.id.trackerRunningDescriptionText);
        trackerRunningInformationText = rootView.findViewById(R.id.trackerRunningInformationText);
        trackerRunningTimeText = rootView.findViewById(R.id.trackerRunningTimeText);
        UsageStatsDisabledLayoutTitleText = rootView.findViewById(R.id.UsageStatsDisabledLayoutTitleText);
        UsageStatsDisabledLayoutText = rootView.findViewById(R.id.UsageStatsDisabledLayoutText);
        UsageStatsEnabledLayoutTitleText = rootView.findViewById(R.id.UsageStatsEnabledLayoutTitleText);
        WebUsageDisabledLayoutTitleText = rootView.findViewById(R.id.WebUsageDisabledLayoutTitleText);
        WebUsageDisabledLayoutText = rootView.findViewById(R.id.WebUsageDisabledLayoutText);
        WebUsageEnabledLayoutTitleText = rootView.findViewById(R.id.WebUsageEnabledLayoutTitleText);
        AudioMeasurementNoPermissionsLayoutTitleID = rootView.findViewById(R.id.AudioMeasurementNoPermissionsLayoutTitleID);
        AudioMeasurementNoPermissionsLayoutTextID = rootView.findViewById(R.id.AudioMeasurementNoPermissionsLayoutTextID);
        AudioMeasurementPermissionsGrantedLayoutTitleID = rootView.findViewById(R.id.AudioMeasurementPermissionsGrantedLayoutTitleID);
        openUsageStatsSettingButton = rootView.findViewById(R.id.openUsageStatsSettingButton);
        openWebUsageSettingButton = rootView.findViewById(R.id.openWebUsageSettingButton);
        AudioMeasurementActionButtonID = rootView.findViewById(R.id.AudioMeasurementActionButtonID);
        startStopTrackerDebugButton = rootView.findViewById(R.id.startStopTrackerDebugButton);
        forceSyncDebugButton = rootView.findViewById(R.id.forceSyncDebugButton);
    }

    /**
     * The same ScrollView that was passed to bind.
     */
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * parent may be null only when attachToParent is false; otherwise addView throws
     * NullPointerException.
     */
    public static FragmentDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with false means the inflater returns the layout's own root, with layout
        // params taken from parent, instead of returning parent itself.
        View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
        if (attachToParent) {
            // When attaching is asked for, the root is added here by hand before binding.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The view must be the layout's ScrollView root; any other view fails the cast with
     * ClassCastException. This also works on a view inflated elsewhere.
     */
    public static FragmentDashboardBinding bind(View rootView) {
        return new FragmentDashboardBinding((ScrollView) rootView);
    }
}
