/*
 * Receives the parsed reply to a context update. MrqJsonReader fills it through the
 * package-private setters, and callers read it through the public getters.
 */
package com.beldero.android.sdk;

import java.util.ArrayList;
import java.util.List;

class MrqContextUpdateResponse {

    /**
     * Stays 0 when the reply omits the key or sends null, because the reader never calls the
     * setter in those cases.
     */
    private int matching;
    private String appId;
    private String deviceId;
    private String htmlUrl;
    /**
     * Starts as an empty list, so a reply with no offers key, or with a null offers value, still
     * yields an empty, non-null list.
     */
    private List<MrqOffer> offers = new ArrayList<MrqOffer>();

    public int getMatching() {
        return matching;
    }

    public String getAppId() {
        return appId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public List<MrqOffer> getOffers() {
        return offers;
    }

    void setMatching(int matching) {
        this.matching = matching;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    void setOffers(List<MrqOffer> offers) {
        this.offers = offers;
    }
}
