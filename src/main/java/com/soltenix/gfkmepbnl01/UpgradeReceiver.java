/*
 * Handles a broadcast that it logs as an app upgrade, and brings the tracker back to a working
 * state. onReceive builds a new Tracker and takes one of three paths. An already registered
 * tracker is restarted or started. A tracker with only a pincode re-registers by that pincode.
 * Otherwise, older "mediaStatePrefs" data is copied into the tracker's preferences and used to
 * register by an external id. The listener callbacks finish each path: they choose a usage type,
 * register, migrate or fetch participant tags, set the Sensic parameters and restart, or retry a
 * failed pincode registration.
 */
package com.soltenix.gfkmepbnl01;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.wakoopa.pokey.Tracker;
import com.wakoopa.pokey.TrackerEventListener;
import com.wakoopa.pokey.sync.TimeServerSync;
import com.wakoopa.pokey.util.Debug;
import com.wakoopa.pokey.util.PokeyUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

public class UpgradeReceiver extends BroadcastReceiver implements TrackerEventListener {

    /**
     * Preferences file with the older data that the migration branch reads.
     */
    private static final String MEDIA_PREFS = "mediaStatePrefs";
    /**
     * The tracker's own preferences file; migrated entries and the two extra flags are written
     * here.
     */
    private static final String PREFS_TRACKER_NAME = "POKEYPREFS";

    /**
     * Replaced on each onReceive; the callbacks use this field, so they act on the most recently
     * built Tracker.
     */
    private static Tracker tracker;
    /**
     * Seconds before the next pincode retry in error; doubled after each retry is scheduled.
     */
    private int delay = 10;

    /**
     * Starts as SMARTPHONE and becomes TABLET in onReceive if the old prefs say so;
     * registeredDevices reads it.
     */
    Tracker.DeviceTypes type = Tracker.DeviceTypes.SMARTPHONE;
    /**
     * Built in onReceive and reused by registeredDevices, so that callback depends on onReceive
     * having run on the same instance.
     */
    String externalId = "";

    /**
     * Held weakly so the receiver does not keep the Context alive; the tag helpers dereference it
     * later, from the callbacks.
     */
    private WeakReference<Context> weakContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Debug.log("PokeyClient", "App is being upgraded. Restarting service.");
        weakContext = new WeakReference<>(context);

        // A new Tracker is built on each broadcast, with this receiver as listener and the given
        // context.
        tracker = new Tracker(this, context, BuildSettings.region, BuildSettings.key, BuildSettings.secret);
        tracker.setClientVersion(BuildSettings.version);

        // A killed tracker is stopped and nothing further runs.
        if (tracker.isKilled()) {
            Debug.log("In UpgradeReceiver:onCreate, Tracker is killed ...");
            tracker.stop(104);
            return;
        }

        tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
        tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
        tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
        tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);
        tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
        tracker.setShowAppHibernationNotificationIfNotDisabled(true);

        // The app's string resources are handed over before any start or registration.
        tracker.setResourceStringList(UiUtils.getAllStringResources());

        final String pincode = tracker.getPincode();
        // This branch covers a tracker with a participant id or one started through Sensic only.
        // It restarts only when a pincode exists and the tracker is running; otherwise it starts.
        // For example, a participant id with no pincode leads to start(205) even if the tracker is
        // running.
        if ((tracker.getParticipantId() != null) || tracker.isStartedUsingSensicOnly()) {
            if ((pincode != null) && tracker.isRunning()) {
                Debug.log("PokeyClient", "Tracker is already running. Restarting tracker...");
                tracker.restart();
            } else {
                Debug.log("PokeyClient", "Tracker is not running. Starting tracker...");
                tracker.start(205);
            }
        } else if (pincode != null) {
            Debug.log("PokeyClient", "Time for a migration.");
            Debug.log("PokeyClient", "Found pincode. Re-registering at API.");
            tracker.registerByPincode(pincode);
        } else {
            // Register from the old media prefs when no pincode is present
            Map<String, ?> mediaPrefs = null;
            // No participant id and no pincode, so the older media prefs are the only source of
            // registration data.
            SharedPreferences mediaSettings = context.getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE);
            if (mediaSettings != null) {
                mediaPrefs = mediaSettings.getAll();
            }

            // An empty or unreadable old store leaves the tracker untouched.
            if (mediaPrefs != null && mediaPrefs.size() > 0) {
                SharedPreferences.Editor pokeyEditor = context.getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE).edit();
                boolean isTablet = false;
                String householdId = null;
                String deviceId = null;
                String person_id = null;

                for (Map.Entry<String, ?> entry : mediaPrefs.entrySet()) {
                    // Each old entry is copied as a string under "leotrace_" plus its key, so
                    // household_id_shared_prefs becomes leotrace_household_id_shared_prefs; values
                    // of any type are stored in their toString form.
                    pokeyEditor.putString("leotrace_" + entry.getKey(), entry.getValue().toString());

                    if (entry.getKey().equals("household_id_shared_prefs")) {
                        householdId = entry.getValue().toString();
                    }
                    else if (entry.getKey().equals("household_userid_shared_prefs")) {
                        person_id = entry.getValue().toString();
                    }
                    else if (entry.getKey().equals("is_tablet_shared_prefs")) {
                        // parseBoolean is true only for "true" in any case, so any other stored
                        // value leaves isTablet false.
                        isTablet = Boolean.parseBoolean(entry.getValue().toString());
                    }
                    else if (entry.getKey().equals("device_id_shared_prefs")) {
                        deviceId = entry.getValue().toString();
                        Debug.log("ITALY In UpgradeReceiver:onReceive, device_id = " + deviceId);
                    }
                }
                pokeyEditor.apply();

                // Registration needs both a household id and a person id that are non-empty;
                // without them only the copied entries remain.
                if (householdId != null && !householdId.isEmpty() && person_id != null && !person_id.isEmpty()) {
                    // Save 2 leotrace prefs that the migration above does not copy
                    saveLEOExtraPrefs("hasOpenedSettingsPageAtStartupProblem", context);
                    saveLEOExtraPrefs("hasOpenedSettingsPageAtServiceProblem", context);

                    if (isTablet) {
                        type = Tracker.DeviceTypes.TABLET;
                    }

                    // For this one person id, a device id found in the map replaces the person id
                    // before the external id is built.
                    if (person_id.equals(UiUtils.ITALY_PROBLEMATIC_PERSON_ID) && deviceId != null && !deviceId.isEmpty()) {
                        Debug.log("ITALY In UpgradeReceiver:onReceive, person_id = 98, device_id = " + deviceId);
                        if (UiUtils.italyDeviceIdMap.containsKey(deviceId)) {
                            Debug.log("ITALY In UpgradeReceiver:onReceive, changed person_id from " + person_id + " to " + UiUtils.italyDeviceIdMap.get(deviceId));
                            person_id = UiUtils.italyDeviceIdMap.get(deviceId);
                        }
                    }

                    externalId = householdId;
                    // A one-character person id is padded with "0": household "H12" and person "3"
                    // give "H1203", while person "15" gives "H1215".
                    externalId += person_id.length() > 1 ? "" : "0";
                    externalId += person_id;

                    // Every character except letters, digits, hyphen and underscore is removed, so
                    // "H 12/03" becomes "H1203".
                    externalId = externalId.replaceAll("[^a-zA-Z0-9\\-_]", "");
                    // A result of one character or fewer is not registered; longer results are cut
                    // to at most 64 characters.
                    if (externalId.length() > 1) {
                        if (externalId.length() > 64) {
                            externalId = externalId.substring(0, 64);
                        }

                        String participantId =  tracker.getParticipantId();
                        // With a stored participant id, the tracker registers directly using its
                        // current usage type; otherwise checkRegisteredDevices runs first, and
                        // registeredDevices then calls register with a usage type derived from its
                        // answer.
                        if(participantId!=null && participantId.length()!=0) {
                            Debug.log("In onReceive:calling register, externalId = " + externalId + ", pincode = " + tracker.getPincode() + ", type = " + type + ", usageType = " + tracker.getUsageType());
                            tracker.register(externalId, tracker.getUsageType(), type, BuildConfig.CLIENT_COUNTRY);
                        }
                        else {
                            Debug.log("In onReceive:calling checkRegisteredDevices, externalId = " + externalId + ", pincode = " + tracker.getPincode());
                            tracker.checkRegisteredDevices(externalId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies one boolean flag from the "Prefs_Launch_Fix" store into the tracker's preferences,
     * but only when the tracker's preferences lack the flag and the old store has it, so an
     * existing value is never overwritten.
     */
    private void saveLEOExtraPrefs(String whichone, Context context){
        SharedPreferences WKPPrefs = context.getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);
        Debug.log("saveLEOExtraPrefsU", whichone + " 1. WKP contains = " + WKPPrefs.contains(whichone) + ", WKP val="+WKPPrefs.getBoolean(whichone, false));

        if(!WKPPrefs.contains(whichone)) {
            SharedPreferences LEOPrefs = context.getSharedPreferences("com.soltenix.mobilemonitor.Prefs_Launch_Fix", Context.MODE_PRIVATE);
            Debug.log("saveLEOExtraPrefsU", whichone + " 2. LEO contains = " + LEOPrefs.contains(whichone));

            if(LEOPrefs.contains(whichone)) {
                Debug.log("saveLEOExtraPrefsU", whichone + " 3. LEO val = " + LEOPrefs.getBoolean(whichone, false));

                SharedPreferences.Editor WKPeditor = WKPPrefs.edit();
                WKPeditor.putBoolean(whichone, LEOPrefs.getBoolean(whichone, false));

                // For the startup-problem flag, a timestamp is also stored next to the copied
                // value.
                if(whichone == "hasOpenedSettingsPageAtStartupProblem") {
                    long now = System.currentTimeMillis();
                    // The time is the local clock plus the TimeServerSync difference; for example,
                    // 1,000,000 ms with a difference of -500 gives 999,500.
                    now += TimeServerSync.getTimeDifference(context);
                    Debug.log("saveLEOExtraPrefsU", whichone + " 4. WKP set time = " + now);
                    WKPeditor.putLong("hasOpenedSettingsPageAtStartupProblemTime", now);
                }
                WKPeditor.apply();
            }
        }
        Debug.log("saveLEOExtraPrefsU", whichone + " F. WKP val = " + WKPPrefs.getBoolean(whichone, false));
    }

    /**
     * Called after register succeeds; unlike registeredByPincode, it sets tags and Sensic
     * parameters and restarts whether or not the tracker was running.
     */
    @Override
    public void registered(String participantId) {
        Debug.log("PokeyClient", "Migration without pincode successful");
        Debug.log("PokeyClient", "Will start the tracker because registered without pincode means LEOtrace migration");
        Debug.log("PokeyClient", "ParticipantId: " + tracker.getParticipantId());
        Debug.log("PokeyClient", "DeviceId: " + tracker.getDeviceId());

        // Tags are settled before the Sensic parameters are set and the tracker restarts.
        retrieveOrUpdateParticipantTags();

        tracker.initialiseSensicParams(BuildConfig.SENSIC_P_PARAM, BuildConfig.SENSIC_PID, null, null, null, null, BuildConfig.SENSIC_TRY_HHID_SPLIT);
        tracker.restart();
    }

    @Override
    public void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType) {
        Debug.log("PokeyClient", "Migration successful");

        // Tags, Sensic parameters and the restart happen only for a tracker that reports running.
        if (tracker.isRunning()) {
            Debug.log("PokeyClient", "Will start the tracker because tracking is enabled!");
            Debug.log("PokeyClient", "ParticipantId: " + tracker.getParticipantId());
            Debug.log("PokeyClient", "DeviceId: " + tracker.getDeviceId());

            retrieveOrUpdateParticipantTags();

            tracker.initialiseSensicParams(BuildConfig.SENSIC_P_PARAM, BuildConfig.SENSIC_PID, null, null, null, null, BuildConfig.SENSIC_TRY_HHID_SPLIT);
            tracker.restart();
        } else {
            Debug.log("PokeyClient", "Won't start tracker, because tracking is disabled!");
        }
    }

    private void retrieveOrUpdateParticipantTags() {
        // Migrate old leotrace household tags or retrieve tags if no old tags exist
        SharedPreferences pokeyPrefs = weakContext.get().getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);

        // Migration of the old tags happens only once; after that, the tags are fetched from the
        // tracker instead.
        if (shouldMigrateLeotraceTags()) {
            // Reads the "leotrace_" copy written in onReceive, or the old media prefs where the
            // pincode path wrote no copy.
            String tagString = pokeyPrefs.getString("leotrace_household_tags_shared_prefs",
                    weakContext.get().getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE).getString("household_tags_shared_prefs", ""));
            // The slash-to-comma conversion runs on the migrated tag string; a null result skips
            // the update entirely, and no fetch happens as a fallback.
            tagString = PokeyUtils.Factory.replaceSlashByCommaInTagString(tagString);

            if (tagString != null) {
                tracker.updateParticipantTagsAndMarkAsMigratedAndNoInApp(tagString, true);
            }
        } else {
            tracker.retrieveParticipantTags();
        }
    }

    /**
     * True only when the old store has tags and the tracker's preferences have no
     * "onemeter_household_tags_shared_prefs" yet. For example, old tags present and no onemeter
     * key gives true.
     */
    private boolean shouldMigrateLeotraceTags() {
        SharedPreferences mediaSettings = weakContext.get().getSharedPreferences(MEDIA_PREFS, Context.MODE_PRIVATE);
        SharedPreferences pokeyPrefs = weakContext.get().getSharedPreferences(PREFS_TRACKER_NAME, Context.MODE_PRIVATE);

        String oldTags = mediaSettings.getString("household_tags_shared_prefs", null);
        String updatedTags = pokeyPrefs.getString("onemeter_household_tags_shared_prefs", null);

        return oldTags != null && updatedTags == null;
    }

    @Override
    public void registeredDevices(boolean smartphone1, boolean smartphone2, boolean tablet1, boolean tablet2) {
        // The usage type defaults to HOME and becomes WORK only when slot 1 for this device type
        // is registered and slot 2 is not. A smartphone with 1 set and 2 unset gives WORK; with
        // both set it gives HOME.
        Tracker.UsageTypes usageType = Tracker.UsageTypes.HOME;
        if (type == Tracker.DeviceTypes.SMARTPHONE) {
            if (smartphone1 && !smartphone2) {
                usageType = Tracker.UsageTypes.WORK;
            }
        } else if (type == Tracker.DeviceTypes.TABLET) {
            if (tablet1 && !tablet2) {
                usageType = Tracker.UsageTypes.WORK;
            }
        }

        // Skips registering if no Tracker has been built yet.
        if (tracker != null) {
            Debug.log("In UpgradeReceiver registeredDevices:calling register, externalId = " + externalId + ", pincode = " + tracker.getPincode() + ", type = " + type + ", usageType = " + usageType);
            tracker.register(externalId, usageType, type, BuildConfig.CLIENT_COUNTRY);
        }
    }

    @Override
    public void error(String msg, String detail) {
        // Retries only while a pincode exists without a participant id; any other error is
        // ignored.
        final String pincode = tracker.getPincode();
        if (pincode != null && tracker.getParticipantId() == null) {
            Debug.log("PokeyClient", "Migration failed. Retrying now.");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    tracker.registerByPincode(pincode);
                }
            }, delay * 1000); // retry with a doubling delay, reset once it passes 1800 seconds

            // Waits run 10, 20, 40, 80, 160, 320, 640 and 1280 seconds; then 2560 exceeds 1800, so
            // the delay resets to 10.
            delay *= 2;
            if (delay > 1800) delay = 10;
        }
    }

    @Override
    public void acceptedUserAgreement() {

    }

    @Override
    public void hasAccepted(boolean hasAccepted) {

    }
}
