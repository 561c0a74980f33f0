/*
 * Shows offers in a platform WebViewFragment by forwarding its attach, view, resume and detach
 * callbacks to an MrqOfferViewUtil, which handles the broadcasts and the loading.
 */
package com.beldero.android.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewFragment;

public class MrqOfferViewFragment extends WebViewFragment {

    /**
     * The WebView is fetched through a callback at each use because it only exists after
     * onCreateView has run.
     */
    private final MrqOfferViewUtil util = new MrqOfferViewUtil(new MrqOfferViewUtil.MrqWebView() {
        @Override
        public WebView getWebView() {
            return MrqOfferViewFragment.this.getWebView();
        }
    });

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        util.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        util.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView must run first so the WebView exists when the helper enables
        // JavaScript on it.
        return util.onCreateView(super.onCreateView(inflater, container, savedInstanceState), inflater, container,
                savedInstanceState);
    }

    @Override
    public void onDetach() {
        util.onDetach();
        super.onDetach();
    }
}
