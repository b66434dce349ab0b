package com.zenlelor.nusdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.adbar.AdBar;
import com.zenlelor.nusdk.alertwindow.AdInterstitials;
import com.zenlelor.nusdk.alertwindow.AlertWindow;
import com.zenlelor.nusdk.core.Config.eMarket;
import com.zenlelor.nusdk.core.Config.eNuModule;
import com.zenlelor.nusdk.pushnotification.AbstractC2DMPushNotificationReceiver;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class NuCore.
 */
public class NuCore {
    /**
     * This class represents the configuration information of UNITE SDR
     */
    public static class ConfigInfo {
        public Class<?> MAIN_CLASS = null;
        public int MAIN_ICON = 0;

        public ConfigInfo(Class<?> mainclass, int mainicon, String appversion, String gamekey, eMarket market) {
            MAIN_CLASS = mainclass;
            MAIN_ICON = mainicon;
            this.appVersion = appversion;
            this.gameKey = gamekey;
            this.market = market;
        }

        public int gameId       = -1;
        public String gameKey   = "0123456789ABCDEF";
        public String appVersion;
        String carrierId  = "unknown";
        public eMarket market   = eMarket.Unknown;

        /**
         * Number of time network check or init request fail to invoke notifyErrorListener()
         * When set to 0, notifyErrorListener() will not be called
         */
        public int netFailCountToReport    = 3;
    }

    public static class Servers {
        private static final Map<String, String> map = new HashMap<String, String>();

        private static String SDR = System.getProperty("nusdk.sdr", "http://sdr.example/unite/index.php/api/ServiceRedirector");

        private static String getFinalUrl(String url) {
            if (!url.toLowerCase().startsWith("http")) url = "http://" + url;
            return url;
        }

        public static String getServerUrl(String key) { return map.get(key); }

        private static void setServerUrl(String key, String url) {
            if (url != null && !url.equals(""))
                map.put(key, getFinalUrl(url));
        }
    }

    private class SDRKEYS {
        private static final String GAMEID = "game_id";
        private static final String SECRET = "secret_key";
        private static final String REGISTER = "Register Event";
        private static final String NAB = "Ad-Bar";
        private static final String NPN = "Push";
        private static final String NAW = "Alert Window";
        private static final String NLT = "Live Tuning";

        private static final String TOKENOFFER = "ProcOffer";
        private static final String TOKENWALLET = "RequestWallet";
        private static final String TAPJOYID = "TapJoyID";
        private static final String TAPJOYKEY = "TapJoyKey";
        private static final String ADMOBID = "admobid";
        private static final String LIVEGAME = "liveGame";

        private static final String SERVICES = "services";
        private static final String SERVICE_TYPE = "service_type";
        private static final String SERVICE_URL = "url";
    }

    private class DeviceType {
        public static final int Android = 2;
    }

    /** Current version of the SDK */
    private static final int nVerMajor = 2;
    private static final int nVerMinor = 2;

    private static final String UNITE_INIT_KEY =  "0123456789ABCDEF";

    /** Session ID */
    private static volatile boolean bInitSuccessfull = false;
    private static String strSessionId = null;

    private static int nGameId = -1;
    private static String strGameKey = null;
    private static int nPlatformId = -1;
    private static String sAdMobID = "";
    private static boolean bLiveGame = false;

    private static  String strUserAgent = null;
    private static boolean isStarted = false;
    private static boolean isForeground = false;
    private static boolean bSendPushClickEvent = false; // It sends the push.click event request after initialization is success
    private static ConfigInfo configInfo = null;
    private static Activity m_mainActivity = null;
    private static Application app = null;

    static NuCallBack m_npnCB = null;
    private static NuListener userListener = null;
    private static Handler m_Handler = null;
    private static int	netFailCount = 0; // number of time NetworkUnavailable check or init request fail
    private static Object userListenerLock = new Object();

    /**
     * Gets the configInfo.
     *
     * @return the configInfo
     */
    public static ConfigInfo getConfigInfo() {
        return configInfo;
    }

