/*
 * Checks two Utils probes under Robolectric: the product-prefix list that marks supported devices,
 * and detection of this app's service in the enabled-accessibility setting.
 */
package vn.tb.th.doubletapstar.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vn.tb.th.doubletapstar.service.DTServiceAOD;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlySamsungProductsWithAnAlwaysOnDisplayAreSupported() {
        // These pass by prefix, since "hero" and "crown" begin the names.
        assertTrue(Utils.deviceSupported("heroltexx"));
        assertTrue(Utils.deviceSupported("crownqltesq"));
        // Robolectric's own product name and an emulator name match no prefix.
        assertFalse(Utils.deviceSupported("robolectric"));
        assertFalse(Utils.deviceSupported("sdk_gphone_x86"));
        assertFalse(Utils.deviceSupported(null));
    }

    @Test
    public void serviceRunsOnlyWhenTheUserEnabledThisAppsService() {
        // With the setting never written, the read returns null and the check is false.
        assertFalse(Utils.isServiceRunning(context));
        String ours = new ComponentName(context, DTServiceAOD.class).flattenToString();
        String other = "com.example.reader/.ReaderService";
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, other);
        assertFalse(Utils.isServiceRunning(context));
        // A colon-joined list, as the system stores it; only our entry makes the check true.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, other + ":" + ours);
        assertTrue(Utils.isServiceRunning(context));
    }
}
