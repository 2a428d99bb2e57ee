package org.velvaLin.smartphone.common.service;

import java.util.List;

import org.velvaLin.smartphone.common.model.PhoneItem;

/**
 * Callbacks from PhoneService, delivered on the main thread.
 */
public interface PhoneServiceDelegate {

    void onPhoneServiceRequestDidStart();

    /**
     * Comes for every answer, even a stale or failed one, and always before the other result
     * callbacks.
     */
    void onPhoneServiceRequestDidFinished();

    /**
     * The account's primary number, or null when the account has none.
     */
    void onPhoneServiceRequestPrimaryDidAvailable(PhoneItem did);

    /**
     * Every number the server listed, in its order; the list is empty when it listed none.
     */
    void onPhoneServiceRequestDidsAvailable(List<PhoneItem> phones);

    void onPhoneServiceRequestIsVelvalinSip(boolean is_nettalksip_did);

    /**
     * is_endpoint_failure is true when the server answered with an error status, false when its
     * answer could not be read.
     */
    void onPhoneServiceRequestFailedWithError(String error, boolean is_endpoint_failure);
}
