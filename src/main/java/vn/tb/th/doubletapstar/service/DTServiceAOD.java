/*
 * Accessibility service that tracks the foreground package from window-state events and keeps a
 * 1×1 overlay watching for touches outside it. Two outside touches within 250 ms, while home or
 * Samsung's always-on-display service is in front and the screen-off flag is set, lock the device:
 * through ScreenService when the fingerprint flag is set, otherwise through device admin. An
 * upward fling on the overlay performs the home action. On products that deviceSupported rejects,
 * proximity and light sensors are registered while the screen is off, so briefly covering the
 * proximity sensor wakes the screen. A receiver registered in onCreate drives sensor registration,
 * notifications and overlay re-attachment through mHandler.
 */
package vn.tb.th.doubletapstar.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import vn.tb.th.doubletapstar.common.Utils;
import vn.tb.th.doubletapstar.customview.OnTouch;

public class DTServiceAOD extends AccessibilityService implements SensorEventListener {

    private Context mContext;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private Sensor mLight;
    private boolean isRegisteredSensor = false;
    private WindowManager mWindowManager;
    /**
     * The no-argument Handler uses the looper of the thread that creates the service. REGISTER
     * registers the sensors. UPDATE_PACKAGE handles the case where systemui is in front and the
     * previous package was the home screen: if the recorded systemui class does not resolve to an
     * activity, the home package becomes the current package.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REGISTER) {
                registerSensorProximity();
            } else if (msg.what == UPDATE_PACKAGE) {
                if (currentPackage.equals("com.android.systemui") && Utils.isHomeScreen(mContext, previousPackage)) {
                    ComponentName cn = new ComponentName(currentPackage, currentActivity);
                    if (tryGetActivity(cn) == null) {
                        currentPackage = Utils.getHomePackage(mContext);
                    }
                }
                Utils.log("UPDATE_PACKAGE " + currentPackage);
            }
        }
    };

    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor.getType() == Sensor.TYPE_LIGHT) {
            // light holds the latest light reading; a reading of 0 blocks the wake-up below.
            light = event.values[0];
        } else if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A distance below the sensor's maximum range counts as near, and the moment is stored
            // as the start of the cover.
            if (event.values[0] < mProximity.getMaximumRange()) {
                time = System.currentTimeMillis();
                isNear = true;
            } else {
                // Only covers of 250–2500 ms wake the screen; for example, 1000 ms wakes it and
                // 3000 ms does not.
                long coverTime = System.currentTimeMillis() - time;
                // The wake-up also needs light above 0 and the screen-on flag set, and it only
                // applies to products that deviceSupported rejects.
                if (light > 0 && !Utils.deviceSupported(Build.PRODUCT)) {
                    if (Utils.isScreenOn(mContext)) {
                        if ((coverTime >= 250L && coverTime <= 2500L)) {
                            turnOnScreen();
                        }
                    }
                }
                isNear = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * time is when the proximity sensor last reported near. light starts at 0.1, which is above 0,
     * so a wake-up is allowed until a real light reading arrives.
     */
    private long time = 0;
    private boolean isNear = false;
    private double light = 0.1;

