/*
 * Pairs a billing response code with a readable message; code 0 counts as success and any other
 * code as failure.
 */
package org.velvaLin.smartphone.purchase.lib;

public class IabResult {
    private int mResponce;
    private String mMessage;

    public IabResult(int responce, String message){
        mResponce = responce;

        // A null or blank message falls back to the code's description alone; otherwise the
        // description is appended, e.g. message "x" gives "x (response: <description>)".
        if (message == null || message.trim().length() == 0){
            mMessage = IabHelper.getResponseDesc(responce);
        }else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(responce) + ")";
        }
    }

    public int getResponse(){
        return mResponce;
    }

    public String getMessage(){
        return mMessage;
    }

    public boolean isSuccess(){
        return mResponce == 0;
    }

    public boolean isFailure(){
        return  !isSuccess();
    }

    public String toString() {
        return "IabResult: " + getMessage();
    }
}
