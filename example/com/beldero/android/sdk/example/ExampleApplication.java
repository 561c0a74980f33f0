/*
 * Starts the SDK when the application is created, on the API host read from a system property, and
 * acts as the SDK's data provider. As provider it returns a user context built fresh on each call:
 * one property, one tag set and a flight event departing a day from now.
 */
package com.beldero.android.sdk.example;

import android.app.Application;

import com.beldero.android.sdk.MrqAddress;
import com.beldero.android.sdk.MrqDataProvider;
import com.beldero.android.sdk.MrqEvent;
import com.beldero.android.sdk.MrqEventType;
import com.beldero.android.sdk.MrqGeoLocation;
import com.beldero.android.sdk.MrqSdk;
import com.beldero.android.sdk.MrqUserContext;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * An app that embeds the SDK: it starts it on the API host given in the system property
 * {@link #API_HOST} and hands it the user's context.
 */
public class ExampleApplication extends Application implements MrqDataProvider {

    public static final String API_HOST = "example.apiHost";

    /** setApiHost is protected: an app that talks to another API host subclasses the SDK. */
    private static class ExampleSdk extends MrqSdk {
        ExampleSdk(String apiHost) {
            setApiHost(apiHost);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ExampleLauncher sets this property before Robolectric creates the application; the host
        // is set in the constructor, so it is in place before init.
        MrqSdk sdk = new ExampleSdk(System.getProperty(API_HOST));
        sdk.init(this, "example-client");
        sdk.setDataProvider(this);
    }

    @Override
    public MrqUserContext currentUserContext() {
        Map<String, String> properties = Collections.singletonMap("loyaltyTier", "gold");
        Map<String, Set<String>> tags = Collections.singletonMap("interests", Collections.singleton("golf"));
        // 24 * 3600 * 1000L is 86,400,000 ms, one day from now; the event ends 2 * 3600 * 1000L =
        // 7,200,000 ms, two hours, after departure.
        long departure = System.currentTimeMillis() + 24 * 3600 * 1000L;
        MrqEvent flight = new MrqEvent(MrqEventType.FLIGHT, new Date(departure), new Date(departure + 2 * 3600 * 1000L),
                new MrqGeoLocation(52.3667, 13.5033),
                new MrqAddress("Melli-Beese-Ring 1", null, null, "Berlin", "Brandenburg", "12529", "DE"),
                Collections.singletonMap("flightNumber", "BD 123"));
        // A new context is built on every call, so the departure time moves with the clock.
        return new MrqUserContext(properties, tags, Collections.singletonList(flight));
    }
}
