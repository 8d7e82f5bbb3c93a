/*
 * Launcher activity that puts the settings fragment into the window's content view on first
 * creation.
 */
package vn.tb.th.doubletapstar.activity;

import android.app.Activity;
import android.os.Bundle;

import vn.tb.th.doubletapstar.fragment.DTPFragment;

/**
 * Launcher: hosts the settings screen.
 */
public class DTPActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new DTPFragment()).commit();
        }
    }
}
