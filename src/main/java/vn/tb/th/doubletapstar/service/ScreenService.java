package vn.tb.th.doubletapstar.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Settings;

/**
 * Turns the screen off without device admin, so that the fingerprint still unlocks: it shortens
 * the screen-off timeout and puts the kept one back once the screen is off.
 */
public class ScreenService extends Service {

    private static final int SHORT_TIMEOUT = 1000;
    private int keptTimeout = -1;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, keptTimeout);
            keptTimeout = -1;
            unregisterReceiver(this);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start before the screen goes off keeps the first value.
        if (keptTimeout < 0) {
            keptTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, SHORT_TIMEOUT);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
