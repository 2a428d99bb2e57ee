/*
 * Keeps the signed-in account's settings (user, SIP, OAuth, DID, device, country and first-time
 * flags) as key/value entries through one PreferenceService, with a typed setter and getter for
 * each key. Each setter logs the new value, or "<hidden>" for tokens and passwords, and then
 * writes it. Each getter reads the same key with a fixed default of "", false, 0 or, for the two
 * first-time flags, true. Callers normally reach it through getInstance(), which lazily creates
 * one shared object. removeAccount() and removePrimaryDid() clear groups of keys by writing those
 * defaults back through the single-key setters.
 */
package org.velvaLin.smartphone.common.account;

import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.PreferenceService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class AccountDAO {

    /**
     * Every read and write in this class goes through this one service; the key strings below are
     * the only link between a setter and its getter.
     */
    private PreferenceService mPreference;

    /**
     * Created on the first getInstance() call and reused afterwards. The public constructor still
     * allows further, separate objects, each with its own PreferenceService.
     */
    private static AccountDAO sInstance;

    /**
     * Each setter and its getter must use the same constant. Editing a string here changes the key
     * both of them use, so values written under the old text are no longer read through this
     * class.
     */
    private static final String kTagAccountDevice_id = "kTagAccountDevice_id";
    private static final String kTagAccountDevice_type = "kTagAccountDevice_type";
    private static final String kTagAccountDevice_group = "kTagAccountDevice_group";
    private static final String kTagAccountDevice_country = "kTagAccountDevice_country";
    private static final String kTagAccountDevice_emergencylevel = "kTagAccountDevice_emergencylevel";
    private static final String kTagAccountDevice_expiration = "kTagAccountDevice_expiration";
    private static final String kTagAccountUser_id = "kTagAccountUser_id";
    private static final String kTagAccountUser_name = "kTagAccountUser_name";
    private static final String kTagAccountUser_email = "kTagAccountUser_email";
    private static final String kTagAccountUser_alias = "kTagAccountUser_alias";
    private static final String kTagAccountUser_image = "kTagAccountUser_image";
    private static final String kTagAccountUser_password = "kTagAccountUser_password";
    private static final String kTagAccountUser_hash = "kTagAccountUser_hash";
    private static final String kTagAccountUser_isAdmin = "kTagAccountUser_isAdmin";
    private static final String kTagAccountUser_isPBX = "kTagAccountUser_isPBX";
    private static final String kTagAccountSip_username = "kTagAccountSip_username";
    private static final String kTagAccountSip_password = "kTagAccountSip_password";
    private static final String kTagAccountSip_server = "kTagAccountSip_server";
    private static final String kTagAccountOauth_token = "kTagAccountOauth_token";
    private static final String kTagAccountOauth_refreshtoken = "kTagAccountOauth_refreshtoken";
    private static final String kTagAccountOauth_expiresat = "kTagAccountOauth_expiresat";
    private static final String kTagAccountOther_callinprogress = "kTagAccountOther_callinprogress";
    private static final String kTagAccountOther_emergencycall = "kTagAccountOther_emergencycall";
    private static final String kTagAccountDid_did = "kTagAccountDid_did";
    private static final String kTagAccountDid_expirationdate = "kTagAccountDid_expirationdate";
    private static final String kTagAccountDid_billingtype = "kTagAccountDid_billingtype";
    private static final String kTagAccountDid_country = "kTagAccountDid_country";
    private static final String kTagAccountDid_smsenabled = "kTagAccountDid_smsenabled";
    /**
     * The stored key text ends in "2" and so differs from the constant's name; match on the string
     * value, not the name, when looking for this key elsewhere.
     */
    private static final String kTagAccountGeneral_hasaccount = "kTagAccountGeneral_hasaccount2";
    private static final String kTagAccountGeneral_firsttimelogin = "kTagAccountGeneral_firsttimelogin";
    private static final String kTagAccountGeneral_firsttimeintro = "kTagAccountGeneral_firsttimeintro";
    private static final String kTagAccountCountry_name = "kTagAccountCountry_name";
    private static final String kTagAccountCountry_code = "kTagAccountCountry_code";
    private static final String kTagAccountCountry_prefix = "kTagAccountCountry_prefix";

    /**
     * Check-then-create: the first caller builds the instance, and every later call returns that
     * same object.
     */
    public static AccountDAO getInstance() {
        if (sInstance == null)
            sInstance = new AccountDAO();
        return sInstance;
    }

    /**
     * Reads TalkApplication.getInstance() once, here, so that application object has to exist
     * before the first AccountDAO is created.
     */
    public AccountDAO() {
        this.mPreference = new PreferenceService(TalkApplication.getInstance());
    }

    public void setCallInProgress(boolean callInProgress){
        Logger.log("AccountDAO setCallInProgress:%s", String.valueOf(callInProgress));
        mPreference.putBoolean(kTagAccountOther_callinprogress, callInProgress);
    }

    public void setEmergencyCall(boolean emergencyCall){
        Logger.log("AccountDAO setEmergencyCall:%s", String.valueOf(emergencyCall));
        mPreference.putBoolean(kTagAccountOther_emergencycall, emergencyCall);
    }

    public void setOauthToken(String token){
        // Logs the placeholder "<hidden>" instead of the token. The refresh token, the user
        // password and the SIP password are masked the same way, while the other setters log the
        // value itself.
        Logger.log("AccountDAO setOauthToken:%s", "<hidden>");
        mPreference.putString(kTagAccountOauth_token, token);
    }
    
    public void setOauthRefreshToken(String refreshToken){
        Logger.log("AccountDAO setOauthRefreshToken:%s", "<hidden>");
        mPreference.putString(kTagAccountOauth_refreshtoken, refreshToken);
    }
    
    /**
     * Stored as a long. removeAccount() writes 0, which is also the default getOauthExpiresAt()
     * reads with.
     */
    public void setOauthExpiresAt(long expiresAt){
        Logger.log("AccountDAO setOauthExpiresAt:%d", expiresAt);
        mPreference.putLong(kTagAccountOauth_expiresat, expiresAt);
    }
    
    public void setName(String name){
        Logger.log("AccountDAO setName:%s", name);
        mPreference.putString(kTagAccountUser_name, name);
    }
    
    public void setEMail(String email){
        Logger.log("AccountDAO setEMail:%s", email);
        mPreference.putString(kTagAccountUser_email, email);
    }
    
    public void setAlias(String alias){
        Logger.log("AccountDAO setAlias:%s", alias);
        mPreference.putString(kTagAccountUser_alias, alias);
    }
    
    /**
     * When StrUtils.isNullOrEmpty(image) is true, "" is written instead of the argument, matching
     * the getter's default. The log line still shows the original argument.
     */
    public void setImage(String image){
        Logger.log("AccountDAO setImage:%s", image);
        mPreference.putString(kTagAccountUser_image, StrUtils.isNullOrEmpty(image) ? "" : image);
    }
    
    public void setUserId(String userId){
        Logger.log("AccountDAO setUserId:%s", userId);
        mPreference.putString(kTagAccountUser_id, userId);
    }

    public void setPassword(String password){
        Logger.log("AccountDAO setPassword:%s", "<hidden>");
        mPreference.putString(kTagAccountUser_password, password);
    }

    public void setUserHash(String userHash){
        Logger.log("AccountDAO setUserHash:%s", userHash);
        mPreference.putString(kTagAccountUser_hash, userHash);
    }

    public void setUserIsAdmin(boolean isAdmin) {
        Logger.log("AccountDAO setUserIsAdmin:%s", String.valueOf(isAdmin));
        mPreference.putBoolean(kTagAccountUser_isAdmin, isAdmin);
    }

    public void setUserIsPBX(boolean isPBX) {
        Logger.log("AccountDAO setUserIsPBX:%s", String.valueOf(isPBX));
        mPreference.putBoolean(kTagAccountUser_isPBX, isPBX);
    }

    public void setSipUsername(String sipUsername){
        Logger.log("AccountDAO setSipUsername:%s", sipUsername);
        mPreference.putString(kTagAccountSip_username, sipUsername);
    }
    
    public void setSipPassword(String sipPassword){
        Logger.log("AccountDAO setSipPassword:%s", "<hidden>");
        mPreference.putString(kTagAccountSip_password, sipPassword);
    }
    
    public void setSipServer(String sipServer){
        Logger.log("AccountDAO setSipServer:%s", sipServer);
        mPreference.putString(kTagAccountSip_server, sipServer);
    }

    public void setDid(String did){
        Logger.log("AccountDAO setDid:%s", did);
        mPreference.putString(kTagAccountDid_did, did);
    }

    public void setDidExpiration(String expiration){
        Logger.log("AccountDAO setDidExpiration:%s", expiration);
        mPreference.putString(kTagAccountDid_expirationdate, expiration);
    }

    public void setDidBillingType(String billingType){
        Logger.log("AccountDAO setDidBillingType:%s", billingType);
        mPreference.putString(kTagAccountDid_billingtype, billingType);
    }

    public void setDidCountry(String country){
        Logger.log("AccountDAO setDidCountry:%s", country);
        mPreference.putString(kTagAccountDid_country, country);
    }

    /**
     * Read back by isDidSMSEnabled() with a default of false.
     */
    public void setDidSMSEnabled(boolean enabled){
        Logger.log("AccountDAO setDidSMSEnabled:%s", String.valueOf(enabled));
        mPreference.putBoolean(kTagAccountDid_smsenabled, enabled);
    }

    /**
     * Clears all five DID keys by writing their getters' defaults: "" for the four strings and
     * false for SMS. Afterwards getDid() returns "", the same as its default.
     */
    public void removePrimaryDid() {
        setDid("");
        setDidExpiration("");
        setDidBillingType("");
        setDidCountry("");
        setDidSMSEnabled(false);
    }

    public void setDeviceId(String deviceId){
        Logger.log("AccountDAO setDeviceId:%s", deviceId);
        mPreference.putString(kTagAccountDevice_id, deviceId);
    }

    public void setDeviceType(String deviceType){
        Logger.log("AccountDAO setDeviceType:%s", deviceType);
        mPreference.putString(kTagAccountDevice_type, deviceType);
    }

    public void setDeviceGroup(int deviceGroup){
        Logger.log("AccountDAO setDeviceGroiup:%d", deviceGroup);
        mPreference.putInt(kTagAccountDevice_group, deviceGroup);
    }

    public void setDeviceCountry(String deviceCountry) {
        Logger.log("AccountDAO setDeviceCountry:%s", deviceCountry);
        mPreference.putString(kTagAccountDevice_country, deviceCountry);
    }

    public void setDeviceEmergencyLevel(String deviceEmergencyLevel) {
        Logger.log("AccountDAO setDeviceEmergencyLevel:%s", deviceEmergencyLevel);
        mPreference.putString(kTagAccountDevice_emergencylevel, deviceEmergencyLevel);
    }

    public void setDeviceExpiration(String deviceExpiration){
        Logger.log("AccountDAO setDeviceExpiration:%s", deviceExpiration);
        mPreference.putString(kTagAccountDevice_expiration, deviceExpiration);
    }

    public void setGeneralHasAccount(boolean hasAccount){
        Logger.log("AccountDAO setGeneralHasAccount:%s", String.valueOf(hasAccount));
        mPreference.putBoolean(kTagAccountGeneral_hasaccount, hasAccount);
    }

    public void setCountryName(String countryName) {
        Logger.log("AccountDAO setCountryName:%s", countryName);
        mPreference.putString(kTagAccountCountry_name, countryName);
    }

    public void setCountryCode(String countryCode) {
        Logger.log("AccountDAO setCountryCode:%s", countryCode);
        mPreference.putString(kTagAccountCountry_code, countryCode);
    }

    public void setCountryPrefix(String countryPrefix) {
        Logger.log("AccountDAO setCountryPrefix:%s", countryPrefix);
        mPreference.putString(kTagAccountCountry_prefix, countryPrefix);
    }

    /**
     * Writes name, code and prefix as three separate calls in that order, and each call is logged
     * on its own.
     */
    public void setCountry(String countryName, String countryCode, String countryPrefix) {
        setCountryName(countryName);
        setCountryCode(countryCode);
        setCountryPrefix(countryPrefix);
    }

    /**
     * Resets every account key, one setter call at a time, to the value its getter uses as
     * default, so each step is logged, with tokens and passwords shown as "<hidden>".
     */
    public void removeAccount() {
        setCallInProgress(false);
        setEmergencyCall(false);
        setOauthToken("");
        setOauthRefreshToken("");
        setOauthExpiresAt(0);
        setUserId("");
        setName("");
        setEMail("");
        setAlias("");
        setImage("");
        setPassword("");
        setUserHash("");
        setUserIsAdmin(false);
        setUserIsPBX(false);
        setSipUsername("");
        setSipPassword("");
        setSipServer("");
        // The DID keys are cleared through removePrimaryDid() rather than one by one here.
        removePrimaryDid();
        setDeviceId("");
        setDeviceType("");
        // 0 matches the default getDeviceGroup() reads with.
        setDeviceGroup(0);
        setDeviceCountry("");
        setDeviceEmergencyLevel("");
        setDeviceExpiration("");
        // After this call, hasAccount() reads false.
        setGeneralHasAccount(false);
        // Country name, code and prefix all become "".
        setCountry("", "", "");
    }

    /**
     * removeAccount() never calls this or setFirstTimeIntro(), so both flags keep their last value
     * across an account reset.
     */
    public void setFirstTimeLogin(boolean firstTime){
        Logger.log("AccountDAO setFirstTimeLogin:%s", String.valueOf(firstTime));
        mPreference.putBoolean(kTagAccountGeneral_firsttimelogin, firstTime);
    }

    public void setFirstTimeIntro(boolean firstTime) {
        Logger.log("AccountDAO setFirstTimeIntro:%s", String.valueOf(firstTime));
        mPreference.putBoolean(kTagAccountGeneral_firsttimeintro, firstTime);
    }
    
    /**
     * Getters pass a fixed default to PreferenceService: "" for strings, false for booleans and 0
     * for numbers; only the two first-time flags use true.
     */
    public boolean getCallInProgress(){
        return mPreference.getBoolean(kTagAccountOther_callinprogress, false);
    }
    
    public boolean getEmergencyCall(){
        return mPreference.getBoolean(kTagAccountOther_emergencycall, false);
    }
    
    public String getOauthToken(){
        return mPreference.getString(kTagAccountOauth_token, "");
    }
    
    public String getOauthRefreshToken() {
        return mPreference.getString(kTagAccountOauth_refreshtoken, "");
    }
    
    /**
     * 0L is also what removeAccount() writes, so a cleared value reads back the same as this
     * default.
     */
    public long getOauthExpiresAt(){
        return mPreference.getLong(kTagAccountOauth_expiresat, 0L);
    }
    
    public String getName(){
        return mPreference.getString(kTagAccountUser_name, "");
    }
    
    public String getEmail(){
        return mPreference.getString(kTagAccountUser_email, "");
    }
    
    public String getAlias(){
        return mPreference.getString(kTagAccountUser_alias, "");
    }
    
    public String getImage(){
        return mPreference.getString(kTagAccountUser_image, "");
    }
    
    public String getUserId(){
        return mPreference.getString(kTagAccountUser_id, "");
    }

    public String getPassword(){
        return mPreference.getString(kTagAccountUser_password, "");
    }

    public String getUserHash(){
        return mPreference.getString(kTagAccountUser_hash, "");
    }

    public boolean getUserIsAdmin() {
        return mPreference.getBoolean(kTagAccountUser_isAdmin, false);
    }

    public boolean getUserIsPBX() {
        return mPreference.getBoolean(kTagAccountUser_isPBX, false);
    }

    public String getSipUsername(){
        return mPreference.getString(kTagAccountSip_username, "");
    }
    
    public String getSipPassword(){
        return mPreference.getString(kTagAccountSip_password, "");
    }
    
    public String getSipServer(){
        return mPreference.getString(kTagAccountSip_server, "");
    }

    public String getDid() {
        return mPreference.getString(kTagAccountDid_did, "");
    }

    public String getDidExpiration() {
        return mPreference.getString(kTagAccountDid_expirationdate, "");
    }

    public String getDidBillingType() {
        return mPreference.getString(kTagAccountDid_billingtype, "");
    }

    /**
     * Reads the key written by setDidCountry(); the getter's name differs from the setter's.
     */
    public String getDidCountryCode() {
        return mPreference.getString(kTagAccountDid_country, "");
    }

    public boolean isDidSMSEnabled() {
        return mPreference.getBoolean(kTagAccountDid_smsenabled, false);
    }

    public String getDeviceId(){
        return mPreference.getString(kTagAccountDevice_id, "");
    }

    public String getDeviceType(){
        return mPreference.getString(kTagAccountDevice_type, "");
    }

    /**
     * Case-insensitive match, so "Virtual" or "VIRTUAL" give true, while the "" default and any
     * other type give false.
     */
    public boolean isVirtual() {
        return getDeviceType().equalsIgnoreCase("virtual");
    }

    public int getDeviceGroup(){
        return mPreference.getInt(kTagAccountDevice_group, 0);
    }

    public String getDeviceCountry(){
        return mPreference.getString(kTagAccountDevice_country, "");
    }

    public String getDeviceEmergencyLevel(){
        return mPreference.getString(kTagAccountDevice_emergencylevel, "");
    }

    /**
     * True only when the stored level equals "full" ignoring case. For example, "FULL" gives true,
     * and "" (the default, and the value after removeAccount()) gives false.
     */
    public boolean isE911Required() {
        return getDeviceEmergencyLevel().equalsIgnoreCase("full");
    }

    public String getDeviceExpiration(){
        return mPreference.getString(kTagAccountDevice_expiration, "");
    }

    public String getCountryName() {
        return mPreference.getString(kTagAccountCountry_name, "");
    }

    public String getCountryPrefix() {
        return mPreference.getString(kTagAccountCountry_prefix, "");
    }

    public String getCountryCode() {
        return mPreference.getString(kTagAccountCountry_code, "");
    }

    /**
     * Reads the key whose text ends in "2" (see the constant). It is false by default and after
     * removeAccount().
     */
    public boolean hasAccount(){
        return mPreference.getBoolean(kTagAccountGeneral_hasaccount, false);
    }

    /**
     * Defaults to true, so this reads as true until setFirstTimeLogin(false) has been called.
     */
    public boolean isFirstTimeLogin(){
        return mPreference.getBoolean(kTagAccountGeneral_firsttimelogin, true);
    }

    /**
     * Same true default as isFirstTimeLogin(), but kept under its own key.
     */
    public boolean isFirstTimeIntro() {
        return mPreference.getBoolean(kTagAccountGeneral_firsttimeintro, true);
    }
}