    private void registerSensorProximity() {
        // Reset on each registration so a 0 from an earlier screen-off period cannot block the
        // gesture before the light sensor reports again.
        light = 0.1;
        if (!isRegisteredSensor && mSensorManager != null) {
            if (mProximity != null) {
                mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (mLight != null) {
                mSensorManager.registerListener(this, mLight, SensorManager.SENSOR_DELAY_NORMAL);
            }
            // The flag stops repeated REGISTER messages from registering twice, and it tells the
            // screen-on branch and onDestroy to unregister.
            isRegisteredSensor = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
        // acquired; ON_AFTER_RELEASE keeps it on briefly after turnOnScreen releases the lock.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TH_WAKE_LOCK");
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            mLight = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The Samsung collapse action is added only on Samsung devices, where it schedules
        // UPDATE_PACKAGE.
        if (Utils.isSamSung()) {
            filter.addAction("com.samsung.systemui.statusbar.COLLAPSED");
        }
        // isRegistered records the registration so onDestroy unregisters only a receiver that was
        // actually registered.
        if (notifyEnableReceiver != null && filter != null) {
            registerReceiver(notifyEnableReceiver, filter);
            isRegistered = true;
        }

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The overlay view is built here but attached only later by addViewDoubleTap, on
        // user-present or window-change events.
        createViewDoubleTap();
    }

    private PowerManager.WakeLock wakeLock;
    private PowerManager pm;

    /**
     * Vibrates, then holds the wake lock for 200 ms by sleeping on the calling thread. Sensor
     * callbacks registered without a handler arrive on the main thread, so that thread blocks for
     * this time.
     */
    private void turnOnScreen() {
        Utils.vibrate(mContext);
        if (wakeLock != null) {
            wakeLock.acquire();
        }

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Delays are in milliseconds: sensors register 75 ms after screen-off, and the package check
     * runs 50 ms after the Samsung panel collapses. REGISTER and UPDATE_PACKAGE are the message
     * codes for mHandler.
     */
    private static final int REGISTER_TIME = 75;
    private static final int REGISTER = 4;
    private static final int UPDATE_PACKAGE = 5;
    private static final int UPDATE_PACKAGE_TIME = 50;
    private BroadcastReceiver notifyEnableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                // On supported products, screen-off only posts a notification. Elsewhere it
                // schedules sensor registration, replacing any pending one. Both paths require the
                // screen-on flag.
                if (Utils.deviceSupported(Build.PRODUCT)) {
                    if (Utils.isScreenOn(mContext)) {
                        Utils.showNotification(context);
                    }
                } else {
                    if (Utils.isScreenOn(mContext) && mHandler != null) {
                        if (mHandler.hasMessages(REGISTER)) {
                            mHandler.removeMessages(REGISTER);
                        }
                        mHandler.sendEmptyMessageDelayed(REGISTER, REGISTER_TIME);
                    }
                }
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                // Sensors are listened to only while the screen is off, so a pending
                // registration is dropped too.
                mHandler.removeMessages(REGISTER);
                if (isRegisteredSensor && (mSensorManager != null)) {
                    mSensorManager.unregisterListener(DTServiceAOD.this);
                    isRegisteredSensor = false;
                }
                Utils.cancelNotification(context);
            } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                // After unlock, the overlay is reattached unless isGrantActivity matches the
                // foreground package, and a current package of systemui is replaced by the home
                // package.
                if (!Utils.isGrantActivity(currentPackage)) {
                    addViewDoubleTap();
                    if (currentPackage.equals("com.android.systemui")) {
                        currentPackage = Utils.getHomePackage(mContext);
                        Utils.log("ACTION_USER_PRESENT " + currentPackage);
                    }
                }
            } else if (action.equals("com.samsung.systemui.statusbar.COLLAPSED")) {
                // Each collapse reschedules the check, so a burst of broadcasts yields a single
                // check 50 ms after the last one.
                if (mHandler != null) {
                    if (mHandler.hasMessages(UPDATE_PACKAGE)) {
                        mHandler.removeMessages(UPDATE_PACKAGE);
                    }
                    mHandler.sendEmptyMessageDelayed(UPDATE_PACKAGE, UPDATE_PACKAGE_TIME);
                }
            }
        }
    };

    private boolean mDoubleTapAttached = false;
    private View mDoubleTapView;

    private void addViewDoubleTap() {
        // mDoubleTapAttached keeps addView from running twice for the same view, which
        // WindowManager rejects with an exception.
        if (!mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            if (mWindowManager != null) {
                mWindowManager.addView(mDoubleTapView, createLayoutParamsDoubleTap());
                mDoubleTapAttached = true;
            }
        }
    }

    private void removeViewDoubleTap() {
        if (mDoubleTapAttached && mDoubleTapView != null && mWindowManager != null) {
            mWindowManager.removeView(mDoubleTapView);
            mDoubleTapAttached = false;
        }
    }

    private void lockScreen() {
        // The fingerprint flag takes priority and hands locking to ScreenService. Otherwise device
        // admin locks the device, and with neither set nothing happens.
        if (Utils.isFingerprint(mContext)) {
            Intent intent = new Intent(mContext, ScreenService.class);
            startService(intent);
        } else if (Utils.isRegisterAdmin(mContext)) {
            Utils.lockDevice(mContext);
        }
    }

    private boolean isRegistered = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getPackageName() == null) {
            return;
        }
        String packageName = event.getPackageName().toString();
        Utils.log("packageName " + currentPackage);
        // Repeated events from the same package are ignored, so previousPackage always holds the
        // last different package.
        if (!packageName.equals(currentPackage)) {
            previousPackage = currentPackage;
            currentPackage = event.getPackageName().toString();
            // A null class name keeps the previous activity name.
            if (event.getClassName() != null) {
                currentActivity = event.getClassName().toString();
            }

            // The overlay is removed while the keyguard is locked, for packages that
            // isGrantActivity matches, and for an AlertDialog from com.android.phone. Any other
            // new foreground package reattaches it.
            if (isLock() || Utils.isGrantActivity(currentPackage) || ((currentPackage.equals("com.android.phone")) && currentActivity.equals("android.app.AlertDialog"))) {
                removeViewDoubleTap();
            } else {
                addViewDoubleTap();
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        mContext = this;
        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        // Only window-state changes are requested, which is all onAccessibilityEvent uses to
        // follow the foreground package.
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Below LOLLIPOP, touch exploration is requested; otherwise interactive-window retrieval.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            config.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        } else {
            config.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }
        setServiceInfo(config);
    }

    private String currentPackage = "";
    private String currentActivity = "";
    private String previousPackage = "";
    /**
     * timeStart is the time of the last outside touch while home or the always-on-display service
     * was in front; it anchors the 250 ms double-tap window.
     */
    private long timeStart = 0L;

    private boolean isLock() {
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // True while the keyguard is showing and locked.
        return mKeyguardManager.isKeyguardLocked();
    }

    @Override
    public void onInterrupt() {
    }

    private void createViewDoubleTap() {
        mDoubleTapView = new View(this);

        OnTouch onTouch = new OnTouch(mContext) {
            @Override
            public void onTouchOutSide() {
                super.onTouchOutSide();

                // Two outside touches within 250 ms count as a double tap
                if ((System.currentTimeMillis() - timeStart) < 250L && Utils.isScreenOff(mContext) && !isLock()) {
                    Utils.log(currentPackage);
                    if (Utils.isHomeScreen(mContext, currentPackage) || currentPackage.equals("com.samsung.android.app.aodservice")) {
                        Utils.vibrate(mContext);
                        lockScreen();
                    }
                }

                // Only touches while home or the always-on-display service is in front restart the
                // window. Example: touches at 1000 ms and 1180 ms on home give 180 < 250 and lock
                // the device; a third touch at 1500 ms gives 320 and does not.
                if (Utils.isHomeScreen(mContext, currentPackage) || currentPackage.equals("com.samsung.android.app.aodservice")) {
                    timeStart = System.currentTimeMillis();
                }
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
                // An upward fling goes home only when Utils.isHome returns true, with a vibration
                // first.
                if (Utils.isHome(mContext)) {
                    Utils.vibrate(mContext);
                    performGlobalAction(GLOBAL_ACTION_HOME);
                }
            }
        };

        mDoubleTapView.setOnTouchListener(onTouch);
    }

    private WindowManager.LayoutParams createLayoutParamsDoubleTap() {
        // A 1×1 TYPE_TOAST window at the bottom centre. FLAG_NOT_FOCUSABLE lets key input go to
        // other windows, and FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches
        // elsewhere, which OnTouch routes to onTouchOutSide.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return params;
    }

    /**
     * Returns null when the component is not an installed activity; the UPDATE_PACKAGE branch then
     * falls back to the home package.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public void onDestroy() {
        // A pending sensor registration is dropped. Each other teardown is gated by its own flag,
        // so parts that were never set up are skipped.
        super.onDestroy();
        if (notifyEnableReceiver != null & isRegistered) {
            unregisterReceiver(notifyEnableReceiver);
            isRegistered = false;
        }

        mHandler.removeMessages(REGISTER);

        if (isRegisteredSensor && (mSensorManager != null)) {
            mSensorManager.unregisterListener(this);
            // Nulling the manager turns any later registerSensorProximity call into a no-op.
            mSensorManager = null;
            isRegisteredSensor = false;
        }

        removeViewDoubleTap();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Both onTaskRemoved and onTrimMemory send a start request for this same service class.
        Intent i = new Intent(this, this.getClass());
        startService(i);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Intent i = new Intent(this, this.getClass());
        startService(i);
    }
}
