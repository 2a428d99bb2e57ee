/*
 * Holds one purchasable or earnable item as shown in the purchase screens: its catalog fields, a
 * type, an optional JSON text of errors and an optional JSON array of fees. The full constructor
 * describes a catalog purchase; the short one describes a non-catalog entry such as a subscription
 * or an earn option, filling the catalog fields with placeholders. Fees are added through setFees
 * or addFeeWithTitle and then summed by totalFees or searched by hasLateFee, while
 * getErrorsForType reads messages out of the stored error JSON.
 */
package org.velvaLin.smartphone.purchase.model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class PurchaseItem {

    /**
     * Error kinds that getErrorsForType can pull from the error JSON; each maps to a key,
     * AVAILABILITY to ERROR_TYPE_AVAILABILITY.
     */
    public enum ERROR_TYPE {
        AVAILABILITY
    };

    private static final String ERROR_TYPE_AVAILABILITY = "available";

    public enum PURCHASE_TYPE {
        PURCHASE,
        PURCHASE_DID_SUBSCRIPTION,
        PURCHASE_PLAN_SUBSCRIPTION,
        EARN_WALL,
        EARN_VIDEO
    }

    private int mItemId;
    private String mName;
    private String mDescription;
    private int mQty;
    private String mUnit;
    private String mCode;
    private double mPrice;
    /**
     * Set only through setAdjustPrice; neither constructor assigns it, so it stays 0.0 until then.
     */
    private double mAdjustPrice;
    private int mPromotional;
    private String mStartDate;
    private String mEndDate;
    private String mCategory;
    private int mStatus;
    private int mAvailability;
    /**
     * JSON object text, expected to map an error key to an array of message strings; null when
     * there are no errors.
     */
    private String mErrors;

    private PURCHASE_TYPE mType;

    /**
     * Array of fee objects with name, amount and fee_type_id; null until setFees or the first
     * addFeeWithTitle.
     */
    private JSONArray mFees;

    /**
     * Construct
     * @param itemId
     * @param name
     * @param description
     * @param qty
     * @param unit
     * @param code
     * @param price
     * @param promotional
     * @param startDate
     * @param endDate
     * @param category
     * @param status
     * @param availability
     */
    public PurchaseItem(int itemId, String name, String description, int qty, String unit, String code, double price, int promotional, String startDate, String endDate, String category, int status, int availability) {
        mItemId = itemId;
        mName = name;
        mDescription = description;
        mQty = qty;
        mUnit = unit;
        mCode = code;
        mPrice = price;
        mPromotional = promotional;
        mStartDate = startDate;
        mEndDate = endDate;
        mCategory = category;
        mStatus = status;
        mAvailability = availability;
        mErrors = null;
        // Every item built with catalog fields starts as a plain purchase; setType can change it.
        mType = PURCHASE_TYPE.PURCHASE;
    }

    public PurchaseItem(String name, String description, PURCHASE_TYPE type) {
        // Placeholder values: -1 for id, status and promotional, empty strings, zero price and
        // quantity, and availability 1.
        mItemId = -1;
        mName = name;
        mDescription = description;
        mQty = 0;
        mUnit = "";
        mCode = "";
        mPrice = 0;
        mPromotional = -1;
        mStartDate = "";
        mEndDate = "";
        mCategory = "";
        mStatus = -1;
        mAvailability = 1;
        mErrors = null;
        mType = type;
    }

    public void setItemId(int itemId) {
        mItemId = itemId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setQty(int qty) {
        mQty = qty;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public void setPrice(double price) {
        mPrice = price;
    }

    public void setAdjustPrice(double adjustPrice) {
        mAdjustPrice = adjustPrice;
    }

    public void setPromotional(int promotional) {
        mPromotional = promotional;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setAvailability(int availability) {
        mAvailability = availability;
    }

    public void setType(PURCHASE_TYPE type) {
        mType = type;
    }

    public void setErrors(String errors) {
        mErrors = errors;
    }


    public void setFees(JSONArray fees) { mFees = fees; }


    public int getItemId() {
        return mItemId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getQty() {
        return mQty;
    }

    public String getUnit() {
        return mUnit;
    }

    public String getCode() {
        return mCode;
    }

    public double getPrice() {
        return mPrice;
    }

    public double getAdjustPrice() {
        return mAdjustPrice;
    }

    public int getPromotional() {
        return mPromotional;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public String getCategory() {
        return mCategory;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getAvailability() {
        return mAvailability;
    }

    public String getErrors() {
        return mErrors;
    }

    /**
     * Creates the fee array on first use, then appends {name, amount, fee_type_id: -1}; since the
     * id is -1, fees added here never make hasLateFee true.
     */
    public void addFeeWithTitle(String title, double amount) {
        if (mFees == null) {
            mFees = new JSONArray();
        }

        try {
            JSONObject fee = new JSONObject();
            fee.put("name", title);
            fee.put("amount", amount);
            fee.put("fee_type_id", -1);

            mFees.put(fee);
        } catch (Exception e) {
            Logger.log("Unable to add the fees to the item: %s", e.getMessage());
        }
    }

    /**
     * Returns an empty string when there are no errors, when the JSON cannot be parsed, or when
     * the key is missing, since getJSONArray then throws into the catch.
     */
    public String getErrorsForType(ERROR_TYPE type) {
        String result = "";

        if(!StrUtils.isNullOrEmpty(mErrors)) {
            try {
                JSONObject errObject = new JSONObject(mErrors);

                switch (type) {
                    case AVAILABILITY:
                        JSONArray availErrs = errObject.getJSONArray(ERROR_TYPE_AVAILABILITY);
                        if(availErrs != null && availErrs.length() > 0) {
                            // Messages are joined with no separator: {"available": ["A", "B"]}
                            // gives "AB".
                            for (int nErr = 0; nErr < availErrs.length(); nErr ++) {
                                result += availErrs.getString(nErr);
                            }
                        }
                        break;
                }
            } catch (Exception exc) {
                Logger.log("Unable to parce JSON for error: %s", exc.getMessage());
            }
        }

        return result;
    }

    /**
     * Adds the amount of each fee; e.g. fees with amounts 2.5 and 1.0 give 3.5, and no fees give
     * 0.0.
     */
    public double totalFees() {
        double fees = 0.0;
        if (mFees != null && mFees.length() > 0) {
            for (int i=0; i<mFees.length(); i++) {
                fees += mFees.optJSONObject(i).optDouble("amount");
            }
        }

        return  fees;
    }

    public boolean hasLateFee() {
        boolean hasLateFee = false;

        if (mFees != null && mFees.length() > 0) {
            for (int i=0; i<mFees.length(); i++) {
                // Only fee_type_id 1 counts as a late fee; a missing id reads as 0 through optInt.
                hasLateFee |= mFees.optJSONObject(i).optInt("fee_type_id") == 1;
            }
        }

        return hasLateFee;
    }
}
