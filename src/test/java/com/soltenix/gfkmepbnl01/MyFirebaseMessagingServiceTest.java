/*
 * Drives the messaging service directly, without any push channel, and checks its effects on the
 * tracker's preferences and on the services the app started. Each test begins with a newly created
 * service whose static tracker has been cleared. A registered but stopped tracker comes from
 * logging in through the launcher and then stopping it. Registration retries are counted from the
 * FCM log tag, and the main looper is advanced in simulated seconds to reach each retry.
 */
package com.soltenix.gfkmepbnl01;

import static com.soltenix.gfkmepbnl01.TestApp.app;
import static com.soltenix.gfkmepbnl01.TestApp.idle;
import static com.soltenix.gfkmepbnl01.TestApp.idleFor;
import static com.soltenix.gfkmepbnl01.TestApp.login;
import static com.soltenix.gfkmepbnl01.TestApp.pokey;
import static com.soltenix.gfkmepbnl01.TestApp.setFlag;
import static com.soltenix.gfkmepbnl01.TestApp.tracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.wakoopa.pokey.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;

    @Before
    public void createService() {
        // A new process starts without the service's tracker, which a test's class loader keeps.
        ReflectionHelpers.setStaticField(MyFirebaseMessagingService.class, "tracker", null);
        // create runs onCreate, leaving the service as the system would before delivering a
        // message.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Arguments are read in pairs as key, value; an odd count throws
     * ArrayIndexOutOfBoundsException. The bundle becomes the message data, as a received push
     * carries it.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static Tracker registeredStoppedTracker() {
        login("1234");
        Tracker tracker = tracker();
        // Stopping with reason 101 and clearing the recorded starts leaves a baseline, so any
        // later start can only come from the message.
        tracker.stop(101);
        shadowOf(app()).clearStartedServices();
        return tracker;
    }

    private static int retries() {
        // Each failed attempt logs one line with this prefix, so the count equals the number of
        // attempts made so far.
        return (int) ShadowLog.getLogsForTag("FCM").stream().filter(log -> log.msg.startsWith("Migration failed")).count();
    }

    @Test
    public void newTokenIsHandedToTheTracker() {
        service.onNewToken("token-1");
        assertEquals("token-1", pokey().getString("firebaseToken", null));
    }

    @Test
    public void startTrackerMessageStartsARegisteredTracker() {
        Tracker tracker = registeredStoppedTracker();
        service.onMessageReceived(message("start_tracker", "true"));
        assertTrue(tracker.isRunning());
        // The message's start carries reason 211 in its intent, and exactly one service start is
        // expected.
        assertEquals(211, shadowOf(app()).getNextStartedService().getIntExtra("reason", 0));
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void notificationsAndOtherDataAreIgnored() {
        Tracker tracker = registeredStoppedTracker();
        // With the gcm.n.e key the message counts as a notification and is ignored even with
        // start_tracker true; a start_tracker value other than true is ignored as well.
        service.onMessageReceived(message("start_tracker", "true", "gcm.n.e", "1", "gcm.n.title", "Hello"));
        service.onMessageReceived(message("start_tracker", "false"));
        assertFalse(tracker.isRunning());
    }

    @Test
    public void killedTrackerIsStoppedInsteadOfStarted() {
        login("1234");
        setFlag("killed");
        // With the killed flag set, the message leaves the tracker stopped instead of starting it.
        service.onMessageReceived(message("start_tracker", "true"));
        assertFalse(tracker().isRunning());
    }

    @Test
    public void storedPincodeWithoutParticipantReregistersAndRestartsOnlyARunningTracker() {
        // A stored pincode but no participant makes the message register again. Because running
        // was never stored, the tracker stays off afterwards.
        pokey().edit().putString("pincode", "5678").apply();
        service.onMessageReceived(message("start_tracker", "true"));
        // Registration completes on the main looper, so idle must run before checking.
        idle();
        assertNotNull(tracker().getParticipantId());
        assertFalse(tracker().isRunning());

        pokey().edit().remove("participantId").apply();
        service.onMessageReceived(message("start_tracker", "true"));
        // Here the tracker is running by the time the re-registration completes, so the service is
        // stopped and started again.
        tracker().start(201);
        idle();
        assertTrue(tracker().isRunning());
        assertNotNull(shadowOf(app()).getNextStoppedService());
    }

    @Test
    public void failedRegistrationIsRetriedAfter10And20Seconds() {
        // A pincode this test expects registration to reject, so every attempt fails.
        pokey().edit().putString("pincode", "56a8").apply();
        service.onMessageReceived(message("start_tracker", "true"));
        idle();
        assertEquals(1, retries());
        // The first attempt fails at once, the second comes 10 seconds later and the third 20
        // seconds after that. So 9 s and then 19 s further on, the count has not moved yet.
        idleFor(9);
        assertEquals(1, retries());
        idleFor(1);
        assertEquals(2, retries());
        idleFor(19);
        assertEquals(2, retries());
        idleFor(1);
        assertEquals(3, retries());
    }
}
