package org.velvaLin.smartphone.purchase.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the billing service found: the owned purchases and any SKU details, by SKU.
 */
public class Inventory {
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Keyed by SKU, so a second purchase of the same SKU replaces the first.
     */
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Null when the SKU was not queried.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a copy; changing the list does not change the inventory.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
