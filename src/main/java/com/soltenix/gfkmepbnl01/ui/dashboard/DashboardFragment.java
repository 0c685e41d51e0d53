package com.soltenix.gfkmepbnl01.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.soltenix.gfkmepbnl01.BuildSettings;
import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.UiUtils;
import com.soltenix.gfkmepbnl01.databinding.FragmentDashboardBinding;
import com.soltenix.gfkmepbnl01.ui.audioMeasurementSettings.audioMeasurementSettings;
import com.wakoopa.pokey.events.KillSwitchEvent;
import com.wakoopa.pokey.events.RunningTimeEvent;
import com.wakoopa.pokey.util.AppHibernationCheckInterface;
import com.wakoopa.pokey.util.Debug;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main dashboard. It binds view model LiveData to the layout, receives running-time and
 * kill-switch events from EventBus, and reacts to the hibernation check result.
 */
public class DashboardFragment extends Fragment implements AppHibernationCheckInterface {
    private static final int sREQUEST_CODE_BATTERY_OPTIMIZATION = 12290;

    private FragmentDashboardBinding binding;
    /**
     * Set in onAttach, which runs before onCreateView, so the font and string lookups there can
     * use it.
     */
    private Context activityContext;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the later ViewModelProvider(this) calls in onResume, onPause
        // and the event handlers get this same instance.
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);
        binding = FragmentDashboardBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        // set all the UI elements visible/invisible depending on the ViewModel
        dashboardViewModel.getUsageStatsEnabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.UsageStatsEnabledLayout::setVisibility);
        // Observers are tied to the view lifecycle owner, so they are removed when the view is
        // destroyed and re-added with a new binding.
        dashboardViewModel.getUsageStatsDisabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.UsageStatsDisabledLayout::setVisibility);
        dashboardViewModel.getAccessibilityEnabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.WebUsageEnabledLayout::setVisibility);
        dashboardViewModel.getAccessibilityDisabledLayoutVisibility().observe(getViewLifecycleOwner(), binding.WebUsageDisabledLayout::setVisibility);
        dashboardViewModel.getAudioMeasurementNoPermissionsLayoutVisibility().observe(getViewLifecycleOwner(), binding.AudioMeasurementNoPermissionsLayoutID::setVisibility);
        dashboardViewModel.getAudioMeasurementPermissionsGrantedLayoutVisibility().observe(getViewLifecycleOwner(), binding.AudioMeasurementPermissionsGrantedLayoutID::setVisibility);
        dashboardViewModel.getResumePauseLayoutVisibility().observe(getViewLifecycleOwner(), binding.trackerRunningLayout::setVisibility);
        dashboardViewModel.getImageResourceForResumePauseButton().observe(getViewLifecycleOwner(), binding.resumePauseButton::setImageResource);
        dashboardViewModel.getTrackerRunningStatusText().observe(getViewLifecycleOwner(), binding.trackerRunningStatusText::setText);
        dashboardViewModel.getTrackerRunningStatusTextColor().observe(getViewLifecycleOwner(), this::setRunningStatusTextColor);
        dashboardViewModel.getTrackerRunningDescriptionText().observe(getViewLifecycleOwner(), binding.trackerRunningDescriptionText::setText);
        dashboardViewModel.getTrackerRunningInformationText().observe(getViewLifecycleOwner(), binding.trackerRunningInformationText::setText);
        dashboardViewModel.getTrackerRunningTimeText().observe(getViewLifecycleOwner(), binding.trackerRunningTimeText::setText);
        dashboardViewModel.getDebugLayoutVisibility().observe(getViewLifecycleOwner(), binding.trackerDebugLayout::setVisibility);

        // Subscribe this fragment to EventBus events (running time and kill switch)
        EventBus.getDefault().register(this);

        // fonts with different style and typeface
        Typeface typeFaceTitle = ResourcesCompat.getFont(activityContext, R.font.pptelegraf);
        Typeface typeFaceBody = ResourcesCompat.getFont(activityContext, R.font.pptelegraf_regular);

        // usage stats disabled screen
        binding.UsageStatsDisabledLayoutTitleText.setTypeface(typeFaceTitle, Typeface.BOLD);
        // usage stats enabled screen
        binding.UsageStatsEnabledLayoutTitleText.setTypeface(typeFaceTitle, Typeface.BOLD);

        // set the text with parameterized application name and font
        binding.UsageStatsDisabledLayoutText.setText(String.format(binding.UsageStatsDisabledLayoutText.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.UsageStatsDisabledLayoutText.setTypeface(typeFaceBody, Typeface.NORMAL);

        // web usage disabled screen
        binding.WebUsageDisabledLayoutTitleText.setTypeface(typeFaceTitle, Typeface.BOLD);
        // web usage enabled screen
        binding.WebUsageEnabledLayoutTitleText.setTypeface(typeFaceTitle, Typeface.BOLD);

        // set the text with parameterized application name and font
        binding.WebUsageDisabledLayoutText.setText(String.format(binding.WebUsageDisabledLayoutText.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.WebUsageDisabledLayoutText.setTypeface(typeFaceBody, Typeface.NORMAL);

        // Audio measurement screens
        binding.AudioMeasurementNoPermissionsLayoutTitleID.setTypeface(typeFaceTitle, Typeface.BOLD);
        binding.AudioMeasurementPermissionsGrantedLayoutTitleID.setTypeface(typeFaceTitle, Typeface.BOLD);
        dashboardViewModel.getAudioMeasurementPermissionsGrantedLayoutTitleText().observe(getViewLifecycleOwner(), binding.AudioMeasurementPermissionsGrantedLayoutTitleID::setText);
        // Tapping the title opens the audio settings screen only in debug UI builds.
        if (BuildSettings.debugUI) {
            binding.AudioMeasurementPermissionsGrantedLayoutTitleID.setOnClickListener((v) -> dashboardViewModel.onGoToAudioMeasurementSettingsScreen(getActivity()));
        }
        dashboardViewModel.getTriggerAudioMeasurementSettingsScreen().observe(getViewLifecycleOwner(), (trigger) -> {
            if (trigger) {
                startActivity(new Intent(getActivity(), audioMeasurementSettings.class));
                // Reset after navigating because LiveData re-delivers its latest value to a new
                // observer. Leaving it true would reopen the screen when the view is recreated.
                dashboardViewModel.getTriggerAudioMeasurementSettingsScreen().setValue(false);
            }
        });

        // set the text with parameterized application name and font
        binding.AudioMeasurementNoPermissionsLayoutTextID.setText(String.format(binding.AudioMeasurementNoPermissionsLayoutTextID.getText().toString(), UiUtils.getApplicationName(activityContext)));
        binding.AudioMeasurementNoPermissionsLayoutTextID.setTypeface(typeFaceBody, Typeface.NORMAL);
        dashboardViewModel.getAudioMeasurementNoPermissionsLayoutText().observe(getViewLifecycleOwner(), binding.AudioMeasurementNoPermissionsLayoutTextID::setText);

        // tracker running screen
        binding.trackerRunningStatusText.setTypeface(typeFaceTitle, Typeface.BOLD);
        binding.trackerRunningStatusText.setTextColor(ContextCompat.getColor(activityContext, R.color.pokeyDarkGreen));
        binding.trackerRunningDescriptionText.setTypeface(typeFaceTitle, Typeface.NORMAL);
        binding.trackerRunningInformationText.setTypeface(typeFaceBody, Typeface.NORMAL);
        binding.trackerRunningTimeText.setTypeface(typeFaceTitle, Typeface.BOLD);

        // set the onClick listeners for the buttons that send them to the usage stats and accessibility settings
        binding.openUsageStatsSettingButton.setOnClickListener(dashboardViewModel::onGoToSettingsUsageStatsButtonClicked);
        binding.openWebUsageSettingButton.setOnClickListener(dashboardViewModel::onGoToSettingsAccessibilityButtonClicked);
        // Button for audio measurements in Dashboard screen
        binding.AudioMeasurementActionButtonID.setOnClickListener((v) -> dashboardViewModel.audioMeasurementActionButtonClicked(getActivity()));
        dashboardViewModel.getAudioMeasurementActionButtonText().observe(getViewLifecycleOwner(), binding.AudioMeasurementActionButtonID::setText);
        // the same onClick listener is used for both pause and resume button on tracker running screen
        binding.resumePauseButton.setOnClickListener(dashboardViewModel::onResumePauseButtonClicked);
        // start stop button for the debug screen
        dashboardViewModel.getStartStopButtonText().observe(getViewLifecycleOwner(), binding.startStopTrackerDebugButton::setText);
        binding.startStopTrackerDebugButton.setOnClickListener(dashboardViewModel::onStartStopTrackerButtonPressed);
        // sync button for the debug screen
        binding.forceSyncDebugButton.setOnClickListener(dashboardViewModel::onForceSyncButtonPressed);

        // check if there is an alert for problematic devices and show it
        dashboardViewModel.checkForProblematicDevices(this.getContext());
        // request battery optimization permissions so that the app will not hibernate
        dashboardViewModel.enableBatteryOptimizationAndHibernation(this.getContext());
        // open the kill switch activity if the kill switch is active
        dashboardViewModel.openKillSwitchActivityIfNeeded(requireContext(), requireActivity());

        return root;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activityContext = context;
    }

    @Override
    public void onResume() {
        super.onResume();

        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        dashboardViewModel.refreshUiElementsVisibility();

        // Runs on every resume, and the settings screen opens each time the view model's check
        // returns true. NEW_TASK is set on the intent.
        if (dashboardViewModel.shouldRequestIgnoreBatteryOptimizations(this.getContext())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }

        // open the kill switch activity if the kill switch is active
        dashboardViewModel.openKillSwitchActivityIfNeeded(this.requireContext(),
                                                          this.requireActivity());

        // The kill-switch and privacy-policy checks repeat on every resume, so returning from
        // another screen re-evaluates them.
        dashboardViewModel.openAcceptPrivacyPolicyActivityIfNeeded(this.requireContext());

        // Start check to see if the app might be about to hibernate
        dashboardViewModel.startHibernationCheckTask(this.getContext(), this);

        // The user action timer is created only while the view model reports that user action is
        // needed.
        if (dashboardViewModel.isUserActionNeeded()) {
            dashboardViewModel.createUserActionTimer();
        }
    }

    /*
    * When we are on another screen, we want to dismiss the AlertDialog
    * so that it won't be shown on another screen on top of each other
    */
    @Override
    public void onPause() {
        // Undoes what onResume starts: a dialog shown here must not stay over another screen, and
        // hibernation checks stop while paused.
        super.onPause();

        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        // Dismiss any currently shown dialog
        dashboardViewModel.dismissDialogIfNeeded();

        // Cancel any scheduled hibernation checks
        dashboardViewModel.cancelHibernationCheckTask();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here pairs with the register call in onCreateView. EventBus throws if the
        // same subscriber registers twice, which would happen on view recreation without this.
        super.onDestroyView();
        // Cleared because the view is gone. Code using binding must only run while the view
        // exists, as the view-lifecycle observers ensure.
        binding = null;

        // Unregister EventBus subscriber
        EventBus.getDefault().unregister(this);
    }

    // Method that receives and distributes messages of received time updates (from the tracker)
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRunningTimeEvent(RunningTimeEvent event) {
        // Delivered on the main thread and only between onCreateView and onDestroyView while
        // registered. requireContext throws if the fragment is detached.
        new ViewModelProvider(this).get(DashboardViewModel.class).updateTimer(this.requireContext(), event.getRunningTime());
    }

    /**
     * If a KillSwitchEvent was sent, open the kill switch activity if needed
     *
     * @param event - the KillSwitchEvent sent
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKillSwitchEvent(KillSwitchEvent event) {
        // open the kill switch activity if the kill switch is active
        new ViewModelProvider(this).get(DashboardViewModel.class)
                                   .openKillSwitchActivityIfNeeded(this.requireContext(),
                                                                   this.requireActivity());
    }

    private void setRunningStatusTextColor(Integer stateColorResource) {
        // The argument is a color resource ID, not a color value; it is resolved to a color here.
        binding.trackerRunningStatusText.setTextColor(ContextCompat.getColor(activityContext, stateColorResource));
    }

    /**
     * Called when the hibernation check completes; if the app is not whitelisted,
     * the hibernation dialog is shown if needed.
     * @param whitelisted Whether the app is in power saving mode's whitelist or not
     */
    @Override
    public void appHibernationCheckTaskCompleted(Boolean whitelisted, Context context) {
        DashboardViewModel dashboardViewModel = new ViewModelProvider(this).get(DashboardViewModel.class);

        // Call the method to show the hibernation dialog
        Debug.log("APP HIBERNATION WHITELISTED: " + whitelisted);
        // Only a non-whitelisted result can show the dialog. A null whitelisted value throws
        // NullPointerException when unboxed.
        if (!whitelisted) {
            dashboardViewModel.showAppHibernationDialogIfNeeded(this.requireContext());
        }
    }
}
