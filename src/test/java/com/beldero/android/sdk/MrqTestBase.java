/*
 * Gives each test a fresh OffersApiStub on a free port and a new MrqSdk pointed at it, so recorded
 * updates, view hits and notifications start empty every time. Tests call awaitRequests after
 * anything that makes the SDK talk to the server, then assert on the server's records and the
 * notifications list. dataProvider supplies the fixed user context whose JSON MrqSdkTest checks.
 */
package com.beldero.android.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.OffersApiStub;

/**
 * An MrqSdk joined as an app joins it, pointed at the API stand-in, with the offers notifications
 * it broadcasts collected.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MrqTestBase {

    OffersApiStub stub;
    Application app;
    MrqSdk sdk;
    /**
     * Filled on the main looper by the receiver below, so it reflects a broadcast only after
     * awaitRequests has idled the looper.
     */
    final List<Intent> notifications = new ArrayList<Intent>();

    @Before
    public void startSdk() throws Exception {
        stub = OffersApiStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sdk = new MrqSdk();
        // Reachable here because this class shares MrqSdk's package.
        sdk.setApiHost(stub.baseUrl());
        sdk.init(app, "client-1");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within this app.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent);
            }
        }, new IntentFilter(MrqSdk.OFFERS_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopStub() {
        // Frees the port; the next test starts its own server.
        stub.stop();
    }

    /**
     * Delivers what is pending on the main looper, waits for the background requests that it
     * started (they run one after another on AsyncTask's serial executor), then delivers what they
     * broadcast.
     */
    void awaitRequests() throws InterruptedException {
        // Queued main-thread work is where the SDK starts its requests, so it must run first, or
        // the marker below could be queued ahead of them.
        shadowOf(Looper.getMainLooper()).idle();
        final CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in submission order, so this marker counts down only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the queued requests take longer than 5 seconds.
        assertTrue("requests still running", done.await(5, TimeUnit.SECONDS));
        // Results are posted back to the main looper, so this second idle delivers them and the
        // broadcasts they send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MrqDataProvider dataProvider() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("tier", "gold");
        Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
        tags.put("interests", Collections.singleton("golf"));
        // Date(0) to Date(3600000) is a one-hour event starting at the epoch.
        MrqEvent flight = new MrqEvent(MrqEventType.FLIGHT, new Date(0), new Date(3600000),
                new MrqGeoLocation(52.5, 13.4), new MrqAddress("Main St 1", null, null, "Berlin", null, "10115", "DE"),
                Collections.singletonMap("flight", "BD123"));
        // Geo location, address and properties are all null, so the JSON must show them as nulls.
        MrqEvent noProperties = new MrqEvent(MrqEventType.FLIGHT, new Date(0), new Date(3600000), null, null, null);
        // Built once, so every currentUserContext call returns the same object.
        final MrqUserContext userContext = new MrqUserContext(properties, tags, Arrays.asList(flight, noProperties));
        return new MrqDataProvider() {
            @Override
            public MrqUserContext currentUserContext() {
                return userContext;
            }
        };
    }
}
