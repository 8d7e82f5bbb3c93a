/*
 * Exercises the accessibility service and ScreenService under Robolectric. Window-state events
 * decide whether the service keeps a touch overlay shown. Touches dispatched to that overlay
 * trigger locking, the home gesture or ScreenService, and broadcasts for screen on/off and unlock
 * drive the proximity sensor, wake lock and notification. Flags are written with Utils.setInt
 * between steps, and time moves only through later(), so the test sets every gap between two taps.
 */
package vn.tb.th.doubletapstar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import vn.tb.th.doubletapstar.common.Utils;

/**
 * The service's own classes are instrumented so that their clock is Robolectric's, which the
 * tests move forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "vn.tb.th.doubletapstar.service")
public class DTServiceAODTest {

    /**
     * Package of the fake launcher that createWithHomeAppAndAdmin registers.
     */
    private static final String HOME = "com.example.launcher";
    private final Context context = RuntimeEnvironment.getApplication();
    private DTServiceAOD service;

    private void create() {
        // setupService creates the service but does not connect it;
        // connectAsksForWindowStateEvents calls onServiceConnected itself.
        service = Robolectric.setupService(DTServiceAOD.class);
    }

    private List<View> overlays() {
        // The views the service added through the window manager; the tests take the first one as
        // the overlay.
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void window(String packageName, String className) {
        // A front-window change naming package and class, as the system would send it.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idles the main looper so registered receivers have run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void later(long millis) {
        // Moves Robolectric's clock forward and runs every message due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Each touch is a fresh gesture at x 0; ACTION_OUTSIDE is what a window gets for a touch
        // beyond its bounds.
        overlays().get(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, y, 0));
    }

    private boolean locked() {
        // The tests read a lock as the keyguard becoming locked.
        return context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    @Test
    public void connectAsksForWindowStateEvents() {
        create();
        service.onServiceConnected();
        // mInfo is a private field of AccessibilityService, hence reflection to read back what the
        // service set.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
        assertEquals(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS, info.flags);
    }

    @Test
    public void overlayFollowsTheWindowInFront() {
        create();
        // The service is created but no window event has arrived yet, so nothing is shown.
        assertTrue(overlays().isEmpty());
        window("com.example.mail", "Inbox");
        assertEquals(1, overlays().size());
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        // A keyguard window while locked removes the overlay; USER_PRESENT after unlock brings it
        // back.
        window("com.android.systemui", "Keyguard");
        assertTrue(overlays().isEmpty());
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(1, overlays().size());
        // A permission screen and an AlertDialog window from another package each hide the
        // overlay.
        window("com.android.permissioncontroller", "GrantPermissionsActivity");
        assertTrue(overlays().isEmpty());
        window("com.example.mail", "Inbox");
        window("com.android.phone", "android.app.AlertDialog");
        assertTrue(overlays().isEmpty());
    }

    private void createWithHomeAppAndAdmin() {
        // DEFAULT is included so resolveActivity with MATCH_DEFAULT_ONLY finds it, and the active
        // AdminReceiver lets the lock go through.
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(new ComponentName(HOME, "Home"));
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(new ComponentName(HOME, "Home"), home);
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        create();
        later(1000); // Robolectric's clock starts near 0, where the first touch would already count.
    }

    @Test
    public void doubleTapOnTheHomeScreenLocks() {
        createWithHomeAppAndAdmin();
        // Two taps while another app is in front do not lock.
        window("com.example.mail", "Inbox");
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        assertFalse(locked());

        window(HOME, "Home");
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        // On the home screen, taps 300 ms apart are too far apart to count as a double tap.
        later(300);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        assertFalse(locked());
        // With DT_SCREEN_OFF at 0, a tap 100 ms after the last one still does not lock.
        Utils.setInt(context, "DT_SCREEN_OFF", 0);
        later(100);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        assertFalse(locked());

        Utils.setInt(context, "DT_SCREEN_OFF", 1);
        Utils.setInt(context, "DT_FINGERPRINT", 1);
        later(100);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        // With DT_FINGERPRINT on, a double tap starts ScreenService instead of locking through
        // device admin.
        assertEquals(ScreenService.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
        assertFalse(locked());

        Utils.setInt(context, "DT_FINGERPRINT", 0);
        later(100);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        // With both flags at their lock setting, a tap 100 ms after the previous one locks.
        assertTrue(locked());
    }

    @Test
    public void samsungStatusBarCollapseAndUnlockPutTheHomeAppBack() {
        // On the matching manufacturer the status bar covers the home screen, and its collapse
        // broadcast lets a double tap lock again.
        ShadowBuild.setManufacturer("samsung");
        createWithHomeAppAndAdmin();
        window(HOME, "Home");
        window("com.android.systemui", "com.android.systemui.statusbar.StatusBar");
        broadcast("com.samsung.systemui.statusbar.COLLAPSED");
        later(50);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        assertTrue(locked());

        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        // After unlock, the last window named is the status bar over another app, yet USER_PRESENT
        // puts the home state back so the taps lock.
        window("com.example.mail", "Inbox");
        window("com.android.systemui", "com.android.systemui.statusbar.StatusBar");
        broadcast(Intent.ACTION_USER_PRESENT);
        later(300);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        touch(MotionEvent.ACTION_OUTSIDE, 0);
        assertTrue(locked());
    }

    @Test
    public void screenServiceShortensTheTimeoutUntilTheScreenIsOff() {
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ServiceController<ScreenService> controller = Robolectric.buildService(ScreenService.class).create();
        // Two starts arrive before the screen goes off, and the second must not save the 1000 ms
        // timeout as the one to restore.
        controller.startCommand(0, 1);
        controller.startCommand(0, 2);
        assertEquals(1000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off restores the 60000 kept from the first start, and the service stops itself.
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void coveringTheProximitySensorWakesTheScreen() {
        ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // A maximum range of 5 makes a reading of 5 mean far and 0 mean near.
        shadowOf(proximity).setMaximumRange(5f);
        sensors.addSensor(proximity);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        Utils.setInt(context, "DT_SCREEN_ON", 1);
        create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Listener registration waits after screen-off: the listener is absent at once and present
        // 75 ms later.
        assertFalse(sensors.hasListener(service, proximity));
        later(75);
        assertTrue(sensors.hasListener(service, proximity));

        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // A 1000 ms cover acquires the wake lock once and releases it; a 3000 ms cover acquires
        // nothing more.
        cover(sensors, proximity, 1000);
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());
        assertFalse(wakeLock.isHeld());
        cover(sensors, proximity, 3000);
        assertEquals(1, shadowOf(wakeLock).getTimesHeld());

        broadcast(Intent.ACTION_SCREEN_ON);
        // Screen-on unregisters every sensor listener of the service.
        assertFalse(sensors.hasListener(service));

        // A registration still pending when the screen comes back on, or the service goes, is dropped.
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        // A registration still pending at screen-on or onDestroy does not happen, even after its
        // delay.
        later(75);
        assertFalse(sensors.hasListener(service));
        broadcast(Intent.ACTION_SCREEN_OFF);
        service.onDestroy();
        later(75);
        assertFalse(sensors.hasListener(service));
    }

    private void cover(ShadowSensorManager sensors, Sensor proximity, long millis) {
        // Sends a near reading of 0, then after the given time a far reading at the maximum range
        // of 5.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        later(millis);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
    }

    @Test
    public void supportedProductsShowANotificationWhileTheScreenIsOff() {
        // "dreamltexx" starts with a listed prefix, so it counts as a supported product.
        ShadowBuild.setProduct("dreamltexx");
        Utils.setInt(context, "DT_SCREEN_ON", 1);
        create();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // Screen-off posts the single notification and screen-on cancels it.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void swipeUpOnTheOverlayGoesHome() {
        create();
        window("com.example.mail", "Inbox");
        // An upward drag on the overlay from y 500 to 300 over 20 ms performs the global HOME
        // action.
        touch(MotionEvent.ACTION_DOWN, 500);
        later(10);
        touch(MotionEvent.ACTION_MOVE, 400);
        later(10);
        touch(MotionEvent.ACTION_UP, 300);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).getGlobalActionsPerformed());
    }
}
