/*
 * Keeps the one SIP account the VoIP SDK uses, mirrored in memory from the AccountDAO table. The
 * single instance loads the stored account when first requested, which needs
 * VoipGlobalConfiguration's context to be set already. Without that context the DAO stays null,
 * every write or check returns false, and the getters return "". Before encryption the password is
 * Base64-encoded, and getPassword undoes both steps with a key rebuilt from the stored names.
 */
package com.velvalin.ntvoipsdk.account;

import android.util.Base64;

import com.velvalin.ntvoipsdk.db.AccountDAO;
import com.velvalin.ntvoipsdk.db.DbHelper;
import com.velvalin.ntvoipsdk.model.AccountItem;
import com.velvalin.ntvoipsdk.security.AES256Crypt;
import com.velvalin.ntvoipsdk.security.Security;
import com.velvalin.ntvoipsdk.util.Logger;
import com.velvalin.ntvoipsdk.util.StrUtils;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

/**
 * The SIP account the SDK registers with, kept as the single row of the nt_account table; the
 * password is stored encrypted with a key made from the username and user domain.
 */
public class NtVoipAccount {
    /**
     * The account as loaded or as last saved; null when none is stored and after removeAccount.
     */
    private AccountItem mAccountItem;
    /**
     * Null when the instance was built before the SDK had a context; every public write and check
     * tests for this.
     */
    private AccountDAO mAccountDAO;
    private static NtVoipAccount sInstance;

    private NtVoipAccount() {
        if (VoipGlobalConfiguration.getInstance().getContext() == null) {
            Logger.log("Unable to set account. Please call VoipSDK.init(Context)");
            return;
        }

        this.mAccountDAO = new AccountDAO(new DbHelper(VoipGlobalConfiguration.getInstance().getContext()), VoipGlobalConfiguration.getInstance().getContext());
        this.mAccountItem = this.mAccountDAO.getAccount();
    }

    /**
     * sInstance is never rebuilt, so an instance created before the context is set keeps a null
     * DAO for the life of the process.
     */
    public static NtVoipAccount getInstance() {
        if (NtVoipAccount.sInstance == null) {
            NtVoipAccount.sInstance = new NtVoipAccount();
        }

        return sInstance;
    }

    /**
     * Replaces any stored account; false when the SDK has no context or a name is empty.
     */
    public boolean setAccount(final String username, final String password, final String userDomain, final String domain) {
        if (this.mAccountDAO == null) {
            Logger.log("Unable to set account. Please call VoipSDK.init(Context)");
            return false;
        }

        // The password is not tested here. An empty one is accepted, and a null one throws inside
        // the try below, which returns false.
        if (StrUtils.isNullOrEmpty(username) || StrUtils.isNullOrEmpty(userDomain) || StrUtils.isNullOrEmpty(domain)) {
            Logger.log("Invalid parameters passed to the function");
            return false;
        }

        String encryptPass;
        try {
            // Example: "secret" becomes its UTF-8 bytes, then the Base64 text "c2VjcmV0" plus a
            // line break, and that text is what gets encrypted.
            encryptPass = new AES256Crypt().encrypt(Base64.encodeToString(password.getBytes("UTF-8"), Base64.DEFAULT),
                    Security.generateKeyFor(VoipGlobalConfiguration.getInstance().getContext(), username, userDomain));
        } catch (Exception e) {
            Logger.log("Error while saving the account");
            return false;
        }

        // The in-memory item changes only after encryption succeeds, so a failure keeps the
        // previous account.
        this.mAccountItem = new AccountItem(username, encryptPass, userDomain, domain);

        // deleting first keeps the single row getAccount reads
        this.mAccountDAO.delete();
        this.mAccountDAO.save(this.mAccountItem);

        return true;
    }

    public boolean removeAccount() {
        if (this.mAccountDAO == null) {
            Logger.log("Unable to remove account. Please call VoipSDK.init(Context)");
            return false;
        }

        // Table and memory are both cleared, so the getters return "" from now on.
        this.mAccountDAO.delete();
        this.mAccountItem = null;

        return true;
    }

    public boolean hasAccount() {
        if (this.mAccountDAO == null) {
            Logger.log("Unable to get account. Please call VoipSDK.init(Context)");
            return false;
        }

        // Reads the table rather than mAccountItem.
        return this.mAccountDAO.hasAccount();
    }

    public String getUsername() {
        return this.mAccountItem != null ? this.mAccountItem.getUsername() : "";
    }

    /**
     * "" when there is no account or the stored password cannot be decrypted.
     */
    public String getPassword() {
        if (this.mAccountItem != null) {
            try {
                // The key comes from the stored username and user domain, the same inputs
                // setAccount used when encrypting.
                final String decrypted = new AES256Crypt().decrypt(this.mAccountItem.getPassword(),
                        Security.generateKeyFor(VoipGlobalConfiguration.getInstance().getContext(), getUsername(), getUserDomain()));

                if (!StrUtils.isNullOrEmpty(decrypted)) {
                    // Undoes the Base64 step that setAccount applied before encrypting.
                    return new String(Base64.decode(decrypted, Base64.DEFAULT), "UTF-8");
                }
            } catch (Exception e) {
                Logger.log("Unable to decrypt the password");
            }
        }

        return "";
    }

    public String getUserDomain() {
        return this.mAccountItem != null ? this.mAccountItem.getUserDomain() : "";
    }

    public String getDomain() {
        return this.mAccountItem != null ? this.mAccountItem.getDomain() : "";
    }
}
