/*
 * Holds one offer parsed from a context update reply. MrqJsonReader creates it empty and fills it
 * through the package-private setters, and the public getters expose it to callers. Any field that
 * is absent or null in the JSON keeps its default: null, or false for hasCopy.
 */
package com.beldero.android.sdk;

import java.net.URL;

class MrqOffer {

    /**
     * The reader builds the three URL fields from JSON strings, so a malformed link fails the
     * parse before it reaches here.
     */
    private URL imgUrl;
    private String audienceId;
    private String campaignId;
    private String creativeId;
    private String header;
    private String text;
    private URL url;
    private URL viewUrl;
    private boolean hasCopy;

    public URL getImgUrl() {
        return imgUrl;
    }

    public String getAudienceId() {
        return audienceId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getHeader() {
        return header;
    }

    public String getText() {
        return text;
    }

    public URL getUrl() {
        return url;
    }

    public URL getViewUrl() {
        return viewUrl;
    }

    public boolean isHasCopy() {
        return hasCopy;
    }

    void setImgUrl(URL imgUrl) {
        this.imgUrl = imgUrl;
    }

    void setAudienceId(String audienceId) {
        this.audienceId = audienceId;
    }

    void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    void setHeader(String header) {
        this.header = header;
    }

    void setText(String text) {
        this.text = text;
    }

    void setUrl(URL url) {
        this.url = url;
    }

    void setViewUrl(URL viewUrl) {
        this.viewUrl = viewUrl;
    }

    void setHasCopy(boolean hasCopy) {
        this.hasCopy = hasCopy;
    }
}
