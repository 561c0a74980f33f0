/*
 * Provides the same offer view on the support library Fragment. It creates and manages its own
 * WebView in the way the platform WebViewFragment does, and shares MrqOfferViewUtil for broadcasts
 * and loading.
 */
package com.beldero.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class MrqOfferViewSupportFragment extends Fragment {

    private boolean webviewEnabled = false;
    private WebView webview;

    public WebView getWebView() {
        // Returns null between onDestroyView and the next onCreateView, so the offers receiver
        // logs and ignores URLs while no view is shown.
        return webviewEnabled ? webview : null;
    }

    private final MrqOfferViewUtil util = new MrqOfferViewUtil(new MrqOfferViewUtil.MrqWebView() {
        @Override
        public WebView getWebView() {
            return MrqOfferViewSupportFragment.this.getWebView();
        }
    });

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        util.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Destroys a WebView left from an earlier view before replacing it, so each recreation
        // frees the old one.
        if (webview != null) {
            webview.destroy();
        }
        webview = new WebView(getActivity());
        webviewEnabled = true;
        return util.onCreateView(webview, inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        util.onResume();
        webview.onResume();
        super.onResume();
    }

    @Override
    public void onDetach() {
        util.onDetach();
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        webview.onPause();
    }

    @Override
    public void onDestroyView() {
        // The WebView is only hidden from getWebView here; it is destroyed in onDestroy or on the
        // next onCreateView.
        webviewEnabled = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }
}
