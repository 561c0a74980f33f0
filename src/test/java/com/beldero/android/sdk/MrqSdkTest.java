/*
 * Tests MrqSdk against the OffersApiStub server set up by MrqTestBase. It covers what a context
 * update carries (client and device ids, user context, push id, location) and when updates are
 * sent and broadcast. It also covers how the JSON reader treats nulls and unknown fields, and when
 * a push intent is recognised. Tests match fragments of the recorded JSON bodies as strings, so
 * field order and spacing in the SDK's output matter.
 */
package com.beldero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.util.JsonReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.List;

public class MrqSdkTest extends MrqTestBase {

    /** An app's activity that takes the SDK when it is created. */
    public static class ListenerActivity extends Activity implements MrqSdkListener {
        /**
         * Set when the SDK calls back; stays null if the callback never comes.
         */
        MrqSdk handed;

        @Override
        public void onMrqSdkListenerActivityCreated(MrqSdk initializedMrqSdk) {
            handed = initializedMrqSdk;
        }
    }

    @Test
    public void initHandsTheSdkToListenerActivitiesOnly() {
        // create() runs onCreate, and the object handed over must be the very instance MrqTestBase
        // passed to init.
        assertSame(sdk, Robolectric.buildActivity(ListenerActivity.class).create().get().handed);
        // an activity that is no listener is only logged
        Robolectric.buildActivity(Activity.class).create();
    }

    @Test
    public void refreshOffersSendsContextAndBroadcastsOffers() throws Exception {
        sdk.setDataProvider(dataProvider());
        sdk.setApid("apid-1");
        sdk.setGcmRegistrationId("gcm-1");

        sdk.refreshOffers();
        awaitRequests();

        List<String> updates = stub.contextUpdates();
        assertEquals(1, updates.size());
        String json = updates.get(0);
        // client-1 is the client id MrqTestBase passes to init.
        assertTrue(json, json.contains("\"mrqCID\":\"client-1\""));
        assertTrue(json, json.contains("\"apid\":\"apid-1\""));
        assertTrue(json, json.contains("\"gcmId\":\"gcm-1\""));
        // The device id is not fixed, so only some non-empty quoted value is required.
        assertTrue(json, json.matches(".*\"mrqDID\":\"[^\"]+\".*"));
        assertTrue(json, json.contains("\"properties\":{\"tier\":\"gold\"}"));
        assertTrue(json, json.contains("\"tags\":{\"interests\":[\"golf\"]}"));
        assertTrue(json, json.contains("\"type\":\"FLIGHT\""));
        // From the flight event's MrqGeoLocation(52.5, 13.4) in dataProvider.
        assertTrue(json, json.contains("\"lat\":52.5,\"lng\":13.4"));
        assertTrue(json, json.contains("\"city\":\"Berlin\""));
        // The second event in dataProvider has no address or properties; the nulls are written
        // out, and the closing brace shows properties is that event's last field.
        assertTrue(json, json.contains("\"address\":null,\"properties\":null}"));

        assertEquals(1, notifications.size());
        // The stub holds two offers, so OFFER_COUNT must be 2.
        assertEquals(stub.offerCount(), notifications.get(0).getIntExtra(MrqSdk.OFFER_COUNT, -1));
        assertEquals(stub.offersUrl(), notifications.get(0).getStringExtra(MrqSdk.OFFERS_URL));
    }

    @Test(expected = RuntimeException.class)
    public void refreshOffersBeforeInitThrows() {
        // An SDK never passed to init; any RuntimeException satisfies the test.
        new MrqSdk().refreshOffers();
    }

    @Test
    public void refreshWithoutDataProviderSendsNullUserContext() throws Exception {
        // No setDataProvider call, so the user context is null.
        sdk.refreshOffers();
        awaitRequests();

        assertEquals(1, stub.contextUpdates().size());
        assertTrue(stub.contextUpdates().get(0).contains("\"userContext\":null"));
        assertEquals(1, notifications.size());
    }

    @Test
    public void failedRequestBroadcastsNothingAndStillClearsThePushId() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so
        // requests to it fail to connect.
        ServerSocket socket = new ServerSocket(0);
        int deadPort = socket.getLocalPort();
        socket.close();
        sdk.setApiHost("http://127.0.0.1:" + deadPort);

        // The push starts an update to the dead port; it fails, so nothing is broadcast.
        new MrqPushReceiver().onReceive(app, new Intent().putExtra(MrqSdkIntentKeys.MRQ_PID_KEY, "push-1"));
        awaitRequests();
        assertTrue(notifications.isEmpty());