    /**
     * Gets the gameId.
     *
     * @return the gameId
     */
    public static int getGameId() {
        return nGameId;
    }

    /**
     * Gets the string of gameKey.
     *
     * @return the string of gameKey
     */
    public static String getGameKey() {
        return strGameKey;
    }

    public static eMarket getMarket() {
        return configInfo.market;
    }

    private static eNuModule getModuleIdForSdrKey(String key) {
        eNuModule eModuleId = null;

        if (key.equals(SDRKEYS.NAB))
            eModuleId = eNuModule.AdBar;
        else if (key.equals(SDRKEYS.NPN))
            eModuleId = eNuModule.PushNotification;
        else if (key.equals(SDRKEYS.NAW))
            eModuleId = eNuModule.AlertWindow;
        else if (key.equals(SDRKEYS.NLT))
            eModuleId = eNuModule.LiveTuning;
        else if (key.equals(SDRKEYS.REGISTER))
            eModuleId = eNuModule.ServerEvents;

        return eModuleId;
    }

    /**
     * Gets the platformId.
     *
     * @return the platform Id
     */
    public static int getPlatformId() {
        return nPlatformId;
    }

    public static String getSdrKeyForModuleId(eNuModule moduleId) {
        String sKey = "";

        if (moduleId.getId() == eNuModule.AdBar.getId())
            sKey = SDRKEYS.NAB;
        else if (moduleId.getId() == eNuModule.PushNotification.getId())
            sKey = SDRKEYS.NPN;
        else if (moduleId.getId() == eNuModule.AlertWindow.getId())
            sKey = SDRKEYS.NAW;
        else if (moduleId.getId() == eNuModule.LiveTuning.getId())
            sKey = SDRKEYS.NLT;
        else if (moduleId.getId() == eNuModule.ServerEvents.getId())
            sKey = SDRKEYS.REGISTER;

        return sKey;
    }

    public static String getServerUrl(String key) {
        return Servers.getServerUrl(key);
    }

    /**
     * Make SDR request, parse the response and stop the connection.
     * Populate the map used to store all the servers URL.
     *
     * @param activity the calling activity
     * @return false when the response could not be read (the error is reported)
     */
    private static boolean getServersFromSDR(Activity activity, int marketId, int platformId) {
        WebConnection connection = new WebConnection();
        connection.enableEncryption(true);
        connection.setEncryptionKey(UNITE_INIT_KEY);
        String sUrl = String.format(
                "?appID=%s&appIDType=%s&devID=%s&devIDType=%s",
                configInfo.MAIN_CLASS.getPackage().getName(),
                marketId,
                Utils.getUDID(activity),
                platformId);
        UtilLog.i("NuCore", "SDR Request: " + Servers.SDR + sUrl);
        connection.sendRequest(Servers.SDR + sUrl);
        NuError err = connection.waitForServerResponse();
        if (err != null) {
            UtilLog.i("NuCore", "SDR Error: " + err.details);
        }

        String response = connection.getResponseBody();
        UtilLog.i("NuCore", "SDR Response: " + response);

        boolean parsed = parseResponseFromSDR(response);

        connection.stopConnection();
        return parsed;
    }

    /**
     * Gets the sessionId.
     *
     * @return the sessionId
     */
    public static String getSessionId() {
        return strSessionId;
    }

    /**
     * Gets the userAgent.
     *
     * @return the userAgent
     */
    public static String getUserAgent() {
        return strUserAgent;
    }

    /**
     * Gets the app.
     *
     * @return the app
     */
    public static Application getApplication() {
        return app;
    }

    /**
     * Gets the string formatted version of the SDK
     *
     * @return the string formatted version of the SDK
     */
    public static String getVersion() {
        return nVerMajor + "." + nVerMinor;
    }

