/*
 * Queues analytics events from app threads, sends them one at a time on a daemon service thread
 * over a shared WebConnection, and saves unsent events to a local database. The public send
 * methods turn a name plus a string or a map into a UniteEvent on a concurrent queue. The service
 * thread wakes after each backoff sleep, moves one event into m_pCurrentEvent, sends it and
 * adjusts the backoff from the returned error code. init must run first: it stores the activity,
 * reloads saved events through SQLDBManager, creates the connection and starts the thread.
 * saveQueue writes the held event and the queue to the database, and loadQueue reads them back and
 * turns sending on again.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.net.Uri;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.Utils;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.net.WebConnection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

class UniteEventManager
{
    private static final String EVENT_SERVER_URL = "http://10.10.10.169/unite/index.php/";
    private static final String EVENT_SERVER_URL_APPEND = "api/RegisterEvent";
    private static final String EVENT_SERVER_URL_FULL = EVENT_SERVER_URL + EVENT_SERVER_URL_APPEND;
    /**
     * Prefix added by sendUniteEvent, so a name "LEVEL" is queued as "UNITE.LEVEL".
     */
    private static final String UNITE_EVENT = "UNITE.";
    /**
     * Type tags select which Values layout an event has; saveQueue stores them as the strings "0"
     * and "1".
     */
    public static final int DICTIONARY_EVENT = 0;
    public static final int STRING_EVENT = 1;
    /**
     * Filled by processHeaders from a Set-Cookie response header; null until a dictionary send
     * gets such a header.
     */
    private static String strSession = null;
    /**
     * Created once, by the first init call, and used only by the service thread's sends.
     */
    private static WebConnection httpWebConn = null;


    private static Activity activity = null;

    private static long BACKOFF_INCREMENT_EVENT = 5 * 1000; // 5 Seconds.
    /**
     * Sleep time between send attempts in milliseconds; the service thread raises it on errors and
     * cuts it on code -1.
     */
    private static long m_lBackoff = BACKOFF_INCREMENT_EVENT;

    // Shared by the app's threads and the service thread.
    private static Queue<UniteEvent> m_pEventQueue = new ConcurrentLinkedQueue<UniteEvent>();
    /**
     * Gate for the service thread: while true it makes one send attempt, otherwise it sleeps for
     * the backoff.
     */
    private static volatile boolean m_bTrySendingEvents = false;
    /**
     * The event being sent, kept here between retries so a failed event is retried before the
     * queue moves on.
     */
    private static volatile UniteEvent m_pCurrentEvent = null;

    /**
     * Values holds [name, value] for STRING_EVENT and [name, keys, values] for DICTIONARY_EVENT,
     * with keys and values as parallel String arrays of equal length.
     */
    private static class UniteEvent
    {
        private Object[] Values;
        public int Type;

        public UniteEvent(int iType, Object[] pValues)
        {
            Type = iType;
            Values = pValues;
        }

        /**
         * Dispatches on Type to the matching static send; a Type that is neither tag sends nothing
         * and returns 0.
         */
        private int sendEvent()
        {
            int iError = 0;

            if (Type == STRING_EVENT) iError = sendEvent((String)Values[0], (String)Values[1]);
            else if (Type == DICTIONARY_EVENT) iError = sendEvent((String)Values[0], (String[])Values[1], (String[])Values[2]);

            return iError;
        }

        /**
         * The event name goes in query parameter "a" and the value in "b", each URL-encoded.
         */
        private static int sendEvent(String strName, String strValue)
        {
            httpWebConn.addUniteInitHeader();

            httpWebConn.sendRequest(EVENT_SERVER_URL_FULL + "?a=" + Uri.encode(strName) + "&b=" + Uri.encode(strValue));
            // Blocks the service thread until the reply arrives, so only one request is in flight
            // on the shared connection at a time.
            httpWebConn.waitForServerResponse();

            return httpWebConn.getError();
        }

        private static int sendEvent(String strName, String[] pKeys, String[] pValues)
        {
            // The name goes as the event's "type", as UNITE.INIT and PUSH.CLICK do; the handshake
            // has no name and gives its own.
            if (strName.length() > 0)
            {
                // Arrays.copyOf makes new arrays, so the event's own arrays stay unchanged across
                // retries; e.g. keys {"score"}, values {"10"} and name "UNITE.LEVEL" give keys
                // {"score","type"} and values {"10","UNITE.LEVEL"}.
                pKeys = Arrays.copyOf(pKeys, pKeys.length + 1);
                pValues = Arrays.copyOf(pValues, pValues.length + 1);
                pKeys[pKeys.length - 1] = "type";
                pValues[pValues.length - 1] = strName;
            }
            // Encryption, key and protocol settings are set again on the shared connection before
            // every dictionary send.
            httpWebConn.enableEncryption(true);
            httpWebConn.setEncryptionKey(NuCore.getGameKey());
            httpWebConn.setProtocolProperties(NuCore.getGameId() + "");
            httpWebConn.addUniteInitHeader();
            String serverUrl = NuCore.Servers.getServerUrl(NuCore.getSdrKeyForModuleId(Config.eNuModule.ServerEvents));
            httpWebConn.sendRequest(serverUrl, pKeys, pValues);
            httpWebConn.waitForServerResponse();

            // Takes the session id from the response before the error code is returned.
            processHeaders(httpWebConn.getResponseHeaders());

            return httpWebConn.getError();
        }
    }

    /**
     * A map is flattened into parallel key and value arrays in its iteration order, so later
     * changes to the caller's map do not reach the queued event. Callers in this class pass only
     * the two type tags.
     */
    private static void enqueueEvent(int iType, String strName, Object pValues)
    {
        UniteEvent pEvent = null;

        if (iType == STRING_EVENT)
        {
            Object pObj[] = {strName, (String)pValues};
            pEvent = new UniteEvent(STRING_EVENT, pObj);
        }
        else if (iType == DICTIONARY_EVENT)
        {
            Map<String, String> pMap = (Map<String, String>)pValues;
            Set pKeys = pMap.keySet();

            int iIndex = 0;
            Iterator pIterator = pKeys.iterator();

            String[] strKeys = new String[pKeys.size()];
            String[] strValues = new String[pKeys.size()];

            // The index and the iterator move together, bounded by the key set's size, so each
            // array slot gets one key and its value.
            while (iIndex < pKeys.size())
            {
                String strKey = (String)pIterator.next();
                String strValue = pMap.get(strKey);

                strKeys[iIndex] = strKey;
                strValues[iIndex] = strValue;

                iIndex++;
            }

            Object[] pObj = {strName, strKeys, strValues};
            pEvent = new UniteEvent(DICTIONARY_EVENT, pObj);

        }

        m_pEventQueue.add(pEvent);
    }

    public static String getSessionId()
    {
        return strSession;
    }

    /**
     * A Thread can be started only once, so isAlive guards the start, and the connection is
     * created only on that first start. Each call still reloads saved events.
     */
    public static void init(Activity activity)
    {
        UniteEventManager.activity = activity;

        loadQueue();

        if (m_pUEMServiceThread.isAlive() == false)
        {
            httpWebConn = new WebConnection();

            m_pUEMServiceThread.setDaemon(true);
            m_pUEMServiceThread.start();
        }
    }

    /**
     * Uses the activity stored by init to open the database, then sets the flag so the service
     * thread tries a send on its next pass without sleeping first.
     */
    public static void loadQueue()
    {
        SQLDBManager.createOrOpenDB(activity);
        SQLDBManager.enqueueUniteEvents();

        m_bTrySendingEvents = true;
    }

    /**
     * Header names are compared in lower case, and only the first Set-Cookie value is read. For
     * "UNITE_SESSID=abc; path=/" the stored session is the text between the prefix and the first
     * semicolon, "=abc"; a value without that prefix or a semicolon is stored whole.
     */
    public static void processHeaders(Map<String, List<String>> pHeaders)
    {
        Iterator<String> pKeys = pHeaders.keySet().iterator();

        while(pKeys.hasNext())
        {
            String currentKey = pKeys.next();
            UtilLog.d("EVENTS_DEBUG", currentKey + "\t\t\t" + " -> " + pHeaders.get(currentKey));
            String strCurrent = currentKey.toLowerCase();

            if (strCurrent.equals("set-cookie") == true)
            {
                strSession = pHeaders.get(currentKey).get(0);

                // startsWith ensures the semicolon comes after the prefix, so the substring bounds
                // are always in order.
                if (strSession.startsWith("UNITE_SESSID") == true && strSession.contains(";") == true && strSession.length() > "UNITE_SESSID".length())
                {
                    strSession = strSession.substring("UNITE_SESSID".length(), strSession.indexOf(";"));
                }

                UtilLog.d("EVENTS_DEBUG", "Session: " + strSession);
            }
        }
    }

    /**
     * Clears the flag first so the service thread skips sending on its next pass. Then each event
     * becomes one row: its name, its type digit, and either the plain value or the JSON text of
     * its map.
     */
    public static void saveQueue()
    {
        m_bTrySendingEvents = false;

        // When the app saves, the event held for a retry (older than the queue) is saved first;
        // the service thread's own save keeps it for its retry.
        UniteEvent pEvent = null;
        if (Thread.currentThread() != m_pUEMServiceThread)
        {
            pEvent = m_pCurrentEvent;
            m_pCurrentEvent = null;
        }
        if (pEvent == null) pEvent = m_pEventQueue.poll();

        while (pEvent != null)
        {
            String name = (String)pEvent.Values[0];
            String type = Integer.toString(pEvent.Type);
            String value = null;

            if (pEvent.Type == STRING_EVENT)
            {
                value = (String)pEvent.Values[1];
            }
            else if (pEvent.Type == DICTIONARY_EVENT)
            {
                Map<String, String> values = new HashMap<String, String>();

                String[] keys = (String[])pEvent.Values[1];
                String[] vals = (String[])pEvent.Values[2];

                // Rebuilds a map from the parallel arrays; e.g. keys {"a","b"} and values
                // {"1","2"} become the JSON object with a=1 and b=2, in HashMap order.
                for (int iIndex = 0; iIndex < keys.length; iIndex++)
                {
                    values.put(keys[iIndex], vals[iIndex]);
                }

                JSONObject pJSONValue = new JSONObject(values);
                value = pJSONValue.toString();
            }

            SQLDBManager.insertUniteEvent(name, type, value);
            pEvent = m_pEventQueue.poll();
        }
    }

    /**
     * "SaveEvents" and "LoadEvents" are reserved names that run saveQueue or loadQueue instead of
     * queuing an event; an empty name is queued like any other.
     */
    public static void sendCustomEvent(String strName, String strValue)
    {
        if (strName.equals("SaveEvents"))
        {
            saveQueue();
        }
        else if (strName.equals("LoadEvents"))
        {
            loadQueue();
        }
        else
        {
            enqueueEvent(STRING_EVENT, strName, strValue);
        }
    }

    public static void sendCustomEvent(String strName, Map<String, String> pValues)
    {
        if (strName.equals("SaveEvents"))
        {
            saveQueue();
        }
        else if (strName.equals("LoadEvents"))
        {
            loadQueue();
        }
        else
        {
            enqueueEvent(DICTIONARY_EVENT, strName, pValues);
        }
    }

    public static void sendUniteEvent(String strName, String strValue)
    {
        enqueueEvent(STRING_EVENT, UNITE_EVENT + strName, strValue);
    }

    /**
     * Same as the string form but queues a map of fields under the prefixed name.
     */
    public static void sendUniteEvent(String strName, Map<String, String> pValues)
    {
        enqueueEvent(DICTIONARY_EVENT, UNITE_EVENT + strName, pValues);
    }

    /**
     * Builds the init event with "type" already in the map and passes an empty name, so the
     * dictionary send adds no second "type" key.
     */
    public void handshake()
    {
        HashMap<String, String> pValues = new HashMap<String, String>();

        pValues.put("type", "UNITE.INIT");
        pValues.put("values[game_id]", "");
        pValues.put("values[os_name]", "");
        pValues.put("values[os_ver]", Utils.getOSVersion());
        pValues.put("values[resolution]", "");
        pValues.put("values[carrier_id]", "Amazon");
        pValues.put("values[platform_id]", "");
        pValues.put("values[lang]", Utils.getLocale());
        pValues.put("values[model]", "android");
        pValues.put("values[app_ver]", "");
        pValues.put("values[manufacturer]", Utils.getManufacturer());
        pValues.put("values[unite_ver]", "2.0");
        pValues.put("values[udid]", Utils.getUDID(activity));

        sendCustomEvent("", pValues);
    }

    /**
     * Each pass either makes one send attempt or sleeps once for the backoff, so at most one event
     * goes out per backoff interval.
     */
    private static final Thread m_pUEMServiceThread = new Thread("UniteEventManager-ServiceThread")
    {
        @Override
        public void run()
        {
            while(true)
            {
                if (m_bTrySendingEvents == true)
                {
                    // A new event is taken only when none is held, so a failing event stops the
                    // queue until it is dropped or saved.
                    if (m_pEventQueue.peek() != null && m_pCurrentEvent == null) m_pCurrentEvent = m_pEventQueue.poll();
                    // Read once: the app's saveQueue may take the held event meanwhile.
                    UniteEvent pEvent = m_pCurrentEvent;

                    if (pEvent != null)
                    {
                        int iError = pEvent.sendEvent();

                        // On error code -1 the current event is dropped and the backoff shortened;
                        // otherwise the event is kept for a retry and the backoff grows.
                        if (iError == -1)
                        {
                            // With BACKOFF_INCREMENT_EVENT at 5000, the next sleep becomes 2500
                            // ms.
                            m_lBackoff = BACKOFF_INCREMENT_EVENT / 2;

                            m_pCurrentEvent = null;
                        }
                        else
                        {
                            // Starting from 5000, each such error adds 5000; after seven of them
                            // the backoff is 40000, above the 35000 limit, and the queue is saved
                            // to the database.
                            m_lBackoff += BACKOFF_INCREMENT_EVENT;

                            if (m_lBackoff > (7 * BACKOFF_INCREMENT_EVENT))
                            {
                                saveQueue();
                            }
                        }
                    }

                    // Clearing the flag makes the next pass sleep for the backoff before trying
                    // again.
                    m_bTrySendingEvents = false;
                }
                else
                {
                    try
                    {
                        // If interrupted, the flag is not set, and the loop simply sleeps again on
                        // its next pass.
                        Thread.sleep(m_lBackoff);
                        m_bTrySendingEvents = true;
                    }
                    // We were interrupted
                    catch (InterruptedException e) {}
                }
            }
        }
    };

}
