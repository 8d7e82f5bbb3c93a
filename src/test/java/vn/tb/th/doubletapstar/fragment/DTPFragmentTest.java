/*
 * Drives the settings fragment the way a user would. Each test launches DTPActivity under
 * Robolectric and taps list rows, then checks row titles and states, flags written to shared
 * preferences, the intents the activity started, and toasts. Device facts the screen depends on
 * are faked through Robolectric shadows before launch or between taps: the manufacturer, sensors,
 * device admin, the fingerprint feature and the write-settings app op.
 */
package vn.tb.th.doubletapstar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import vn.tb.th.doubletapstar.R;
import vn.tb.th.doubletapstar.activity.AccessActivity;
import vn.tb.th.doubletapstar.activity.DTPActivity;
import vn.tb.th.doubletapstar.common.Utils;
import vn.tb.th.doubletapstar.service.AdminReceiver;
import vn.tb.th.doubletapstar.service.DTServiceAOD;

@RunWith(RobolectricTestRunner.class)
public class DTPFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both fields are replaced by every launch(), so no reference is held across one.
     */
    private DTPActivity activity;
    private DTPFragment fragment;

    /**
     * Lists our service as the only enabled one, which makes Utils.isServiceRunning true.
     */
    private void enableService() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, DTServiceAOD.class).flattenToString());
    }

    private void launch() {
        // setup() runs create, start and resume, so each launch rereads flags and device state as
        // a resume would.
        activity = Robolectric.buildActivity(DTPActivity.class).setup().get();
        fragment = (DTPFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // Idles the looper so work the fragment posted during start-up has run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the list position holding the very Preference object for the key and clicks it as a
     * tap would; a row removed for this device throws.
     */
    private void click(String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private int flag(String key) {
        // -1 marks a key never written, telling it apart from a stored 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }

    private Intent nextStarted() {
        // Each call takes the next intent off the started-activity queue, giving null when the
        // queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertMarket(String uri) {
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void launcherShowsTheRowsOfThisMaker() {
        enableService();
        launch();
        // With the service enabled, the first row offers to disable it.
        assertEquals(context.getString(R.string.disable_application), fragment.findPreference("enable").getTitle());
        assertTrue(((CheckBoxPreference) fragment.findPreference("screen_off")).isChecked());
        assertEquals(context.getString(R.string.by_covering), fragment.findPreference("screen_on").getSummary());
        // On the default manufacturer all these rows exist, while home_button and button_light are
        // removed.
        for (String key : new String[]{"screen_on", "fingerprint", "vibration", "donate", "review", "block_call", "keep_screen_on"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        assertNull(fragment.findPreference("home_button"));
        assertNull(fragment.findPreference("button_light"));

        // Relaunched with the matching manufacturer, the two home rows appear and block_call and
        // keep_screen_on go.
        ShadowBuild.setManufacturer("samsung");
        launch();
        assertNotNull(fragment.findPreference("home_button"));
        assertNotNull(fragment.findPreference("button_light"));
        assertNull(fragment.findPreference("block_call"));
        assertNull(fragment.findPreference("keep_screen_on"));
    }

    @Test
    public void enableOpensAccessibilitySettingsAndTheGuideWhileTheServiceIsOff() {
        // The service is off here, so the title offers to enable it and screen_off is greyed out.
        launch();
        assertEquals(context.getString(R.string.enable_application), fragment.findPreference("enable").getTitle());
        assertFalse(fragment.findPreference("screen_off").isEnabled());
        click("enable");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        // The guide is not started at once but after a delay, which the 150 ms idleFor covers.
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent guide = nextStarted();
        assertEquals(AccessActivity.class.getName(), guide.getComponent().getClassName());
        // Shows the guide to check that its text view carries the guide string.
        Activity shown = Robolectric.buildActivity(AccessActivity.class, guide).setup().get();
        TextView text = shown.findViewById(R.id.access_guide);
        assertEquals(context.getString(R.string.access_guide), text.getText().toString());

        enableService();
        // Relaunched with the service on, the same tap opens settings but no guide follows.
        launch();
        click("enable");
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertNull(nextStarted());
    }

    @Test
    public void screenOffAsksForDeviceAdminThenFlipsItsFlag() {
        enableService();
        launch();
        click("screen_off");
        // Without an active admin, the tap asks for one naming AdminReceiver and leaves the flag
        // unwritten.
        Intent request = nextStarted();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(new ComponentName(context, AdminReceiver.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(-1, flag("DT_SCREEN_OFF"));

        // Once the admin is active, taps flip the flag from its default 1 to 0 and back to 1.
        shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(context, AdminReceiver.class));
        click("screen_off");
        assertEquals(0, flag("DT_SCREEN_OFF"));
        click("screen_off");
        assertEquals(1, flag("DT_SCREEN_OFF"));
    }

    @Test
    public void screenOnNeedsAProximitySensorOnUnsupportedProducts() {
        enableService();
        launch();
        // Robolectric has no proximity sensor and its product matches no prefix, so the tap shows
        // a toast and leaves the box and flag untouched.
        click("screen_on");
        assertEquals(context.getString(R.string.not_support_proximity), ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBoxPreference) fragment.findPreference("screen_on")).isChecked());
        assertEquals(-1, flag("DT_SCREEN_ON"));

        // With a sensor added, the same tap is accepted and writes 1.
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        click("screen_on");
        assertEquals(1, flag("DT_SCREEN_ON"));
    }

    @Test
    public void fingerprintAsksForWriteSettingsAndFollowsTheGrant() {
        enableService();
        launch();
        // There is no fingerprint feature yet, so the row is greyed out.
        assertFalse(fragment.findPreference("fingerprint").isEnabled());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowAppOpsManager appOps = shadowOf(context.getSystemService(AppOpsManager.class));
        // An errored app op stands for write-settings not granted on API 23+, so Utils.canWrite is
        // false.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        assertTrue(fragment.findPreference("fingerprint").isEnabled());
        click("fingerprint");
        Intent request = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // The request opens the write-settings screen for this package only.
        assertEquals("package:" + context.getPackageName(), request.getDataString());

        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from that screen with the permission now allowed turns the flag on.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, flag("DT_FINGERPRINT"));
        click("fingerprint");
        assertEquals(0, flag("DT_FINGERPRINT"));
        // Flips the flag back to 1 so there is a set flag for the revoke below to clear.
        click("fingerprint");

        // The permission taken away: the next resume clears the flag and the box.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        assertEquals(0, flag("DT_FINGERPRINT"));
        assertFalse(((CheckBoxPreference) fragment.findPreference("fingerprint")).isChecked());
    }

    @Test
    public void vibrationFlipsItsFlag() {
        enableService();
        launch();
        // Vibration defaults to on, so the first tap writes 0.
        click("vibration");
        assertEquals(0, flag("DT_VIBRATION"));
        assertFalse(((CheckBoxPreference) fragment.findPreference("vibration")).isChecked());
        Utils.vibrate(activity);
        // Utils.vibrate reads the same flag, so nothing vibrates while it is 0.
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        click("vibration");
        assertEquals(1, flag("DT_VIBRATION"));
        Utils.vibrate(activity);
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void storeLinksOpenThisAppAndTheCompanionApps() {
        // Launched with the service off, the store rows still work.
        launch();
        click("review");
        assertMarket("market://details?id=vn.tb.th.doubletapstar");
        click("block_call");
        // The search term is the row's title URI-encoded, with the space as %20.
        assertMarket("market://search?q=Call%20blocker");
    }
}
