package org.velvaLin.smartphone.ezconfigure.service;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.NetworkUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.ezconfigure.exception.SSIDException;
import org.velvaLin.smartphone.ezconfigure.lib.TelnetConnection;
import org.velvaLin.smartphone.ezconfigure.model.EZBasicInfoItem;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZShareSSIDItem;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

/**
 * Sets up an ezLINQ box, one flow at a time: the EZ screens share the wizard type and the configure
 * item kept here. Web calls (WSRest) read the account's devices, a device's SIP account and the
 * box's access data (its own Wi-Fi and admin login, by MAC address), and activate the box. The box
 * itself is joined over its own Wi-Fi and driven in a telnet session at Settings.EZ_BOX_HOST and
 * EZ_BOX_PORT; its commands run one after another on a worker thread. Every callback reaches the
 * current delegate on the main thread.
 */
public class EZConfigureService extends BaseService implements WSRestDelegate {

    /*
     * Box commands: one line, the keyword and then each argument as the hex of its UTF-8 bytes
     * (TelnetConnection upper-cases whole lines). The box answers with lines ending in "OK" or
     * "ERR <message>": values as "key=value" lines, the survey as one
     * "channel<TAB>ssid<TAB>mac<TAB>security<TAB>signal" line per network. Only LOGIN works before
     * a login.
     */
    private static final String kCmdLogin    = "LOGIN";     // user, password
    private static final String kCmdSurvey   = "SURVEY";    // the Wi-Fi networks the box sees
    private static final String kCmdUplink   = "UPLINK";    // ssid, password, auth mode, encryption; the box then restarts its Wi-Fi, dropping the session
    private static final String kCmdEthernet = "ETHERNET";  // uplink through the INTERNET port
    private static final String kCmdSettings = "SETTINGS";  // sip, uplink (Wi-Fi name), ssid, password, security, wpa
    private static final String kCmdSSID     = "SSID";      // ssid, password, security, wpa algorithm of the box's own Wi-Fi
    private static final String kCmdSip      = "SIP";       // user, password, domain
    private static final String kCmdInfo     = "INFO";      // model, mac, loader, software, build, serial, line, ip, mask, dns1, dns2, gateway, dhcp
    private static final String kCmdPing     = "PING";      // loss: percent of test packets lost through the uplink
    private static final String kCmdReboot   = "REBOOT";    // the box answers, then drops the session

    /**
     * kConnectRetryDelay and kTimeout are in ms; kTimeout is the connection's connect and default
     * timeout. A box that never answers costs about 3 × 10 s of connect timeouts plus two 1 s
     * waits, some 32 s.
     */
    private static final int kConnectAttempts = 3;
    private static final int kConnectRetryDelay = 1000;
    private static final int kTimeout = 10000;

    public enum SetupWizardType {
        SetupWizard_firstTime,
        SetupWizard_voipPhoneService,
        SetupWizard_wifiNetwork,
        SetupWizard_View,
        SetupWizard_RouterMode,
        SetupWizard_Share,
        SetupWizard_Diagnostic
    }

    /**
     * The request a callback is about; a web request's name is also its WSRest tag.
     */
    public enum EZConfigurationType {
        DeviceList,
        AdvanceOptions,
        HardwareAccess,
        HardwareActivation,
        Login,
        WifiNetworks,
        ConfigureWifi,
        ConfigureEthernet,
        CurrentSettings,
        ConfigureSSID,
        ConfigureSip,
        BasicInfo,
        Ping,
        Reboot
    }

    /**
     * One shared instance; every EZ screen reads and writes the same configure item and wizard
     * type through it.
     */
    private static EZConfigureService sInstance;

    public EZConfigureItem mConfigureItem = new EZConfigureItem();
    public SetupWizardType mWizardType;
    // Set when a device was configured on the box; the More tab then offers to switch to it.
    public boolean mCheckIfNeedsToChangeAccounts;
    public boolean mFirstTimeAndWantsToConfigure;

    private EzConfigureServiceDelegate mDelegate;
    /**
     * Callbacks are posted here so delegates run on the main thread, whatever thread raised them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread: box tasks run strictly one after another, in the order asked, so commands
     * never interleave on the session.
     */
    private final ExecutorService mBoxQueue = Executors.newSingleThreadExecutor();

