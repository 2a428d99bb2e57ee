/*
 * Fetches the device's credit from the provisioning web service and passes it to registered
 * listeners. One shared instance builds the request in requestCredit. The REST client calls back
 * into WSRESTRequestDidStart and WSRESTRequestDidFinish, which notify every registered delegate in
 * the order they were added. On an OK response the credit is read from the JSON and delivered
 * twice over, as the raw number and as a dollar string.
 */
package org.velvaLin.smartphone.purchase.service;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.LoginData;

public class CreditService extends BaseService implements WSRestDelegate{
    /**
     * Created lazily by getInstance and then shared by all callers, so a delegate registered
     * anywhere receives every credit response.
     */
    private static CreditService sInstance; // Service instance
    private List<CreditServiceDelegate> mDelegates = new ArrayList<CreditServiceDelegate>(); // service delegates
    private WSRest mRestClient; // REST client
    private static final String kTagPayload_credit = "kTagPayload_credit"; // Key identifying the REST response
    
    
    /**
     * Built on the application instance rather than a caller's context, so the shared service is
     * not tied to one screen.
     */
    private CreditService(){
        super(TalkApplication.getInstance());
    }
    
    // Singleton
    public static CreditService getInstance(){
        // The first call creates the instance; later calls return the same one.
        if(sInstance == null){
            sInstance = new CreditService();
        }
        return sInstance;
    }
    
    // Add a service delegate
    public void addDelegate(CreditServiceDelegate delegate){
        // The same delegate is not added twice
        if(!mDelegates.contains(delegate)){
            // The list keeps insertion order, so delegates are notified in the order they were
            // added.
            mDelegates.add(delegate);
        }
    }

    public void removeDelegate(CreditServiceDelegate delegate){
        mDelegates.remove(delegate);
    }
    
    // Fetch the credit
    public void requestCredit(){
       
        // data payload model
        LoginData userData = new LoginData();
        userData.setType("basic");
        // The request names the device and user from the stored account, and url() encodes this
        // data into the query part.
        userData.setDeviceId(AccountDAO.getInstance().getDeviceId());
        userData.setUsername(AccountDAO.getInstance().getEmail());

        // Create the REST client
        mRestClient = new WSRest();
        /* -- Web Service --*/
        String url =   Settings.API_PROVISIONING_GET_DEVICE_INFO +  userData.url();
    
        // Tagging the call with kTagPayload_credit lets WSRESTRequestDidFinish recognise the
        // response.
        mRestClient.withURL(url).withDefaultHeaders()
        .withHeaderKey(Settings.API_KEY_USER).withDelegate(this)
        .withOldBasicAuthentication()
        .execute(kTagPayload_credit);
    }
    
    // Notify the delegates that the request started
    private void delegateStart(){
        for(CreditServiceDelegate delegate : mDelegates){
            delegate.onCreditServiceRequestDidStart();
        }
    }
    
    // Notify the delegates that the request finished
    private void delegateFinish(){
        for(CreditServiceDelegate delegate : mDelegates){
            delegate.onCreditServiceRequestDidFinished();
        }
    }
    
    // Notify the delegates of the available credit
    private void delegateCreditAvailable(double creditInCents, String creditInDollars){
        for(CreditServiceDelegate delegate : mDelegates){
            delegate.onCreditServiceCreditAvailable(creditInCents, creditInDollars);
        }
    }
    
    @Override
    public void WSRESTRequestDidStart(String payload) {
        delegateStart();
    }
    
    @Override
    public void WSRESTRequestDidFinish(int statusCode, Object response, String payload) {
        // Delegates hear of the finish before the body is parsed, so they can end progress
        // displays even when the status is not OK or parsing fails.
        delegateFinish();
        try{
                // Credit
                if(payload.equalsIgnoreCase(kTagPayload_credit)){
                    // Any other status is ignored: delegates get the finish notice but no credit.
                    if (statusCode == HttpURLConnection.HTTP_OK) {
                        try {
                            JSONObject json = new JSONObject((String)response);
                            // The credit sits under device.credit in the response; a missing key
                            // throws and is only logged.
                            double creditInCents = json.getJSONObject("device").getDouble("credit");
                            if(mDelegates != null){
                                // The number is formatted as it is, not divided by 100, with two
                                // forced decimals and no forced integer digit: 250 gives "$250.00"
                                // and 0.5 gives "$.50". The decimal separator follows the default
                                // locale.
                                delegateCreditAvailable(creditInCents, "$"+new DecimalFormat("#.00").format(creditInCents));
                            }
                        } catch (Exception e) {
                            Logger.log("Unable to parce json for credit %s: ", e.getMessage());
                        }
                        
                    }
                }
        }catch(Exception e){
            Logger.log("Unable to process request: %s", e.getMessage());
        }
    }
}
