package org.velvaLin.smartphone.purchase.service;

import java.util.List;

import org.velvaLin.smartphone.purchase.lib.SkuDetails;
import org.velvaLin.smartphone.purchase.model.PurchaseItem;

/**
 * Callbacks from PurchaseService; REST-driven ones are posted to the UI thread.
 */
public interface PurchaseServiceDelegate {
    public void onPurchaseServiceRequestDidStartWithPayload(String payload);

    /**
     * Sent for every REST reply before any result callback.
     */
    public void onPurchaseServiceRequestDidFinishWithPayload(String payload);

    public void onPurchaseServiceItemsAvailable(List<PurchaseItem> items);

    /**
     * PurchaseService does not call this; failures come through onPurchaseServiceDidFinishForItem
     * with isSuccess false.
     */
    public void onPurchaseServiceDidFailedForItem(PurchaseItem item,
            int statusCode, String serverResponse);

    public void onPurchaseServiceDidFinishForItem(PurchaseItem item,
            boolean isSuccess, String serverResponse);

    /**
     * isRetrieved is false when the query gave no inventory or no item was set; sku may be null
     * when the inventory lacks the SKU.
     */
    public void onPurchaseServiceDidFinishedRequestingGoogleItemWithStatus(
            boolean isRetrieved, SkuDetails sku);
}
