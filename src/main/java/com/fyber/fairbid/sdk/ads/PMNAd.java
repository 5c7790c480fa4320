/*
 * Holds the winning programmatic ad from an exchange reply: its markup, price, the raw pmn object
 * and an id naming the network that should load it. fromPmnDataResponse resolves that id against
 * the networks that took part in the bid.
 */
package com.fyber.fairbid.sdk.ads;

import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A programmatic ad won in an exchange auction, to be loaded by the winning network's adapter.
 */
public class PMNAd {

    private final String pmnId;
    @Nullable
    public final String markup;
    public final double pricingValue;
    public final JSONObject pmnData;

    public PMNAd(String pmnId, @Nullable String markup, double pricingValue, JSONObject pmnData) {
        this.pmnId = pmnId;
        this.markup = markup;
        this.pricingValue = pricingValue;
        this.pmnData = pmnData;
    }

    /**
     * The reply's "pmn" object names the winner in "network", by its network name or its
     * programmatic name as sent in the bids. The id is the winner's network (canonical) name.
     */
    public static PMNAd fromPmnDataResponse(@Nullable String markup, JSONObject pmnData,
                                            double pricingValue,
                                            List<ProgrammaticNetworkInfo> programmaticNetworks)
            throws JSONException {
        // getString throws JSONException when the key is absent, so a reply without a winner
        // yields no ad.
        String winner = pmnData.getString("network");
        String pmnId = winner;
        // The first match wins. With one info whose networkName is "a" and programmaticName is
        // "b", a winner "b" gives id "a"; a winner "c" that matches nothing keeps "c" as the id.
        for (ProgrammaticNetworkInfo info : programmaticNetworks) {
            if (winner.equals(info.networkName) || winner.equals(info.programmaticName)) {
                pmnId = info.networkName;
                break;
            }
        }
        return new PMNAd(pmnId, markup, pricingValue, pmnData);
    }

    public String getPmnId() {
        return pmnId;
    }

    @Override
    public String toString() {
        return "PMNAd{pmnId='" + pmnId + "', pricingValue=" + pricingValue + '}';
    }
}