    /**
     * Initialize the SDK
     *
     * @param configinfo Instance of ConfigInfo abstracting configuration information
     * @param activity The activity from the main thread
     * @param listener Instance of the listener object
     */
    public static void init(ConfigInfo configinfo, final Activity activity, NuListener listener) {

        configInfo = configinfo;
        isStarted = true;
        app = activity.getApplication();
        m_mainActivity = activity;
        m_Handler = new Handler(m_mainActivity.getMainLooper());
        strGameKey = configInfo.gameKey;
        nPlatformId = DeviceType.Android;
        netFailCount = 0;

        WebView wv = new WebView(activity);
        strUserAgent = wv.getSettings().getUserAgentString();
        registerListener(listener);

        UtilLog.clearLogFile();

        new Thread("NuSdk.init") {
            public void run() {
                try {
                    initNUStrings(activity);
                    if (!getServersFromSDR(activity, configInfo.market.getId(), nPlatformId)) return;
                    NuError err = makeInitCall(activity, configInfo.appVersion, configInfo.carrierId , nPlatformId);
                    notifyErrorListener(err);
                } catch (Exception e) {
                    String str = "Unhandled exception with message \"" + e.getLocalizedMessage() + "\"";
                    e.printStackTrace();
                    UtilLog.print(UtilLog.eOutTarget.LogAndFile, Log.ERROR, Config.TAG_CONNECTION, str);
                    CoreErrors.InternalException err = new CoreErrors.InternalException(str);
                    err.e = e;
                    notifyErrorListener(err);
                }
            }
        }.start();
    }

    /**
     * Initializes the localized string library (lsl) and loads the common strings files
     *
     * @param context application context
     */
    public static void initNUStrings(Context context) {
        // initialize lsl
        LocalizedStringManager.init(context, null);
        // load string bundle file
        if (!isNUStringsLoaded()) {
            LocalizedStringManager.loadStringFile("NUSDK_English.str", Locale.ENGLISH);
            LocalizedStringManager.loadStringFile("NUSDK_French.str", Locale.FRENCH);
            LocalizedStringManager.loadStringFile("NUSDK_Italian.str", Locale.ITALIAN);
            LocalizedStringManager.loadStringFile("NUSDK_German.str", Locale.GERMAN);
            LocalizedStringManager.loadStringFile("NUSDK_Spanish.str", new Locale("es"));
        }
    }

