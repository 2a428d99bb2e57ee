/*
 * Callbacks that ProvisioningService uses to report requests: start and finish for progress,
 * failure with a recover flag, a sign-up code, and the sign-in and recover successes.
 */
package org.velvaLin.smartphone.provisioning.service;

public interface ProvisioningServiceDelegate {
    void onProvisioningRequestDidStart(ProvisioningService.ProvisioningType type);
    void onProvisioningRequestDidFinish(ProvisioningService.ProvisioningType type);

    void onProvisioningRequestDidFailed(ProvisioningService.ProvisioningType type, String errorMessage, int errorCode, boolean shouldRecover);
    void onProvisioningRequestSuccessRecover();
    void onProvisioningSignUpCodeAvailable(String regCode);
    void onProvisioningRequestSuccessSignIn();
}
