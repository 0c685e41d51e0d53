/*
 * Robolectric tests of the dashboard that MainActivity shows. Each test first sets the tracker's
 * stored tags and backend flags, Android permissions or settings, because the dashboard reads them
 * when it opens or resumes. It then calls open(), which builds the activity through
 * TestApp.dashboard() and drops the screens started on the way, so that nextActivity() later
 * returns only what the test itself triggered. Assertions read view visibility, texts and colors,
 * dialogs, started activities and services, and the tracker's state. After every test,
 * closeDashboard takes the controller down.
 */
package com.soltenix.gfkmepbnl01.ui.dashboard;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.soltenix.gfkmepbnl01.TestApp.app;
import static com.soltenix.gfkmepbnl01.TestApp.idle;
import static com.soltenix.gfkmepbnl01.TestApp.idleFor;
import static com.soltenix.gfkmepbnl01.TestApp.nextActivity;
import static com.soltenix.gfkmepbnl01.TestApp.pokey;
import static com.soltenix.gfkmepbnl01.TestApp.setFlag;
import static com.soltenix.gfkmepbnl01.TestApp.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.soltenix.gfkmepbnl01.MainActivity;
import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.TestApp;
import com.soltenix.gfkmepbnl01.ui.audioMeasurementSettings.audioMeasurementSettings;
import com.soltenix.gfkmepbnl01.ui.killswitch.KilledActivity;
import com.soltenix.gfkmepbnl01.ui.privacypolicy.AcceptPrivacyPolicyActivity;
import com.wakoopa.pokey.events.KillSwitchEvent;
import com.wakoopa.pokey.events.RunningTimeEvent;
import com.wakoopa.pokey.mwsdk.MWSdkHandler;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ActivityController<MainActivity> dashboard;

    @After
    public void closeDashboard() {
        // Unregisters the fragment from EventBus, whose default instance outlives a test.
        dashboard.pause().stop().destroy();
    }

    /**
     * Registers, opens the dashboard and forgets the screens it opened on the way.
     */
    private MainActivity open() {
        dashboard = TestApp.dashboard();
        // Without this, the first nextActivity() in a test would return a screen started during
        // setup instead of the one the test's own action started.
        shadowOf(app()).clearNextStartedActivities();
        return dashboard.get();
    }

    private void resume() {
        // A pause followed by a resume makes the dashboard run its resume work again. This is how
        // the tests make it re-read permissions, settings and flags that they change after open().
        dashboard.pause().resume();
    }

    private int visibility(int id) {
        return dashboard.get().findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) dashboard.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // idle() runs the main looper after the click, so that work posted by the click (tracker
        // callbacks, dialogs, started activities) is done before the test asserts.
        dashboard.get().findViewById(id).performClick();
        idle();
    }

    private static void grantAccessibility() {
        // Tracker.isAccessibilityPermissionGranted only checks that this secure setting contains
        // the package name followed by "/", so the service name after the slash does not matter
        // there.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app().getPackageName() + "/.WebUsageService");
    }

    private static void setTags(String tags) {
        // Comma-separated tags, stored under the same key that Tracker.getParticipantTags reads.
        // The tests use them to choose which digital and audio sections the dashboard shows.
        pokey().edit().putString("onemeter_household_tags_shared_prefs", tags).apply();
    }

    private static AlertDialog latestDialog() {
        // ShadowDialog keeps every dialog that was shown. The cast fails if the latest one is not
        // an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void assertStatus(int status, int color, int image) {
        TextView statusText = dashboard.get().findViewById(R.id.trackerRunningStatusText);
        ImageButton resumePause = dashboard.get().findViewById(R.id.resumePauseButton);
        assertEquals(app().getString(status), statusText.getText().toString());
        assertEquals(app().getColor(color), statusText.getCurrentTextColor());
        // getCreatedFromResId compares the resource id the drawable was loaded from, so a wrong
        // button image fails even if it looks alike.
        assertEquals(image, shadowOf(resumePause.getDrawable()).getCreatedFromResId());
    }

    private static void assertOpensSettingsOfThisApp(String action) {
        // Consumes the next started activity, so two calls in a row check two separate launches,
        // in the order they were started.
        Intent settings = nextActivity();
        assertEquals(action, settings.getAction());
        assertEquals("package:" + app().getPackageName(), settings.getDataString());
    }

    @Test
    public void statusFollowsPermissionsAndUserActionNeeded() {
        // Nothing is set up here. Usage access already counts as granted, while accessibility does
        // not, so the web usage section asks for it and a user action is needed: the running
        // layout hides and the status shows resuming in gold.
        open();
        assertEquals(VISIBLE, visibility(R.id.UsageStatsEnabledLayout));
        assertEquals(GONE, visibility(R.id.UsageStatsDisabledLayout));
        assertEquals(VISIBLE, visibility(R.id.WebUsageDisabledLayout));
        assertEquals(GONE, visibility(R.id.WebUsageEnabledLayout));
        assertEquals(GONE, visibility(R.id.AudioMeasurementNoPermissionsLayoutID));
        assertEquals(GONE, visibility(R.id.trackerRunningLayout));
        assertTrue(text(R.id.WebUsageDisabledLayoutText).startsWith("Digital Trends needs"));
        assertStatus(R.string.measurement_resuming, R.color.pokeyGold, R.drawable.button_resume);
        assertEquals(app().getString(R.string.participating_information_when_user_action_needed), text(R.id.trackerRunningInformationText));

        // Granting accessibility completes the digital permissions. After a resume no user action
        // is needed, so the running layout shows and the status turns to participating in dark
        // green with a pause button.
        grantAccessibility();
        resume();
        assertEquals(VISIBLE, visibility(R.id.WebUsageEnabledLayout));
        assertEquals(GONE, visibility(R.id.WebUsageDisabledLayout));
        assertEquals(VISIBLE, visibility(R.id.trackerRunningLayout));
        assertStatus(R.string.participating, R.color.pokeyDarkGreen, R.drawable.button_pause);

        // MODE_IGNORED makes checkOpNoThrow return something other than MODE_ALLOWED, so
        // Tracker.isUsageStatsPermissionGranted turns false and, after a resume, the running
        // layout hides again.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app().getPackageName(), AppOpsManager.MODE_IGNORED);
        resume();
        assertEquals(VISIBLE, visibility(R.id.UsageStatsDisabledLayout));
        assertEquals(GONE, visibility(R.id.trackerRunningLayout));
    }

    @Test
    public void digitalSectionsHideWithoutTheirTagWhileAudioShowsWithIts() {
        // With only the audio tag every digital section hides. The audio section also needs the
        // backend flag and the microphone; with both present it shows the granted layout, and no
        // user action is needed.
        setTags("audio");
        setFlag("audioMeasurementEnabled");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        for (int section : new int[]{R.id.UsageStatsEnabledLayout, R.id.UsageStatsDisabledLayout,
                R.id.WebUsageEnabledLayout, R.id.WebUsageDisabledLayout, R.id.AudioMeasurementNoPermissionsLayoutID}) {
            assertEquals(GONE, visibility(section));
        }
        assertEquals(VISIBLE, visibility(R.id.AudioMeasurementPermissionsGrantedLayoutID));
        assertEquals(app().getString(R.string.audiomeasurement_title_enabled), text(R.id.AudioMeasurementPermissionsGrantedLayoutTitleID));
        assertEquals(VISIBLE, visibility(R.id.trackerRunningLayout));
        assertStatus(R.string.participating, R.color.pokeyDarkGreen, R.drawable.button_pause);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsNoAudioSections() {
        // The tags, flag and permission here would show the granted audio layout on a phone, so
        // only the tablet check can hide it. The digital section stays visible.
        setTags("digital,audio");
        setFlag("audioMeasurementEnabled");
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        // Tracker.registerByPincode registers a TABLET when smallestScreenWidthDp is 600 or more,
        // the value that the sw600dp qualifier sets.
        assertTrue(tracker().isDeviceATablet());
        assertEquals(GONE, visibility(R.id.AudioMeasurementPermissionsGrantedLayoutID));
        assertEquals(GONE, visibility(R.id.AudioMeasurementNoPermissionsLayoutID));
        assertEquals(VISIBLE, visibility(R.id.UsageStatsEnabledLayout));
    }

    @Test
    public void runningTimeEventCountsThePauseDown() {
        // Accessibility is granted so that no user action blocks the pause.
        grantAccessibility();
        open();
        click(R.id.resumePauseButton);
        // Advances the clock 65 seconds into the 15 minute pause. The event then makes the
        // dashboard redraw the countdown: 900 - 65 = 835 seconds, which is 13 minutes 55 seconds,
        // shown as 13:55.
        idleFor(65);
        EventBus.getDefault().post(new RunningTimeEvent(65));
        assertEquals("13:55", text(R.id.trackerRunningTimeText));
    }

    @Test
    public void usageAccessButtonOpensUsageAccessSettings() {
        open();
        // Usage access opens directly, with no explanation dialog first, unlike the web usage
        // button below.
        click(R.id.openUsageStatsSettingButton);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().getAction());
    }

    @Test
    public void webUsageButtonExplainsUntilAcceptedThenOpensAccessibilitySettings() {
        open();
        // The first tap only shows an explanation dialog and starts no activity.
        click(R.id.openWebUsageSettingButton);
        AlertDialog explanation = latestDialog();
        // Declining closes the dialog and starts no activity.
        explanation.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(explanation.isShowing());
        assertNull(nextActivity());

        click(R.id.openWebUsageSettingButton);
        explanation = latestDialog();
        // Accepting stores ACCESSIBILITY_SETTING_ACCEPTED in the pokeyprefs_cli preferences and
        // opens the accessibility settings.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().getSharedPreferences("pokeyprefs_cli", Context.MODE_PRIVATE).getBoolean("ACCESSIBILITY_SETTING_ACCEPTED", false));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());

        click(R.id.openWebUsageSettingButton);
        // assertSame shows that no new dialog was shown: once the explanation is accepted, the tap
        // goes straight to the settings.
        assertSame(explanation, latestDialog());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextActivity().getAction());
    }

    /**
     * Opens the dashboard of an audio participant, taps the audio button and answers the
     * microphone request that it makes.
     */
    private void answerMicrophoneRequest(int grantResult) {
        setTags("digital,audio");
        setFlag("audioMeasurementEnabled");
        MainActivity activity = open();
        // Without RECORD_AUDIO the no-permissions layout shows, and its button offers to show the
        // permissions.
        assertEquals(VISIBLE, visibility(R.id.AudioMeasurementNoPermissionsLayoutID));
        assertEquals(app().getString(R.string.audiomeasurement_button_text_show_audio_permissions), text(R.id.AudioMeasurementActionButtonID));
        click(R.id.AudioMeasurementActionButtonID);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Tracker checks the microphone with checkSelfPermission, so the grant must be set on the
        // application before the result arrives. Otherwise the granted result alone would leave
        // audio measurement off.
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        // Calls the activity's callback directly because Robolectric never shows the system
        // permission dialog. The request code from the request is passed back, so the result is
        // matched to this request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
    }

    @Test
    public void audioButtonAsksForTheMicrophoneAndStartsAudioMeasurementOnGrant() {
        // Tracker.startAudioMeasurement sets STATE_RUNNING only when
        // arePermissionsGrantedForAudioMeasurement holds. A grant must also enable audio by the
        // user and mark the device as configured.
        answerMicrophoneRequest(PackageManager.PERMISSION_GRANTED);
        assertEquals(VISIBLE, visibility(R.id.AudioMeasurementPermissionsGrantedLayoutID));
        assertEquals(GONE, visibility(R.id.AudioMeasurementNoPermissionsLayoutID));
        assertEquals(MWSdkHandler.STATE_RUNNING, MWSdkHandler.getSDKState());
        assertTrue(tracker().isAudioMeasurementEnabledByUser());
        assertTrue(pokey().getBoolean("deviceConfigured", false));
    }

    @Test
    public void deniedMicrophoneLeavesAudioMeasurementOff() {
        // A denial keeps the no-permissions layout, and the audio SDK state stays stopped.
        answerMicrophoneRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(VISIBLE, visibility(R.id.AudioMeasurementNoPermissionsLayoutID));
        assertEquals(GONE, visibility(R.id.AudioMeasurementPermissionsGrantedLayoutID));
        assertEquals(MWSdkHandler.STATE_STOPPED, MWSdkHandler.getSDKState());
    }

    @Test
    public void pauseShowsItsCountdownAndResumeRunsAgain() {
        grantAccessibility();
        open();
        // With no user action needed, one tap starts a temporary 15 minute pause.
        // getPauseSecondsRemaining rounds up, so the remaining time reads 900 seconds right away,
        // shown as 15:00.
        click(R.id.resumePauseButton);
        assertTrue(tracker().isPauseTemporary());
        assertStatus(R.string.paused, R.color.pokeyGold, R.drawable.button_resume);
        assertEquals("15:00", text(R.id.trackerRunningTimeText));

        // A second tap removes the pause end, so isPauseTemporary turns false while the tracker
        // keeps running.
        click(R.id.resumePauseButton);
        assertFalse(tracker().isPauseTemporary());
        assertTrue(tracker().isRunning());
        assertStatus(R.string.participating, R.color.pokeyDarkGreen, R.drawable.button_pause);
    }

    @Test
    public void multiPauseFromTheBackendOffersALengthToChoose() {
        grantAccessibility();
        // With multi-pause enabled, the tap only shows a list of lengths and pauses nothing yet.
        setFlag("multiPauseEnabled");
        open();
        click(R.id.resumePauseButton);
        assertFalse(tracker().isPauseTemporary());
        // Position 2 is the third entry of the list, which must give a one-hour pause: 60 * 60 =
        // 3600 seconds remaining.
        latestDialog().getListView().performItemClick(null, 2, 2);
        idle();
        assertEquals(60 * 60, tracker().getPauseSecondsRemaining());
    }

    @Test
    public void pauseIsRefusedWhileAUserActionIsNeeded() {
        // Accessibility is missing, so a user action is needed and the pause is refused: no pause,
        // an empty countdown and the resuming status unchanged.
        open();
        click(R.id.resumePauseButton);
        assertFalse(tracker().isPauseTemporary());
        assertEquals("", text(R.id.trackerRunningTimeText));
        assertStatus(R.string.measurement_resuming, R.color.pokeyGold, R.drawable.button_resume);
    }

    @Test
    public void debugButtonsStopStartAndSyncTheTracker() {
        grantAccessibility();
        open();
        // The debug layout is hidden, yet performClick still works on its buttons, which is how
        // this test reaches them.
        assertEquals(GONE, visibility(R.id.trackerDebugLayout));
        assertEquals(app().getString(R.string.default_stop_text), text(R.id.startStopTrackerDebugButton));

        // Stopping stores paused = true in pokeyprefs_cli, flips the button label to start and
        // shows the running time as zero.
        click(R.id.startStopTrackerDebugButton);
        assertFalse(tracker().isRunning());
        assertTrue(app().getSharedPreferences("pokeyprefs_cli", Context.MODE_PRIVATE).getBoolean("paused", false));
        assertEquals(app().getString(R.string.start), text(R.id.startStopTrackerDebugButton));
        assertEquals("0 days 00:00:00", text(R.id.trackerRunningTimeText));

        click(R.id.startStopTrackerDebugButton);
        assertTrue(tracker().isRunning());
        assertFalse(app().getSharedPreferences("pokeyprefs_cli", Context.MODE_PRIVATE).getBoolean("paused", true));

        // Started services are cleared first, so getNextStartedService returns the service started
        // by this click and not one started earlier.
        shadowOf(app()).clearStartedServices();
        click(R.id.forceSyncDebugButton);
        // The 0 passed here is only the default returned when the extra is missing, so a missing
        // reason fails the check.
        assertEquals(255, shadowOf(app()).getNextStartedService().getIntExtra("reason", 0));
        assertEquals("Forced sync!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void problemDevicesGetDialogsWhoseOkOpensTheSettingsPage() {
        // Both problem flags are set, so opening shows two dialogs, the service problem one first
        // and the startup one last. The manufacturer set above selects the manufacturer-specific
        // service message.
        ShadowBuild.setManufacturer("vivo");
        setFlag("deviceWithServiceProblem");
        setFlag("deviceWithStartupProblem");
        open();
        AlertDialog service = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        AlertDialog startup = latestDialog();
        assertEquals(app().getString(R.string.service_problem_body_vivo, "Digital Trends"),
                ((TextView) service.findViewById(android.R.id.message)).getText().toString());
        // The service dialog cannot be cancelled, so only its button closes it.
        assertFalse(shadowOf(service).isCancelable());

        // Each OK records that its settings page was opened and starts this app's details page, so
        // two such launches follow in order.
        service.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        startup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tracker().hasOpenedSettingsPageAtServiceProblem());
        assertTrue(tracker().hasOpenedSettingsPageAtStartupProblem());
        assertOpensSettingsOfThisApp(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertOpensSettingsOfThisApp(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void batteryOptimisationRequestOpensWhenTheCheckSaysSo() {
        // The privacy policy is accepted so that its screen is not started instead. The permission
        // is granted so the dashboard may ask to ignore battery optimisations, which it is
        // expected to do after a further resume.
        setFlag("batteryOptimization");
        setFlag("privacyPolicyAccepted");
        shadowOf(app()).grantPermissions(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        open();
        resume();
        assertOpensSettingsOfThisApp(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    @Test
    public void hibernationDialogShowsUnlessWhitelistedAndGoesAwayOnPause() {
        // The flag makes the dashboard check the hibernation whitelist. While the app is
        // whitelisted, no dialog shows.
        setFlag("appHibernationDisabled");
        shadowOf(app().getPackageManager()).setAutoRevokeWhitelisted(true);
        open();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(app().getPackageManager()).setAutoRevokeWhitelisted(false);
        // The check starts on this resume, but the dashboard is paused before the looper runs it.
        // Its result must then show no dialog on the paused dashboard.
        resume();
        dashboard.pause();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On a resume that stays, the Android 12 or later message shows, and pausing the dashboard
        // must dismiss the dialog.
        dashboard.resume();
        idle();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.play_protect_whitelist_body_android_12_or_above), shadowOf(dialog).getMessage().toString());
        dashboard.pause();
        assertFalse(dialog.isShowing());

        dashboard.resume();
        idle();
        // OK opens this app's details page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertOpensSettingsOfThisApp(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    }

    @Test
    public void killSwitchEventStopsTheTrackerAndOpensTheKilledScreen() {
        grantAccessibility();
        MainActivity activity = open();
        // The killed flag is set only after opening, because Tracker.start refuses to start a
        // killed tracker. The event then stops the tracker, finishes the dashboard and starts
        // KilledActivity.
        setFlag("killed");
        EventBus.getDefault().post(new KillSwitchEvent());
        assertFalse(tracker().isRunning());
        assertTrue(activity.isFinishing());
        Intent killed = nextActivity();
        assertEquals(KilledActivity.class.getName(), killed.getComponent().getClassName());
        KilledActivity screen = Robolectric.buildActivity(KilledActivity.class, killed).setup().get();
        // KilledActivity is expected to put its message as the first child of the content view.
        TextView message = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.killed_text), message.getText().toString());
    }

    @Test
    public void unacceptedPrivacyPolicyOpensItsScreenWhoseButtonAcceptsIt() {
        // Built without open(), because the privacy policy screen started during setup is exactly
        // what this test reads, so it must not be cleared.
        dashboard = TestApp.dashboard();
        Intent policy = nextActivity();
        assertEquals(AcceptPrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        AcceptPrivacyPolicyActivity screen = Robolectric.buildActivity(AcceptPrivacyPolicyActivity.class, policy).setup().get();
        // Accepting marks the policy accepted and finishes the policy screen. A later resume of
        // the dashboard then starts no policy screen again.
        screen.findViewById(R.id.acceptPrivacyPolicyButton).performClick();
        assertTrue(tracker().isPrivacyPolicyAccepted());
        assertTrue(screen.isFinishing());
        resume();
        assertNull(nextActivity());
    }

    @Test
    public void userActionNeededOnResumeSchedulesAReminder() {
        // A user action is needed when the dashboard opens, so a reminder is scheduled. It fires
        // after USER_ACTION_REMINDER_MILLIS, 30 minutes: at 29 minutes no notification exists, and
        // one minute later exactly one does.
        open();
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        idleFor(29 * 60);
        assertEquals(0, shadowOf(notifications).size());
        idleFor(60);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void audioSettingsOpenFromTheViewModelOnlyWithAudioPermissions() {
        MainActivity activity = open();
        // The dashboard fragment is attached to android.R.id.content.
        DashboardFragment fragment = (DashboardFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        DashboardViewModel viewModel = new ViewModelProvider(fragment).get(DashboardViewModel.class);
        // Without RECORD_AUDIO the call opens nothing. Once the permission is granted, the same
        // call starts the audio measurement settings screen.
        viewModel.onGoToAudioMeasurementSettingsScreen(activity);
        assertNull(nextActivity());

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        viewModel.onGoToAudioMeasurementSettingsScreen(activity);
        assertEquals(audioMeasurementSettings.class.getName(), nextActivity().getComponent().getClassName());
    }
}
