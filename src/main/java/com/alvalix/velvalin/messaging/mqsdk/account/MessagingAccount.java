/*
 * Keeps one messaging account for the app, backed by a single-row SQLite table through AccountDAO.
 * The singleton loads the stored row once when it is built and caches it in mAccountItem.
 * setAccount and removeAccount update both the cache and the table, while the getters read only
 * the cache. The password is stored encrypted with a key derived from the context, username and
 * service, so getPassword needs the same username and service that setAccount used. The
 * MessagingConfiguration context must be set before the first getInstance call, or the instance
 * has no DAO.
 */
package com.alvalix.velvalin.messaging.mqsdk.account;

import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.db.AccountDAO;
import com.alvalix.velvalin.messaging.mqsdk.db.DatabaseHelper;
import com.alvalix.velvalin.messaging.mqsdk.model.AccountItem;
import com.alvalix.velvalin.messaging.mqsdk.security.AES256Crypt;
import com.alvalix.velvalin.messaging.mqsdk.security.Security;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

public class MessagingAccount
{
    /**
     * Cached copy of the stored row; null when no account is saved or when the context was missing
     * at construction.
     */
    private AccountItem mAccountItem;
    private AccountDAO mAccountDAO;
    private static MessagingAccount sInstance;

    /**
     * With no context, both fields stay null: setAccount, removeAccount and hasAccount return
     * false, and the getters return "", 0 or false.
     */
    private MessagingAccount() {
        if(MessagingConfiguration.getInstance().getContext() == null) {
            Logger.log("Unable to set account. Please call VelvalinMessaging.init(Context)");
            return;
        }

        this.mAccountDAO = new AccountDAO(new DatabaseHelper(MessagingConfiguration.getInstance().getContext()), MessagingConfiguration.getInstance().getContext());
        // getAccount returns the first row or null, so an empty table leaves the cache null.
        this.mAccountItem = this.mAccountDAO.getAccount();
    }

    public static MessagingAccount getInstance() {
        // Lazy creation without locking; an instance made while the context was missing has a
        // null DAO and is made again on the next call.
        if(MessagingAccount.sInstance == null || MessagingAccount.sInstance.mAccountDAO == null) {
            MessagingAccount.sInstance = new MessagingAccount();
        }

        return sInstance;
    }

    public boolean setAccount(final String username, final String password, final String service,
                              final String domain, final int port, final boolean tls) {
        if(this.mAccountDAO == null) {
            Logger.log("Unable to set account. Please call VelvalinMessaging.init(Context)");
            return false;
        }

        if (StrUtils.isNullOrEmpty(username)
                || StrUtils.isNullOrEmpty(password) || StrUtils.isNullOrEmpty(service) || StrUtils.isNullOrEmpty(domain)) {
            Logger.log("Invalid parameters passed to the function");
            return false;
        }

        String encryptPass = "";

        try {
            AES256Crypt aesObj = new AES256Crypt();
            // The password is UTF-8 encoded, Base64 encoded, then AES encrypted; getPassword
            // undoes these steps in reverse order. Any failure here returns false before the table
            // is touched, so the previously saved account stays.
            encryptPass = aesObj.encrypt(Base64.encodeToString(
                    password.getBytes("UTF-8"), Base64.DEFAULT), Security.generateKeyFor(MessagingConfiguration.getInstance().getContext(),
                    username, service));

        } catch (Exception e) {
            Logger.log("Error while saving the account");
            return false;
        }

        // tls is stored as 1 or 0, and port is not range-checked.
        this.mAccountItem = new AccountItem(username, encryptPass, service, domain, port, tls
                ? 1 : 0);

        // Clearing every row before the insert keeps one account in the table, so getAccount's
        // LIMIT 1 read returns this one.
        this.mAccountDAO.delete();

        this.mAccountDAO.save(this.mAccountItem);

        return true;
    }

    public boolean removeAccount() {
        if(this.mAccountDAO == null) {
            Logger.log("Unable to set account. Please call VelvalinMessaging.init(Context)");
            return false;
        }

        this.mAccountDAO.delete();
        this.mAccountItem = null;

        return true;
    }

    public String getUsername() {
        if(this.mAccountItem != null) {
            return this.mAccountItem.getUsername();
        }

        return "";
    }


    /**
     * With no account this gives "@"; username "user" and service "svc" give "user@svc".
     */
    public String getFullUsername() {
        return String.format("%s@%s", this.getUsername(), this.getService());
    }

    public String getPassword() {
        if(this.mAccountItem != null) {
            final String pass = this.mAccountItem.getPassword();

            try {
                AES256Crypt aesObj = new AES256Crypt();
                // The key is rebuilt from the cached username and service, the same inputs
                // setAccount used to encrypt.
                final String decrypted = aesObj.decrypt(pass, Security.generateKeyFor(MessagingConfiguration.getInstance().getContext(),
                        this.getUsername(), this.getService()));

                // An empty decryption result or any exception falls through to return "".
                if(!StrUtils.isNullOrEmpty(decrypted)) {
                    return new String(Base64.decode(decrypted, Base64.DEFAULT), "UTF-8");
                }

            } catch (Exception e) {
                Logger.log("Unable to decrypt the message");
            }
        }

        return "";
    }

    public String getService() {
        if(this.mAccountItem != null) {
            return this.mAccountItem.getService();
        }

        return "";
    }

    public String getDomain() {
        if(this.mAccountItem != null) {
            return this.mAccountItem.getDomain();
        }

        return "";
    }

    public int getPort() {
        if(this.mAccountItem != null) {
            return this.mAccountItem.getPort();
        }

        return 0;
    }

    public boolean getTls() {
        if(this.mAccountItem != null) {
            return (this.mAccountItem.getTls() == 1);
        }

        return false;
    }

    /**
     * Asks the table directly rather than the cached item.
     */
    public boolean hasAccount() {
        if(this.mAccountDAO == null) {
            Logger.log("Unable to set account. Please call VelvalinMessaging.init(Context)");
            return false;
        }

        return this.mAccountDAO.hasAccount();
    }
}