    /**
     * Used only inside queued box tasks: connect, command, exchange and close all run on the
     * worker thread.
     */
    private TelnetConnection mConnection;
    private BufferedInputStream mReader;
    /**
     * The login every connect uses; set from the access data or by loginWithUsername.
     */
    private String mAdmin;
    private String mAdminPassword;
    private EZShareSSIDItem mShareSSIDItem;
    private String mRequestedDeviceId;
    private String mRequestedMac;
    // The box whose SIP account was set and that still waits for its activation, and its device.
    private String mActivationMac;
    private String mActivationDeviceId;
    private boolean mShowOptions;

    private EZConfigureService() {
        super(TalkApplication.getInstance());
    }

    public static EZConfigureService getInstance() {
        if (sInstance == null) sInstance = new EZConfigureService();
        return sInstance;
    }

    public void setDelegate(EzConfigureServiceDelegate delegate) {
        mDelegate = delegate;
    }

    public void setShowOptions(boolean showOptions) {
        mShowOptions = showOptions;
    }

    /**
     * The box's own Wi-Fi and its MAC address, known once its access data was read.
     */
    public EZShareSSIDItem getShareSSIDItem() {
        return mShareSSIDItem;
    }

    /**
     * Before the access data is known there is no name or password to show, so only the generic
     * text is returned.
     */
    public String ssidManualConnectMessage() {
        if (mShareSSIDItem == null) {
            return "Please open your WiFi settings, join the ezLINQ network and come back to continue.";
        }
        return String.format("Please open your WiFi settings and join the network \"%s\" with the password \"%s\", then come back to continue.",
                mShareSSIDItem.getSSID(), mShareSSIDItem.getPassword());
    }

    //region Web requests

    public void requestAvailableDevices() {
        web(EZConfigurationType.DeviceList, String.format(Settings.API_EZ_DEVICES, AccountDAO.getInstance().getUserId()), null);
    }

    public void requestAdvanceOptionsForDeviceId(String deviceId) {
        mRequestedDeviceId = deviceId;
        web(EZConfigurationType.AdvanceOptions, String.format(Settings.API_EZ_DEVICE_SIP, AccountDAO.getInstance().getUserId(), deviceId), null);
    }

    public void requestHardwareAccessForMacAddress(String macAddress) {
        // Surrounding whitespace is dropped; the trimmed MAC goes both into the URL and into the
        // share item built from the answer.
        mRequestedMac = macAddress.trim();
        web(EZConfigurationType.HardwareAccess, String.format(Settings.API_EZ_HARDWARE_ACCESS, mRequestedMac), null);
    }

    /**
     * Activates the box whose SIP account was just set, for that device. TabController calls this
     * after every successful web request, this one's included, so it asks only once per box.
     */
    public synchronized void requestHardwareActivation() {
        // Null when no SIP account was set since the last activation, the usual case when
        // TabController calls after other requests.
        if (mActivationMac == null) {
            return;
        }
        String body;
        try {
            body = new JSONObject().put("deviceid", mActivationDeviceId).toString();
        } catch (Exception e) {
            // If the body can't be built the activation stays pending for the next call.
            return;
        }
        Logger.log("Will activate the ezLINQ %s for device %s", mActivationMac, mActivationDeviceId);
        String url = String.format(Settings.API_EZ_HARDWARE_ACTIVATION, mActivationMac);
        // Cleared under the lock before sending, so the call TabController makes after this very
        // request finds nothing. The service does not ask again if the activation fails.
        mActivationMac = null;
        web(EZConfigurationType.HardwareActivation, url, body);
    }

