package org.velvaLin.smartphone.purchase.lib;

/**
 * Google Play's description of one SKU (the JSON its getSkuDetails call answers with).
 */
public class SkuDetails {
    private String mJson;

    /**
     * The JSON is kept as given and not parsed; toString shows it.
     */
    public SkuDetails(String json) {
        mJson = json;
    }

    public String toString() {
        return "SkuDetails: " + mJson;
    }
}
