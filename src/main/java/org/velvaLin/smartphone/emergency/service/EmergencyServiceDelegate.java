/*
 * Callbacks through which EmergencyService reports request start and finish, DID validation, and
 * contact add, fetch, remove or failure; one implementation is registered at a time.
 */
package org.velvaLin.smartphone.emergency.service;

import java.util.List;

import org.velvaLin.smartphone.emergency.model.EmergencyItem;

public interface EmergencyServiceDelegate {
    public void onEmergencyServiceRequestDidFailWithError(String errorMessage, boolean showAlert);
    public void onEmergencyServiceRequestDidStart();
    public void onEmergencyServiceRequestDidFinished();
    /**
     * contactDevice carries the SIP username from the validation response, or null when validation
     * fails.
     */
    public void onEmergencyServiceRequestDidFinishedValidatingDID(boolean result, String phoneNumber, String contactDevice);
    public void onEmergencyServiceSuccessfullyAddedAContact(EmergencyItem contact, boolean itemExists);
    public void onEmergencyServiceSuccessfullyFetchContacts(List<EmergencyItem> contacts);
    public void onEmergencyServiceSuccessfullyRemoveItem();
}