    /**
     * Invoke a static int method of the given class
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     */
    public static int invokeStaticMethodInt(String moduleClass, String methodName) {
        return invokeStaticMethodInt(moduleClass, methodName, new Class[0], new Object[]{});
    }
    /**
     * Invoke a static int method of the given class with parameters
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     * @param parameterTypes array of Class. The classes of the parameters in the method
     *                       (eg: "new Class[]{String.class, String.class}" for method (String param1, String param2))
     * @param parameters array of Object. The actual value of the parameters in the method
     *                   (eg: "new Object[]{string1, string2}" for method (string1, string2)
     */
    public static int invokeStaticMethodInt(String moduleClass, String methodName,
                                               Class<?>[] parameterTypes, Object[] parameters) {
        int ret = Integer.MIN_VALUE;
        try {
            Class cls = Class.forName(moduleClass);
            Method m = cls.getDeclaredMethod(methodName, parameterTypes);
            Object r = m.invoke(cls, parameters);
            if (r instanceof Integer)
                ret = ((Integer)r).intValue();
        } catch (Exception e) {
            CoreErrors.InternalException err = new CoreErrors.InternalException("Class of method not found: " + e.getMessage());
            err.e = e;
            notifyErrorListener(err);
            UtilLog.e(Config.TAG_CORE, "Class of method not found: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Invoke a static String method of the given class
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     */
    public static String invokeStaticMethodString(String moduleClass, String methodName) {
        return invokeStaticMethodString(moduleClass, methodName, new Class[0], new Object[]{});
    }
    /**
     * Invoke a static String method of the given class with parameters
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     * @param parameterTypes array of Class. The classes of the parameters in the method
     *                       (eg: "new Class[]{String.class, String.class}" for method (String param1, String param2))
     * @param parameters array of Object. The actual value of the parameters in the method
     *                   (eg: "new Object[]{string1, string2}" for method (string1, string2)
     */
    public static String invokeStaticMethodString(String moduleClass, String methodName,
                                               Class<?>[] parameterTypes, Object[] parameters) {
        String ret = null;
        try {
            Class cls = Class.forName(moduleClass);
            Method m = cls.getDeclaredMethod(methodName, parameterTypes);
            Object r = m.invoke(cls, parameters);
            if (r instanceof String)
                ret = (String)r;
        } catch (Exception e) {
            CoreErrors.InternalException err = new CoreErrors.InternalException("Class of method not found: " + e.getMessage());
            err.e = e;
            notifyErrorListener(err);
            UtilLog.e(Config.TAG_CORE, "Class of method not found: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Invoke a static void method of the given class
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     */
    public static void invokeStaticMethodVoid(String moduleClass, String methodName) {
        invokeStaticMethodVoid(moduleClass, methodName, new Class[0], new Object[]{});
    }
    /**
     * Invoke a static void method of the given class with parameters
     *
     * @param moduleClass String of class name of the module class
     * @param methodName String of the method name of the class
     * @param parameterTypes array of Class. The classes of the parameters in the method
     *                       (eg: "new Class[]{String.class, String.class}" for method (String param1, String param2))
     * @param parameters array of Object. The actual value of the parameters in the method
     *                   (eg: "new Object[]{string1, string2}" for method (string1, string2)
     */
    public static void invokeStaticMethodVoid(String moduleClass, String methodName,
                                            Class<?>[] parameterTypes, Object[] parameters) {
        try {
            Class cls = Class.forName(moduleClass);
            Method m = cls.getDeclaredMethod(methodName, parameterTypes);
            m.invoke(cls, parameters);
        } catch (Exception e) {
            CoreErrors.InternalException err = new CoreErrors.InternalException("Class of method not found: " + e.getMessage());
            err.e = e;
            notifyErrorListener(err);
            UtilLog.e(Config.TAG_CORE, "Class of method not found: " + e.getMessage());
        }
    }

    /**
     * Test is app is in application
     *
     * @return true, if is in application
     */
    public static boolean isInApplication() {
        return isStarted & isForeground;
    }

    /**
     * Checks if is initialization successful.
     *
     * @return true, if is initialization successful
     */
    public static boolean isInitSuccessfull() {
        return bInitSuccessfull;
    }

    /**
     * Checks if is the common strings loaded
     *
     * @return true, if is the common strings loaded
     */
    public static boolean isNUStringsLoaded() {
        return LocalizedStringManager.getLocalizedString("OK_BUTTON", null) != null;
    }

    /**
     * Check to see if SDK is in test mode
     *
     * @return true, if is in test mode
     */
    public static boolean isTestMode() {
        return !bLiveGame;
    }

    /**
     * Make an Init request to the InitUrl and parse the response.
     *
     */
    private static NuError makeInitCall(Activity activity, String versiongame, String carrierId, int platformId ) {
        NuError err = null;

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        WebConnection connection = new WebConnection();
        connection.addHeader(Config.USER_AGENT, getUserAgent());
        connection.enableEncryption(true);
        connection.setEncryptionKey(UNITE_INIT_KEY);

        HashMap<String, String> sendData = new HashMap<String, String>();
        sendData.put("type", "UNITE.INIT");
        sendData.put("values[game_id]", nGameId + "");
        sendData.put("values[os_name]", Utils.getOSCodename());
        sendData.put("values[os_ver]", Utils.getOSVersion());
        sendData.put("values[resolution]", width + "x" + height);
        sendData.put("values[carrier_id]", carrierId);
        sendData.put("values[platform_id]", nPlatformId + "");
        sendData.put("values[lang]", Utils.getLocale());
        sendData.put("values[model]", Utils.getModel());
        sendData.put("values[app_ver]", versiongame); // version of the actual game
        sendData.put("values[manufacturer]", Utils.getManufacturer());
        sendData.put("values[unite_ver]", getVersion()); // version of unite_sdk
        sendData.put("values[udid]", Utils.getUDID(activity));
        sendData.put("values[legacy_udid]", Utils.getUDID(activity));

        String[] keys = sendData.keySet().toArray(new String[sendData.keySet().size()]);
        String[] values = sendData.values().toArray(new String[sendData.values().size()]);

        boolean done = false;

        while (!done) {
            if (Utils.isNetworkAvailable(activity)) {
                connection.sendRequest(Servers.getServerUrl(SDRKEYS.REGISTER), keys, values);
                connection.waitForServerResponse();
                Cookie cookie = connection.getCookie(Config.SESSION_ID_NAME+"_"+nGameId);
                if (cookie != null) setSessionId(cookie.getValue());
                done = connection.getError() == -1;
            }
            if (!done) {
                // check > 0 because the user may not want to report NetworkUnavailable error at all
                netFailCount++;
                if (configInfo.netFailCountToReport > 0 && netFailCount >= configInfo.netFailCountToReport) {
                    String msg = "Making initital connect in NuCore. " +
                            "Number of attempts to connect = " + netFailCount;
                    NuError nuerr = new CoreErrors.NetworkUnavailable(msg);
                    connection.stopConnection();
                    return nuerr;
                } else {
                    // sleep and retry
                    try { Thread.sleep(1000);	}
                    catch (InterruptedException e) { }
                }
            }
        }

        connection.stopConnection();

        bInitSuccessfull = strSessionId != null;
        if (userListener != null && m_Handler != null)
            m_Handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bInitSuccessfull)
                        userListener.onNotify(new CoreEvents.CoreInitSuccess());
                    else
                        notifyErrorListener(new CoreErrors.Initialize("Core Failed to Retrieve Session ID"));
                }
            });
        return err;
    }

    /**
     * Notify the registered listener if an error has occurred.
     *
     * @param err Any Error that has occurred.
     */
    public static void notifyErrorListener(NuError err){
        synchronized (userListenerLock) {
            if (userListener != null && err != null) {
                try {
                    userListener.onError(err);
                } catch (Exception e) {
                    e.printStackTrace();
                    UtilLog.print(UtilLog.eOutTarget.LogAndFile, Log.ERROR, Config.TAG_CONNECTION,
                            "Exception in user code in nuCore userListner. " + e.toString() + "\n");
                }
            }
        }
    }

    /**
     * Notify core that the Activity onCreate has been invoked.
     * Use this method to log the Activity events.
     *
     * @param activity the activity that invoked this.
     */
    public static void onCreate(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onCreate");
        isStarted = true;
    }
    /**
     * Notify core that the Activity onDestroy has been invoked.
     * Stops the AdBar and alert windows and clears the core state.
     * Use this method to log the Activity events.
     *
     * @param activity the activity that invoked this.
     */
    public static void onDestroy(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onDestroy");

        AdBar.stop();
        AlertWindow.stopAll();

        reset();
    }

    /**
     * Notify core that the Activity onPause has been invoked.
     * Use this method to pause the banner bar.
     * Use this method to log the Activity events.
     *
     * @param activity the activity that invoked this.
     */
    public static void onPause(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onPause");

        // AdBar
        AdBar.pauseAdvert(true);
    }

    /**
     * Notify core that the Activity onRestart has been invoked.
     * Use this method to log the Activity events.
     *
     * @param activity the activity that invoked this.
     */
    public static void onRestart(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onRestart");
    }

    /**
     * Notify core that the Activity onResume has been invoked.
     * Use this method to reload the banner bar and resume the interstitials.
     * Use this method to log the Activity events.
     *
     * @param activity the activity that invoked this.
     * @param layout The layout of the application(It will be an instance of RelativeLayout)
     */
    public static void onResume(Activity activity, RelativeLayout layout) {
        UtilLog.d(Config.TAG_CORE, "onResume");

        if (bSendPushClickEvent || (activity != null && activity.getIntent() != null
                && activity.getIntent().hasExtra("onClick"))) {
            bSendPushClickEvent = false;
            activity.getIntent().removeExtra("onClick");
            new Thread("PUSH.CLICK") {
                @Override
                public void run() {
                    while (!isInitSuccessfull()) {
                        try { Thread.sleep(1000); } catch (Exception e) { }
                    }
                    sendPushClickEventRequest();
                    isForeground = true;
                    pushCallback();
                }
            }.start();
        }
        else
            isForeground = true;

        if(layout != null)
            AdBar.reload(layout);

        AdInterstitials.onResume();
    }

    /**
     * Notify core that the Activity onStart has been invoked.
     * Use this method to log the Activity events
     *
     * @param activity the activity that invoked this
     */
    public static void onStart(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onStart");
    }

    /**
     * Notify core that the Activity onStop has been invoked.
     * Use this method to log the Activity events
     *
     * @param activity the activity that invoked this.
     */
    public static void onStop(Activity activity) {
        UtilLog.d(Config.TAG_CORE, "onStop");
        isForeground = false;
    }

    /**
     * Parse the response from the SDR.
     * Populate the map with all the services and their URL.
     *
     * @param response	The String response from the SDR server
     * @return false when the response could not be read (the error is reported)
     */
    private static boolean parseResponseFromSDR(String response){
        try {
            JSONObject sdr = new JSONObject(response);
            nGameId = sdr.getInt(SDRKEYS.GAMEID);
            sAdMobID = sdr.getString(SDRKEYS.ADMOBID);
            bLiveGame = sdr.getInt(SDRKEYS.LIVEGAME) == 1;

            JSONArray arr = sdr.getJSONArray(SDRKEYS.SERVICES);
            for (int i=0; i<arr.length(); i++){
                JSONObject serviceObj = arr.getJSONObject(i);
                String serviceType = serviceObj.getString(SDRKEYS.SERVICE_TYPE);
                String serviceUrl = serviceObj.getString(SDRKEYS.SERVICE_URL);
                Servers.setServerUrl(serviceType, serviceUrl);
            }

            UtilLog.d("test", "test");
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            notifyErrorListener(new CoreErrors.Initialize("Unreadable service redirector response: " + e.getMessage()));
            return false;
        }

    }

    protected static void pushCallback() {
        if (m_npnCB != null) m_npnCB.invoke();
    }

    /**
     * Register a listener to the core
     *
     * @param listener A listener to check for errors.
     */
    public static void registerListener(NuListener listener)
    {
        synchronized (userListenerLock) {
            userListener = listener;
        }
    }

    private static void reset() {
        bInitSuccessfull = false;
        strSessionId = null;

        nGameId = -1;
        nPlatformId = -1;
        strGameKey = null;

        strUserAgent = null;
        isStarted = false;
        isForeground = false;
        bSendPushClickEvent = false;
    }

    public static void sendPushClickEvent() {
        bSendPushClickEvent = true;
    }

    public static void sendPushClickEventRequest() {
        WebConnection wc = new WebConnection();
        wc.addUniteInitHeader();
        wc.enableEncryption(true);
        wc.setEncryptionKey(getGameKey());

        String url = Servers.getServerUrl(NuCore.SDRKEYS.REGISTER);
        String query = String.format("?type=%s&campaign_id=%s&state=%s",
                "PUSH.CLICK", AbstractC2DMPushNotificationReceiver.getCampaignId(),
                isInApplication() ? "in" : "out");
        wc.sendRequest(url + query);
        wc.waitForServerResponse();
    }

    public static void setPushCallback(NuCallBack cb) {
        m_npnCB = cb;
    }

    private static void setSessionId(String id) {
        strSessionId = id;
    }

    ////////////////////////////////////////////////////
    class Save {
        public static final String FILENAME = "unite.ini";

        public class Key {
            public static final String SESSION_ID = "session_id";
        }
    }

    public static String getAdMobID() {
        return sAdMobID;
    }

}
