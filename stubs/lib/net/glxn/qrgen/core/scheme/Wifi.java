// Stand-in for QRGen's Wifi scheme (net.glxn.qrgen.core.scheme): the network a QR code joins,
// written as the "WIFI:T:<WPA|WEP|nopass>;S:<ssid>;P:<key>;;" text that phone cameras read.
package net.glxn.qrgen.core.scheme;

public class Wifi {
    public enum Authentication { WEP, WPA, nopass }

    private Authentication mAuthentication;
    private String mSsid;
    private String mPsk;

    public void setAuthentication(Authentication authentication) {
        mAuthentication = authentication;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public void setPsk(String psk) {
        mPsk = psk;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("WIFI:");
        if (mAuthentication != null) text.append("T:").append(mAuthentication).append(';');
        if (mSsid != null) text.append("S:").append(escape(mSsid)).append(';');
        if (mPsk != null) text.append("P:").append(escape(mPsk)).append(';');
        return text.append(';').toString();
    }

    /** The scheme's special characters \ ; , : " are escaped with a backslash. */
    private static String escape(String value) {
        return value.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }
}
