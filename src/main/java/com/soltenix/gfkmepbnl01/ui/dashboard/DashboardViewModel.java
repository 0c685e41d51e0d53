/*
 * Keeps the dashboard screen's state as LiveData: layout visibilities, string, color and drawable
 * resource ids, and formatted time text, all derived from a tracker taken once from LoginActivity
 * at construction. The constructor seeds defaults. refreshUiElementsVisibility recomputes most of
 * these values from the tracker's permissions, participant tags, backend flags and pause state,
 * and updateTimer calls it after setting the time text. Button handlers change tracker state
 * (start, stop, pause, resume, permission requests, settings pages) and update the matching
 * LiveData at once, so the screen follows the action before the next refresh. The other methods
 * show dialogs or start activities through a context passed in by the caller; the hibernation
 * handler and dialog are kept in fields so they can be cancelled or dismissed later.
 */
package com.soltenix.gfkmepbnl01.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.soltenix.gfkmepbnl01.BuildSettings;
import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.UiUtils;
import com.soltenix.gfkmepbnl01.ui.killswitch.KilledActivity;
import com.soltenix.gfkmepbnl01.ui.login.LoginActivity;
import com.soltenix.gfkmepbnl01.ui.privacypolicy.AcceptPrivacyPolicyActivity;
import com.wakoopa.pokey.Tracker;
import com.wakoopa.pokey.TrackerService;
import com.wakoopa.pokey.util.AppHibernationCheckInterface;
import com.wakoopa.pokey.util.AppHibernationCheckTask;
import com.wakoopa.pokey.util.Debug;
import com.wakoopa.pokey.util.PokeyUtils;

import java.util.Locale;

public class DashboardViewModel extends AndroidViewModel
{
    /**
     * Private SharedPreferences file in which this class stores the "paused" flag and whether the
     * accessibility popup was accepted.
     */
    private static final String PREFS_NAME = "pokeyprefs_cli";

    /**
     * Hibernation dialog most recently shown by showAppHibernationDialogIfNeeded, kept so
     * dismissDialogIfNeeded can close it; it is null before the first show and after a dismissal.
     */
    protected AlertDialog appHibernationDialog = null;
    /**
     * Main-looper handler created by startHibernationCheckTask. It stays null when the task was
     * never scheduled, which is why cancelHibernationCheckTask checks for null.
     */
    private Handler appHibernationHandler = null;

    /**
     * Final and may be null. The public methods that use it check for null first, except
     * createUserActionTimer. When it is null the LiveData keep only what the constructor set, and
     * some of them then never receive a value.
     */
    private final Tracker tracker;

    /**
     * Each permission has an enabled/disabled layout pair. refreshUiElementsVisibility sets the
     * two to opposite values, or sets both to GONE when digital metering is off in the participant
     * tags.
     */
    private final MutableLiveData<Integer> mUsageStatsEnabledLayoutVisibility;
    private final MutableLiveData<Integer> mUsageStatsDisabledLayoutVisibility;

    private final MutableLiveData<Integer> mAccessibilityEnabledLayoutVisibility;
    private final MutableLiveData<Integer> mAccessibilityDisabledLayoutVisibility;

    /**
     * Same pairing for audio measurement. Both are GONE when audio measurement is disabled by the
     * backend or the tags, or when the device is a tablet.
     */
    private final MutableLiveData<Integer> mAudioMeasurementPermissionsGrantedLayoutVisibility;
    private final MutableLiveData<Integer> mAudioMeasurementNoPermissionsLayoutVisibility;

    /**
     * Visible only while at least one kind of measurement is fully usable; the full condition is
     * in refreshUiElementsVisibility.
     */
    private final MutableLiveData<Integer> mResumePauseLayoutVisibility;
    /**
     * Holds a drawable resource id, while the status and description values below hold string or
     * color resource ids; observers resolve them against their own resources.
     */
    private final MutableLiveData<Integer> mImageResourceForResumePauseButton;

    private final MutableLiveData<Integer> mTrackerRunningStatusText;
    private final MutableLiveData<Integer> mTrackerRunningStatusTextColor;

    private final MutableLiveData<Integer> mTrackerDescriptionText;
    private final MutableLiveData<Integer> mTrackerInformationText;
    private final MutableLiveData<Integer> mStartStopButtonText;

    private final MutableLiveData<Integer> mAudioMeasurementActionButtonText;
    private final MutableLiveData<Integer> mAudioMeasurementNoPermissionsLayoutText;
    private final MutableLiveData<Integer> mAudioMeasurementPermissionsGrantedLayoutTitleText;

    /**
     * One-way navigation signal; it goes to true in onGoToAudioMeasurementSettingsScreen and is
     * never set back to false here.
     */
    private final MutableLiveData<Boolean> mTriggerAudioMeasurementSettingsScreen;

