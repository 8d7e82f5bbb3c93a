package vn.tb.th.doubletapstar.activity;

import android.app.Activity;
import android.os.Bundle;

import vn.tb.th.doubletapstar.R;

/**
 * Guide shown as a dialog over the accessibility settings: tells the user to switch the service on.
 */
public class AccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);
    }
}
