/*
 * Reads and writes the app's on/off flags as 0/1 ints in default shared preferences, each flag
 * read with its own default. It also wraps the platform calls the app needs: accessibility and
 * device-admin checks, screen lock, sensor and fingerprint probes, store links, home-app lookup,
 * vibration and one status notification. Every store link goes through openMarket with a market:
 * URI. The notification is posted and cancelled under one fixed id, so a second post replaces the
 * first.
 */
package vn.tb.th.doubletapstar.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import vn.tb.th.doubletapstar.R;
import vn.tb.th.doubletapstar.service.AdminReceiver;
import vn.tb.th.doubletapstar.service.DTServiceAOD;

/**
 * Flags kept as ints 0/1 in the app's shared preferences, and the device checks and actions that
 * the settings screen and the service share.
 */
public class Utils {

    private static final String TAG = "DoubleTapLock";
    /**
     * One id for both post and cancel, so calling showNotification twice leaves a single
     * notification and cancelNotification removes it.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Product-name prefixes of Samsung phones with an always-on display: S7, S8, S9, Note 8, Note 9.
     */
    private static final List<String> AOD_PRODUCTS = Arrays.asList("hero", "dream", "great", "star", "crown");
    /**
     * Packages that show permission-grant screens, where Android refuses taps under an overlay.
     */
    private static final List<String> GRANT_PACKAGES = Arrays.asList("com.android.packageinstaller",
            "com.google.android.packageinstaller", "com.android.permissioncontroller",
            "com.google.android.permissioncontroller");

    public static void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * apply() writes to disk in the background; readers in the same process see the new value at
     * once through the shared preferences cache.
     */
    public static void setInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Only exactly 1 counts as on, so a stored 0, -1 or 2 all read as off. When the key was never
     * written the default decides: DT_SCREEN_OFF unset gives 1 and so true.
     */
    private static boolean isOn(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue) == 1;
    }

    public static boolean isScreenOff(Context context) {
        return isOn(context, "DT_SCREEN_OFF", 1);
    }

    public static boolean isScreenOn(Context context) {
        return isOn(context, "DT_SCREEN_ON", 0);
    }

    public static boolean isFingerprint(Context context) {
        return isOn(context, "DT_FINGERPRINT", 0);
    }

    public static boolean isVibration(Context context) {
        return isOn(context, "DT_VIBRATION", 1);
    }

    public static boolean isHome(Context context) {
        return isOn(context, "DT_HOME", 1);
    }

    public static boolean isSamSung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True when the user has switched this app's DTServiceAOD on in the accessibility settings.
     */
    public static boolean isServiceRunning(Context context) {
        // The setting is a colon-separated list of flattened component names, or null when it was
        // never set.
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        ComponentName service = new ComponentName(context, DTServiceAOD.class);
        for (String name : enabled.split(":")) {
            // Comparing parsed ComponentNames rather than strings matches both the short ".Class"
            // and the full form, and a malformed entry parses to null and fails equals. For
            // example, "com.example.reader/.ReaderService:<ours>" matches on its second entry.
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    public static boolean canWrite(Context context) {
        // Before API 23 the write-settings permission is granted at install, so only newer
        // releases need the runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context);
    }

    /**
     * With a fingerprint reader, a device-admin lock makes the next unlock ask for the PIN.
     */
    public static boolean needFixFingerPrint(Context context) {
        // Needs both an API 23+ release and a fingerprint reader; if either is missing the result
        // is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }

    /**
     * Prefix match on the product name: "heroltexx" starts with "hero" and passes, while null or
     * an unlisted name returns false.
     */
    public static boolean deviceSupported(String product) {
        if (product != null) {
            for (String prefix : AOD_PRODUCTS) {
                if (product.startsWith(prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static DevicePolicyManager devicePolicy(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isRegisterAdmin(Context context) {
        // Active means the user accepted the admin request for AdminReceiver, and lockDevice
        // depends on it.
        return devicePolicy(context).isAdminActive(new ComponentName(context, AdminReceiver.class));
    }

    public static void lockDevice(Context context) {
        // The platform refuses lockNow unless this app is an active device admin, so check
        // isRegisterAdmin first.
        devicePolicy(context).lockNow();
    }

    public static boolean checkProximitySensor(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // False when the sensor service or a default proximity sensor is absent.
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }

    private static void openMarket(Context context, String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query));
        // NEW_TASK lets a non-Activity context start the store screen; without it, startActivity
        // from such a context throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void searchMarket(Context context, int title) {
        // The title string is URI-encoded, so a space becomes %20: "Call blocker" gives
        // "search?q=Call%20blocker".
        openMarket(context, "search?q=" + Uri.encode(context.getString(title)));
    }

    public static void launchMarket(Context context) {
        // Opens this app's own store page by its package name.
        openMarket(context, "details?id=" + context.getPackageName());
    }

    public static void launchMarketVirtualHome(Context context) {
        searchMarket(context, R.string.home_button_title);
    }

    public static void launchMarketButtonLight(Context context) {
        searchMarket(context, R.string.button_light_title);
    }

    public static void launchMarketBlockCall(Context context) {
        searchMarket(context, R.string.block_call_title);
    }

    public static void launchMarketKeepScreenOn(Context context) {
        searchMarket(context, R.string.keep_screen_on_title);
    }

    public static void launchMarketDoubleTapPro(Context context) {
        searchMarket(context, R.string.donate_title);
    }

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static String getHomePackage(Context context) {
        // MATCH_DEFAULT_ONLY resolves only activities in the DEFAULT category; an empty string
        // comes back when nothing resolves.
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return home == null ? "" : home.activityInfo.packageName;
    }

    public static boolean isHomeScreen(Context context, String packageName) {
        // Flags 0 lists every installed home activity, so any launcher package counts, not just
        // the one getHomePackage resolves.
        for (ResolveInfo home : context.getPackageManager().queryIntentActivities(homeIntent(), 0)) {
            if (home.activityInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGrantActivity(String packageName) {
        // Exact package match against GRANT_PACKAGES; a null name gives false.
        return GRANT_PACKAGES.contains(packageName);
    }

    public static void vibrate(Context context) {
        // Does nothing while the DT_VIBRATION flag is off; the pulse lasts 50 ms.
        if (isVibration(context)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(50);
            }
        }
    }

    public static void showNotification(Context context) {
        // The notification carries the platform lock icon, the app name and fixed text.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_text))
                .build();
        notificationManager(context).notify(NOTIFICATION_ID, notification);
    }

    public static void cancelNotification(Context context) {
        notificationManager(context).cancel(NOTIFICATION_ID);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
