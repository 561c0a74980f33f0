/*
 * Central SDK object that collects device, location, push and user data, sends it to a remote
 * context-update API, and republishes the returned offers inside the app. init stores the
 * Application context, registers activity lifecycle callbacks and three receivers that only accept
 * broadcasts from this app, and must run before refreshOffers, which throws otherwise, and before
 * location monitoring, which needs the stored context. Every refresh trigger (refreshOffers, a
 * location update, a refresh broadcast, an attached view with no offers yet) starts an
 * MrqContextUpdateTask. The task POSTs a JSON request, stores the response as the current offers
 * and broadcasts the offer count and URL. State shared across threads is the push id, the last
 * known location and the current offers, which the view-count path reads.
 */
package com.beldero.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class MrqSdk {
    private static final String TAG = "MrqSdk";

    // broadcast action carrying the current offer count and offers URL
    public static final String OFFERS_NOTIFICATION = "com.beldero.android.sdk.offers.notifiation";

    /**
     * Extra keys on the OFFERS_NOTIFICATION broadcast: OFFER_COUNT holds an int, OFFERS_URL holds
     * a String.
     */
    public static final String OFFER_COUNT = "offerCount";
    public static final String OFFERS_URL = "offersUrl";

    private String apiHost = "https://api.beldero.com";

    private final String contextUpdate = "/1/contextupdate";

    /**
     * Set by the refresh receiver and read by each new update task's constructor on the calling
     * thread. After the request, it is cleared only if it still holds the value the task started
     * with.
     */
    private final AtomicReference<String> pushId = new AtomicReference<String>();

    private MrqDataProvider dataProvider;
    private String clientId;
    private Context context;
    private String apid;
    /**
     * Set only at the end of init; checkSetup throws while it is false.
     */
    private boolean initialized;
    private LocationManager locationManager;
    private final Application.ActivityLifecycleCallbacks activityLifecycleHandler;
    /**
     * Written by the location listener and updateLocation, then read on the background thread when
     * a request is built. It stays null until the first location arrives.
     */
    private MrqDeviceLocation lastKnownLocation;
    /**
     * Latest successful context-update response. It is written inside saveOffers' synchronized
     * block and read by the view-attached receiver and countViews.
     */
    private MrqContextUpdateResponse offers;

    private final LocationListener locationListener;

    /**
     * Included in the device info of every context-update request.
     */
    private String gcmRegistrationId;

    /**
     * The listener is created once so that stopMonitoringLocation removes the same instance that
     * startMonitoringLocation registered.
     */
    public MrqSdk() {
        this.activityLifecycleHandler = new MrqActivityLifecycleCallbacks(this);
        this.locationListener = new MrqLocationListener();
    }

    public void init(Application app, String clientId) {
        this.clientId = clientId;
        this.context = app;
        // The lifecycle callbacks and receivers are registered here, so everything they trigger
        // runs only after init.
        app.registerActivityLifecycleCallbacks(activityLifecycleHandler);

        registerReceivers(app);

        initialized = true;
    }
    
    public void setGcmRegistrationId(String registrationId) {
    	this.gcmRegistrationId = registrationId;
    }
    
    public String getGcmRegistrationId() {
    	return this.gcmRegistrationId;
    }

    /**
     * Requests location updates from the best available provider matching coarse criteria.
     * Each location update is posted to the API.
     * Call stopMonitoringLocation() to stop receiving updates.
     */
    public void startMonitoringLocation() {

        // The manager is obtained lazily and kept for stopMonitoringLocation; it needs the context
        // stored by init.
        if( locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if( locationManager != null ) {

            Log.i(TAG, "Available location providers: ");
            // getProviders(true) lists only enabled providers; the list is logged for diagnostics
            // and not used in the choice.
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Log.i(TAG, "LocationProvider " + provider + " is available");
            }

            // Minimum interval between updates is 5 * 60 * 1000 = 300000 ms (five minutes), and
            // the minimum movement is 45 metres; both are passed as the minTime and minDistance of
            // requestLocationUpdates.
            int requestedReportingInterval = 5 * 60 * 1000;
            float requestedReportingDistance = 45.0f;
            // With enabledOnly set to true, getBestProvider returns null when no enabled provider
            // fits, which ends monitoring here.
            String bestProvider = locationManager.getBestProvider(coarseCriteria(), true);
            if (bestProvider == null) {
                Log.e(TAG, "No enabled location provider, unable to monitor location");
                return;
            }
            LocationProvider provider = locationManager.getProvider(bestProvider);
            locationManager.requestLocationUpdates(provider.getName(), requestedReportingInterval, requestedReportingDistance, locationListener);
        } else {
            Log.e(TAG, "Failed to get LocationManager, unable to monitor locaiton");
        }
    }

    /**
     * Stops the location updates requested by startMonitoringLocation().
     */
    public void stopMonitoringLocation() {
        // Does nothing if monitoring was never started, because the manager is only obtained in
        // startMonitoringLocation.
        if( locationManager != null ) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Stores the given Android Location as the last known location and posts a context update.
     * @param newLocation new Android device location update
     */
    public void updateLocation(Location newLocation) {
        // Follows the same path as MrqLocationListener: store the converted location, then send a
        // full context update.
        setLastKnownLocation( MrqDeviceLocation.fromLocation(newLocation));
        postLocationUpdate();
    }

    /**
     * Refreshes all offers for the current user/device by calling the BeldeRo context update API.
     * This API call uses the user information provided via the MrqDataProvider supplied via setDataProvider().
     */
    public void refreshOffers() {
        // A missing data provider is only logged; a missing init throws before any task starts.
        checkSetup("refreshOffers", true);

        // The URL array is empty because the update task builds its own URL and ignores its
        // parameters.
        new MrqContextUpdateTask().execute(new URL[]{});
    }

    /**
     * Checks whether an incoming push Intent carries a BeldeRo push id.
     *
     * @return true if the Intent's extras contain a BeldeRo push id
     */
    public static boolean pushMessageRecognized(Intent intent) {
        // Static so it can be called before any SDK instance exists. It returns false for a null
        // intent, for missing extras, and when the push id extra is absent.
        boolean recognized = false;
        if( intent != null ) {
            Bundle extras = intent.getExtras();
            if( extras != null ) {
                String pushId = extras.getString(MrqSdkIntentKeys.MRQ_PID_KEY);
                recognized = pushId != null;
            }
        }
        return recognized;
    }
    
    public void setDataProvider(MrqDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }

    public void setApid(String apid) {
        this.apid = apid;
    }

    /**
     * Points the SDK at a different API server.
     * @param host absolute URL prefix including protocol, for example "https://api.example"
     */
    protected void setApiHost(String host) {
        this.apiHost = host;
    }

    private void setLastKnownLocation(MrqDeviceLocation newLocation) {
        lastKnownLocation = newLocation;
    }

    /**
     * The receivers are registered on the Application context passed to init, so they live as long
     * as the app process.
     */
    private void registerReceivers(Context context) {
        Log.i(TAG, "registering receiver for " + MrqSdkIntentKeys.OFFER_REFRESH);
        registerAppReceiver(context, offerRefreshReceiver, new IntentFilter(MrqSdkIntentKeys.OFFER_REFRESH));
        Log.i(TAG, "registering receiver for " + MrqSdkIntentKeys.OFFERS_VIEWED);
        registerAppReceiver(context, offersViewedReceiver, new IntentFilter(MrqSdkIntentKeys.OFFERS_VIEWED));
        Log.i(TAG, "registering receiver for " + MrqSdkIntentKeys.OFFERS_VIEW_ATTACHED);
        registerAppReceiver(context, offersViewAttachedReceiver, new IntentFilter(MrqSdkIntentKeys.OFFERS_VIEW_ATTACHED));
    }

    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU on, the RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent from
        // within this app; older releases have no such flag and use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Receives Android location updates and posts them to the API.
     */
    private class MrqLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "received location update " + location);
            // The field is assigned directly, with the same effect as setLastKnownLocation. Each
            // location callback triggers a full context update.
            lastKnownLocation = MrqDeviceLocation.fromLocation(location);
            postLocationUpdate();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {
            //ignored
        }

        @Override
        public void onProviderEnabled(String s) {
            //ignored
        }

        @Override
        public void onProviderDisabled(String s) {
            //ignored
        }
    }



    private static class MrqActivityLifecycleCallbacks
            implements Application.ActivityLifecycleCallbacks {

        private final MrqSdk mrqSdk;

        public MrqActivityLifecycleCallbacks(MrqSdk mrqSdk) {
            this.mrqSdk = mrqSdk;
        }

        /**
         * An activity that implements MrqSdkListener receives the SDK instance when it is created;
         * any other activity is only logged.
         */
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity instanceof MrqSdkListener) {
                Log.i(TAG, "calling onMrqSdkListenerActivityCreated on " + activity);
                MrqSdkListener listener = (MrqSdkListener) activity;
                listener.onMrqSdkListenerActivityCreated(mrqSdk);
            } else {
                Log.i(TAG, activity + " does not implement MrqSdkListener, ignoring");
            }
        }

        public void onActivityStarted(Activity activity) {
            //ignored
        }

        public void onActivityResumed(Activity activity) {
            //ignored
        }

        public void onActivityPaused(Activity activity) {
            //ignored
        }

        public void onActivityStopped(Activity activity) {
            //ignored
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            //ignored
        }

        public void onActivityDestroyed(Activity activity) {
            //ignored
        }
    }

    private BroadcastReceiver offerRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // store mrqPID for the next context update
            Bundle extras = intent.getExtras();
            if( extras != null ) {
                pushId.set(extras.getString(MrqSdkIntentKeys.MRQ_PID_KEY));
            }

            // Unlike refreshOffers, this does not go through checkSetup; the receiver exists only
            // after init, so no init check is needed.
            new MrqContextUpdateTask().execute(new URL[]{});
        }
    };

    private BroadcastReceiver offersViewedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            countViews();
        }
    };


    /**
     * When an offers view is attached, re-publishes the offers notification for the current offers,
     * or refreshes offers if none have been received yet.
     */
    private BroadcastReceiver offersViewAttachedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When offers are cached, the notification is resent without a network call. Otherwise
            // refreshOffers runs, and its init check passes because this receiver is registered
            // only by init.
            if( offers != null ) {
                publishOffersNotification(offers.getMatching(), offers.getHtmlUrl());
            }
            else {
                refreshOffers();
            }
        }
    };

    private void publishOffersNotification(int offerCount, String offersUrl) {
        Intent notificationIntent = new Intent(MrqSdk.OFFERS_NOTIFICATION);
        // setPackage restricts delivery of the notification to receivers in this app's own
        // package.
        notificationIntent.setPackage(context.getPackageName());
        notificationIntent.putExtra(MrqSdk.OFFER_COUNT, offerCount);
        notificationIntent.putExtra(MrqSdk.OFFERS_URL, offersUrl);
        context.sendBroadcast(notificationIntent);
    }

    private URL contextUpdateUrl() throws MalformedURLException {
        return new URL(apiHost + contextUpdate);
    }

    private void postLocationUpdate() {
        new MrqContextUpdateTask().execute(new URL[]{});
    }

    /**
     * A missing data provider only produces an error log and the request still goes out with a
     * null user context; a missing init throws RuntimeException.
     */
    private void checkSetup(String methodName, boolean initRequired) {
        if (dataProvider == null) {
            Log.e(TAG, "setDataProvider() should be called before " + methodName + "()");
        }

        if (initRequired && !initialized) {
            throw new RuntimeException("init() must be called before " + methodName + "()");
        }
    }

    private class MrqContextUpdateTask extends MrqAsyncHttpRequest<MrqContextUpdateRequest, MrqContextUpdateResponse> {

        /**
         * Snapshot of the push id taken on the creating thread, so the id this request reports is
         * fixed even if a newer push arrives while it runs.
         */
        private final String updatePushId;

        public MrqContextUpdateTask() {
            updatePushId = pushId.get();
            Log.i(TAG, "new MrqContextUpdateTask, refreshing offers (pushId = " + pushId + ")");
        }

        @Override
        protected Void doInBackground(URL... ignored) {

            // With no data provider, the user context is null and the request is still built and
            // sent.
            MrqUserContext userContext = dataProvider == null ? null : dataProvider.currentUserContext();
            if( dataProvider == null ) {
                Log.w(TAG, "dataProvier is null, please call setDataProvider() before refreshOffers()");
            } else if( userContext == null ) {
                Log.w(TAG, "dataProvider.currentUserContext() returned null, refreshing offers but chances to succeed are limited");
            }

            // The location in the request may be null if no update has arrived yet.
            MrqContextUpdateRequest contextUpdateRequest =
                    new MrqContextUpdateRequest(clientId, updatePushId, new MrqDevice(context, apid, getGcmRegistrationId()), lastKnownLocation, userContext);

            // The request is encoded into memory only to be logged; the body actually sent is
            // written again in setupConnection. An encoding failure here is logged and does not
            // stop the request.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(baos, "UTF-8"));
                MrqJsonWriter mrqWriter = new MrqJsonWriter(jsonWriter);
                mrqWriter.write(contextUpdateRequest);
                jsonWriter.close();
                baos.close();
                Log.i(TAG, "json to be sent:\n" + baos.toString("UTF-8"));
            } catch (IOException e) {
                Log.e(TAG, "failed to encode JSON", e);
            }

            MrqContextUpdateResponse response;
            try {
                // makeHttpRequest returns null after any IOException, including an error status,
                // so a failed call leaves the previous offers in place.
                response = makeHttpRequest(contextUpdateUrl(), contextUpdateRequest);
                if (response != null) {
                    saveOffers(response);

                    Log.i(TAG, "Offers refreshed, found " + response.getMatching());
                    publishOffersNotification(response.getMatching(), response.getHtmlUrl());
                } else {
                    Log.e(TAG, "null returned for context update");
                }

                // Clears the push id only if it still equals this task's snapshot. For example, if
                // the task started with "a" and a new push set "b" meanwhile, "b" is kept for the
                // next update. This also runs when the response is null.
                if( pushId.compareAndSet(updatePushId, null) ) {
                    Log.i(TAG, "cleared pushId [" + updatePushId + "]");
                } else {
                    Log.i(TAG, "did *NOT* clear pushId, it was updated to [" + pushId.get() + "]");
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, "Failed to construct offers URL", e);
            }

            // The AsyncTask result is unused; results reach the app through the notification
            // broadcast, which is sent from the background thread.
            return null;
        }

        @Override
        protected HttpURLConnection setupConnection(URL url, MrqContextUpdateRequest request) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setUseCaches(false);

            // upstream
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            MrqJsonWriter mrqWriter = new MrqJsonWriter(jsonWriter);
            try {
                mrqWriter.write(request);
            } finally {
                // The nested finally blocks close the writer and then the output stream even if
                // serialization throws.
                try {
                    jsonWriter.close();
                } finally {
                    conn.getOutputStream().close();
                }
            }

            return conn;
        }

        @Override
        protected MrqContextUpdateResponse handleResponse(HttpURLConnection conn) throws IOException {
            MrqContextUpdateResponse result = new MrqContextUpdateResponse();

            // downstream
            JsonReader jsonReader = new JsonReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            MrqJsonReader mrqReader = new MrqJsonReader(jsonReader);
            try {
                mrqReader.read(result);
            }
            finally {
                jsonReader.close();
            }

            return result;
        }
    }

    /**
     * Sends one GET per view URL and discards each response body.
     */
    private class MrqCountViewTask extends MrqAsyncHttpRequest<Void,Void> {
        @Override
        protected Void handleResponse(HttpURLConnection conn) throws IOException {
            // no response content is expected
            return null;
        }

        @Override
        protected Void doInBackground(URL... viewUrls) {
            // Requests run one after another on a single background thread; a failed URL is logged
            // inside makeHttpRequest and the loop continues.
            for( URL viewUrl : viewUrls ) {
                makeHttpRequest(viewUrl, null);
            }

            return null;
        }

        @Override
        protected HttpURLConnection setupConnection(URL url, Void request) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            return conn;
        }
    }

    /**
     * Template for the two tasks: setupConnection opens the connection and sends any body,
     * makeHttpRequest reads the status and times the call, handleResponse parses the result, and
     * the connection is disconnected afterwards.
     */
    private abstract class MrqAsyncHttpRequest<RequestType, ResponseType> extends AsyncTask<URL, Void, Void> {

        protected abstract HttpURLConnection setupConnection(URL url, RequestType request) throws IOException;

        protected abstract ResponseType handleResponse(HttpURLConnection conn) throws IOException;

        /**
         * Returns null after an IOException; other exceptions propagate to the AsyncTask.
         */
        protected ResponseType makeHttpRequest(URL url, RequestType request) {
            HttpURLConnection urlConnection = null;

            try {
                long start = System.currentTimeMillis();

                urlConnection = setupConnection(url, request);

                int responseCode = urlConnection.getResponseCode();
                Log.i(TAG, "response code: " + responseCode);
                // The elapsed time covers setup and waiting for the status line, not the reading
                // of the response body.
                long elapsed = System.currentTimeMillis() - start;
                Log.i(TAG, "Request to " + url + " in " + elapsed + " millis");
                return handleResponse(urlConnection);
            } catch (IOException e) {
                Log.e(TAG, "Error fetching url " + url, e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

    }

    private void saveOffers(MrqContextUpdateResponse updateResponse ) {
        // Locks on the SDK instance, the same lock countViews holds while copying view URLs.
        synchronized (this) {
            offers = updateResponse;
        }
    }

    /**
     * The view URLs are copied under the lock, so the task gets a fixed array even if a new
     * response replaces the offers afterwards.
     */
    private void countViews() {
        if( offers != null ) {
            List<URL> viewUrls = new ArrayList<URL>();
            synchronized (this) {
                for (MrqOffer offer : offers.getOffers()) {
                    viewUrls.add(offer.getViewUrl());
                }
            }
            new MrqCountViewTask().execute(viewUrls.toArray(new URL[viewUrls.size()]));
        } else  {
            Log.e(TAG, "countViews called but no current offers to count views for!");
        }
    }


    /**
     * Coarse-accuracy criteria without altitude, bearing or speed requirements.
     */
    private static Criteria coarseCriteria() {
        // Coarse accuracy with cost and high power allowed keeps the criteria loose, so
        // getBestProvider can pick any enabled provider that fits.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        return criteria;
    }
}
