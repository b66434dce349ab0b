/*
 * Holds the SDK's shared constants: request parameter names, the session cookie prefix, a header
 * name, a timeout value, log tags and update-response keys. It also defines two enums that tie a
 * numeric id to a store market or an SDK module. Each enum builds a reverse lookup map in its
 * static initializer, so get(int) turns a wire id back into a constant.
 */
package com.zenlelor.nusdk.core;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Config {

    public static final String SERVER_EVENT_TEXT = "event";
    public static final String SERVER_SESSIONID_TEXT = "sessionid";
    public static final String SERVER_CURRENT_AD_TEXT = "ca";
    public static final String SERVER_ADID_TEXT = "adid";

    /**
     * Used as a prefix: the session cookie name is this value plus "_" and the game id, so game id
     * 42 gives "UNITE_SESSID_42".
     */
    public static final String SESSION_ID_NAME = "UNITE_SESSID";
    public static final String CMD_CRC = "crc";
    public static final String USER_AGENT = "User-Agent";

    public static final int CONNECTION_DEFAULT_TIMEOUT = 20 * 1000;

    /**
     * Ids are not contiguous (1 and 2 are unused), and only Google and Amazon carry a rating URL
     * prefix. For the others getUrlForRating() returns null, so callers must check before building
     * a link.
     */
    public static enum eMarket {
        Unknown         (0, null),
        Google          (3, "market://details?id="),
        Amazon          (4, "http://www.amazon.com/gp/mas/dl/android?p="),
        Tmobile         (5, null),
        Vcast           (6, null),
        Nook            (7, null);

        private final int id;
        /**
         * Set only by the constructor; no setter exists.
         */
        private String urlForRating;

        private static final Map<Integer, eMarket> map = new HashMap<Integer, eMarket>();
        static {
            for (eMarket enumVal : EnumSet.allOf(eMarket.class))
                map.put(enumVal.getId(), enumVal);
        }

        eMarket(int id, String urlForRating) {
            this.id = id;
            this.urlForRating = urlForRating;
        }
        /**
         * Returns null for an id with no constant, for example get(1) or get(2), rather than
         * falling back to Unknown.
         */
        public static eMarket get(int id) { return map.get(id); }

        public int getId() { return id; }
        public String getUrlForRating() { return urlForRating; }
    };

    /**
     * Ids run 0 to 10 with no gaps. Invalid uses the one-argument constructor, so its getName()
     * returns null.
     */
    public enum eNuModule {
        Invalid             (0),
        Core                (1, "Core"),
        AdBar               (2, "AdBar"),
        AlertWindow         (3, "AlertWindow"),
        LiveTuning          (4, "LiveTuning"),
        MarketRating                (5, "MarketRating"),
        PushNotification    (6, "PushNotification"),
        ServerEvents             (7, "ServerEvents"),
        AdInterstitials             (8, "AdInsterstitials"),
        LocalizedString             (9, "LocalizedString"),
        WebShop                     (10, "WebShop");

        private final int id;
        private String name = null;

        private static final Map<Integer, eNuModule> map = new HashMap<Integer, eNuModule>();
        static {
            for (eNuModule enumVal : EnumSet.allOf(eNuModule.class))
                map.put(enumVal.getId(), enumVal);
        }

        eNuModule(int id) {
            this.id = id;
        }
        /**
         * Chains to the id-only constructor, then sets the display name.
         */
        eNuModule(int id, String name) {
            this(id);
            this.name = name;
        }
        /**
         * Returns null for any id outside 0 to 10.
         */
        public static eNuModule get(int id) { return map.get(id); }


        public int getId() { return id; }
        public String getName() { return name; }
    };

    ////////////////////////////// Logs TAG //////////////////////////////
    public static final String TAG_CORE = "NUCORE";
    public static final String TAG_CRYPTO = "CRYPTO_DEBUG";
    public static final String TAG_XML = "XML_DEBUG";
    public static final String TAG_CONNECTION = "CONNECTION_DEBUG";
    public static final String TAG_DEBUG = "NAMCO_DEBUG";
    public static final String TAG_INSTALLER = "INSTALLER_DEBUG";
    public static final String TAG_EVENTS = "EVENTS_DEBUG";
    public static final String TAG_NLT = "NLT_DEBUG";
    public static final String TAG_NPN = "NPN_DEBUG";
    public static final String TAG_NAB = "NAB_DEBUG";
    public static final String TAG_NAW = "NAW_DEBUG";

    public static final String TAG_MARKET = "MARKET_RATING";

    ////////////////////////////// UPDATE RESPONSE ITEMS ///////////////////////////////
    public static final String UPD_FILE = "file";
    public static final String UPD_SIZE = "size";
    public static final String UPD_UNZIP= "unzip";
}
