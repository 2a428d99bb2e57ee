/*
 * Builds one HTTP request through chained with... calls and runs it on a new thread in execute,
 * which reports start and finish to a WSRestDelegate. send adds the Bearer header when asked,
 * through token, which reuses the account's stored OAuth2 token or fetches a new one from
 * Settings.API_OAUTH2_TOKEN. open applies the method, timeouts, headers and body, and read
 * collects the reply. The header map is shared by every request this instance sends, the token
 * request included. A Bearer request answered with 401 is sent once more after the stored token is
 * cleared.
 */
package org.velvaLin.smartphone.common.ws;

import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Base64;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Fluent REST client: one request per instance, run off the UI thread by execute(tag). GET by
 * default, POST once a body is given. Bearer (OAuth2) requests carry the account's token, which
 * is fetched or refreshed at Settings.API_OAUTH2_TOKEN from the stored e-mail and password.
 */
public class WSRest {

    /**
     * send turns a constant into the HTTP method by dropping the kWsRestType prefix, so
     * kWsRestTypeDELETE goes out as "DELETE"; a new constant must end in a valid method name.
     */
    public enum WSType { kWsRestTypeGET, kWsRestTypePOST, kWsRestTypeDELETE }

    private static final String kHeaderApiKey = "Auth-Api-Key";

    private String mURL;
    /**
     * Null means no request body is written; withBody and withDeleteBody set it together with the
     * method.
     */
    private String mBody;
    private WSType mType = WSType.kWsRestTypeGET;
    /**
     * When true, send puts a fresh "Authorization: Bearer" header before each attempt.
     */
    private boolean mBearer;
    private WSRestDelegate mDelegate;
    /**
     * Insertion-ordered; putting an existing key replaces its value in place, so the Bearer header
     * from send overrides a Basic one set by withOldBasicAuthentication.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();

    public WSRest withURL(String url) {
        mURL = url;
        return this;
    }

    public WSRest withDefaultHeaders() {
        mHeaders.put("Content-Type", "application/json");
        mHeaders.put("Accept", "application/json");
        return this;
    }

    public WSRest withHeaderKey(String key) {
        mHeaders.put(kHeaderApiKey, key);
        return this;
    }

    public WSRest withDelegate(WSRestDelegate delegate) {
        mDelegate = delegate;
        return this;
    }

    public WSRest withBody(String body) {
        mBody = body;
        // Giving a body switches the method to POST; a later withRequestType call can still change
        // it.
        mType = WSType.kWsRestTypePOST;
        return this;
    }

    public WSRest withDeleteBody(String body) {
        mBody = body;
        mType = WSType.kWsRestTypeDELETE;
        return this;
    }

    public WSRest withRequestType(WSType type) {
        mType = type;
        return this;
    }

    public WSRest withBearerAuthentication() {
        mBearer = true;
        return this;
    }

    public WSRest withOauth2Authentication() {
        return withBearerAuthentication();
    }

    public WSRest withOldBasicAuthentication() {
        AccountDAO account = AccountDAO.getInstance();
        // The header is built at once from the account's current e-mail and password, as Base64 of
        // "email:password".
        mHeaders.put("Authorization", "Basic " + Base64.encode(
                (account.getEmail() + ":" + account.getPassword()).getBytes()));
        return this;
    }

    public void execute(final String tag) {
        // Everything below runs on a new thread, so both delegate callbacks arrive off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null) {
                    mDelegate.WSRESTRequestDidStart(tag);
                }

                // These stay 0 and empty when the request throws, so the delegate then sees status
                // 0 and an empty body.
                int code = 0;
                String body = "";
                try {
                    HttpURLConnection connection = send();
                    // Only one retry: the second response is used whatever its status.
                    if (mBearer && connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // A token the server no longer takes is dropped and the request sent once
                        // more with a new one.
                        AccountDAO.getInstance().setOauthToken("");
                        connection = send();
                    }
                    code = connection.getResponseCode();
                    body = read(connection);
                } catch (Exception e) {
                    Logger.log("Request %s failed: %s", tag, e.getMessage());
                }

                // Only 2xx replies send the success broadcast; the delegate is told in every case.
                if (code >= 200 && code < 300) {
                    TalkApplication.getInstance().sendBroadcast(new Intent("kTagNotificationWSSuccessRequestExecuted"));
                }

                if (mDelegate != null) {
                    mDelegate.WSRESTRequestDidFinish(code, body, tag);
                }
            }
        }).start();
    }

    private HttpURLConnection send() throws Exception {
        if (mBearer) {
            // token may make its own blocking HTTP call first.
            mHeaders.put("Authorization", "Bearer " + token());
        }
        // For kWsRestTypePOST the method passed is "POST".
        return open(mURL, mType.name().replace("kWsRestType", ""), mBody);
    }

    /**
     * The stored OAuth2 token, or a new one from the refresh token or else the e-mail and
     * password, when it is missing or expired.
     */
    private String token() throws Exception {
        // The stored token is reused only if it is set and its expiry, in milliseconds since the
        // epoch, is still ahead.
        AccountDAO account = AccountDAO.getInstance();
        if (!StrUtils.isNullOrEmpty(account.getOauthToken()) && System.currentTimeMillis() < account.getOauthExpiresAt()) {
            return account.getOauthToken();
        }

        JSONObject request = new JSONObject();
        // With no refresh token the password grant is used; otherwise the refresh grant.
        if (StrUtils.isNullOrEmpty(account.getOauthRefreshToken())) {
            request.put("grant_type", "password").put("username", account.getEmail()).put("password", account.getPassword());
        } else {
            request.put("grant_type", "refresh_token").put("refresh_token", account.getOauthRefreshToken());
        }

        HttpURLConnection connection = open(Settings.API_OAUTH2_TOKEN, "POST", request.toString());
        int code = connection.getResponseCode();
        String body = read(connection);
        // On refusal the refresh token is dropped. If it was the one used, the recursive call
        // finds it empty and falls back to the password grant, so there is at most one retry. A
        // refused password grant throws, which execute logs, leaving status 0.
        if (code != HttpURLConnection.HTTP_OK) {
            account.setOauthRefreshToken("");
            if (request.has("refresh_token")) {
                return token();
            }
            throw new Exception("token refused: " + code);
        }

        JSONObject json = new JSONObject(body);
        account.setOauthToken(json.optString("access_token"));
        account.setOauthRefreshToken(json.optString("refresh_token"));
        // expires_in is in seconds: 3600 gives an expiry 3,600,000 ms from now. A missing value
        // gives 0, so the token counts as expired at once and the next request fetches another.
        account.setOauthExpiresAt(System.currentTimeMillis() + json.optLong("expires_in") * 1000);
        return account.getOauthToken();
    }

    private HttpURLConnection open(String url, String method, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // 15 s to connect, 30 s for each read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        for (Map.Entry<String, String> header : mHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // With a null body doOutput stays off. Otherwise the body is written before returning, so
        // the request is complete by the time the caller asks for the response code.
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Status 400 and above is read from the error stream, which can be null; the result is
        // then an empty string.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }
}
