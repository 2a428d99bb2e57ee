/*
 * Holds a name, an account and an optional number, and converts them to and from a Base64-encoded
 * JSON string. The String constructor parses such a payload and getData builds one. toString
 * returns the same payload, so an item can be printed or passed wherever its encoded form is
 * expected.
 */
package com.alvalix.velvalin.messaging.mqsdk.model;

import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class QRItem implements Serializable {

    private String mName;
    private String mAccount;
    private String mNumber;


    private final static String kTagKeyQRParser_name = "name";
    private final static String kTagKeyQRParser_account = "account";
    private final static String kTagKeyQRParser_number = "number";


    public QRItem(String name, String account) {
        this.mName = name;
        this.mAccount = account;
    }

    public QRItem(String name, String account, String number)
    {
        this(name, account);
        this.mNumber = number;
    }

    /**
     * Decodes the Base64 input, then reads it as UTF-8 JSON. Name and account are required keys,
     * since getString throws a JSONException when either is missing, while a missing number
     * becomes an empty string. Malformed Base64 or JSON reaches the caller as an exception.
     */
    public QRItem(String data) throws Exception {

            byte[] bytes= Base64.decode(data,Base64.DEFAULT);


            String decodedData = new String(bytes, "UTF-8");//decode

            if (StrUtils.isNullOrEmpty(decodedData))
                throw new Exception("Invalid data, Unable to decode");

            JSONObject qrObject = new JSONObject(decodedData);
            this.mName = qrObject.getString(kTagKeyQRParser_name);
            this.mAccount = qrObject.getString(kTagKeyQRParser_account);

            if (qrObject.has(kTagKeyQRParser_number))
                this.mNumber = qrObject.optString(kTagKeyQRParser_number);
            else
                this.mNumber = "";


            // Both keys must be present but may hold empty values; the item is rejected only when
            // both are empty, so a payload with just a name or just an account is accepted.
            if (StrUtils.isNullOrEmpty(this.mName) && StrUtils.isNullOrEmpty(this.mAccount))
                throw new Exception("Invalid QR code data");


    }


    public void setName(String name) {
        this.mName = name;
    }

    public void setAccount(String account) {
        this.mAccount = account;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    public String getName() {
        return this.mName;
    }

    public String getAccount() {
        return this.mAccount;
    }

    public String getNumber() {
        return this.mNumber;
    }


    /**
     * Returns an empty string if any step throws. The added link key is written but never read
     * back by the parsing constructor.
     */
    public String getData() {

        String result = "";

        try {
            // Creating json object
            JSONObject messageObject = new JSONObject();
            messageObject.put(QRItem.kTagKeyQRParser_name, this.mName);
            messageObject.put(QRItem.kTagKeyQRParser_account, this.mAccount);


            // The two-argument constructor leaves mNumber null, and this check omits the key for a
            // null number as well as an empty one.
            if (!StrUtils.isNullOrEmpty(this.mNumber))
                messageObject.put(kTagKeyQRParser_number, this.mNumber);

            //Let's add the link to it....
            messageObject.put("link", "www.qr-link.example");

            byte[] bytes = messageObject.toString().getBytes("UTF-8");

            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);//encode

            if (encoded != null) {
                // Base64.DEFAULT wraps its output every 76 characters; removing the breaks gives a
                // single-line string.
                encoded = encoded.replaceAll("\n", "");

                result = encoded;
            }
        } catch (Exception e) {
           Logger.log("Unable to construct the message object");
        }

        return result;
    }


    @Override
    public String toString() {

        return this.getData();
    }

}//class end
