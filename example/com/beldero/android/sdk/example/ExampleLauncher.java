/*
 * Drives the example app end to end in one Robolectric test. A static OffersApiStub server is
 * started once for the class, and its base URL is published as the system property that
 * ExampleApplication reads. The test then triggers SDK work through the activity, the push
 * receiver and the location manager. It pumps the main looper until the server has recorded the
 * expected traffic or the time runs out, and prints what was sent, loaded and broadcast. State
 * shared between the receiver and the test body goes through the offerCount field.
 */
package com.beldero.android.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.beldero.android.sdk.MrqOfferViewSupportFragment;
import com.beldero.android.sdk.MrqPushReceiver;
import com.beldero.android.sdk.MrqSdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.function.BooleanSupplier;

import stubs.OffersApiStub;

/**
 * Does the host's part for the example app under Robolectric, against the API stand-in: creates the
 * application, shows the activity, delivers a push and a location fix, comes back to the activity,
 * and prints what the SDK sent and showed. Run by {@code mvn -B -q -Pexample test}; it asserts
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleLauncher {

    /**
     * Upper bound in milliseconds for each idleUntil wait: 10 seconds.
     */
    private static final long TIMEOUT = 10000;

    private static OffersApiStub stub;

    /**
     * Stays -1 until an offers broadcast arrives, so a printed -1 means none was received; the
     * receiver writes it on the main looper.
     */
    private int offerCount = -1;

    @BeforeClass
    public static void startStandIn() throws Exception {
        stub = OffersApiStub.start(0);
        // This must run before the application is created, since ExampleApplication.onCreate reads
        // the property when it builds the SDK; @BeforeClass runs before Robolectric sets up the
        // application for the test.
        System.setProperty(ExampleApplication.API_HOST, stub.baseUrl());
    }

    @AfterClass
    public static void stopStandIn() {
        stub.stop();
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                offerCount = intent.getIntExtra(MrqSdk.OFFER_COUNT, -1);
            }
        }, new IntentFilter(MrqSdk.OFFERS_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);

        // setup() takes the activity through create, start and resume, so the fragment added in
        // onCreate can be found by its tag.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        final WebView webView = ((MrqOfferViewSupportFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(ExampleActivity.OFFERS_FRAGMENT)).getWebView();

        // Calls the receiver directly with an intent carrying a string mrqPID extra, as a push
        // would arrive.
        new MrqPushReceiver().onReceive(app, new Intent().putExtra("mrqPID", "example-push-1"));

        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        // A fix is simulated only for providers that have a location request, that is, those the
        // SDK listens on after startMonitoringLocation.
        for (String provider : locationManager.getAllProviders()) {
            if (!shadowLocationManager.getLocationRequests(provider).isEmpty()) {
                Location fix = new Location(provider);
                fix.setLatitude(52.5200);
                fix.setLongitude(13.4050);
                fix.setTime(System.currentTimeMillis());
                shadowLocationManager.simulateLocation(fix);
            }
        }

        // Waits for at least three recorded context updates and for the WebView to have a URL; if
        // they never come, idleUntil gives up after TIMEOUT and the run still prints what it has.
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stub.contextUpdates().size() >= 3 && webView.getUrl() != null;
            }
        });

        // the user leaves the offers screen and comes back to it
        controller.pause().resume();
        // Waits until the server has recorded at least one view hit per offer it holds;
        // offerCount() is 2.
        idleUntil(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return stub.viewHits().size() >= stub.offerCount();
            }
        });

        for (String update : stub.contextUpdates()) {
            System.out.println("context update: " + update);
        }
        System.out.println("offers URL loaded in the WebView: " + webView.getUrl());
        System.out.println("offer count broadcast: " + offerCount);
        System.out.println("view hits: " + stub.viewHits());
    }

    /** Runs the main looper until done, or TIMEOUT has passed. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline is fixed once; because done is checked before each pass, a condition that
        // already holds returns with no idling, and a timeout ends the loop without failing.
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs what the main looper has queued, such as results posted back from
            // background requests; the short sleep lets those requests, which run on other
            // threads, progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
