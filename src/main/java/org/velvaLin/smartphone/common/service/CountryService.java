package org.velvaLin.smartphone.common.service;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;

/**
 * The countries the user can pick from, as three parallel resource arrays read by the same index:
 * name, three-letter ISO code and dial prefix without the "+".
 */
public class CountryService {

    /**
     * Each call reads the array from resources again. Keep the three arrays the same length and
     * order, or one index pairs values from different countries.
     */
    public static String[] countryNames() {
        return TalkApplication.getInstance().getResources().getStringArray(R.array.country_names);
    }

    public static String[] countryCodes() {
        return TalkApplication.getInstance().getResources().getStringArray(R.array.country_codes);
    }

    public static String[] countryPrefixes() {
        return TalkApplication.getInstance().getResources().getStringArray(R.array.country_prefixes);
    }
}
