/*
 * Parses a reply string into a JSONObject once and reads the transaction sub-object from it:
 * getCode returns its code, and getUserMessage joins the usrmsg text of each entry in its errors
 * array.
 */
package org.velvaLin.smartphone.common.ws.json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.utils.Logger;

public class ResponseData {
       
        private JSONObject jsonObject;
        
        public ResponseData(String msg){
                try {
                        jsonObject = new JSONObject(msg);
                        
                } catch (Exception e) {
                        Logger.log("Unable to parce the response data");
                }        
        }

        public int getCode() {
			             
        	// optInt returns 0 when the code key is missing or not numeric.
        	return jsonObject.optJSONObject("transaction").optInt("code");
        }
        public String getUserMessage() {
            String message = "";
            JSONArray array = jsonObject.optJSONObject("transaction").optJSONArray("errors");
            for (int i=0; i<array.length(); i++) {
                JSONObject errorObject = (JSONObject)array.opt(i);
                // Each message is followed by a space, so errors with usrmsg a and b give "a b ",
                // and an empty array gives an empty message.
                message+= errorObject.optString("usrmsg") + " ";    	
            }
            return message;
    }
}
