package com.beldero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.OffersApiStub;

@RunWith(RobolectricTestRunner.class)
public class MrqSdkTest {

    static final long TIMEOUT = 5000;

    OffersApiStub stub;
    Application app;
    MrqSdk sdk;
    final List<Intent> notifications = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        stub = OffersApiStub.start(0);
        app = RuntimeEnvironment.getApplication();
        sdk = new MrqSdk();
        sdk.setApiHost(stub.baseUrl());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notifications.add(intent);
            }
        }, new IntentFilter(MrqSdk.OFFERS_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** Idles the main looper until count offers notifications have been delivered, or TIMEOUT. */
    void awaitNotifications(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (notifications.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static MrqDataProvider dataProvider() {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("tier", "gold");
        Map<String, Set<String>> tags = new HashMap<String, Set<String>>();
        tags.put("interests", Collections.singleton("golf"));
        MrqEvent flight = new MrqEvent(MrqEventType.FLIGHT, new Date(0), new Date(3600000),
                new MrqGeoLocation(52.5, 13.4), new MrqAddress("Main St 1", null, null, "Berlin", null, "10115", "DE"),
                Collections.singletonMap("flight", "BD123"));
        final MrqUserContext userContext = new MrqUserContext(properties, tags, Collections.singletonList(flight));
        return new MrqDataProvider() {
            @Override
            public MrqUserContext currentUserContext() {
                return userContext;
            }
        };
    }

    @Test
    public void refreshOffersSendsContextAndBroadcastsOffers() throws Exception {
        sdk.init(app, "client-1");
        sdk.setDataProvider(dataProvider());
        sdk.setApid("apid-1");
        sdk.setGcmRegistrationId("gcm-1");

        sdk.refreshOffers();

        List<String> updates = stub.awaitContextUpdates(1, TIMEOUT);
        assertEquals(1, updates.size());
        String json = updates.get(0);
        assertTrue(json, json.contains("\"mrqCID\":\"client-1\""));
        assertTrue(json, json.contains("\"apid\":\"apid-1\""));
        assertTrue(json, json.contains("\"gcmId\":\"gcm-1\""));
        assertTrue(json, json.matches(".*\"mrqDID\":\"[^\"]+\".*"));
        assertTrue(json, json.contains("\"properties\":{\"tier\":\"gold\"}"));
        assertTrue(json, json.contains("\"tags\":{\"interests\":[\"golf\"]}"));
        assertTrue(json, json.contains("\"type\":\"FLIGHT\""));
        assertTrue(json, json.contains("\"lat\":52.5,\"lng\":13.4"));
        assertTrue(json, json.contains("\"city\":\"Berlin\""));

        awaitNotifications(1);
        assertEquals(1, notifications.size());
        assertEquals(stub.offerCount(), notifications.get(0).getIntExtra(MrqSdk.OFFER_COUNT, -1));
        assertEquals(stub.offersUrl(), notifications.get(0).getStringExtra(MrqSdk.OFFERS_URL));
    }
}
