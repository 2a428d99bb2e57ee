package org.velvaLin.smartphone.common.model;

/**
 * A country: name, three-letter ISO code (e.g. "USA") and dial prefix without the "+" (e.g. "1").
 */
public class CountryItem {

    private String mName;
    private String mCode;
    private String mPrefix;

    /**
     * Stored as given; the code's length and the prefix's digits are not checked.
     */
    public CountryItem(String name, String code, String prefix) {
        this.mName = name;
        this.mCode = code;
        this.mPrefix = prefix;
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    public String getPrefix() {
        return mPrefix;
    }
}
