/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served. It holds only
 * the members this app calls. Its state lives in SharedPreferences "POKEYPREFS", so every Tracker
 * instance sees the same state. There is no backend: registration is answered on the main thread
 * from its input, as the backend would answer, and the backend's flags are read from POKEYPREFS,
 * false until set there ("killed", "audioMeasurementEnabled", "multiPauseEnabled",
 * "batteryOptimization", "appHibernationDisabled", "deviceWithServiceProblem",
 * "deviceWithStartupProblem", "startedUsingSensicOnly").
 */
package com.wakoopa.pokey;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.wakoopa.pokey.configuration.Region;
import com.wakoopa.pokey.mwsdk.MWSdkHandler;
import com.wakoopa.pokey.sync.TimeServerSync;
import com.wakoopa.pokey.util.AppHibernationCheckTask;
import com.wakoopa.pokey.util.PokeyUtils;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Tracker {
    public enum DeviceTypes {SMARTPHONE, TABLET}

    public enum UsageTypes {HOME, WORK}

    private static final String PREFS = "POKEYPREFS";
    private static final String TAGS = "onemeter_household_tags_shared_prefs";
    private static final String OPENED_AT_SERVICE_PROBLEM = "hasOpenedSettingsPageAtServiceProblem";
    private static final String OPENED_AT_STARTUP_PROBLEM = "hasOpenedSettingsPageAtStartupProblem";
    private static final long USER_ACTION_REMINDER_MILLIS = 30 * 60 * 1000;
    private static final String REMINDER_CHANNEL = "pokey_user_action";

    private final TrackerEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable userActionReminder = this::remindOfUserAction;
    private Context context;
    private Map<String, Integer> resourceStrings;

    public Tracker(TrackerEventListener listener, Context context, Region region, String key, String secret) {
        this.listener = listener;
        setContext(context);
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        MWSdkHandler.init(this.context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private boolean flag(String key) {
        return prefs().getBoolean(key, false);
    }

    private void store(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private void store(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    // ----- Registration -----

    /**
     * Stores the pincode first. A pincode of digits registers this device; anything else is
     * refused through error().
     */
    public void registerByPincode(String pincode) {
        prefs().edit().putString("pincode", pincode).apply();
        mainHandler.post(() -> {
            if (pincode == null || !pincode.matches("[0-9]+")) {
                listener.error("Invalid pincode", "A pincode holds digits only, not \"" + pincode + "\"");
                return;
            }
            DeviceTypes deviceType = context.getResources().getConfiguration().smallestScreenWidthDp >= 600
                    ? DeviceTypes.TABLET : DeviceTypes.SMARTPHONE;
            listener.registeredByPincode(storeRegistration(deviceType, UsageTypes.HOME), deviceType, UsageTypes.HOME);
        });
    }

    /**
     * Registers this device under the external id, and remembers the slot (device type and usage)
     * it takes there for checkRegisteredDevices.
     */
    public void register(String externalId, UsageTypes usageType, DeviceTypes deviceType, String country) {
        mainHandler.post(() -> {
            Set<String> slots = new HashSet<>(registeredSlots(externalId));
            slots.add(deviceType + "_" + usageType);
            prefs().edit().putString("externalId", externalId).putString("country", country)
                    .putStringSet("devices_" + externalId, slots).apply();
            listener.registered(storeRegistration(deviceType, usageType));
        });
    }

    /**
     * Answers which HOME (1) and WORK (2) slots of each device type are registered for the
     * external id.
     */
    public void checkRegisteredDevices(String externalId) {
        mainHandler.post(() -> {
            Set<String> slots = registeredSlots(externalId);
            listener.registeredDevices(slots.contains("SMARTPHONE_HOME"), slots.contains("SMARTPHONE_WORK"),
                    slots.contains("TABLET_HOME"), slots.contains("TABLET_WORK"));
        });
    }

    private Set<String> registeredSlots(String externalId) {
        return prefs().getStringSet("devices_" + externalId, Collections.emptySet());
    }

    private String storeRegistration(DeviceTypes deviceType, UsageTypes usageType) {
        String participantId = UUID.randomUUID().toString();
        long deviceId = new SecureRandom().nextLong() & Long.MAX_VALUE;
        prefs().edit().putString("participantId", participantId).putString("deviceId", String.valueOf(deviceId))
                .putString("deviceType", deviceType.name()).putString("usageType", usageType.name()).apply();
        return participantId;
    }

    public String getPincode() {
        return prefs().getString("pincode", null);
    }

    public String getParticipantId() {
        return prefs().getString("participantId", null);
    }

    public String getDeviceId() {
        return prefs().getString("deviceId", null);
    }

    public UsageTypes getUsageType() {
        String usageType = prefs().getString("usageType", null);
        return usageType == null ? null : UsageTypes.valueOf(usageType);
    }

    public boolean isDeviceATablet() {
        return DeviceTypes.TABLET.name().equals(prefs().getString("deviceType", null));
    }

    // ----- Running -----

    /**
     * 261 and 272 pause for 15 minutes, 273 for 30 and 274 for 60; 262 resumes; any other reason
     * starts the tracker. A killed tracker does not start.
     */
    public boolean start(int reason) {
        if (isKilled()) {
            return false;
        }
        SharedPreferences.Editor editor = prefs().edit();
        long now = System.currentTimeMillis();
        switch (reason) {
            case 261:
            case 272:
                editor.putLong("pausedUntil", now + 15 * 60 * 1000);
                break;
            case 273:
                editor.putLong("pausedUntil", now + 30 * 60 * 1000);
                break;
            case 274:
                editor.putLong("pausedUntil", now + 60 * 60 * 1000);
                break;
            case 262:
                editor.remove("pausedUntil");
                break;
            default:
                if (!isRunning()) {
                    editor.putLong("runningSince", now);
                }
                editor.putBoolean("running", true).apply();
                TrackerService.start(context, reason);
                return true;
        }
        editor.apply();
        return true;
    }

    public void stop(int reason) {
        prefs().edit().putBoolean("running", false).remove("pausedUntil").putInt("stopReason", reason).apply();
        context.stopService(new Intent(context, TrackerService.class));
    }

    public void restart() {
        context.stopService(new Intent(context, TrackerService.class));
        start(0);
    }

    public boolean isRunning() {
        return flag("running");
    }

    long getRunningSeconds() {
        return (System.currentTimeMillis() - prefs().getLong("runningSince", System.currentTimeMillis())) / 1000;
    }

    public boolean isPauseTemporary() {
        return prefs().getLong("pausedUntil", 0) > System.currentTimeMillis();
    }

    /**
     * Rounded up, so a pause of 15 minutes starts at 900.
     */
    public long getPauseSecondsRemaining() {
        return Math.max(0, (prefs().getLong("pausedUntil", 0) - System.currentTimeMillis() + 999) / 1000);
    }

    public void setTrackerStopTimeAndReason(int reason) {
        prefs().edit().putLong("stopTime", System.currentTimeMillis()).putInt("stopReason", reason).apply();
    }

    // ----- Backend flags -----

    public boolean isKilled() {
        return flag("killed");
    }

    public boolean isAudioMeasurementEnabledFromBackend() {
        return flag("audioMeasurementEnabled");
    }

    public boolean isMultiPauseEnabledFromBackend() {
        return flag("multiPauseEnabled");
    }

    public boolean isBatteryOptimizationFromBackend() {
        return flag("batteryOptimization");
    }

    public boolean isAppHibernationDisabledFromBackend() {
        return flag("appHibernationDisabled");
    }

    public boolean isDeviceWithServiceProblem() {
        return flag("deviceWithServiceProblem");
    }

    public boolean isDeviceWithStartupProblem() {
        return flag("deviceWithStartupProblem");
    }

    public boolean isStartedUsingSensicOnly() {
        return flag("startedUsingSensicOnly");
    }

    // ----- Permissions and settings -----

    @SuppressWarnings("deprecation")
    public boolean isUsageStatsPermissionGranted() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    public boolean isAccessibilityPermissionGranted() {
        String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return services != null && services.contains(context.getPackageName() + "/");
    }

    public boolean isPermissionsGrantedForMicAccess() {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The microphone, and on API 29 and below usage access too.
     */
    public boolean arePermissionsGrantedForAudioMeasurement() {
        return isPermissionsGrantedForMicAccess() && (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || isUsageStatsPermissionGranted());
    }

    /**
     * A running tracker needs the user while a permission that the participant tags call for is
     * missing.
     */
    public boolean isUserActionNeeded() {
        String tags = getParticipantTags();
        boolean digitalMissing = PokeyUtils.Factory.isDigitalMeteringEnabledInTags(tags)
                && !(isUsageStatsPermissionGranted() && isAccessibilityPermissionGranted());
        boolean audioMissing = PokeyUtils.Factory.isAudioTrackingEnabledInTags(tags) && !arePermissionsGrantedForAudioMeasurement();
        return isRunning() && (digitalMissing || audioMissing);
    }

    public void openUsageStatsSetting() {
        open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    public void openAccessibilitySetting() {
        open(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    public void openSettingsPageAtServiceProblem() {
        store(OPENED_AT_SERVICE_PROBLEM, true);
        openAppDetails();
    }

    public void openSettingsPageAtStartupProblem() {
        prefs().edit().putBoolean(OPENED_AT_STARTUP_PROBLEM, true)
                .putLong(OPENED_AT_STARTUP_PROBLEM + "Time", System.currentTimeMillis() + TimeServerSync.getTimeDifference(context))
                .apply();
        openAppDetails();
    }

    private void openAppDetails() {
        open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null)));
    }

    private void open(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean hasOpenedSettingsPageAtServiceProblem() {
        return flag(OPENED_AT_SERVICE_PROBLEM);
    }

    public boolean hasOpenedSettingsPageAtStartupProblem() {
        return flag(OPENED_AT_STARTUP_PROBLEM);
    }

    public boolean isAppOnHibernationWhitelist() {
        return AppHibernationCheckTask.isWhitelisted(context);
    }

    /**
     * Reminds the user with a notification later, if a user action is still needed then.
     */
    public void createUserActionTimer() {
        mainHandler.removeCallbacks(userActionReminder);
        mainHandler.postDelayed(userActionReminder, USER_ACTION_REMINDER_MILLIS);
    }

    private void remindOfUserAction() {
        if (!isUserActionNeeded()) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL, appName, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        manager.notify(1, new NotificationCompat.Builder(context, REMINDER_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(appName)
                .setContentText("Open the app: a permission is needed to keep measuring.")
                .setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }

    // ----- Participant tags -----

    public String getParticipantTags() {
        return prefs().getString(TAGS, null);
    }

    public void updateParticipantTagsAndMarkAsMigratedAndNoInApp(String tags, boolean noInApp) {
        prefs().edit().putString(TAGS, tags).putBoolean("tagsMigrated", true).putBoolean("noInApp", noInApp).apply();
    }

    /**
     * The tags come from the backend, which is not here, so the stored tags stay.
     */
    public void retrieveParticipantTags() {
    }

    // ----- Audio measurement -----

    public void setAudioMeasurementEnabledByUser(boolean enabled) {
        store("audioMeasurementEnabledByUser", enabled);
    }

    public boolean isAudioMeasurementEnabledByUser() {
        return prefs().getBoolean("audioMeasurementEnabledByUser", true);
    }

    /**
     * Measures only with the permissions it needs.
     */
    public void startAudioMeasurement() {
        if (arePermissionsGrantedForAudioMeasurement()) {
            MWSdkHandler.setSDKState(MWSdkHandler.STATE_RUNNING);
        }
    }

    public void stopAudioMeasurement(String reason) {
        MWSdkHandler.setSDKState(MWSdkHandler.STATE_STOPPED);
        prefs().edit().putString("audioStopReason", reason).apply();
    }

    public void turnOffAudioTrackingNotification() {
        store("audioTrackingNotification", false);
    }

    public void setDeviceConfigured() {
        store("deviceConfigured", true);
    }

    // ----- Settings that are stored as given -----

    public void setFirebaseToken(String token) {
        prefs().edit().putString("firebaseToken", token).apply();
    }

    public void setFirebasePriority(int priority) {
        store("firebasePriority", priority);
    }

    public void setFirebaseOriginalPriority(int priority) {
        store("firebaseOriginalPriority", priority);
    }

    public void setClientVersion(int version) {
        store("clientVersion", version);
    }

    public void setShowStartupProblemNotificationIfNotEnteredOnce(boolean show) {
        store("showStartupProblemNotification", show);
    }

    public void setShowServiceProblemNotificationIfNotEnteredOnce(boolean show) {
        store("showServiceProblemNotification", show);
    }

    public void setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(boolean change) {
        store("changeHasOpenedSettingsPageAtStartupProblem", change);
    }

    public void setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(boolean change) {
        store("changeHasOpenedSettingsPageAtServiceProblem", change);
    }

    public void setShowBatteryOptimizationNotificationIfNotDisabled(boolean show) {
        store("showBatteryOptimizationNotification", show);
    }

    public void setShowAppHibernationNotificationIfNotDisabled(boolean show) {
        store("showAppHibernationNotification", show);
    }

    /**
     * The app's string resources by name, for the tracker's own texts.
     */
    public void setResourceStringList(Map<String, Integer> resourceStrings) {
        this.resourceStrings = resourceStrings;
    }

    public void initialiseSensicParams(String p, String pid, String householdId, String personId,
                                       String panelId, String deviceId, boolean tryHouseholdIdSplit) {
        prefs().edit().putString("sensicP", p).putString("sensicPid", pid).putString("sensicHouseholdId", householdId)
                .putString("sensicPersonId", personId).putString("sensicPanelId", panelId)
                .putString("sensicDeviceId", deviceId).putBoolean("sensicTryHouseholdIdSplit", tryHouseholdIdSplit).apply();
    }

    public boolean isPrivacyPolicyAccepted() {
        return flag("privacyPolicyAccepted");
    }

    public void setPrivacyPolicyAccepted(boolean accepted) {
        store("privacyPolicyAccepted", accepted);
    }
}
