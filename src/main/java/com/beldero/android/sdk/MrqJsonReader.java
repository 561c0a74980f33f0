/*
 * Parses the server's context update reply from an Android JsonReader into an
 * MrqContextUpdateResponse and its MrqOffer list. Each read method consumes exactly one JSON
 * object and dispatches on the field name. The response method calls the offer method once per
 * element of the offers array, so both advance the same reader position. JSON nulls and unknown
 * keys are consumed and skipped, leaving the target's defaults untouched.
 */
package com.beldero.android.sdk;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

class MrqJsonReader {

    private final JsonReader reader;

    public MrqJsonReader(JsonReader reader) {
        this.reader = reader;
    }

    /**
     * Expects the reader to sit just before an object; on return the whole object, including its
     * closing brace, has been consumed.
     */
    public void read(MrqContextUpdateResponse response) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Peeking before dispatch lets a null be consumed under any key, since calling
            // nextString or nextInt on a null token would throw.
            JsonToken token = reader.peek();

            if (token.equals(JsonToken.NULL)) {
                reader.nextNull();
            } else if (name.equals("matching")) {
                response.setMatching(reader.nextInt());
            } else if (name.equals("appId")) {
                response.setAppId(reader.nextString());
            } else if (name.equals("deviceId")) {
                response.setDeviceId(reader.nextString());
            } else if (name.equals("htmlUrl")) {
                response.setHtmlUrl(reader.nextString());
            } else if (name.equals("offers")) {
                // A new list replaces the default one, so if the offers key appears twice only the
                // last array is kept.
                List<MrqOffer> offers = new ArrayList<MrqOffer>();
                reader.beginArray();
                while (reader.hasNext()) {
                    MrqOffer offer = new MrqOffer();
                    read(offer);
                    offers.add(offer);
                }
                reader.endArray();
                response.setOffers(offers);
            } else {
                // Skips unknown keys whole, nested values included, so added server fields do not
                // break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public void read(MrqOffer offer) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            JsonToken token = reader.peek();

            if (token.equals(JsonToken.NULL)) {
                reader.nextNull();
            } else if (name.equals("imgUrl")) {
                // A malformed link makes the URL constructor throw MalformedURLException, an
                // IOException, which aborts the whole parse rather than just this offer.
                offer.setImgUrl(new URL(reader.nextString()));
            } else if (name.equals("creativeId")) {
                offer.setCreativeId(reader.nextString());
            } else if (name.equals("campaignId")) {
                offer.setCampaignId(reader.nextString());
            } else if (name.equals("audienceId")) {
                offer.setAudienceId(reader.nextString());
            } else if (name.equals("header")) {
                offer.setHeader(reader.nextString());
            } else if (name.equals("text")) {
                offer.setText(reader.nextString());
            } else if (name.equals("url")) {
                offer.setUrl(new URL(reader.nextString()));
            } else if (name.equals("viewUrl")) {
                offer.setViewUrl(new URL(reader.nextString()));
            } else if (name.equals("hasCopy")) {
                offer.setHasCopy(reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