    private void web(EZConfigurationType type, String url, String body) {
        WSRest rest = new WSRest()
                .withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this);
        if (body != null) {
            rest.withBody(body);
        }
        // The type's name is the tag; the callbacks turn it back into the type with valueOf.
        rest.execute(type.name());
    }

    @Override
    public void WSRESTRequestDidStart(String tag) {
        EZConfigurationType type = EZConfigurationType.valueOf(tag);
        // The activation runs in the background, whatever screen is in front.
        if (type != EZConfigurationType.HardwareActivation) {
            didStart(type);
        }
    }

    @Override
    public void WSRESTRequestDidFinish(int status, Object body, String tag) {
        EZConfigurationType type = EZConfigurationType.valueOf(tag);
        // The activation answer is only logged; no delegate hears of it.
        if (type == EZConfigurationType.HardwareActivation) {
            Logger.log("ezLINQ activation answered %d: %s", status, body);
            return;
        }
        // Posted before the result, so delegates see the request end and then its data or failure.
        didFinish(type);

        try {
            // Any status but 200 is a failure, with the server's message when the body holds one.
            if (status != HttpURLConnection.HTTP_OK) {
                failed(type, errorMessage((String) body));
                return;
            }
            // A non-JSON body or a missing required field lands in the catch below as a generic
            // failure.
            JSONObject json = new JSONObject((String) body);
            switch (type) {
                case DeviceList:
                    final List<DeviceItem> devices = new ArrayList<DeviceItem>();
                    JSONArray list = json.getJSONArray("devices");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject device = list.getJSONObject(i);
                        // Only id is required; the other fields become empty or 0 when absent.
                        devices.add(new DeviceItem(device.optString("alias"), device.optString("name"), device.optString("type"), device.optInt("group"),
                                device.getInt("id"), device.optString("phone"), device.optString("username")));
                    }
                    post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationDeviceListAvailable(devices); } });
                    break;
                case AdvanceOptions:
                    final EZConfigureItem item = new EZConfigureItem(json.getString("name"), json.getString("secret"),
                            json.getString("nt_vp_server"), mRequestedDeviceId);
                    post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationAdvanceOptionsAvailable(item); } });
                    break;
                case HardwareAccess:
                    final EZHardwareAccessItem access = new EZHardwareAccessItem(json.getString("ssid"), json.getString("ssidpassword"),
                            json.getString("admin"), json.getString("adminpassword"));
                    // The admin login is kept for the next connect, and the box's own Wi-Fi, with
                    // the requested MAC, for getShareSSIDItem and the manual-join text.
                    mAdmin = access.getAdmin();
                    mAdminPassword = access.getAdminPassword();
                    mShareSSIDItem = new EZShareSSIDItem(access.getSSID(), access.getSSIDPassword(), mRequestedMac);
                    post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationHardwareAccessAvailable(access); } });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.log("Unable to read the %s answer: %s", tag, e.getMessage());
            failed(type, "Unable to process request");
        }
    }

    /**
     * The server's message for the user, from transaction.errors[0].usrmsg.
     */
    private static String errorMessage(String body) {
        try {
            // Any missing part, a null or non-JSON body included, gives the generic text. Expected
            // shape: {"transaction":{"errors":[{"usrmsg":"..."}]}}.
            return new JSONObject(body).getJSONObject("transaction").getJSONArray("errors").getJSONObject(0).getString("usrmsg");
        } catch (Exception e) {
            return "Unable to reach the server. Please try again.";
        }
    }

    //endregion

    //region Box requests

    public void loginWithUsername(final String username, final String password) {
        onBox(EZConfigurationType.Login, new BoxTask() {
            void run() throws Exception {
                // Stored before connect so this and every later reconnect log in with them.
                mAdmin = username;
                mAdminPassword = password;
                // Throws SSIDException when the box can't be reached, and BoxError when it refuses
                // the login.
                connect();
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationSuccessLogin(); } });
            }
        });
    }

    public void requestWifiNetworks() {
        onBox(EZConfigurationType.WifiNetworks, new BoxTask() {
            void run() throws Exception {
                progress("Searching for WiFi networks...");
                final List<EZLinkWifiItem> items = new ArrayList<EZLinkWifiItem>();
                // Each line needs five tab-separated fields with an integer signal; a shorter line
                // or bad number fails the task as a lost connection and closes the session.
                for (String line : command(kCmdSurvey)) {
                    String[] fields = line.split("\t");
                    items.add(new EZLinkWifiItem(fields[0], fields[1], fields[2], fields[3], Integer.parseInt(fields[4])));
                }
                // Sorted by EZLinkWifiItem's own ordering before it reaches the delegate.
                Collections.sort(items);
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationWifiAvailable(items); } });
            }
        });
    }

    /**
     * Sets the box's uplink to this network; the box then restarts its Wi-Fi, and the phone joins
     * it again to check the uplink.
     */
    public void configureWifiNetworkWith(final EZLinkWifiItem item) {
        onBox(EZConfigurationType.ConfigureWifi, new BoxTask() {
            void run() throws Exception {
                progress(String.format("Connecting the ezLINQ to %s...", item.getName()));
                // The box restarts its Wi-Fi after answering, so the session is closed and
                // checkUplink opens a new one.
                command(kCmdUplink, item.getName(), item.getPassword(), item.getAuthMode(), item.getEncryptionType());
                close();
                checkUplink();
            }
        });
    }

    /**
     * Sends no uplink command; only rejoins the box and checks the uplink.
     */
    public void continueWifiConfigurationAfterUserConnectedManually() {
        onBox(EZConfigurationType.ConfigureWifi, new BoxTask() {
            void run() throws Exception {
                checkUplink();
            }
        });
    }

    public void configureEthernet() {
        onBox(EZConfigurationType.ConfigureEthernet, new BoxTask() {
            void run() throws Exception {
                command(kCmdEthernet);
                // 100 means every test packet was lost, the only loss treated as no internet; any
                // lower loss passes.
                if (pingLoss() >= 100) {
                    throw new BoxError("The ezLINQ can't reach the internet through its INTERNET port. Please check the ethernet cable.");
                }
                // Ethernet reports through the Wi-Fi success callback.
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationSuccessConfigureWifi(); } });
            }
        });
    }

    public void requestCurrentSettings() {
        onBox(EZConfigurationType.CurrentSettings, new BoxTask() {
            void run() throws Exception {
                // A key the box leaves out comes through as null.
                Map<String, String> settings = values(command(kCmdSettings));
                final EZCurrentSettingItem item = new EZCurrentSettingItem(settings.get("sip"), settings.get("uplink"),
                        new EZShareSSIDItem(settings.get("ssid"), settings.get("password"), settings.get("security"), settings.get("wpa")));
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationCurrentSettingsAvailable(item); } });
            }
        });
    }

    /**
     * Changes the box's own Wi-Fi; from then on the phone joins it under the new name.
     */
    public void configureSSIDWithSSID(final EZShareSSIDItem item) {
        onBox(EZConfigurationType.ConfigureSSID, new BoxTask() {
            void run() throws Exception {
                // After this the box's Wi-Fi carries the new name; the stored access data is
                // updated so later connects join it.
                command(kCmdSSID, item.getSSID(), item.getPassword(), item.getSecurity(), item.getWPAAlgo());
                if (mConfigureItem.getHardwareAccess() != null) {
                    mConfigureItem.getHardwareAccess().setSSID(item.getSSID());
                    mConfigureItem.getHardwareAccess().setSSIDPassword(item.getPassword());
                }
                if (mShareSSIDItem != null) {
                    // The MAC is kept; only name and password change.
                    mShareSSIDItem = new EZShareSSIDItem(item.getSSID(), item.getPassword(), mShareSSIDItem.getMac());
                }
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationSuccessConfigureSSID(); } });
            }
        });
    }

    /**
     * Sets the box's SIP account; the box is then activated for the configure item's device.
     */
    public void configureSipWithUsername(final String username, final String password, final String domain) {
        onBox(EZConfigurationType.ConfigureSip, new BoxTask() {
            void run() throws Exception {
                progress("Configuring VoIP Phone Service...");
                command(kCmdSip, username, password, domain);
                // Locked like requestHardwareActivation, which reads and clears these on another
                // thread. Reached only when the box accepted the SIP command; a BoxError skips the
                // activation.
                synchronized (EZConfigureService.this) {
                    mActivationMac = mConfigureItem.getMacAddress();
                    mActivationDeviceId = mConfigureItem.getDeviceId();
                }
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationSuccessConfigureSip(); } });
            }
        });
    }

    public void requestBasicInfo() {
        onBox(EZConfigurationType.BasicInfo, new BoxTask() {
            void run() throws Exception {
                Map<String, String> info = values(command(kCmdInfo));
                final EZBasicInfoItem item = new EZBasicInfoItem(info.get("model"), info.get("mac"), info.get("loader"), info.get("software"),
                        info.get("build"), info.get("serial"), info.get("line"), info.get("ip"), info.get("mask"), info.get("dns1"), info.get("dns2"),
                        info.get("gateway"), info.get("dhcp"));
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationBasicInfoAvailable(item); } });
            }
        });
    }

    public void ping() {
        onBox(EZConfigurationType.Ping, new BoxTask() {
            void run() throws Exception {
                final EZPingItem item = new EZPingItem(pingLoss());
                post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationPingAvailable(item); } });
            }
        });
    }

    public void reboot() {
        onBox(EZConfigurationType.Reboot, new BoxTask() {
            void run() throws Exception {
                // The box drops the session after answering; closing here makes the next command
                // reconnect. No success callback follows, only the finish.
                command(kCmdReboot);
                close();
            }
        });
    }

    /**
     * Ends the session once the commands asked for before it are done.
     */
    public void disconnect() {
        // Queued like a box task, so it waits for pending commands; it sends no start or finish.
        mBoxQueue.execute(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
    }

    //endregion

    //region Box session

    private abstract static class BoxTask {
        abstract void run() throws Exception;
    }

    /**
     * A refusal from the box, with its message.
     */
    private static class BoxError extends Exception {
        BoxError(String message) {
            super(message);
        }
    }

    /**
     * Every task is framed by didStart and didFinish; the finish is sent after a failure too.
     */
    private void onBox(final EZConfigurationType type, final BoxTask task) {
        mBoxQueue.execute(new Runnable() {
            @Override
            public void run() {
                didStart(type);
                try {
                    task.run();
                } catch (SSIDException e) {
                    Logger.log("%s", e.getMessage());
                    post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationDidFailedToConnectToSSID(mShareSSIDItem); } });
                } catch (BoxError e) {
                    failed(type, e.getMessage());
                } catch (Exception e) {
                    Logger.log("The ezLINQ session failed: %s", e.getMessage());
                    close();
                    failed(type, "The connection to the ezLINQ was lost. Please try again.");
                }
                didFinish(type);
            }
        });
    }

    /**
     * Joins the box's Wi-Fi when the phone is on another network, opens a session and logs in.
     * Throws SSIDException when the box can't be reached.
     */
    private void connect() throws Exception {
        // Starts from no session, so a stale one is never reused.
        close();
        EZHardwareAccessItem access = mConfigureItem.getHardwareAccess();
        // The connected name is compared in quotes, as the format adds them. With no access data
        // no join is tried.
        if (access != null && !String.format("\"%s\"", access.getSSID()).equals(NetworkUtils.getConnectedSSID())) {
            progress(String.format("Joining %s...", access.getSSID()));
            NetworkUtils.connectWifiUsing(access.getSSID(), access.getSSIDPassword(), false);
        }

        for (int attempt = 1; attempt <= kConnectAttempts; attempt++) {
            progress("Connecting to the ezLINQ...");
            try {
                mConnection = new TelnetConnection(Settings.EZ_BOX_HOST, Settings.EZ_BOX_PORT);
                mConnection.getConnection().setReaderThread(false);
                mConnection.getConnection().setConnectTimeout(kTimeout);
                mConnection.getConnection().setDefaultTimeout(kTimeout);
                mConnection.connect();
                mReader = mConnection.getReader();
                // A login refusal is a BoxError and is not retried; only IOExceptions are.
                exchange(kCmdLogin, mAdmin, mAdminPassword);
                return;
            } catch (IOException e) {
                Logger.log("Attempt %d to reach the ezLINQ failed: %s", attempt, e.getMessage());
                close();
                // No wait after the last attempt: with 3 attempts that is two 1 s waits.
                if (attempt < kConnectAttempts) {
                    Thread.sleep(kConnectRetryDelay);
                }
            }
        }
        // Reached only when every attempt failed with an IOException.
        throw new SSIDException("Unable to reach the ezLINQ");
    }

    /**
     * After the box restarted its Wi-Fi: joins it again and pings through its new uplink.
     */
    private void checkUplink() throws Exception {
        try {
            connect();
        } catch (SSIDException e) {
            post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationDidFailedToReConnectToSSID(mShareSSIDItem); } });
            return;
        }
        // Same rule as for ethernet: only full loss fails.
        if (pingLoss() >= 100) {
            throw new BoxError("The ezLINQ can't reach the internet through this network. Please check its password and try again.");
        }
        post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationSuccessConfigureWifi(); } });
    }

    private int pingLoss() throws Exception {
        // Throws when the answer has no loss line or it is not an integer, which fails the task as
        // a lost session.
        return Integer.parseInt(values(command(kCmdPing)).get("loss"));
    }

    private List<String> command(String keyword, String... args) throws Exception {
        // A closed or missing session is reopened, with a fresh login, before the command.
        if (mConnection == null || !mConnection.isConnected()) {
            connect();
        }
        return exchange(keyword, args);
    }

    /**
     * Sends one command and returns the box's answer lines before its "OK".
     */
    private List<String> exchange(String keyword, String... args) throws IOException, BoxError {
        StringBuilder line = new StringBuilder(keyword);
        for (String arg : args) {
            line.append(' ');
            // Each argument goes as the hex of its UTF-8 bytes, so upper-casing leaves it intact
            // and spaces inside it can't split it: "admin" is sent as 61646D696E. A null argument
            // is sent as an empty field.
            for (byte b : (arg == null ? "" : arg).getBytes("UTF-8")) {
                line.append(String.format("%02X", b));
            }
        }
        // A failed send counts as a lost connection; inside connect it is retried.
        if (mConnection == null || !mConnection.sendCommand(line.toString())) {
            throw new IOException("Not connected to the ezLINQ");
        }

        List<String> answer = new ArrayList<String>();
        // Lines before OK are the answer; an ERR line ends the command, so "ERR bad password"
        // throws BoxError("bad password").
        for (String reply = readLine(); !reply.equals("OK"); reply = readLine()) {
            if (reply.startsWith("ERR")) {
                throw new BoxError(reply.substring(3).trim());
            }
            answer.add(reply);
        }
        return answer;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads bytes up to \n, dropping \r, and decodes the line afterwards so multibyte UTF-8
        // characters stay whole. End of stream before \n is a lost session.
        for (int c = mReader.read(); c != '\n'; c = mReader.read()) {
            if (c == -1) {
                throw new IOException("The ezLINQ ended the session");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private static Map<String, String> values(List<String> lines) {
        Map<String, String> values = new HashMap<String, String>();
        for (String line : lines) {
            int i = line.indexOf('=');
            // Split at the first '=', so "ssid=a=b" gives ssid → "a=b". Lines with no '=' or an
            // empty key are skipped; a repeated key keeps the last value.
            if (i > 0) {
                values.put(line.substring(0, i), line.substring(i + 1));
            }
        }
        return values;
    }

    private void close() {
        // Works with no session too, and clears the reader with it.
        if (mConnection != null) {
            mConnection.disconnect();
        }
        mConnection = null;
        mReader = null;
    }

    //endregion

    //region Delegate

    /**
     * A callback for whichever delegate is set when it runs on the main thread.
     */
    private abstract class Notify implements Runnable {
        abstract void to(EzConfigureServiceDelegate delegate);

        @Override
        public void run() {
            // The delegate is read when the callback runs, not when it was posted; with none set
            // the callback is dropped.
            if (mDelegate != null) {
                to(mDelegate);
            }
        }
    }

    private void post(Notify notify) {
        // The handler runs posts in order, so start, progress, result and finish arrive in the
        // order raised.
        mHandler.post(notify);
    }

    private void didStart(final EZConfigurationType type) {
        post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZconfigurationRequestDidStart(type); } });
    }

    private void didFinish(final EZConfigurationType type) {
        post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZconfigurationRequestDidFinish(type); } });
    }

    private void progress(final String progress) {
        post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZconfigurationProgressUpdate(progress); } });
    }

    private void failed(final EZConfigurationType type, final String message) {
        // Failures sent through here always ask for an alert.
        post(new Notify() { void to(EzConfigureServiceDelegate d) { d.onEZConfigurationDidFailed(type, message, true); } });
    }

    //endregion
}
