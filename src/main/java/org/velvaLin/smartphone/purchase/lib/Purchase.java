/*
 * Parses the purchase JSON once, in the constructor, into read-only fields. The text and signature
 * are kept exactly as given, so they can be checked again later. org.json's opt getters give ""
 * for a missing string key and 0 for a missing int key.
 */
package org.velvaLin.smartphone.purchase.lib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as Google Play reports it: the purchase JSON (INAPP_PURCHASE_DATA) and its
 * signature (INAPP_DATA_SIGNATURE).
 */
public class Purchase {
    private String mOrderId;
    private String mSku;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    private String mOriginalJson;
    private String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        // Throws JSONException only when the text is not a JSON object; missing keys do not throw.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
        // Kept unparsed because the signature is computed over these exact bytes.
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
