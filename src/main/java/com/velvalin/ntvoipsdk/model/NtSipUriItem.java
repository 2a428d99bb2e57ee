/*
 * Wraps one SIP URI string and splits it on "@" to pull out the user part and the domain. Both
 * getters return an empty string, not null, for a missing URI or one that cannot be parsed.
 */
package com.velvalin.ntvoipsdk.model;

import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.StrUtils;

public class NtSipUriItem {

	private String mUri;

	public NtSipUriItem(String uri) {
		this.mUri = uri;
	}

	public boolean isValid() {
		return !StrUtils.isNullOrEmpty(mUri);
	}

	public String getUsername() {
		if(isValid()) {
			try {
				// Drops the first four characters of the part before "@". For example,
				// "sip:alice@host" gives "alice". A part shorter than four characters throws, and
				// the catch then returns "".
				return mUri.split("@")[0].substring(4);
			} catch(Exception e) {
				Logger.log("Unable to get sip username from URI");
			}
		}
		return "";
	}

	public String getDomain() {
		if(isValid()) {
			try {
				String[] parts = mUri.split("@");
				// Takes the last "@" segment, so a URI with no "@" returns whole.
				return parts[parts.length-1];
			} catch(Exception e) {
				Logger.log("Unable to get the domain from URI");
			}
		}
		return "";
	}
}