        sdk.setApiHost(stub.baseUrl());
        sdk.refreshOffers();
        awaitRequests();
        assertEquals(1, stub.contextUpdates().size());
        // The push id is not resent even though the update carrying it failed.
        assertFalse(stub.contextUpdates().get(0).contains("mrqPID"));
    }

    @Test
    public void readerSkipsNullsAndUnknownFieldsAndKeepsOfferUrls() throws Exception {
        // The input mixes null values, an unknown nested object with an array, and an offer field
        // (rank) the test never reads.
        String json = "{\"matching\":1,\"appId\":null,\"extra\":{\"a\":[1,2]},\"htmlUrl\":\"http://h/offers\","
                + "\"offers\":[{\"creativeId\":\"c1\",\"imgUrl\":null,\"rank\":3,"
                + "\"url\":\"http://h/c1\",\"viewUrl\":\"http://h/view/c1\",\"hasCopy\":true}]}";
        MrqContextUpdateResponse response = new MrqContextUpdateResponse();
        new MrqJsonReader(new JsonReader(new StringReader(json))).read(response);

        assertEquals(1, response.getMatching());
        assertNull(response.getAppId());
        assertEquals("http://h/offers", response.getHtmlUrl());
        MrqOffer offer = response.getOffers().get(0);
        assertEquals("c1", offer.getCreativeId());
        assertNull(offer.getImgUrl());
        // getUrl and getViewUrl give objects whose toString is the URL text as given.
        assertEquals("http://h/c1", offer.getUrl().toString());
        assertEquals("http://h/view/c1", offer.getViewUrl().toString());
        assertTrue(offer.isHasCopy());
    }

    @Test
    public void pushIdIsSentWithTheNextUpdateOnly() throws Exception {
        // The receiver starts an update by itself, and that update carries the push id.
        new MrqPushReceiver().onReceive(app, new Intent().putExtra(MrqSdkIntentKeys.MRQ_PID_KEY, "push-7"));
        awaitRequests();
        sdk.refreshOffers();
        awaitRequests();

        List<String> updates = stub.contextUpdates();
        assertEquals(2, updates.size());
        assertTrue(updates.get(0), updates.get(0).contains("\"mrqPID\":\"push-7\""));
        assertFalse(updates.get(1), updates.get(1).contains("mrqPID"));
    }

    @Test
    public void pushWithoutStringPidIsNotRecognised() throws Exception {
        // Same key but an int value, so a push id must be a String extra to count.
        Intent numericPid = new Intent().putExtra(MrqSdkIntentKeys.MRQ_PID_KEY, 7);
        assertFalse(MrqSdk.pushMessageRecognized(null));
        assertFalse(MrqSdk.pushMessageRecognized(numericPid));

        new MrqPushReceiver().onReceive(app, numericPid);
        awaitRequests();
        assertTrue(stub.contextUpdates().isEmpty());
    }

    @Test
    public void monitoredFixesArePostedUntilMonitoringStops() throws Exception {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        for (String provider : locationManager.getAllProviders()) {
            // The first startMonitoringLocation runs with every provider disabled; the providers
            // are then enabled and monitoring is started again.
            shadowLocationManager.setProviderEnabled(provider, false);
        }
        sdk.startMonitoringLocation();
        for (String provider : locationManager.getAllProviders()) {
            shadowLocationManager.setProviderEnabled(provider, true);
        }

        sdk.startMonitoringLocation();
        String chosen = null;
        // If several providers have requests, the last in getAllProviders order is used.
        for (String provider : locationManager.getAllProviders()) {
            if (!shadowLocationManager.getLocationRequests(provider).isEmpty()) {
                chosen = provider;
            }
        }
        shadowLocationManager.simulateLocation(fix(chosen, 48.1, 11.5));
        awaitRequests();
        assertEquals(1, stub.contextUpdates().size());
        assertTrue(stub.contextUpdates().get(0).contains("\"location\":{\"lat\":48.1,\"lng\":11.5"));

        sdk.stopMonitoringLocation();
        // After stopMonitoringLocation, a fix on the same provider posts nothing.
        shadowLocationManager.simulateLocation(fix(chosen, 40.0, -3.7));
        awaitRequests();
        assertEquals(1, stub.contextUpdates().size());

        // updateLocation posts a fix directly, with monitoring stopped.
        sdk.updateLocation(fix(LocationManager.GPS_PROVIDER, 41.4, 2.2));
        awaitRequests();
        assertEquals(2, stub.contextUpdates().size());
        assertTrue(stub.contextUpdates().get(1).contains("\"location\":{\"lat\":41.4,\"lng\":2.2"));
    }

    /**
     * Sets only provider, position and the current time, leaving altitude, bearing, speed and
     * accuracy absent.
     */
    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
