/*
 * Settings screen that lets the user switch audio measurement on or off, with a confirmation
 * before turning it off, and shows the measurement SDK's status: last data transfer, pending
 * upload files, device id, SDK state and SDK version. onCreate wires the views and fills the
 * transfer date and pending list once. While the screen is resumed, a Timer fires every 5000 ms
 * and posts a full refresh to the main thread; onPause cancels it. A tap on the manual-start row
 * forces a transfer, at most once per 15 seconds.
 */
package com.soltenix.gfkmepbnl01.ui.audioMeasurementSettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.soltenix.gfkmepbnl01.R;
import com.soltenix.gfkmepbnl01.ui.login.LoginActivity;
import com.wakoopa.pokey.Tracker;
import com.wakoopa.pokey.mwsdk.MWSdkHandler;
import com.wakoopa.pokey.util.Debug;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class audioMeasurementSettings extends AppCompatActivity implements View.OnClickListener {
    private Switch m_switchButton;
    private Tracker m_tracker;
    private TextView m_dateTimeText;
    private TextView m_fingerprintTextView;
    private TextView m_mwsdkState;
    private TextView m_mwsdkVersion;
    private TextView m_deviceID_dec;
    private TextView m_deviceID_hex;
    /**
     * Zero means the row has never been accepted as a click; onClick sets it only when it actually
     * forces a transfer.
     */
    private long m_lastSendManuallyClicked=0;

    /**
     * Null while paused; startTimer creates a new Timer on each resume and stopTimer clears it.
     */
    private Timer m_updateUITimer;
    /**
     * Bound to the main looper so that refreshes triggered on the Timer's background thread touch
     * the views on the UI thread.
     */
    final Handler m_handler = new Handler(Looper.getMainLooper());

    /**
     * Kept in a field so the "No" handler can detach it and attach it again around its silent
     * revert of the switch.
     */
    private CompoundButton.OnCheckedChangeListener m_switchButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            // Turning off waits for the user to confirm in the dialog, while turning on takes
            // effect at once.
            if (!isChecked) {
                Debug.log("MWSdkHandler audioMeasurementSettings tracking disabled by user");
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The dialog is not cancelable, so the user must pick Yes or No; each choice
                // either applies the change or puts the switch back on.
                builder.setTitle(R.string.confirm)
                        .setMessage(R.string.disable_audio_measurement)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                m_tracker.setAudioMeasurementEnabledByUser(false);
                                m_tracker.stopAudioMeasurement("AMS");
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The listener is removed first because setChecked(true) would
                                // otherwise call onCheckedChanged with true and enable and start
                                // measurement again.
                                m_switchButton.setOnCheckedChangeListener(null);
                                m_switchButton.setChecked(true);
                                m_switchButton.setOnCheckedChangeListener(m_switchButtonListener);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Debug.log("MWSdkHandler audioMeasurementSettings tracking enabled by the user");
                m_tracker.setAudioMeasurementEnabledByUser(true);
                m_tracker.startAudioMeasurement();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tracker is stored before the switch listener is attached, since the listener's
        // branches call it.
        this.m_tracker = LoginActivity.getTracker();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_measurement_settings);

        m_switchButton = findViewById(R.id.turnOnandOffAudioMeasurement);
        // The initial state is set before the listener is attached, so showing the saved value
        // does not trigger enable or disable calls.
        m_switchButton.setChecked(m_tracker.isAudioMeasurementEnabledByUser());
        m_switchButton.setOnCheckedChangeListener(m_switchButtonListener);

        m_dateTimeText = findViewById(R.id.timestamp_media);
        // Shows the cached text from an earlier visit until fillLastDataTransfer runs.
        m_dateTimeText.setText(MWSdkHandler.getLastUploaded());
        m_fingerprintTextView = findViewById(R.id.files_pending_text);

        RelativeLayout manuallyStartRow = findViewById(R.id.manuallystart);
        manuallyStartRow.setOnClickListener(this);

        m_mwsdkState = findViewById(R.id.mwsdk_state_text);
        m_mwsdkVersion = findViewById(R.id.mwsdk_version_id);
        m_deviceID_hex = findViewById(R.id.device_id_hex_text);
        m_deviceID_dec = findViewById(R.id.device_id_dec_text);
        fillLastDataTransfer();
        fillPendingFingerprints();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up is handled exactly like the system Back action.
                this.getOnBackPressedDispatcher().onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause(){
        super.onPause();
        stopTimer();
    }

    private void startTimer() {
        m_updateUITimer = new Timer();
        // Delay 0 makes the first refresh run right after resume; later runs come every 5000 ms.
        m_updateUITimer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_handler.post(() -> {
                    fillLastDataTransfer();
                    fillPendingFingerprints();
                    setUniqueID();
                    setFingerprintingState();
                    fillSDKVersion();
                });
            }
        }, 0, 5000);
    }

    public void stopTimer() {
        if (m_updateUITimer != null) {
            // cancel stops future runs, but a refresh already posted to m_handler may still run
            // once.
            m_updateUITimer.cancel();
            m_updateUITimer = null;
        }
    }

    private void setUniqueID(){
        String uniqueId = MWSdkHandler.getDeviceUniqueId();
        // An empty string means no id is available, and the labels keep their previous text. The
        // id is read as base 16, for example "1A" shows DEC: 26, and it must fit a signed long, at
        // most 7FFFFFFFFFFFFFFF.
        if(!"".equals(uniqueId)){
            long value = Long.parseLong(uniqueId, 16);
            m_deviceID_hex.setText("HEX: " + uniqueId);
            m_deviceID_dec.setText("DEC: " + String.valueOf(value));
        }
    }

    private void setFingerprintingState(){
        String fingerprintingState = MWSdkHandler.getSDKState();
        m_mwsdkState.setText(fingerprintingState);
    }

    private void fillLastDataTransfer() {
        String dateLastDataSent = MWSdkHandler.getLastDataTransfer();
        // With no transfer date, text already ending in "(UTC)", from an earlier refresh or the
        // cache that onCreate shows, is kept. Only other text is replaced by the no-data message.
        if (dateLastDataSent != null && !dateLastDataSent.isEmpty()) {
            String formattedDateLastData = dateFormatter(dateLastDataSent);
            m_dateTimeText.setText(formattedDateLastData + " (UTC)");
            // Caches the formatted date with its "(UTC)" suffix, so the text onCreate shows the
            // next time the screen opens is kept when no transfer date is available then.
            MWSdkHandler.setLastUploaded(formattedDateLastData + " (UTC)");
        } else if(!m_dateTimeText.getText().toString().contains("UTC")) {
            m_dateTimeText.setText(getString(R.string.audio_tracking_no_data_sent));
        }
    }

    private String dateFormatter(String utcDateString){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later, text such as yyyy-MM-ddTHH:mm:ss.SSSZ becomes dd/MM/yyyy
            // HH:mm:ss with the milliseconds dropped. The Z is matched as a literal, so no
            // time-zone conversion happens, and below API 26 the raw string is returned.
            LocalDateTime dateTime = LocalDateTime.parse(utcDateString, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
            return dateTime.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
        }

        return utcDateString;
    }

    private void fillPendingFingerprints() {
        m_fingerprintTextView.setText("");
        String path =getFilesDir().getAbsolutePath()+"/upload/";
        File directory = new File(path);
        // listFiles returns null when the upload directory does not exist, which leads to the
        // no-fingerprints message.
        File[] files = directory.listFiles();

        // Sorts newest first by modification time, so the 30-entry limit below keeps the most
        // recent files.
        if (files!=null && files.length > 1) {
            Arrays.sort(files, (oFile1, oFile2) -> {
                long lFile1 = oFile1.lastModified();
                long lFile2 = oFile2.lastModified();

                return Long.compare(lFile2, lFile1);
            });
        }

        // The limit counts every entry, not only .met files, so fewer than 30 lines may be listed.
        int maxFilesExamined = 30;

        StringBuilder sb = new StringBuilder();

        if (files != null) {
            for (int i = 0; i < Math.min(maxFilesExamined, files.length); i++) {
                File file = files[i];

                if (file.getPath().endsWith(".met")) {
                    String[] arr = file.getName().split("_");

                    // The default label takes the first 32 characters, so the name must be at
                    // least that long. A name with exactly nine underscore-separated fields, such
                    // as a_b_c_d_e_f_g_h_i.met, is shown as a_b_e instead.
                    String fileNamePending = file.getName().substring(0,32);
                    if (arr.length == 9) {
                        fileNamePending = (arr[0] + "_" + arr[1] + "_" + arr[4]);
                    }

                    Date date = new Date(file.lastModified());
                    // The modification time is formatted in the device's default time zone, unlike
                    // the transfer date, which is labelled UTC.
                    DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
                    String dateFormatted = formatter.format(date);
                    Debug.log("MWSDK fillPendingFingerprints: formattedDate: " + dateFormatted);


                    // Adds a newline before every entry except the first, so there is no leading
                    // or trailing blank line.
                    if (sb.length() != 0) {
                        sb.append("\n");
                    }

                    sb.append(dateFormatted + ": " + fileNamePending);
                }
            }

            if (sb.length() == 0) {
                m_fingerprintTextView.setText(R.string.fingerprints_pending_no_fingerprints);
            } else {
                m_fingerprintTextView.setText(sb.toString());
            }
        } else {
            m_fingerprintTextView.setText(R.string.fingerprints_pending_no_fingerprints);
        }
    }

    private void fillSDKVersion() {
        String sdkVersion = MWSdkHandler.getSDKVersion();
        sdkVersion = extractSDKVersion(sdkVersion);

        // extractSDKVersion returns the literal "" when no word matches, and in that case the
        // earlier version text stays.
        if(sdkVersion != "") {
            m_mwsdkVersion.setText(sdkVersion);
        }
    }

    private String extractSDKVersion(String input) {
        // Splits on whitespace and returns the first whole word containing "mwsdk"; for example,
        // "core mwsdk-x build" yields "mwsdk-x".
        String[] words = input.split("\\s+");

        for (int i = 0; i < words.length; i++) {
            if (words[i].contains("mwsdk")) {
                return words[i];
            }
        }

        return "";
    }

    @Override
    public void onClick(View view){
        // Logged for every click, before the view id is checked.
        Debug.log("MWSdkHandler audioMeasurementSettings force upload clicked");
        if (view.getId() == R.id.manuallystart) {
            // A click is accepted on the first press or when more than 15000 ms have passed since
            // the last accepted click. For example, after a click accepted at time t, a click at
            // t+10000 is ignored and one at t+16000 is accepted; ignored clicks do not reset the
            // timestamp.
            if( m_lastSendManuallyClicked==0 || System.currentTimeMillis()-15000 > m_lastSendManuallyClicked) {
                MWSdkHandler.forceDataTransfer();
                // Refreshes right away with whatever transfer date the SDK reports at this moment;
                // the 5-second timer picks up later changes.
                fillLastDataTransfer();
                m_lastSendManuallyClicked = System.currentTimeMillis();
            }
        }
    }
}
