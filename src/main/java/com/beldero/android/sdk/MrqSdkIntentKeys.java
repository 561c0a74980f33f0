package com.beldero.android.sdk;

/**
 * Actions handled by the SDK's receivers. From API 33 on they are registered not exported, so
 * these broadcasts must come from within the app.
 */
class MrqSdkIntentKeys {
    /**
     * Broadcast to trigger an offers refresh. The extra keyed by MRQ_PID_KEY, if present,
     * identifies the push which caused the refresh.
     *
     * @see {@link com.beldero.android.sdk.MrqSdkIntentKeys#MRQ_PID_KEY} 
     */
    public static final String OFFER_REFRESH = "com.beldero.android.sdk.offers.refresh";

    /**
     * Broadcast when an offers view is attached; the SDK responds by sending OFFERS_NOTIFICATION
     * for the current offers, or by refreshing offers if none are available yet.
     */
    public static final String OFFERS_VIEW_ATTACHED = "com.beldero.android.sdk.offers.view.attached";

    /**
     * Broadcast when offers have been viewed; the SDK counts a view for each current offer.
     */
    public static final String OFFERS_VIEWED = "com.beldero.android.sdk.offers.viewed";

    /**
     * Read with getString, so the value must be a String to be recognized or stored.
     */
    public static final String MRQ_PID_KEY = "mrqPID";
}
