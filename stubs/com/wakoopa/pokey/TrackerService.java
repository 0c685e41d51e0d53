/*
 * Stand-in for the maker's tracker library (com.wakoopa.pokey), which is not served. The service
 * measures nothing: while the tracker runs it posts a RunningTimeEvent each second, and a
 * KillSwitchEvent once it finds the tracker killed.
 */
package com.wakoopa.pokey;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.wakoopa.pokey.configuration.Region;
import com.wakoopa.pokey.events.KillSwitchEvent;
import com.wakoopa.pokey.events.RunningTimeEvent;

import org.greenrobot.eventbus.EventBus;

public class TrackerService extends Service {
    public static final String EXTRA_REASON = "reason";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Tracker tracker;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (tracker.isKilled()) {
                EventBus.getDefault().post(new KillSwitchEvent());
                stopSelf();
            } else if (tracker.isRunning()) {
                EventBus.getDefault().post(new RunningTimeEvent(tracker.getRunningSeconds()));
                handler.postDelayed(this, 1000);
            } else {
                stopSelf();
            }
        }
    };

    public static void start(Context context, int reason) {
        context.startService(new Intent(context, TrackerService.class).putExtra(EXTRA_REASON, reason));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = new Tracker(null, this, Region.EU, null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
