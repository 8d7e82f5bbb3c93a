/*
 * Boots the app under Robolectric the way a user reaches it. It marks DTServiceAOD enabled in
 * secure settings, creates and connects the service, and opens whichever activity the manifest
 * declares as launcher. It then walks the settings fragment's preference tree, printing each row
 * with its check state, greyed-out state and summary, and indents the rows of each group.
 */
package vn.tb.th.doubletapstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import vn.tb.th.doubletapstar.service.DTServiceAOD;

/**
 * The start: Robolectric plays the device. The user enables the service, the system creates and
 * connects it, the launcher opens the app, and the settings screen is printed a row a line.
 * Left out of the plain test run by its name; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Utils.isServiceRunning reads this list, so the screen shows the service as on.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(context, DTServiceAOD.class).flattenToString());
        DTServiceAOD service = Robolectric.setupService(DTServiceAOD.class);
        // onServiceConnected is protected and this class sits in another package, hence the
        // reflective call.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Going through the launch intent exercises the manifest's launcher entry instead of
        // naming the activity directly.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs posted main-thread work so the fragment transaction has finished before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        print(settings.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference row = group.getPreference(i);
            // A checked two-state row gets " [x]", an unchecked one " [ ]", and other rows get
            // nothing; categories are never marked greyed out.
            String checked = row instanceof TwoStatePreference ? (((TwoStatePreference) row).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + row.getTitle() + checked + (row.isEnabled() || row instanceof PreferenceCategory ? "" : " (greyed out)")
                    + (row.getSummary() == null ? "" : " - " + row.getSummary()));
            // Groups recurse with four more spaces of indent.
            if (row instanceof PreferenceGroup) {
                print((PreferenceGroup) row, indent + "    ");
            }
        }
    }
}
