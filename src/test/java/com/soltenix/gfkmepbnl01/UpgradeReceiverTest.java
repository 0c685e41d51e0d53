/*
 * Simulates an app update by broadcasting ACTION_MY_PACKAGE_REPLACED to the package and draining
 * the main looper. Each test first writes stored state, either the tracker's preferences or what
 * an old install left in mediaStatePrefs, then upgrades once or more. It then checks registration,
 * running state, tags, usage type and the externalId built from the household and person ids.
 * Retry counts come from a log tag.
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

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.wakoopa.pokey.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UpgradeReceiverTest {
    private static void upgrade() {
        // setPackage limits delivery to this app's own receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app().getPackageName()));
        // idle runs whatever the receiver posted to the main looper before the checks.
        idle();
    }

    /**
     * What an old install left: its media prefs, with the household and person ids when given.
     */
    private static void oldInstall(String householdId, String personId, boolean tablet) {
        // clear drops whatever an earlier call left, so each call describes exactly one install;
        // device id d-417 and the tags digital/audio are always written.
        SharedPreferences.Editor media = app().getSharedPreferences("mediaStatePrefs", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("is_tablet_shared_prefs", tablet)
                .putString("device_id_shared_prefs", "d-417")
                .putString("household_tags_shared_prefs", "digital/audio");
        // A null id leaves its key out entirely, while an empty string is stored as a value.
        if (householdId != null) {
            media.putString("household_id_shared_prefs", householdId);
        }
        if (personId != null) {
            media.putString("household_userid_shared_prefs", personId);
        }
        media.apply();
    }

    private static String migratedExternalId(String householdId, String personId) {
        // Clearing the tracker preferences removes the previous call's registration, so each call
        // migrates from scratch.
        pokey().edit().clear().apply();
        oldInstall(householdId, personId, false);
        upgrade();
        return pokey().getString("externalId", null);
    }

    @Test
    public void registeredTrackerRestartsOrStartsAndKilledOneStops() {
        login("1234");
        // For a registered, running tracker, the upgrade stops the service and starts it again.
        upgrade();
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertTrue(tracker().isRunning());

        tracker().stop(101);
        shadowOf(app()).clearStartedServices();
        // A registered but stopped tracker is started, with reason 205.
        upgrade();
        assertTrue(tracker().isRunning());
        assertEquals(205, shadowOf(app()).getNextStartedService().getIntExtra("reason", 0));

        setFlag("killed");
        // Once the killed flag is set, the upgrade stops the tracker.
        upgrade();
        assertFalse(tracker().isRunning());
    }

    @Test
    public void pincodeWithoutParticipantReregistersAndRestartsWithSensicParameters() {
        // Pincode but no participant: the upgrade registers again and takes the stored household
        // tags as participant tags. It stores BuildConfig.SENSIC_P_PARAM, and because running was
        // true it restarts the service.
        pokey().edit().putString("pincode", "5678").putBoolean("running", true)
                .putString("onemeter_household_tags_shared_prefs", "digital").apply();
        upgrade();
        assertNotNull(tracker().getParticipantId());
        assertEquals("digital", tracker().getParticipantTags());
        assertEquals(BuildConfig.SENSIC_P_PARAM, pokey().getString("sensicP", null));
        assertNotNull(shadowOf(app()).getNextStoppedService());
        assertTrue(tracker().isRunning());
    }

    @Test
    public void pincodeReregistrationMigratesTheOldMediaTags() {
        oldInstall(null, null, false);
        // No tags are stored in the tracker here, so the old install's digital/audio becomes
        // digital,audio, with the slash turned into a comma.
        pokey().edit().putString("pincode", "5678").putBoolean("running", true).apply();
        upgrade();
        assertEquals("digital,audio", tracker().getParticipantTags());
    }

    @Test
    public void failedReregistrationIsRetriedAfter10Seconds() {
        pokey().edit().putString("pincode", "56a8").apply();
        upgrade();
        // One attempt fails at once and the retry at 10 seconds fails too, giving two log lines.
        idleFor(10);
        assertEquals(2, ShadowLog.getLogsForTag("PokeyClient").stream().filter(log -> log.msg.startsWith("Migration failed")).count());
    }

    @Test
    public void oldMediaPrefsMigrateAndRegisterTheDeviceForHome() {
        oldInstall("HH-12", "5", false);
        // The old launch-fix flags: the startup one is copied along with a time key. The service
        // one stays false, because a value already in the tracker preferences wins over the old
        // true.
        app().getSharedPreferences("com.soltenix.mobilemonitor.Prefs_Launch_Fix", Context.MODE_PRIVATE).edit()
                .putBoolean("hasOpenedSettingsPageAtStartupProblem", true)
                .putBoolean("hasOpenedSettingsPageAtServiceProblem", true).apply();
        pokey().edit().putBoolean("hasOpenedSettingsPageAtServiceProblem", false).apply();
        upgrade();

        assertEquals("HH-12", pokey().getString("leotrace_household_id_shared_prefs", null));
        // The tablet flag is stored as the string false, not as a boolean.
        assertEquals("false", pokey().getString("leotrace_is_tablet_shared_prefs", null));
        assertTrue(pokey().getBoolean("hasOpenedSettingsPageAtStartupProblem", false));
        assertTrue(pokey().contains("hasOpenedSettingsPageAtStartupProblemTime"));
        assertFalse(pokey().getBoolean("hasOpenedSettingsPageAtServiceProblem", true));
        // Household HH-12 followed by person 5 padded to two digits gives HH-1205; the hyphen
        // survives.
        assertEquals("HH-1205", pokey().getString("externalId", null));
        Tracker tracker = tracker();
        // A phone with no other device recorded for the person registers for HOME.
        assertEquals(Tracker.UsageTypes.HOME, tracker.getUsageType());
        assertFalse(tracker.isDeviceATablet());
        assertEquals("digital,audio", tracker.getParticipantTags());
        assertEquals(BuildConfig.SENSIC_PID, pokey().getString("sensicPid", null));
        assertTrue(tracker.isRunning());
    }

    @Test
    public void externalIdNeedsBothIdsKeepsSafeCharactersAndIsCutTo64() {
        // There is no externalId when either id is missing or empty.
        assertNull(migratedExternalId(null, "5"));
        assertNull(migratedExternalId("", "5"));
        assertNull(migratedExternalId("HH12", ""));
        // Without an externalId the device is not registered either.
        assertNull(tracker().getParticipantId());
        // Space, dot and slash are dropped, so HH 1.2/x becomes HH12x; person 7 is padded to 07.
        assertEquals("HH12x07", migratedExternalId("HH 1.2/x", "7"));
        assertEquals("HH12x15", migratedExternalId("HH12x", "15"));
        String longId = "H".repeat(70);
        // 70 letters plus 10 makes 72 characters; the first 64 are all H.
        assertEquals(longId.substring(0, 64), migratedExternalId(longId, "10"));

        // For the shared person id, device d-417 is looked up in italyDeviceIdMap and its value 03
        // is used as the person id.
        UiUtils.italyDeviceIdMap.put("d-417", "03");
        try {
            assertEquals("HH1203", migratedExternalId("HH12", UiUtils.ITALY_PROBLEMATIC_PERSON_ID));
        } finally {
            // The map is static, so it is cleared in finally to keep later tests unaffected.
            UiUtils.italyDeviceIdMap.clear();
        }
    }

    @Test
    public void secondTabletOfTheHouseholdPersonRegistersForWork() {
        // devices_HH1205 already records a home tablet for HH12 with person 05, so this second
        // tablet registers for WORK.
        pokey().edit().putStringSet("devices_HH1205", Collections.singleton("TABLET_HOME")).apply();
        oldInstall("HH12", "5", true);
        upgrade();
        assertTrue(tracker().isDeviceATablet());
        assertEquals(Tracker.UsageTypes.WORK, tracker().getUsageType());
    }

    @Test
    public void storedTagsAreKeptInsteadOfMigrated() {
        // Tags already in the tracker preferences take precedence over the old install's
        // digital/audio.
        pokey().edit().putString("onemeter_household_tags_shared_prefs", "audio").apply();
        oldInstall("HH12", "5", false);
        upgrade();
        assertNotNull(tracker().getParticipantId());
        assertEquals("audio", tracker().getParticipantTags());
    }
}
