/*
 * Handles Firebase Cloud Messaging events and uses them to drive one shared Tracker, which is
 * created the first time it is needed. A new token is passed to the tracker. A data-only message
 * with start_tracker set to "true" either starts the tracker or, when a pincode exists without a
 * participant id, re-registers by pincode. The service is also the tracker's listener. A
 * successful pincode registration restarts a running tracker. An error while the device is still
 * unregistered schedules another pincode registration on the main thread, with a growing delay.
 */
package com.soltenix.gfkmepbnl01;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.wakoopa.pokey.Tracker;
import com.wakoopa.pokey.TrackerEventListener;
import com.wakoopa.pokey.util.Debug;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements TrackerEventListener {

    /**
     * Static, so all service instances share one Tracker; it is created on the first new token or
     * start message and then reused, with the creating instance as its listener.
     */
    private static Tracker tracker;
    /**
     * Seconds to wait before the next pincode retry; it is per instance, unlike the static
     * tracker.
     */
    private int delay = 10;

    public MyFirebaseMessagingService() {}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Debug.log("FCM", "New Token: " + token);
        if (tracker == null) {
            tracker = new Tracker(this, this, BuildSettings.region, BuildSettings.key, BuildSettings.secret);
        }
        tracker.setFirebaseToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // Only data-only messages are acted on; a message with a notification payload, or with no
        // data, is ignored.
        if (message.getNotification() == null && message.getData().size() > 0) {
            final String startTracker = message.getData().get("start_tracker");
            // The check is exact and case-sensitive, so a missing key or "True" does nothing.
            if (startTracker != null && startTracker.equals("true")) {
                Debug.log("FCM", "Tracker should be starting from UI...");

                if (tracker == null) {
                    tracker = new Tracker(this, this, BuildSettings.region, BuildSettings.key, BuildSettings.secret);
                }

                // The client version and both message priorities are recorded on every start
                // message, even if the tracker then turns out to be killed.
                tracker.setClientVersion(BuildSettings.version);
                tracker.setFirebasePriority(message.getPriority());
                tracker.setFirebaseOriginalPriority(message.getOriginalPriority());

                // A killed tracker is stopped and nothing else runs for this message.
                if (tracker.isKilled()) {
                    Debug.log("FCM", "In MyFirebaseMessagingService:onCreate, Tracker is killed ...");
                    tracker.stop(104);
                    return;
                }
                if (!tracker.isRunning()) {

                    // These notification and settings flags are set only when the tracker is not
                    // running, just before it is started or re-registered.
                    tracker.setShowStartupProblemNotificationIfNotEnteredOnce(true);
                    tracker.setShowServiceProblemNotificationIfNotEnteredOnce(true);
                    tracker.setChangeHasOpenedSettingsPageAtStartupProblemAutomatically(true);
                    tracker.setChangeHasOpenedSettingsPageAtServiceProblemAutomatically(true);
                    tracker.setShowBatteryOptimizationNotificationIfNotDisabled(true);
                    tracker.setShowAppHibernationNotificationIfNotDisabled(true);

                    String pincode = tracker.getPincode();
                    // A stored pincode with no participant id, on a tracker not started through
                    // Sensic only, redoes the pincode registration; registeredByPincode or error
                    // takes over from there.
                    if ((pincode != null) && (tracker.getParticipantId() == null) && !tracker.isStartedUsingSensicOnly()) {
                        Debug.log("FCM", "Time for a migration.");

                        Debug.log("FCM", "Found pincode. Re-registering at API.");

                        tracker.registerByPincode(pincode);
                    } else {
                        Debug.log("FCM", "Tracker is not running. Starting tracker...");

                        tracker.start(211);
                    }

                } else {
                    Debug.log("FCM", "In MyFirebaseMessagingService:onCreate, Tracker is already running ...");
                    // start is called even when the tracker is already running, with a different
                    // code than in the not-running path.
                    tracker.start(271);
                }
            }
        }
    }

    @Override
    public void acceptedUserAgreement() { }

    @Override
    public void hasAccepted(boolean hasAccepted) {
    }

    @Override
    public void registered(String participantId) {
    }

    /**
     * The tracker is restarted only if it reports running; otherwise it stays stopped after the
     * migration.
     */
    @Override
    public void registeredByPincode(String participantId, Tracker.DeviceTypes deviceType, Tracker.UsageTypes usageType) {
        Debug.log("FCM", "Migration successful");

        if (tracker.isRunning()) {
            Debug.log("FCM", "Will start the tracker because tracking is enabled!");
            Debug.log("FCM", "ParticipantId: " + tracker.getParticipantId());
            Debug.log("FCM", "DeviceId: " + tracker.getDeviceId());

            tracker.restart();
        } else {
            Debug.log("FCM", "Won't start tracker, because tracking is disabled!");
        }
    }

    @Override
    public void registeredDevices(boolean smartphone1, boolean smartphone2, boolean tablet1, boolean tablet2) {
    }

    @Override
    public void error(String msg, String detail) {
        // Retries only while a pincode exists without a participant id; any other error is
        // ignored.
        final String pincode = tracker.getPincode();
        if (pincode != null && tracker.getParticipantId() == null) {
            Debug.log("FCM", "Migration failed. Retrying now.");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    tracker.registerByPincode(pincode);
                }
            }, delay * 1000); // retry with a doubling delay, reset once it passes 1800 seconds

            // Retries wait 10, 20, 40, 80, 160, 320, 640 and then 1280 seconds; doubling 1280
            // gives 2560, which is over 1800, so the next wait is 10 again.
            delay *= 2;
            if (delay > 1800) delay = 10;
        }
    }
}