    /**
     * Holds the remaining pause time as mm:ss, the running-time string, or an empty string when
     * user action is needed or right after a pause/resume click.
     */
    private final MutableLiveData<String> mTrackerRunningTimeText;

    private final MutableLiveData<Integer> mDebugLayoutVisibility;

    /**
     * Cached running-time text, shown while the tracker is neither paused nor waiting for user
     * action. It starts as null. It is set on stop (to the zero string) and, in debug UI builds
     * only, by updateTimer.
     */
    private String mLastRunningTimeString;

    /**
     * Seeds every LiveData so observers can get a value as soon as they subscribe. The defaults
     * describe a participating tracker with no permissions granted. Values that depend on the
     * tracker are set only when it is non-null.
     */
    public DashboardViewModel(Application application)
    {
        super(application);

        // Read once; because the field is final, a tracker that LoginActivity provides after this
        // point is not picked up by this view model.
        tracker = LoginActivity.getTracker();

        mUsageStatsEnabledLayoutVisibility = new MutableLiveData<>();
        mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
        mUsageStatsDisabledLayoutVisibility = new MutableLiveData<>();
        mUsageStatsDisabledLayoutVisibility.setValue(View.VISIBLE);

        mAccessibilityEnabledLayoutVisibility = new MutableLiveData<>();
        mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
        mAccessibilityDisabledLayoutVisibility = new MutableLiveData<>();
        mAccessibilityDisabledLayoutVisibility.setValue(View.VISIBLE);

        mAudioMeasurementPermissionsGrantedLayoutVisibility = new MutableLiveData<>();
        mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
        mAudioMeasurementNoPermissionsLayoutVisibility = new MutableLiveData<>();
        mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.VISIBLE);

