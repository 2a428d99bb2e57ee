/*
 * Callbacks through which CreditService reports request start and finish, and the credit it read.
 */
package org.velvaLin.smartphone.purchase.service;

public interface CreditServiceDelegate {
    public void onCreditServiceRequestDidStart(); 
    public void onCreditServiceRequestDidFinished();
    public void onCreditServiceCreditAvailable(double creditInCent, String creditInDollars);
}
