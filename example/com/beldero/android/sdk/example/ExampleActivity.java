/*
 * Hosts the offers screen. On first creation it adds an MrqOfferViewSupportFragment under the
 * content view. When the SDK calls back with itself, it starts location monitoring.
 */
package com.beldero.android.sdk.example;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.beldero.android.sdk.MrqOfferViewSupportFragment;
import com.beldero.android.sdk.MrqSdk;
import com.beldero.android.sdk.MrqSdkListener;

/**
 * The app's offers screen: it is handed the SDK when created, starts location monitoring with it
 * and shows the offers fragment.
 */
public class ExampleActivity extends FragmentActivity implements MrqSdkListener {

    private static final String TAG = "ExampleActivity";

    /**
     * ExampleLauncher looks the fragment up by this tag, so both must use the same value.
     */
    public static final String OFFERS_FRAGMENT = "offers";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the activity is being recreated and the fragment manager restores
        // the fragment itself, so adding it again would put a second one on screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MrqOfferViewSupportFragment(), OFFERS_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onMrqSdkListenerActivityCreated(MrqSdk initializedMrqSdk) {
        Log.i(TAG, "handed the SDK, monitoring location");
        initializedMrqSdk.startMonitoringLocation();
    }
}
