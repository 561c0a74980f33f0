/*
 * Tests the offers view fragments through MrqTestBase's SDK and OffersApiStub server. Adding
 * either fragment sends one context update and loads the offers page URL. A second fragment reuses
 * the offers already held. Adding the view after offers are fetched hits each offer's view URL.
 * Offers broadcasts do not reload a page already shown.
 */
package com.beldero.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Collections;

public class MrqOfferViewTest extends MrqTestBase {

    /**
     * commitNow runs the transaction at once, so the fragment is attached and its WebView exists
     * when this returns.
     */
    MrqOfferViewFragment addFragment(Activity activity) {
        MrqOfferViewFragment fragment = new MrqOfferViewFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void frameworkFragmentRefreshesThenRepublishesHeldOffers() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MrqOfferViewFragment first = addFragment(activity);
        awaitRequests();
        assertEquals(1, stub.contextUpdates().size());
        assertEquals(stub.offersUrl(), shadowOf(first.getWebView()).getLastLoadedUrl());

        // Still one context update but a second notification: the second fragment gets the offers
        // already held, broadcast again without a new request.
        MrqOfferViewFragment second = addFragment(activity);
        awaitRequests();
        assertEquals(1, stub.contextUpdates().size());
        assertEquals(2, notifications.size());
        assertEquals(stub.offersUrl(), shadowOf(second.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void supportFragmentRefreshesAndLoadsTheOffersPage() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MrqOfferViewSupportFragment fragment = new MrqOfferViewSupportFragment();
        // commit is asynchronous, and executePendingTransactions runs it now so awaitRequests sees
        // the requests it starts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        awaitRequests();

        assertEquals(1, stub.contextUpdates().size());
        assertEquals(stub.offersUrl(), shadowOf(fragment.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void resumingTheOffersViewCountsAViewOfEachOffer() throws Exception {
        // Offers are fetched first, so the fragment has offers when added; the hits follow the
        // stub's order, c1 then c2.
        sdk.refreshOffers();
        awaitRequests();

        addFragment(Robolectric.setupActivity(Activity.class));
        awaitRequests();
        assertEquals(Arrays.asList("/view/c1", "/view/c2"), stub.viewHits());
    }

    @Test
    public void offersUrlIsLoadedOnceAndNotWithoutUrl() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = addFragment(activity).getWebView();
        awaitRequests();
        // the shadow resets these headers on each further load
        webView.loadUrl(stub.offersUrl(), Collections.singletonMap("X-Shown", "1"));

        activity.sendBroadcast(new Intent(MrqSdk.OFFERS_NOTIFICATION).putExtra(MrqSdk.OFFERS_URL, stub.offersUrl()));
        activity.sendBroadcast(new Intent(MrqSdk.OFFERS_NOTIFICATION));
        awaitRequests();
        // Headers still present mean neither broadcast caused a further load: one names the URL
        // already shown and the other names none.
        assertNotNull("loaded again", shadowOf(webView).getLastAdditionalHttpHeaders());
        assertEquals(stub.offersUrl(), shadowOf(webView).getLastLoadedUrl());
        // Every registered receiver, the SDK's and MrqTestBase's, must carry
        // RECEIVER_NOT_EXPORTED.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertEquals("only this app delivers", Context.RECEIVER_NOT_EXPORTED, wrapper.flags & Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
