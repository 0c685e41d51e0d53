/*
 * Tests the audio measurement settings screen for a registered participant who has RECORD_AUDIO
 * granted and an upload directory under the files dir. Files created there with set modification
 * times stand for pending recordings: the screen lists them, and its manual-start row uploads
 * them. A timer on its own thread fills in the device id and SDK details, so tests poll for them.
 * The last screen opened is paused after each test so that timer stops.
 */
package com.soltenix.gfkmepbnl01.ui.audioMeasurementSettings;

import static com.soltenix.gfkmepbnl01.TestApp.app;
import static com.soltenix.gfkmepbnl01.TestApp.idle;
import static com.soltenix.gfkmepbnl01.TestApp.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Switch;
import android.widget.TextView;

import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.ui.login.LoginActivity;
import com.wakoopa.pokey.mwsdk.MWSdkHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AudioMeasurementSettingsTest {
    private ActivityController<audioMeasurementSettings> screen;
    private File upload;

    @Before
    public void registerAudioParticipant() {
        login("1234");
        // Granted before any screen opens, so the switch starts checked.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        upload = new File(app().getFilesDir(), "upload");
        upload.mkdirs();
    }

    @After
    public void stopRefreshing() {
        // Pausing stops the refresh timer; every test opens a screen, so screen is set here.
        screen.pause();
    }

    private audioMeasurementSettings open() {
        screen = Robolectric.buildActivity(audioMeasurementSettings.class).setup();
        return screen.get();
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    /**
     * Waits for the screen's refresh timer, which runs on its own thread, to post its refresh.
     */
    private void awaitRefresh() throws InterruptedException {
        // Polls up to 100 times every 20 ms, about 2 s, running the posted refresh each time. The
        // SDK version text stays empty until the first refresh, so it marks completion.
        for (int i = 0; i < 100 && text(R.id.mwsdk_version_id).isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private File pending(String name, long minutesAgo) throws Exception {
        File file = new File(upload, name);
        assertTrue(file.createNewFile());
        // Back-dates the file, e.g. minutesAgo 2 sets its time 120000 ms earlier, which decides
        // its place in the newest-first list.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000);
        return file;
    }

    private static String shown(File file) {
        // The prefix the screen shows before each file name, built from the file time in the
        // default time zone.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date(file.lastModified())) + ": ";
    }

    @Test
    public void switchStartsAudioMeasurementAndTurnsItOffOnlyWhenConfirmed() {
        Switch measurement = open().findViewById(R.id.turnOnandOffAudioMeasurement);
        assertTrue(measurement.isChecked());

        measurement.setChecked(false);
        // Turning the switch off asks first, and the dialog cannot be cancelled, so one of its
        // buttons must be chosen.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(confirm).isCancelable());
        // The negative button keeps measurement: the switch returns to on and the user setting
        // stays enabled.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(measurement.isChecked());
        assertTrue(LoginActivity.getTracker().isAudioMeasurementEnabledByUser());
        assertEquals(MWSdkHandler.STATE_STOPPED, MWSdkHandler.getSDKState());

        measurement.setChecked(false);
        // The positive button turns measurement off in the tracker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(LoginActivity.getTracker().isAudioMeasurementEnabledByUser());
        assertEquals(MWSdkHandler.STATE_STOPPED, MWSdkHandler.getSDKState());

        // Turning on needs no dialog and starts the SDK at once.
        measurement.setChecked(true);
        assertTrue(LoginActivity.getTracker().isAudioMeasurementEnabledByUser());
        assertEquals(MWSdkHandler.STATE_RUNNING, MWSdkHandler.getSDKState());
    }

    @Test
    public void refreshShowsTransferPendingFilesDeviceIdAndSdk() throws Exception {
        // A nine-part underscore name shows as its first, second and fifth parts. Other names are
        // cut to 32 characters, and non-.met files are left out. The newest file comes first.
        File nineParts = pending("GFK_nl01_x_y_20261216T101500_a_b_c_d.met", 1);
        File other = pending("recording-20261216-1014-000000000001.met", 2);
        pending("notes.txt", 3);
        audioMeasurementSettings activity = open();
        // Nothing has been uploaded yet, so the transfer line shows the no-data text.
        assertEquals(app().getString(R.string.audio_tracking_no_data_sent), text(R.id.timestamp_media));
        assertEquals(shown(nineParts) + "GFK_nl01_20261216T101500\n" + shown(other) + "recording-20261216-1014-00000000",
                text(R.id.files_pending_text));

        awaitRefresh();
        String deviceId = LoginActivity.getTracker().getDeviceId();
        // The device id is a decimal string, and HEX shows its upper-case hexadecimal form, e.g.
        // 255 shows as FF.
        assertEquals("HEX: " + Long.toHexString(Long.parseLong(deviceId)).toUpperCase(Locale.ROOT), text(R.id.device_id_hex_text));
        assertEquals("DEC: " + deviceId, text(R.id.device_id_dec_text));
        assertEquals(MWSdkHandler.STATE_STOPPED, text(R.id.mwsdk_state_text));
        assertEquals("mwsdk_1.0.0", text(R.id.mwsdk_version_id));

        // The home item finishes the screen and reports the event as handled.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingFilesAreTheNewestThirtyOrTheNoFilesText() throws Exception {
        open();
        // With no .met files, the list shows the no-fingerprints text.
        assertEquals(app().getString(R.string.fingerprints_pending_no_fingerprints), text(R.id.files_pending_text));
        // The first screen is paused before a second one opens, since @After pauses only the last
        // one and the first timer would keep running.
        screen.pause();

        // 31 files aged 0 to 30 minutes; only the 30 newest are shown, so the 30-minute file is
        // left out.
        for (int i = 0; i < 31; i++) {
            pending(String.format(Locale.ROOT, "recording-20261216-1014-0000000000%02d.met", i), i);
        }
        open();
        String[] lines = text(R.id.files_pending_text).split("\n");
        assertEquals(30, lines.length);
        assertTrue(lines[29].endsWith("recording-20261216-1014-00000000"));
    }

    @Test
    public void uploadRowTransfersAtMostOnceIn15Seconds() throws Exception {
        pending("recording-20261216-1014-000000000001.met", 1);
        open();
        // The first click uploads the pending file and empties the directory.
        screen.get().findViewById(R.id.manuallystart).performClick();
        assertEquals(0, upload.list().length);
        String transfer = MWSdkHandler.getLastDataTransfer();
        // The SDK keeps the transfer time as UTC text with milliseconds; the screen shows it as
        // dd/MM/yyyy HH:mm:ss followed by (UTC).
        String expected = LocalDateTime.parse(transfer, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"))
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        assertEquals(expected + " (UTC)", text(R.id.timestamp_media));

        pending("recording-20261216-1015-000000000002.met", 0);
        // A second click within 15 seconds does nothing, so the new file stays in the directory.
        screen.get().findViewById(R.id.manuallystart).performClick();
        assertEquals(1, upload.list().length);
    }
}
