/*
 * Holds the offer-view logic shared by both fragments, driven by their lifecycle calls. Attaching
 * stores the activity, registers a receiver for offer URL notifications through MrqSdk and
 * broadcasts that a view is attached. Each resume broadcasts that offers were viewed, and
 * detaching unregisters the receiver. The receiver loads the received URL into whichever WebView
 * the owning fragment currently exposes.
 */
package com.beldero.android.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

class MrqOfferViewUtil {

    private static final String TAG = "MrqOfferView";

    public static interface MrqWebView {
        WebView getWebView();
    }

    /**
     * Set in onAttach and needed by every broadcast, registration and unregistration; all of them
     * do nothing while it is null.
     */
    private Activity activity;

    private final MrqWebView mrqWebView;

    public MrqOfferViewUtil(MrqWebView mrqWebView) {
        this.mrqWebView = mrqWebView;
    }

    public Activity getActivity() {
        return activity;
    }

    public void onAttach(Activity activity) {
        this.activity = activity;
        registerOffersUrlReceiver();
        sendOffersViewAttached();
    }

    /**
     * Assumes the owner's WebView already exists. JavaScript is enabled on it and the given view
     * is returned unchanged.
     */
    public View onCreateView(View view, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mrqWebView.getWebView().getSettings().setJavaScriptEnabled(true);
        return view;
    }

    public void onResume() {
        sendOffersViewed();
    }

    public void onDetach() {
        unregisterOffersUrlReceiver();
    }

    public void sendOffersViewAttached() {
        if (getActivity() != null) {
            Intent intent = new Intent(MrqSdkIntentKeys.OFFERS_VIEW_ATTACHED);
            getActivity().sendBroadcast(intent);
        }
    }

    public void sendOffersViewed() {
        if (getActivity() != null) {
            Intent intent = new Intent(MrqSdkIntentKeys.OFFERS_VIEWED);
            getActivity().sendBroadcast(intent);
        }
    }

    /**
     * Runs for each offer notification and loads its URL unless the extra is missing, no WebView
     * is shown, or the URL equals the one now loaded, which avoids reloading an unchanged page.
     * Any exception is logged rather than thrown out of onReceive.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String url = intent.getStringExtra(MrqSdk.OFFERS_URL);
                if (url == null) {
                    Log.e(TAG, "null offersUrl, not fetching");
                    return;
                }

                WebView webView = mrqWebView.getWebView();
                if (webView == null) {
                    Log.e(TAG, "no offers view yet");
                    return;
                }

                if (url.equals(webView.getUrl())) {
                    Log.i(TAG, "last loaded URL has not changed");
                    return;
                } else {
                    Log.i(TAG, "loading " + url);
                    webView.loadUrl(url);
                }

            } catch (Exception e) {
                Log.e(TAG, "unable to receive update", e);
            }
        }
    };

    public void registerOffersUrlReceiver() {
        if (getActivity() != null) {
            Log.i(TAG, "registering receiver for " + MrqSdk.OFFERS_NOTIFICATION);
            MrqSdk.registerAppReceiver(getActivity(), receiver, new IntentFilter(MrqSdk.OFFERS_NOTIFICATION));
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example when registration was skipped for a null activity, and that case is ignored.
     */
    public void unregisterOffersUrlReceiver() {
        try {
            if (getActivity() != null) {
                Log.i(TAG, "unregistering receiver for " + MrqSdk.OFFERS_NOTIFICATION);
                getActivity().unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException ignore) {
        }
    }
}
