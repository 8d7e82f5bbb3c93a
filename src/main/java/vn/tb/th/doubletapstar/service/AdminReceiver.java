package vn.tb.th.doubletapstar.service;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin with the force-lock policy, which lets the service lock the screen.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
