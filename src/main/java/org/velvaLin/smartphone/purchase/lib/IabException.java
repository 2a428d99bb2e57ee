/*
 * Exception carrying an IabResult, so callers catching it can read the response code as well as
 * the message.
 */
package org.velvaLin.smartphone.purchase.lib;

public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) { this(r, null);}

    /**
     * Builds the IabResult here, so the exception message includes the response description.
     */
    public IabException(int responce, String message){
        this(new IabResult(responce, message));
    }

    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int responce, String message, Exception cause){
        this(new IabResult(responce, message), cause);
    }

    public IabResult getResult() {return mResult;}
}
