/*
 * Settings screen for the double-tap features. It inflates the preference XML, listens for clicks
 * on each item and stores each toggle as a 0/1 int through Utils.setInt under a DT_ key. On each
 * resume it rereads the stored flags and whether the accessibility service runs, and disables the
 * checkboxes when the service is not running. Toggles that need a system grant first send the user
 * to the matching system screen: accessibility settings for the switch, device-admin activation
 * for screen-off, and write-settings for fingerprint, whose result returns through
 * onActivityResult. The remaining items open store pages.
 */
package vn.tb.th.doubletapstar.fragment;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import vn.tb.th.doubletapstar.R;
import vn.tb.th.doubletapstar.activity.AccessActivity;
import vn.tb.th.doubletapstar.activity.DTPActivity;
import vn.tb.th.doubletapstar.common.Utils;
import vn.tb.th.doubletapstar.service.AdminReceiver;

/**
 * Keeps one field per preference so onPreferenceClick can match the clicked item by reference.
 */
public class DTPFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private SwitchPreference enable;
    private DTPActivity mActivity;
    private CheckBoxPreference screen_on;
    private CheckBoxPreference screen_off;
    private CheckBoxPreference fingerprint;
    private CheckBoxPreference vibration;
    private PreferenceScreen home_button;
    private PreferenceScreen button_light;
    private PreferenceScreen block_call;
    private PreferenceScreen review;
    private PreferenceScreen donate;
    private PreferenceScreen keep_screen_on;

    /**
     * Request code for the write-settings screen; onActivityResult matches on it to set
     * DT_FINGERPRINT.
     */
    private static final int WRITE_PERMISSION_REQUEST = 5000;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Depending on the platform level, one or both onAttach overloads run. Either way
        // mActivity ends up as the host cast to DTPActivity, and any other host type fails the
        // cast with ClassCastException.
        this.mActivity = (DTPActivity) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = (DTPActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each findPreference below is cast to a fixed type and used at once, so each key must
        // exist in R.xml.fragment_dtp with that type or onCreate throws.
        addPreferencesFromResource(R.xml.fragment_dtp);
        enable = (SwitchPreference) findPreference("enable");
        enable.setOnPreferenceClickListener(this);
        screen_on = (CheckBoxPreference) findPreference("screen_on");
        screen_on.setOnPreferenceClickListener(this);
        screen_off = (CheckBoxPreference) findPreference("screen_off");
        screen_off.setOnPreferenceClickListener(this);
        fingerprint = (CheckBoxPreference) findPreference("fingerprint");
        fingerprint.setOnPreferenceClickListener(this);
        vibration = (CheckBoxPreference) findPreference("vibration");
        vibration.setOnPreferenceClickListener(this);
        home_button = (PreferenceScreen) findPreference("home_button");
        home_button.setOnPreferenceClickListener(this);
        block_call = (PreferenceScreen) findPreference("block_call");
        block_call.setOnPreferenceClickListener(this);
        keep_screen_on = (PreferenceScreen) findPreference("keep_screen_on");
        keep_screen_on.setOnPreferenceClickListener(this);
        button_light = (PreferenceScreen) findPreference("button_light");
        button_light.setOnPreferenceClickListener(this);
        PreferenceCategory mCategory = (PreferenceCategory) findPreference("recommendation");

        // Samsung devices lose the button-light and home-button entries; all other devices lose
        // block-call and keep-screen-on. The fields still reference the removed preferences, but
        // those items are no longer shown.
        if (!Utils.isSamSung()) {
            mCategory.removePreference(button_light);
            mCategory.removePreference(home_button);
        } else {
            mCategory.removePreference(block_call);
            mCategory.removePreference(keep_screen_on);
        }


        donate = (PreferenceScreen) findPreference("donate");
        donate.setOnPreferenceClickListener(this);
        review = (PreferenceScreen) findPreference("review");
        review.setOnPreferenceClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the accessibility service or the write-settings grant
        // may have changed while the screen was hidden.
        // The fingerprint flag is cleared once write-settings permission is gone, before the
        // boxes show the flags.
        if (Utils.isFingerprint(mActivity) && !Utils.canWrite(mActivity)) {
            Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
        }
        enableApp(Utils.isServiceRunning(mActivity));
        // This runs after enableApp on purpose: when needFixFingerPrint is false, it overrides the
        // enabled state enableApp just gave the fingerprint box, even with the service running.
        if (!Utils.needFixFingerPrint(mActivity)) {
            fingerprint.setEnabled(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The standard list id of a PreferenceFragment; the null check covers layouts without it.
        ListView lst = view.findViewById(android.R.id.list);
        if (lst != null) {
            lst.setVerticalScrollBarEnabled(false);
        }
    }

    /**
     * value is whether the accessibility service runs. Checked states always come from the stored
     * flags, while only the enabled states and the switch title follow value. A stopped service
     * therefore shows the remembered choices greyed out.
     */
    private void enableApp(boolean value) {
        screen_on.setChecked(Utils.isScreenOn(mActivity));
        screen_on.setEnabled(value);
        screen_off.setChecked(Utils.isScreenOff(mActivity));
        screen_off.setEnabled(value);

        // For products that deviceSupported rejects, the screen-on item's summary switches to the
        // covering text, matching the proximity-sensor path the service uses on those products.
        if (!Utils.deviceSupported(Build.PRODUCT)) {
            screen_on.setSummary(getString(R.string.by_covering));
        }

        enable.setChecked(value);
        fingerprint.setChecked(Utils.isFingerprint(mActivity));
        fingerprint.setEnabled(value);
        vibration.setChecked(Utils.isVibration(mActivity));
        vibration.setEnabled(value);

        if (value) {
            enable.setTitle(getString(R.string.disable_application));
        } else {
            enable.setTitle(getString(R.string.enable_application));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. The flag follows whether the permission is held now, so
        // backing out without granting leaves fingerprint at 0.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WRITE_PERMISSION_REQUEST:
                if (Utils.canWrite(mActivity)) {
                    Utils.setInt(mActivity, "DT_FINGERPRINT", 1);
                } else {
                    Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
                }
                break;
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Clicking the switch only opens accessibility settings; onResume later resets its shown
        // state from isServiceRunning. When the service is not running, AccessActivity is started
        // 150 ms later, after the settings screen has been launched.
        if (preference == enable) {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            startActivity(intent);
            if (!Utils.isServiceRunning(mActivity)) {
                mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(mActivity, AccessActivity.class));
                    }
                }, 150);
            }
        } else if (preference == screen_off) {
            // Without device-admin rights, the click only requests activation and leaves
            // DT_SCREEN_OFF unchanged; the box shows the stored value again on the next resume.
            if (!Utils.isRegisterAdmin(mActivity)) {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                ComponentName mComponentName = new ComponentName(mActivity, AdminReceiver.class);
                if (mComponentName != null && intent != null) {
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
                    intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.request_lock_screen_permission));
                    startActivity(intent);
                }
            } else {
                // Toggles by reading the stored flag rather than the checkbox: stored 1 becomes 0
                // and anything else becomes 1. The screen-on, fingerprint and vibration branches
                // follow the same pattern.
                if (Utils.isScreenOff(mActivity)) {
                    Utils.setInt(mActivity, "DT_SCREEN_OFF", 0);
                } else {
                    Utils.setInt(mActivity, "DT_SCREEN_OFF", 1);
                }

            }
        } else if (preference == screen_on) {
            // Supported products toggle at once. Other products need a proximity sensor; without
            // one, the box is forced back to unchecked and a toast explains why.
            if (Utils.deviceSupported(Build.PRODUCT)) {
                if (Utils.isScreenOn(mActivity)) {
                    Utils.setInt(mActivity, "DT_SCREEN_ON", 0);
                } else {
                    Utils.setInt(mActivity, "DT_SCREEN_ON", 1);
                }
            } else {
                if (Utils.checkProximitySensor(mActivity)) {
                    if (Utils.isScreenOn(mActivity)) {
                        Utils.setInt(mActivity, "DT_SCREEN_ON", 0);
                    } else {
                        Utils.setInt(mActivity, "DT_SCREEN_ON", 1);
                    }
                } else {
                    Toast.makeText(mActivity, getString(R.string.not_support_proximity), Toast.LENGTH_LONG).show();
                    screen_on.setChecked(false);
                }
            }
        } else if (preference == fingerprint) {
            // Does nothing when needFixFingerPrint is false. Without write-settings permission,
            // the user is sent to grant it and onActivityResult sets the flag; with the
            // permission, the flag toggles directly.
            if (Utils.needFixFingerPrint(mActivity)) {
                if (!Utils.canWrite(mActivity)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                    startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                } else {
                    if (Utils.isFingerprint(mActivity)) {
                        Utils.setInt(mActivity, "DT_FINGERPRINT", 0);
                    } else {
                        Utils.setInt(mActivity, "DT_FINGERPRINT", 1);
                    }
                }
            }
        } else if (preference == vibration) {
            if (Utils.isVibration(mActivity)) {
                Utils.setInt(mActivity, "DT_VIBRATION", 0);
            } else {
                Utils.setInt(mActivity, "DT_VIBRATION", 1);
            }
        } else if (preference == home_button) {
            // The remaining items only open store pages through Utils and change no flags.
            Utils.launchMarketVirtualHome(mActivity);
        } else if (preference == donate) {
            Utils.launchMarketDoubleTapPro(mActivity);
        } else if (preference == button_light) {
            Utils.launchMarketButtonLight(mActivity);
        } else if (preference == block_call) {
            Utils.launchMarketBlockCall(mActivity);
        } else if (preference == keep_screen_on) {
            Utils.launchMarketKeepScreenOn(mActivity);
        } else if (preference == review) {
            Utils.launchMarket(mActivity);
        }
        // Returning true marks every click as handled, including one that matches no branch.
        return true;
    }
}