        mResumePauseLayoutVisibility = new MutableLiveData<>();
        mResumePauseLayoutVisibility.setValue(View.GONE);
        mImageResourceForResumePauseButton = new MutableLiveData<>();
        mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);

        mTrackerRunningStatusText = new MutableLiveData<>();
        mTrackerRunningStatusText.setValue(R.string.participating);

        mTrackerRunningStatusTextColor = new MutableLiveData<>();
        mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);

        mTrackerDescriptionText = new MutableLiveData<>();
        mTrackerDescriptionText.setValue(R.string.participating_description_when_running);

        mTrackerInformationText = new MutableLiveData<>();
        mTrackerInformationText.setValue(R.string.participating_information_when_running);

        mStartStopButtonText = new MutableLiveData<>();
        // Without a tracker this LiveData has no value at all, so an observer's first callback
        // happens only after a start/stop click.
        if (tracker != null)
        {
            if (tracker.isRunning())
            {
                mStartStopButtonText.setValue(R.string.default_stop_text);
            }
            else
            {
                mStartStopButtonText.setValue(R.string.start);
            }
        }

        mAudioMeasurementActionButtonText = new MutableLiveData<>();
        if (tracker != null)
        {
            // Usage-access permission takes precedence, but only up to Android 10 (Q); on later
            // versions only the microphone check applies. Example: Android 9 with neither
            // permission gives the settings button, Android 12 with neither gives the microphone
            // button, and with both granted no value is set.
            if (!tracker.isUsageStatsPermissionGranted() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                mAudioMeasurementActionButtonText.setValue(R.string.open_settings_button);
            }
            else if (!tracker.isPermissionsGrantedForMicAccess())
            {
                mAudioMeasurementActionButtonText.setValue(R.string.audiomeasurement_button_text_show_audio_permissions);
            }
        }

        mAudioMeasurementNoPermissionsLayoutText = new MutableLiveData<>();
        if (tracker != null)
        {
            // Same precedence as the button text above, so the explanation always matches the
            // action the button performs.
            if (!tracker.isUsageStatsPermissionGranted() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_usage_access_permission);
            }
            else if (!tracker.isPermissionsGrantedForMicAccess())
            {
                mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_audio_permission);
            }
        }

        mAudioMeasurementPermissionsGrantedLayoutTitleText = new MutableLiveData<>();
        if (tracker != null)
        {
            // The title follows the user's own on/off choice, separate from whether permissions
            // are granted.
            if (tracker.isAudioMeasurementEnabledByUser())
            {
                mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_enabled);
            }
            else
            {
                mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_disabled_by_user);
            }
        }

        mTrackerRunningTimeText = new MutableLiveData<>();

        mDebugLayoutVisibility = new MutableLiveData<>();
        // Compile-time build setting; refreshUiElementsVisibility can later change this value only
        // in debug UI builds.
        if (BuildSettings.debugUI)
        {
            mDebugLayoutVisibility.setValue(View.VISIBLE);
        }
        else
        {
            mDebugLayoutVisibility.setValue(View.GONE);
        }

        mTriggerAudioMeasurementSettingsScreen = new MutableLiveData<>();
        // Starts as false so a new observer does not navigate on its first callback.
        mTriggerAudioMeasurementSettingsScreen.setValue(false);
    }

    /**
     * Recomputes the layout, label, status and time values from the tracker; the start/stop button
     * text is not touched here. Called from updateTimer and onStartStopTrackerButtonPressed, and
     * it does nothing when the tracker is null.
     */
    public void refreshUiElementsVisibility()
    {
        if (tracker != null)
        {
            // Digital metering tags gate both the usage-stats and the accessibility layout pairs;
            // without them both pairs are hidden whatever the permissions are.
            if (PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tracker.getParticipantTags()))
            {
                if (tracker.isUsageStatsPermissionGranted())
                {
                    mUsageStatsEnabledLayoutVisibility.setValue(View.VISIBLE);
                    mUsageStatsDisabledLayoutVisibility.setValue(View.GONE);
                }
                else
                {
                    mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
                    mUsageStatsDisabledLayoutVisibility.setValue(View.VISIBLE);
                }
                if (tracker.isAccessibilityPermissionGranted())
                {
                    mAccessibilityEnabledLayoutVisibility.setValue(View.VISIBLE);
                    mAccessibilityDisabledLayoutVisibility.setValue(View.GONE);
                }
                else
                {
                    mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
                    mAccessibilityDisabledLayoutVisibility.setValue(View.VISIBLE);
                }
            }
            else
            {
                mUsageStatsEnabledLayoutVisibility.setValue(View.GONE);
                mUsageStatsDisabledLayoutVisibility.setValue(View.GONE);
                mAccessibilityEnabledLayoutVisibility.setValue(View.GONE);
                mAccessibilityDisabledLayoutVisibility.setValue(View.GONE);
            }

            // All three conditions must hold before either audio layout is shown; otherwise the
            // else branch hides both.
            if (tracker.isAudioMeasurementEnabledFromBackend() && PokeyUtils.Factory.isAudioTrackingEnabledInTags(tracker.getParticipantTags()) && !tracker.isDeviceATablet())
            {
                if (tracker.arePermissionsGrantedForAudioMeasurement())
                {
                    mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.VISIBLE);
                    mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
                }
                else
                {
                    mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
                    mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.VISIBLE);
                }

                // Same precedence as in the constructor. When both permissions are granted neither
                // branch runs and the earlier button and text values stay as they were.
                if (!tracker.isUsageStatsPermissionGranted() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
                {
                    mAudioMeasurementActionButtonText.setValue(R.string.open_settings_button);
                    mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_usage_access_permission);
                }
                else if (!tracker.isPermissionsGrantedForMicAccess())
                {
                    mAudioMeasurementActionButtonText.setValue(R.string.audiomeasurement_button_text_show_audio_permissions);
                    mAudioMeasurementNoPermissionsLayoutText.setValue(R.string.audiomeasurement_text_no_audio_permission);
                }

                if (tracker.isAudioMeasurementEnabledByUser())
                {
                    mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_enabled);
                }
                else
                {
                    mAudioMeasurementPermissionsGrantedLayoutTitleText.setValue(R.string.audiomeasurement_title_disabled_by_user);
                }
            }
            else // Audio measurement is globally disabled, not enabled by participant tags, or the device is a tablet
            {
                mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.GONE);
                mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
            }

            // Either measurement path is enough. Example: digital metering tags with usage access
            // granted but accessibility missing, and audio disabled by the backend, gives GONE.
            // Granting accessibility makes the first clause true and shows the layout.
            if ((PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tracker.getParticipantTags()) &&
                    tracker.isUsageStatsPermissionGranted() && tracker.isAccessibilityPermissionGranted())
                    ||
                    (PokeyUtils.Factory.isAudioTrackingEnabledInTags(tracker.getParticipantTags()) &&
                            tracker.isAudioMeasurementEnabledFromBackend() && tracker.arePermissionsGrantedForAudioMeasurement() && !tracker.isDeviceATablet())
            )
            {
                mResumePauseLayoutVisibility.setValue(View.VISIBLE);
                // In debug UI builds the debug layout follows the resume/pause layout; in other
                // builds it keeps the constructor's value.
                if (BuildSettings.debugUI)
                {
                    mDebugLayoutVisibility.setValue(View.VISIBLE);
                }
            }
            else
            {
                mResumePauseLayoutVisibility.setValue(View.GONE);
                if (BuildSettings.debugUI)
                {
                    mDebugLayoutVisibility.setValue(View.GONE);
                }
            }

            // A temporary pause takes precedence over user action needed. The last branch also
            // applies to a stopped tracker, because isRunning is not checked here.
            if (tracker.isPauseTemporary())
            {
                mTrackerRunningStatusText.setValue(R.string.paused);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);

                mTrackerDescriptionText.setValue(R.string.participating_description_when_paused);
                mTrackerInformationText.setValue(R.string.participating_information_when_paused);
                // Shows the countdown, e.g. 125 seconds left displays as 02:05.
                mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
            }
            else if (tracker.isUserActionNeeded())
            {
                mTrackerRunningStatusText.setValue(R.string.measurement_resuming);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);

                mTrackerDescriptionText.setValue(R.string.participating_description_when_user_action_needed);
                mTrackerInformationText.setValue(R.string.participating_information_when_user_action_needed);
                mTrackerRunningTimeText.setValue("");
            }
            else
            {
                mTrackerRunningStatusText.setValue(R.string.participating);
                mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);
                mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);

                mTrackerDescriptionText.setValue(R.string.participating_description_when_running);
                mTrackerInformationText.setValue(R.string.participating_information_when_running);
                // Shows the cached running time, which can still be null when no value has been
                // cached yet.
                mTrackerRunningTimeText.setValue(mLastRunningTimeString);
            }
        }
    }

    /**
     * The getters return LiveData, so callers can observe values but cannot set them through this
     * type.
     */
    public LiveData<Integer> getUsageStatsEnabledLayoutVisibility()
    {
        return mUsageStatsEnabledLayoutVisibility;
    }

    public LiveData<Integer> getUsageStatsDisabledLayoutVisibility()
    {
        return mUsageStatsDisabledLayoutVisibility;
    }

    public LiveData<Integer> getAccessibilityEnabledLayoutVisibility()
    {
        return mAccessibilityEnabledLayoutVisibility;
    }

    public LiveData<Integer> getAccessibilityDisabledLayoutVisibility()
    {
        return mAccessibilityDisabledLayoutVisibility;
    }

    public LiveData<Integer> getAudioMeasurementPermissionsGrantedLayoutVisibility()
    {
        return mAudioMeasurementPermissionsGrantedLayoutVisibility;
    }

    public LiveData<Integer> getAudioMeasurementNoPermissionsLayoutVisibility()
    {
        return mAudioMeasurementNoPermissionsLayoutVisibility;
    }

    public LiveData<Integer> getResumePauseLayoutVisibility()
    {
        return mResumePauseLayoutVisibility;
    }

    public LiveData<Integer> getImageResourceForResumePauseButton()
    {
        return mImageResourceForResumePauseButton;
    }

    public LiveData<Integer> getTrackerRunningStatusText()
    {
        return mTrackerRunningStatusText;
    }

    public LiveData<Integer> getTrackerRunningStatusTextColor()
    {
        return mTrackerRunningStatusTextColor;
    }

    public LiveData<Integer> getTrackerRunningDescriptionText()
    {
        return mTrackerDescriptionText;
    }

    public LiveData<Integer> getTrackerRunningInformationText()
    {
        return mTrackerInformationText;
    }

    public LiveData<String> getTrackerRunningTimeText()
    {
        return mTrackerRunningTimeText;
    }

    public LiveData<Integer> getDebugLayoutVisibility()
    {
        return mDebugLayoutVisibility;
    }

    public LiveData<Integer> getStartStopButtonText()
    {
        return mStartStopButtonText;
    }

    public LiveData<Integer> getAudioMeasurementActionButtonText()
    {
        return mAudioMeasurementActionButtonText;
    }

    public LiveData<Integer> getAudioMeasurementNoPermissionsLayoutText()
    {
        return mAudioMeasurementNoPermissionsLayoutText;
    }

    public LiveData<Integer> getAudioMeasurementPermissionsGrantedLayoutTitleText()
    {
        return mAudioMeasurementPermissionsGrantedLayoutTitleText;
    }

    /**
     * The View argument is not used; the tracker opens the settings screen itself.
     */
    public void onGoToSettingsUsageStatsButtonClicked(View view)
    {
        if (tracker != null)
        {
            tracker.openUsageStatsSetting();
        }
    }

    /**
     * Uses the same precedence as the button label: usage-access settings first (Android 10 and
     * lower only), then the microphone permission request. When both are granted it does nothing.
     */
    public void audioMeasurementActionButtonClicked(FragmentActivity activity)
    {
        if (tracker != null)
        {
            if (!tracker.isUsageStatsPermissionGranted() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                tracker.openUsageStatsSetting();
            }
            else if (!tracker.isPermissionsGrantedForMicAccess())
            {
                // This register overload takes no LifecycleOwner, so it can be called at click
                // time after the activity has started. The key is fixed, so each click registers
                // under the same key.
                ActivityResultLauncher<String[]> activityResultLauncher = activity.getActivityResultRegistry().register(
                        "key_request_permission",
                        new ActivityResultContracts.RequestMultiplePermissions(),
                        result -> {
                            // The result maps each requested permission to whether it was granted.
                            // A missing entry returns null, which Boolean.TRUE.equals treats as
                            // denied.
                            if (Boolean.TRUE.equals(result.get(Manifest.permission.RECORD_AUDIO)))
                            {
                                Debug.log("MWSdkHandler ActivityResultLauncher RECORD_AUDIO got granted");
                                // On grant: enable audio measurement for the user, start it, mark
                                // the device configured, then switch to the granted layout. On
                                // denial the layouts stay unchanged and the user can tap again.
                                tracker.setAudioMeasurementEnabledByUser(true);
                                tracker.startAudioMeasurement();
                                tracker.setDeviceConfigured();
                                mAudioMeasurementPermissionsGrantedLayoutVisibility.setValue(View.VISIBLE);
                                mAudioMeasurementNoPermissionsLayoutVisibility.setValue(View.GONE);
                            }
                            else
                            {
                                Debug.log("MWSdkHandler ActivityResultLauncher RECORD_AUDIO got denied");
                            }
                        });
                Debug.log("MWSdkHandler request permission for RECORD_AUDIO");
                // Launching shows the system permission dialog; the callback above runs when the
                // user answers.
                activityResultLauncher.launch(new String[]{Manifest.permission.RECORD_AUDIO});
            }
        }
    }

    /**
     * Only raises the flag; the screen change is left to whoever observes
     * getTriggerAudioMeasurementSettingsScreen. Without a tracker or without audio measurement
     * permissions, it returns without signalling. This class never sets the flag back to false.
     */
    public void onGoToAudioMeasurementSettingsScreen(FragmentActivity activity)
    {
        if (tracker == null || !tracker.arePermissionsGrantedForAudioMeasurement())
        {
            return;
        }
        mTriggerAudioMeasurementSettingsScreen.setValue(true);
    }

    public void turnOffAudioTrackingNotification()
    {
        if (tracker != null)
        {
            tracker.turnOffAudioTrackingNotification();
        }
    }

    /**
     * Returns false when there is no tracker, so callers treat that case as no action needed.
     */
    public boolean isUserActionNeeded()
    {
        if (tracker != null)
        {
            return tracker.isUserActionNeeded();
        }
        return false;
    }

    /**
     * Calls the tracker without a null check, so it requires LoginActivity to have supplied a
     * tracker.
     */
    public void createUserActionTimer()
    {
        tracker.createUserActionTimer();
    }

    /**
     * Unlike the other getters it exposes the mutable type, so an observer can set the flag back
     * to false after handling it.
     */
    public MutableLiveData<Boolean> getTriggerAudioMeasurementSettingsScreen()
    {
        return mTriggerAudioMeasurementSettingsScreen;
    }

    public void onGoToSettingsAccessibilityButtonClicked(View view)
    {
        if (tracker != null)
        {
            // Same preferences file as the "paused" flag written in
            // onStartStopTrackerButtonPressed.
            SharedPreferences preferences = view.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // The flag becomes true only when the user taps yes, so the popup is shown on every
            // click until it is accepted once. After that, clicks go straight to the accessibility
            // settings.
            if (!preferences.getBoolean("ACCESSIBILITY_SETTING_ACCEPTED", false))
            {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.OneMeterAlertDialog);
                builder.setMessage(R.string.accessibility_popup_content);
                builder.setPositiveButton(R.string.accessibility_popup_button_yes, (dialog, id) -> {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("ACCESSIBILITY_SETTING_ACCEPTED", true);
                    editor.apply();
                    tracker.openAccessibilitySetting();
                });
                // Dismissing writes nothing, so the popup appears again on the next click.
                builder.setNegativeButton(R.string.accessibility_popup_button_no, (dialog, id) -> dialog.dismiss());

                final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton returns the button only after the dialog has been shown, so the color
                // is applied after show().
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(view.getContext(), R.color.pokeyBlack));
            }
            else
            {
                tracker.openAccessibilitySetting();
            }
        }
    }

    /**
     * Acts only while the tracker is running. A temporary pause is ended here. When multi-pause is
     * enabled by the backend, a duration picker is offered; otherwise a single pause is started
     * directly.
     */
    public void onResumePauseButtonClicked(View view)
    {
        if (tracker != null && tracker.isRunning())
        {
            // The time text is cleared first, so it is empty even when the click changes nothing
            // else, such as when user action is needed.
            mTrackerRunningTimeText.setValue("");

            // While user action is needed a pause is refused and only the cleared time text
            // remains.
            if (isUserActionNeeded())
            {
                Debug.log("PAUSE in DashboardViewModel::onClick canceled because of user action needed");
            }
            else
            {
                if (tracker.isPauseTemporary())
                {
                    // 262: resume the tracker service
                    boolean isResumeSuccessful = tracker.start(262);
                    if (!isResumeSuccessful)
                    {
                        Debug.log("Pokey_UI_Dashboard", "Could not resume the tracker service");
                    }
                    // The running-state UI is applied even when the resume fails; the failure is
                    // only logged, and the next refreshUiElementsVisibility reflects the tracker's
                    // real state.
                    mImageResourceForResumePauseButton.setValue(R.drawable.button_pause);
                    mTrackerRunningStatusText.setValue(R.string.participating);
                    mTrackerRunningStatusTextColor.setValue(R.color.pokeyDarkGreen);
                    mTrackerDescriptionText.setValue(R.string.participating_description_when_running);
                    mTrackerInformationText.setValue(R.string.participating_information_when_running);
                    mTrackerRunningTimeText.setValue(mLastRunningTimeString);
                }
                else
                {
                    // With multi-pause no UI values change here. The chosen duration is passed to
                    // the tracker, and the screen updates on the next refresh.
                    if (tracker.isMultiPauseEnabledFromBackend())
                    {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(view.getContext(), R.style.OneMeterAlertDialog);
                        builder.setTitle(R.string.pause_temporary_title);
                        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            Debug.log("PAUSE in DashboardViewModel, CLICKED CANCEL, so no pause: " + which);
                            dialog.dismiss();
                        });

                        String[] items = {
                                view.getContext().getString(R.string.pause_temporary_15),
                                view.getContext().getString(R.string.pause_temporary_30),
                                view.getContext().getString(R.string.pause_temporary_60)
                        };

                        // i is the position in items, so 0, 1 and 2 match the 15, 30 and 60 minute
                        // labels above.
                        builder.setItems(items, (dialogInterface, i) -> {

                            Debug.log("PAUSE in DashboardViewModel::onClick, TURNING ON PAUSE: " + i);

                            switch (i)
                            {
                                case 0:
                                    // 15 minutes
                                    tracker.start(272);
                                    break;

                                case 1:
                                    // 30 minutes
                                    tracker.start(273);
                                    break;

                                case 2:
                                    // 60 minutes
                                    tracker.start(274);
                                    break;

                                default:
                                    Debug.log("PAUSE in DashboardViewModel::onClick, CLICKED CANCEL, so no pause: " + i);
                            }
                        });

                        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(view.getContext(), R.color.pokeyBlack));
                    }
                    else
                    {
                        // 261: pause the tracker service
                        boolean isPauseSuccessful = tracker.start(261);
                        if (!isPauseSuccessful)
                        {
                            Debug.log("Pokey_UI_Dashboard", "Could not pause the tracker service");
                        }
                        mImageResourceForResumePauseButton.setValue(R.drawable.button_resume);
                        mTrackerRunningStatusText.setValue(R.string.paused);
                        mTrackerRunningStatusTextColor.setValue(R.color.pokeyGold);
                        mTrackerDescriptionText.setValue(R.string.participating_description_when_paused);
                        mTrackerInformationText.setValue(R.string.participating_information_when_paused);

                        // Reads the remaining pause time straight after the pause request, so it
                        // shows whatever the tracker reports at that moment.
                        mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
                    }
                }
            }
        }
    }

    /**
     * Toggles between stop and start. It writes the "paused" preference, passes the view's context
     * to the tracker before either call, and sets the button text at once without waiting for the
     * tracker's result.
     */
    public void onStartStopTrackerButtonPressed(View view)
    {
        if (tracker != null)
        {
            SharedPreferences settings = view.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            tracker.setContext(view.getContext());

            if (tracker.isRunning())
            {
                // Caches the zero running time, built as "0 ", the plural days string and "
                // 00:00:00", before refreshing the UI, so the refresh shows that string rather
                // than an older cached one.
                mLastRunningTimeString = getRunningTimeString(view.getContext(), 0);
                refreshUiElementsVisibility();
                editor.putBoolean("paused", true);
                editor.apply();
                // 101: stop requested by the user
                tracker.setTrackerStopTimeAndReason(101);
                tracker.stop(101);
                mStartStopButtonText.setValue(R.string.start);
            }
            else
            {
                editor.putBoolean("paused", false);
                editor.apply();
                // Start is requested with code 201; its return value is not checked, and the
                // button switches to the stop text regardless.
                tracker.start(201);
                mStartStopButtonText.setValue(R.string.default_stop_text);
            }
        }
    }

    public void onForceSyncButtonPressed(View view)
    {
        // Delegates to forceSyncInTracker, which does nothing unless the tracker exists and is
        // running.
        forceSyncInTracker(view.getContext());
    }

    private void forceSyncInTracker(Context context)
    {
        if (tracker != null && tracker.isRunning())
        {
            Debug.log("Forcing sync from UI");
            // The service is started and the toast shown with the application context, so neither
            // depends on the activity that owns the clicked view.
            TrackerService.start(context.getApplicationContext(), 255);
            Toast.makeText(context.getApplicationContext(), "Forced sync!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits the tracker's remaining seconds into minutes and seconds with no hour part. Example:
     * 125 gives "02:05", and 3725 gives "62:05". It requires a non-null tracker, which every
     * caller has already checked.
     */
    private String getRemainingPauseTimeString()
    {
        long remainingSeconds = tracker.getPauseSecondsRemaining();
        long minutes = remainingSeconds / 60;
        long seconds = remainingSeconds % 60;
        return String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", seconds);
    }

    /**
     * Splits a second count into days and h:m:s. Example: 90061 gives days 1, hours 25-24=1,
     * minutes 1501-1440-60=1, seconds 1, producing "1 " + day string + " 01:01:01". The singular
     * word is used only when days is exactly 1.
     */
    private String getRunningTimeString(Context context, long seconds)
    {
        long days = seconds / 86400;
        long hours = (seconds / 3600) - (days * 24);
        long minutes = (seconds / 60) - (days * 1440) - (hours * 60);
        seconds = (seconds % 60);

        String runningTimeString = "";
        runningTimeString += days + " ";
        if (days == 1)
        {
            runningTimeString += context.getString(R.string.day) + " ";
        }
        else
        {
            runningTimeString += context.getString(R.string.days) + " ";
        }

        runningTimeString += String.format(Locale.getDefault(), "%02d", hours) + ":";
        runningTimeString += String.format(Locale.getDefault(), "%02d", minutes) + ":";
        runningTimeString += String.format(Locale.getDefault(), "%02d", seconds);

        return runningTimeString;
    }

    /**
     * Sets the time text by state: countdown when temporarily paused, the cached string when
     * running, and the zero string when stopped. In debug UI builds the cache is first rebuilt
     * from the given seconds.
     */
    public void updateTimer(Context context, long seconds)
    {
        if (tracker != null)
        {
            if (BuildSettings.debugUI)
            {
                mLastRunningTimeString = getRunningTimeString(context, seconds);
            }

            if (tracker.isPauseTemporary())
            {
                mTrackerRunningTimeText.setValue(getRemainingPauseTimeString());
            }
            else if (tracker.isRunning())
            {
                mTrackerRunningTimeText.setValue(mLastRunningTimeString);
            }
            else
            {
                mTrackerRunningTimeText.setValue(getRunningTimeString(context, 0));
            }
        }
        // Runs even without a tracker, where it does nothing. Each branch of
        // refreshUiElementsVisibility sets the time text again, so its value is the last one
        // observers receive on each call.
        refreshUiElementsVisibility();
    }

    /**
     * Only sets the two tracker flags; the context argument is not used.
     */
    public void enableBatteryOptimizationAndHibernation(Context context)
    {
        if (tracker != null)
        {
            tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
            tracker.setShowAppHibernationNotificationIfNotDisabled(true);
        }
    }

    /**
     * The service and startup checks run independently, so both dialogs can appear on one call.
     * Each dialog shows only until the matching settings page has been opened once.
     */
    public void checkForProblematicDevices(Context context)
    {
        if (tracker != null)
        {
            //--------------------------------------------------- SERVICE PROBLEM ------------------------------------------------//
            if (tracker.isDeviceWithServiceProblem() && !tracker.hasOpenedSettingsPageAtServiceProblem())
            {
                // Both flags are set before the dialog is built, so they are stored even if the
                // user never taps OK.
                tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);
                // One manufacturer above Android 8.0 gets its own message body. Both bodies take
                // the application name as their format argument.
                String body = String.format(context.getString("vivo".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? R.string.service_problem_body_vivo : R.string.service_problem_body), UiUtils.getApplicationName(context));
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.OneMeterAlertDialog);

                // Not cancelable, so the dialog closes only through OK, which opens the service
                // problem settings page.
                builder.setMessage(body)
                        .setCancelable(false)
                        .setTitle(R.string.service_problem_title)
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> tracker.openSettingsPageAtServiceProblem());

                final androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
            //--------------------------------------------------- STARTUP PROBLEM ------------------------------------------------//
            if (tracker.isDeviceWithStartupProblem() && !tracker.hasOpenedSettingsPageAtStartupProblem())
            {
                tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
                String body = String.format(context.getString(R.string.autostart_problem_body), UiUtils.getApplicationName(context));
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.OneMeterAlertDialog);

                // Same pattern as the service problem dialog: not cancelable, and OK opens the
                // startup problem settings page.
                builder.setMessage(body)
                        .setCancelable(false)
                        .setTitle(R.string.autostart_problem_title)
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> tracker.openSettingsPageAtStartupProblem());

                final androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Returns true only when the backend asks for it, any service-problem dialog has already been
     * handled, the permission to request the exemption is held, and the app is still under battery
     * optimization. Every other case returns false.
     */
    public boolean shouldRequestIgnoreBatteryOptimizations(Context context)
    {
        if (tracker != null && tracker.isBatteryOptimizationFromBackend()
                && (!tracker.isDeviceWithServiceProblem() || tracker.hasOpenedSettingsPageAtServiceProblem()))
        {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null)
            {
                Debug.log("BATTERY_OPTIMIZATIONS", "1. pkg=" + packageName + ", isIgnoringBatteryOptimizations=" + powerManager.isIgnoringBatteryOptimizations(packageName));

                // Without this permission the method returns false even when optimization is
                // active, because the exemption cannot be requested.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) == PackageManager.PERMISSION_GRANTED)
                {
                    Debug.log("BATTERY_OPTIMIZATIONS", "2. Permission OK");

                    if (!powerManager.isIgnoringBatteryOptimizations(packageName))
                    {
                        Debug.log("BATTERY_OPTIMIZATIONS", "3a. Optimising so start intent to ask user to change setting and send IGNORE_BATTERY_OPTIMIZATION_OPENED waypoint");
                        return true;
                    }
                    else
                    {
                        Debug.log("BATTERY_OPTIMIZATIONS", "3b. NOT optimising already, so no need to ask user to change setting");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scheduled only on Android 11 (R) or later and when the backend enables it. The check result
     * goes to the given listener.
     */
    public void startHibernationCheckTask(Context context, AppHibernationCheckInterface hibernationListener)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && tracker != null && tracker.isAppHibernationDisabledFromBackend())
        {
            appHibernationHandler = new Handler(Looper.getMainLooper());
            // A delay of 0 still posts to the main looper, so the task starts on a later pass of
            // the message loop rather than inside this call.
            appHibernationHandler.postDelayed(new Runnable()
                                              {
                                                  @Override
                                                  public void run()
                                                  {
                                                      AppHibernationCheckTask appHibernationCheckTask = new AppHibernationCheckTask(context, hibernationListener);
                                                      appHibernationCheckTask.execute();
                                                  }
                                              },
                    0); // Check immediately
        }
    }

    /**
     * Removes every pending callback on the handler. A task that has already started executing is
     * not stopped by this.
     */
    public void cancelHibernationCheckTask()
    {
        if (appHibernationHandler != null)
        {
            appHibernationHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows the dialog when the backend enables the hibernation check and the app is not
     * whitelisted. Android 11 gets its own message, and every other version gets the Android
     * 12-or-later text.
     */
    public void showAppHibernationDialogIfNeeded(Context context)
    {
        if (tracker != null && tracker.isAppHibernationDisabledFromBackend() && !tracker.isAppOnHibernationWhitelist())
        {
            Debug.log("App is NOT HIBERNATION WHITELISTED");
            int stringResource = Build.VERSION.SDK_INT == Build.VERSION_CODES.R ? R.string.play_protect_whitelist_body_android_11 : R.string.play_protect_whitelist_body_android_12_or_above;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.OneMeterAlertDialog);
            // Not cancelable; OK opens the system screen for unused-app restrictions for this
            // package.
            builder.setMessage(context.getString(stringResource))
                    .setCancelable(false)
                    .setTitle(R.string.play_protect_whitelist_title)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> context.startActivity(IntentCompat.createManageUnusedAppRestrictionsIntent(context, context.getPackageName())));

            appHibernationDialog = builder.create();
            appHibernationDialog.show();
            // Must follow show(), because getButton returns the button only once the dialog is
            // shown.
            appHibernationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.pokeyBlack));
        }
    }

    public void dismissDialogIfNeeded()
    {
        if (appHibernationDialog != null && appHibernationDialog.isShowing())
        {
            appHibernationDialog.dismiss();
        }
        // Released so the view model keeps no dialog of an activity that may be recreated; the
        // next resume's hibernation check shows a new one.
        appHibernationDialog = null;
    }

    /**
     * When the tracker is killed, it stops the tracker, opens KilledActivity through the given
     * context and finishes the given activity.
     */
    public void openKillSwitchActivityIfNeeded(Context context, Activity activity)
    {
        Debug.log("In Main BroadcastReceiverKilled, about to check if tracker is killed ...");
        if (tracker != null && tracker.isKilled())
        {
            Debug.log("In Main BroadcastReceiverKilled, Tracker is killed ...");
            // The tracker is stopped before navigating, so measurement ends even if starting
            // KilledActivity fails.
            tracker.stop(104);
            Intent killSwitchIntent = new Intent(context, KilledActivity.class);
            context.startActivity(killSwitchIntent);
            activity.finish();
        }
    }

    public void openAcceptPrivacyPolicyActivityIfNeeded(Context context)
    {
        Debug.log("In Dashboard; about to check privacy policy acceptance...");
        // Opens the acceptance screen when the policy has not been accepted. The current activity
        // is not finished here, unlike in openKillSwitchActivityIfNeeded.
        if (tracker != null && !tracker.isPrivacyPolicyAccepted())
        {
            Intent privacyPolicyIntent = new Intent(context, AcceptPrivacyPolicyActivity.class);
            context.startActivity(privacyPolicyIntent);
        }
    }
}
