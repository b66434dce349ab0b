/*
 * Runs HTTP requests on a worker thread that steps through numbered states, one request at a time
 * per instance. A caller picks a mode (plain GET or form POST, multipart upload, download into an
 * OutputStream, or a stream download that only reaches the listener), then sendRequest sets
 * STARTING and starts the thread on first use. The run loop calls startingConnection,
 * openingConnection and receiveResponse in turn, then returns to IDLE, where the next sendRequest
 * is accepted. Caller and worker share plain fields, and only the status, pause and cancel flags
 * are volatile. Results are read back through getResponseBody, getResponseHeaders, getLastCrc,
 * getError, the optional callback or waitForServerResponse.
 */
package com.zenlelor.util.net;

import android.os.SystemClock;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.nusdk.core.CoreErrors;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.nusdk.core.NuError;
import com.zenlelor.util.log.UtilLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * Each instance is one worker thread, started only once and reused for later requests. Once
 * killed, its loop ends and the status never returns to IDLE, so sendRequest refuses all further
 * requests.
 */
public class WebConnection extends Thread {
    /**
     * Static, so every instance writes the same map and the last plain request to finish decides
     * what getResponseHeaders returns. Keys are lowercased header names, and values keep arrival
     * order.
     */
    private static HashMap<String, List<String>> responseHeaders;
    private static final String SERVER_GID_TEXT = "g";
    private static final String SERVER_SIG_TEXT = "sig";
    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int CONNECTION_TIMEOUT = 60000;
    private static final int PROTOCOL_VERSION = 4;
    private static final String SERVER_PROTOCOL_TEXT = "p";
    private static final String SERVER_IV_TEXT = "i";
    private static final String SERVER_ENC_TEXT = "v";
    /**
     * The numeric order of these states matters: run advances by adding 1 modulo
     * _KILLED_CONNECTION. The same values are stored in nError to record the state where a request
     * failed.
     */
    public static final int _NOT_STARTED = -1;
    public static final int _IDLE_CONNECTION = 0;
    public static final int _STARTING = 1;
    public static final int _OPENING_CONNECTION = 2;
    public static final int _RECEIVING_RESPONSE = 3;
    public static final int _CHECK_SERVER_ERROR = 4;
    public static final int _RESET_CONNECTION = 5;
    public static final int _KILLED_CONNECTION = 6;

    public static interface WebConnectionCallBack {
        void connectionComplete(int error);
    }

    /**
     * Offset passed to getIVWithOffset when the IV is written into the p/i/v parameters.
     */
    private static final int PROTOCOL_OFFSET = 0;
    private static final String COOKIE_GAME_ID = "gid";
    /**
     * Static counter used only to number thread names: WebConnection-0, WebConnection-1, and so
     * on.
     */
    private static int nConnectionThreadCounter = 0;
    /**
     * Set by the caller thread and read by the worker before each step and between download
     * chunks, hence volatile.
     */
    private volatile boolean bCancelConnection = false;
    private boolean bUploadFile = false;
    private boolean bDownloadFile = false;
    private boolean bDownloadStream = false;
    private String strServerURL = "";
    private String strResponseBody = "";
    private HttpParams httpParams = null;
    private DefaultHttpClient httpClient = null;
    private HttpResponse httpResponse = null;
    private HttpPost httpPost = null;
    private HttpGet httpGet = null;
    private List<NameValuePair> nameValuePairs = null;
    private UrlEncodedFormEntity httpEntity = null;
    private InputStreamBody uploadStreamBody = null;
    private MultipartEntity mpUploadEntity = null;
    private OutputStream downloadStream = null;
    private long lTotalDownloadSize = 0;
    /**
     * Volatile because callers poll it through getStatus and waitForServerResponse while the
     * worker changes it.
     */
    private volatile int nStatus = -1;
    /**
     * -1 means no error; any other value is the state code where the request failed.
     * startingConnection clears it back to -1 for each request.
     */
    private int nError = -1;
    private String strError = "No error.";
    private boolean isEncryptionEnable = false;
    private CrypterSession crypter = null;
    private String crypterKey = null;
    private String strGameID = null;
    /**
     * These headers survive resetConnection and are copied onto every later request until
     * removeAllHeaders clears them.
     */
    private List<Header> httpHeaderList = null;
    /**
     * Covers the bytes of the latest download only; the downloadFile overloads reset it, and
     * uploads and plain requests leave it untouched.
     */
    private CRC32 lastDownloadCRC = null;
    private WebConnectionListener connectionListener = null;
    private WebConnectionCallBack m_resultCB = null;

    // Variables from connection sending actions
    private String[] m_keys = null;
    /**
     * POST parameters paired by index; the arrays count as a POST only when both have the same
     * non-zero length.
     */
    private String[] m_values = null;
    /**
     * While true, the worker sleeps in 10 ms steps before its next state step. A download read
     * loop already running does not check this flag.
     */
    private volatile boolean bPaused = false;

    /**
     * Builds the HTTP client and sets the status to IDLE; the thread itself starts on the first
     * sendRequest.
     */
    public WebConnection() {
        init();
    }

    private void checkServerErrors() {
    }

    // Builds the request: encrypted query in the URL, or POST parameters when keys/values are given
    private void constructServerURL() {
        // No usable key/value arrays means a GET: with encryption, only the query string in the
        // URL is encrypted; without it, the URL is left as given.
        if ((m_keys == null) || (m_keys.length == 0) || (m_keys.length != m_values.length)) {
            if (isEncryptionEnable) {
                String strQueryText = "";
                String strEncryptedQueryText = "";
                // A '?' after position 0 marks a query. For "host/api?a=1&b=2", the plaintext
                // becomes "a=1&b=2&sig=" plus the hash of "a=1&b=2", and it is encrypted with the
                // key bytes and hex-encoded. With no '?', v stays empty.
                if (strServerURL.indexOf('?') > 0) {
                    strQueryText = strServerURL.substring(strServerURL.indexOf('?') + 1);

                    byte[] encryptedbytes = crypter.encrypt(crypterKey.getBytes(), (strQueryText + "&" + SERVER_SIG_TEXT + "=" + CrypterSession.getHash(strQueryText)).getBytes());
                    strEncryptedQueryText = CrypterSession.byteToHex(encryptedbytes);
                }

                // The URL is cut back to just after '?', so the readable query never goes out;
                // only p=4, i=<IV hex>, v=<ciphertext hex> and gid=<game id> follow.
                if (strServerURL.indexOf('?') > 0)
                    strServerURL = strServerURL.substring(0, strServerURL.indexOf('?') + 1);
                else
                    strServerURL += "?";

                strServerURL += SERVER_PROTOCOL_TEXT + "=" + PROTOCOL_VERSION + "&" +
                        SERVER_IV_TEXT + "=" + CrypterSession.byteToHex(crypter.getIVWithOffset(PROTOCOL_OFFSET)) + "&" +
                        SERVER_ENC_TEXT + "=" + strEncryptedQueryText + "&" + COOKIE_GAME_ID + "=" + NuCore.getGameId();

                // A looser scheme test than the one in sendRequest, which has already prefixed the
                // URL.
                if (!strServerURL.contains("http"))
                    strServerURL = "http://" + strServerURL;
            }
        } else {
            if (isEncryptionEnable) {
                String strQueryText = "";
                String strEncryptedQueryText = "";
                // Each pair is appended as "&key=value" without URL encoding, so keys {a,b} and
                // values {1,2} give "&a=1&b=2". Unlike the GET path, no sig is added.
                for (int i = 0; i < m_keys.length; i++) {
                    strQueryText += "&" + m_keys[i] + "=" + m_values[i];
                }

                byte[] encryptedbytes = crypter.encrypt(crypterKey.getBytes(), strQueryText.getBytes());
                strEncryptedQueryText = CrypterSession.byteToHex(encryptedbytes);

                // Only these five form fields are sent; the plain keys and values travel inside v
                // alone. g carries the value from setProtocolProperties and is "null" if that was
                // never called.
                nameValuePairs.add(new BasicNameValuePair(SERVER_PROTOCOL_TEXT, "" + PROTOCOL_VERSION));
                nameValuePairs.add(new BasicNameValuePair(SERVER_IV_TEXT, "" + CrypterSession.byteToHex(crypter.getIVWithOffset(PROTOCOL_OFFSET))));
                nameValuePairs.add(new BasicNameValuePair(SERVER_GID_TEXT, "" + strGameID));
                nameValuePairs.add(new BasicNameValuePair(SERVER_ENC_TEXT, "" + strEncryptedQueryText));
                nameValuePairs.add(new BasicNameValuePair(COOKIE_GAME_ID, "" + NuCore.getGameId()));
            } else {
                // Plain pairs go out as given, and startingConnection later URL-encodes them into
                // the form entity.
                for (int i = 0; i < m_keys.length; i++) {
                    nameValuePairs.add(new BasicNameValuePair(m_keys[i], m_values[i]));
                }
            }
        }
    }

    /**
     * Builds a cookie but adds it to no store; the expiry is set only when expDate is not null.
     */
    public static Cookie createBasicClientCookie(String domain, String key, String value, String path, Date expDate) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setPath(path);
        cookie.setDomain(domain);
        if (expDate != null)
            cookie.setExpiryDate(expDate);

        return cookie;
    }

    @Override
    public void run() {
        boolean finishedProcess = false;
        // Created on the worker thread before any request, which constructServerURL depends on for
        // encryption.
        crypter = new CrypterSession();

        // The loop ends only at KILLED; after that the connection manager is shut down, so the
        // instance can't send again.
        while (nStatus != _KILLED_CONNECTION) {
            while (bPaused) {
                try { Thread.sleep(10); } catch (InterruptedException e) { }
            }

            // A cancel returns the request to IDLE before its next step. The error block below is
            // skipped, so neither the listener nor the callback hears about it. A download broken
            // off by cancel first advances one state, and the flag then resets it here.
            if (bCancelConnection)
                resetConnection();

            switch (nStatus) {
                // The worker loops back until sendRequest sets STARTING, sleeping between checks.
                case _IDLE_CONNECTION:
                    try { Thread.sleep(10); } catch (InterruptedException e) { }
                    continue;
                case _STARTING:
                    startingConnection();
                    break;
                case _OPENING_CONNECTION:
                    openingConnection();
                    break;
                case _RECEIVING_RESPONSE:
                    receiveResponse();
                    break;
                case _CHECK_SERVER_ERROR:
                    checkServerErrors();
                    break;
                // The next loop pass reaches IDLE directly; continue skips the advance and
                // callback below.
                case _RESET_CONNECTION:
                    resetConnection();
                    continue;
                // Loop condition now fails and the thread exits.
                case _KILLED_CONNECTION:
                    continue;
                default:
                    break;
            }

            // Any recorded error, or a kill, ends the request here. The listener gets the state
            // code where it failed, the request data is reset to idle (a kill stays, so the loop
            // ends), and the callback below receives that same code.
            if (!(nError == -1 && nStatus != _KILLED_CONNECTION)) {
                finishedProcess = true;
                if (connectionListener != null) {
                    connectionListener.onError(nError);
                }
                if (nStatus != _KILLED_CONNECTION)
                    resetConnection();
            } else {
                // Moves to the next state in order: STARTING (1) to OPENING_CONNECTION (2) to
                // RECEIVING_RESPONSE (3) to CHECK_SERVER_ERROR (4) to RESET_CONNECTION (5). Reaching
                // RESET finishes the request, and the RESET case then returns to idle through
                // resetConnection and skips this block.
                int nStatus_ = (nStatus + 1) % WebConnection._KILLED_CONNECTION;
                setStatus(nStatus_);
                // Example: CHECK_SERVER_ERROR (4) becomes (4+1)%6 = 5, so the request counts as
                // finished and the callback fires with nError -1.
                finishedProcess = (nStatus_ == WebConnection._RESET_CONNECTION);
            }

            // The callback runs on the worker thread. On success the status is still RESET at this
            // point, so a sendRequest made inside the callback is refused; on the error path the
            // status is already IDLE and it is accepted. After stopConnection the listener is
            // already null, and only the callback is called.
            if (finishedProcess && m_resultCB != null) {
                finishedProcess = false;
                m_resultCB.connectionComplete(nError);
            }
        }
        // Releases pooled connections; the client is never used again afterwards.
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Clears the per-request flags and builds the one client that every request of this instance
     * uses.
     */
    private void init() {
        bPaused = false;
        downloadStream = null;
        bCancelConnection = false;
        bUploadFile = false;
        bDownloadFile = false;
        bDownloadStream = false;
        strServerURL = "";

        httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "utf-8");
        // Request bodies are sent without waiting for a 100-continue reply.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);

        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Plain http on port 80 and https on port 443, with the browser-compatible hostname
        // verifier.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        ThreadSafeClientConnManager threadSafeConnectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        httpClient = new DefaultHttpClient(threadSafeConnectionManager, httpParams);

        // Request objects, form pairs and header list are created here; resetConnection later
        // replaces or clears them but never sets them to null.
        lastDownloadCRC = new CRC32();
        httpPost = new HttpPost();
        httpGet = new HttpGet();
        nameValuePairs = new ArrayList<NameValuePair>();
        httpHeaderList = new ArrayList<Header>();
        httpEntity = null;
        setStatus(WebConnection._IDLE_CONNECTION);
    }

    /**
     * Picks the request object: upload uses POST with the multipart entity; no form pairs (GETs
     * and both download modes, whose callers clear the pairs) uses GET; otherwise POST with the
     * URL-encoded entity. Headers are added to request objects that resetConnection replaces, so
     * they don't pile up across requests.
     */
    private void openingConnection() {
        try {
            if (bUploadFile) {
                httpPost.setURI(new URI(strServerURL));
                httpPost.setEntity(mpUploadEntity);
                for (Header rawHeader : httpHeaderList) {
                    httpPost.addHeader(rawHeader);
                }
            } else if (nameValuePairs.size() == 0) {
                httpGet.setURI(new URI(strServerURL));
                for (Header rawHeader : httpHeaderList) {
                    httpGet.addHeader(rawHeader);
                }
            } else {
                httpPost.setURI(new URI(strServerURL));
                httpPost.setEntity(httpEntity);
                for (Header rawHeader : httpHeaderList) {
                    httpPost.addHeader(rawHeader);
                }
            }
        } catch (URISyntaxException e) {
            // Records the failure at state 2; run then reports it and resets to IDLE.
            setError(_OPENING_CONNECTION);
            strError = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Executes the request chosen in openingConnection and consumes the response by mode. The HTTP
     * status code is never checked, so a 404 or 500 body is stored like any other. Any exception
     * records state 3.
     */
    private void receiveResponse() {
        try {
            // Upload replies are printed to standard output and discarded, so getResponseBody
            // stays empty after an upload.
            if (bUploadFile) {
                httpResponse = httpClient.execute(httpPost);
                HttpEntity entity = httpResponse.getEntity();
                StatusLine sl = httpResponse.getStatusLine();
                System.out.println("Upload status line: " + sl);
                if (entity != null) {
                    System.out.println("HttpEntity msg: " + EntityUtils.toString(entity));
                    entity.consumeContent();
                }
            } else if (bDownloadFile) {
                httpResponse = httpClient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    InputStream is = entity.getContent();
                    int len = 0;
                    // Reads in chunks of up to 1024 bytes; each chunk updates the CRC, is written
                    // and flushed, then goes to the listener with the total size given by the
                    // caller (-1 when unknown).
                    byte[] buffer = new byte[1024];
                    try {
                        while ((len = is.read(buffer)) != -1) {
                            if (bCancelConnection) {
                                break;
                            }
                            lastDownloadCRC.update(buffer, 0, len);
                            downloadStream.write(buffer, 0, len);
                            downloadStream.flush();
                            if (connectionListener != null)
                                connectionListener.onDownloadedData(this, buffer, len, lTotalDownloadSize);
                        }
                    } finally {
                        // The caller's OutputStream is closed here, also after a cancel or a
                        // failure. Cancelling stops the copy after the current read.
                        downloadStream.close();
                        entity.consumeContent();
                    }
                }
            } else if (bDownloadStream) {
                httpResponse = httpClient.execute(httpGet);
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    // Stream mode keeps no bytes: only the CRC and the listener see each chunk.
                    // The buffer is reused on the next read, so the listener must copy what it
                    // needs.
                    InputStream is = entity.getContent();
                    int len = 0;
                    byte[] buffer = new byte[1024];
                    try {
                        while ((len = is.read(buffer)) != -1) {
                            if (bCancelConnection) {
                                break;
                            }
                            lastDownloadCRC.update(buffer, 0, len);
                            if (connectionListener != null)
                                connectionListener.onDownloadedData(this, buffer, len, lTotalDownloadSize);
                        }
                    } finally {
                        entity.consumeContent();
                    }
                }
            } else {
                // Same GET/POST choice as in openingConnection: form pairs mean POST.
                if (nameValuePairs.size() == 0) {
                    httpResponse = httpClient.execute(httpGet);
                } else {
                    httpResponse = httpClient.execute(httpPost);
                }
                HttpEntity entity = httpResponse.getEntity();
                if (entity != null) {
                    strResponseBody = EntityUtils.toString(entity);
                    Header[] headers = httpResponse.getAllHeaders();
                    // A new map replaces the old one only when the response has a body; otherwise
                    // the previous request's headers remain.
                    responseHeaders = new HashMap<String, List<String>>();
                    for (int i = 0; i < headers.length; i++) {
                        if (responseHeaders.containsKey(headers[i].getName().toLowerCase())) {
                            responseHeaders.get(headers[i].getName().toLowerCase()).add(headers[i].getValue());
                        } else {
                            List<String> newList = new ArrayList<String>();
                            newList.add(headers[i].getValue());
                            responseHeaders.put(headers[i].getName().toLowerCase(), newList);
                            // Logged only when a header name first appears; repeated names are
                            // added to the list silently.
                            UtilLog.d("CONNECTION_DEBUG", "Received headers:\n" + headers[i].getName().toLowerCase());
                        }
                    }
                    entity.consumeContent();
                }
            }
            UtilLog.d("CONNECTION_DEBUG", "Received response body:\n" + strResponseBody);
        } catch (ClientProtocolException e) {
            strError = e.toString();
            setError(_RECEIVING_RESPONSE);
            e.printStackTrace();
        } catch (IOException e) {
            strError = e.toString();
            setError(_RECEIVING_RESPONSE);
            e.printStackTrace();
        } catch (Exception e) {
            strError = e.toString();
            setError(_RECEIVING_RESPONSE);
            e.printStackTrace();
        }
    }

    /**
     * Clears per-request state but keeps headers, encryption settings, the listener, the callback,
     * the CRC, the response body and nError. getResponseBody and getError therefore stay valid
     * after the return to IDLE.
     */
    private void resetConnection() {
        bPaused = false;
        downloadStream = null;
        bCancelConnection = false;
        bUploadFile = false;
        bDownloadFile = false;
        bDownloadStream = false;
        strServerURL = "";
        httpPost = new HttpPost();
        httpGet = new HttpGet();
        nameValuePairs.clear();
        httpEntity = null;
        m_keys = null;
        m_values = null;
        setStatus(WebConnection._IDLE_CONNECTION);
    }

    /**
     * Maps the failing state to a NuError subclass and reports it to the NuCore error listener.
     * Its message comes from getErrorMessage and uses whatever strError holds at that moment.
     * Passing -1 only clears the error.
     */
    private void setError(int nError) {
        this.nError = nError;

        if (this.nError != -1) {
            NuError nuError = null;
            switch (nError) {
                case _IDLE_CONNECTION:
                    nuError = new WebConnectionErrors.UndefinedError(getErrorMessage());
                    break;
                case _STARTING:
                    nuError = new WebConnectionErrors.StartingConnectionError(getErrorMessage());
                    break;
                case _OPENING_CONNECTION:
                    nuError = new WebConnectionErrors.OpeningConnectionError(getErrorMessage());
                    break;
                case _RECEIVING_RESPONSE:
                    nuError = new WebConnectionErrors.ReceivingResponseError(getErrorMessage());
                    break;
                case _CHECK_SERVER_ERROR:
                    nuError = new WebConnectionErrors.ServerResponseError(getErrorMessage());
                    break;
            }
            NuCore.notifyErrorListener(nuError);
        }
    }

    /**
     * First step of every request: clears the last error and body, checks that a key exists when
     * encryption is on, builds the URL or form fields, then prepares the body.
     */
    private void startingConnection() {
        setError(-1);
        strResponseBody = "";
        if (isEncryptionEnable && crypterKey == null) {
            strError = "Encryption is enabled but no key is set.";
            setError(_STARTING);
            return;
        }
        constructServerURL();

        try {
            if (bUploadFile) {
                mpUploadEntity = new MultipartEntity();
                mpUploadEntity.addPart("file", uploadStreamBody);
            } else {
                // Cookies from the previous response are dropped before each non-upload request,
                // so getCookie only sees what the latest response set.
                httpClient.getCookieStore().clear();
                if (nameValuePairs != null && nameValuePairs.size() != 0) {
                    // Form pairs become a URL-encoded body that openingConnection attaches to a
                    // POST.
                    httpEntity = new UrlEncodedFormEntity(nameValuePairs);
                }
            }
        } catch (UnsupportedEncodingException e) {
            setError(_STARTING);
            strError = e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Clears form pairs so the upload uses multipart only. The file travels as a single part named
     * "file".
     */
    private boolean uploadCommon(String url, InputStreamBody body) {
        if (nameValuePairs != null) {
            nameValuePairs.clear();
        }

        bCancelConnection = false;
        bUploadFile = true;
        bDownloadFile = false;
        bDownloadStream = false;
        uploadStreamBody = body;
        return sendRequest(url);
    }

    /**
     * Replaces an existing header whose name matches exactly, including case. For example,
     * addHeader("Cookie","a") followed by addHeader("Cookie","b") leaves only Cookie: b. When no
     * header matches, remove(null) changes nothing.
     */
    public void addHeader(String key, String value) {
        Header oldHeader = null;

        for (Header header : httpHeaderList) {
            if(header.getName().equals(key))
            {
                oldHeader = header;
                break;
            }
        }
        httpHeaderList.remove(oldHeader);
        httpHeaderList.add(new BasicHeader(key, value));
    }

    /**
     * Appends without checking for a header of the same name.
     */
    public void addHeader(Header rawHeader)
    {
        httpHeaderList.add(rawHeader);
    }

    /**
     * Sends UNITE_SESSID_<gameId>=<sessionId> as the Cookie header, replacing any Cookie header
     * added through addHeader(String, String).
     */
    public void addUniteInitHeader() {
        addHeader("Cookie", "UNITE_SESSID" + "_" + NuCore.getGameId() + "=" + NuCore.getSessionId());
    }

    /**
     * Sets a flag only. The worker acts on it before its next step or between download chunks; a
     * blocking execute is not interrupted.
     */
    public void cancelConnection() {
        bCancelConnection = true;
    }

    public void clearData() {
        strResponseBody = "";
    }

    /**
     * Stream download: there is no output stream, so the bytes reach only the listener and the
     * CRC.
     */
    public boolean downloadFile(String url, long lTotalDownloadSize) {
        if (nameValuePairs != null)
            nameValuePairs.clear();

        bCancelConnection = false;
        bUploadFile = false;
        bDownloadFile = false;
        bDownloadStream = true;
        this.lTotalDownloadSize = lTotalDownloadSize;
        lastDownloadCRC.reset();
        return sendRequest(url);
    }

    public boolean downloadFile(String url, OutputStream os) {
        // -1 marks the total size as unknown for the listener.
        return downloadFile(url, os, -1);
    }

    /**
     * With a null stream, nothing is started and false is returned. The stream is closed in
     * receiveResponse when the copy ends.
     */
    public boolean downloadFile(String url, OutputStream os, long lTotalDownloadSize) {
        boolean started = false;
        if (os != null) {
            if (nameValuePairs != null)
                nameValuePairs.clear();

            bCancelConnection = false;
            bUploadFile = false;
            bDownloadFile = true;
            bDownloadStream = false;
            downloadStream = os;
            this.lTotalDownloadSize = lTotalDownloadSize;
            lastDownloadCRC.reset();
            started = sendRequest(url);
        }
        return started;
    }

    /**
     * Does not check for a key; startingConnection fails the request at state 1 if encryption is
     * on and no key is set.
     */
    public void enableEncryption(boolean enable) {
        isEncryptionEnable = enable;
    }

    /**
     * Returns the first cookie whose name matches ignoring case, or null if none does.
     */
    public Cookie getCookie(String key) {
        Iterator<Cookie> cookieIter = httpClient.getCookieStore().getCookies().iterator();
        while (cookieIter.hasNext()) {
            Cookie c = cookieIter.next();
            if (c.getName().equalsIgnoreCase(key))
                return c;
        }
        return null;
    }

    public List<Cookie> getCookies() {
        return httpClient.getCookieStore().getCookies();
    }

    public int getError() {
        return nError;
    }

    /**
     * States 0, 5 and 6 fall to the "Undefined error" text.
     */
    public String getErrorMessage() {
        String errorMessage = "Undefined error. Message: " + strError;
        switch (nError) {
            case -1:
                errorMessage = "No error.";
                break;
            case _STARTING:
                errorMessage = "Starting connection error. Message: " + strError;
                break;
            case _OPENING_CONNECTION:
                errorMessage = "Opening connection error. Message: " + strError;
                break;
            case _RECEIVING_RESPONSE:
                errorMessage = "Receiving response error. Message: " + strError;
                break;
            case _CHECK_SERVER_ERROR:
                errorMessage = "Server response error. Message: " + strError;
                break;
        }
        return errorMessage;
    }

    /**
     * CRC32 of every byte received by the last download, including a partial one cut off by
     * cancel.
     */
    public long getLastCrc() {
        return lastDownloadCRC.getValue();
    }

    public String getResponseBody() {
        return strResponseBody;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public int getStatus() {
        return nStatus;
    }

    public boolean isEncrypted() {
        return isEncryptionEnable;
    }

    public boolean isStreamDownload() {
        return bDownloadStream;
    }

    /**
     * Holds the worker before its next state step; a download read loop already running keeps
     * going.
     */
    public void pauseConnection() {
        bPaused = true;
    }

    public void removeAllHeaders() {
        httpHeaderList.clear();
    }

    public void resumeConnection() {
        bPaused = false;
    }

    /**
     * With no keys, this is a GET; when encryption is on, the URL's own query is what gets
     * encrypted.
     */
    public boolean sendRequest(String url) {
        UtilLog.d("CONNECTION_DEBUG", "[GET] sending url=" + url);
        return sendRequest(url, null, null, null);
    }

    public boolean sendRequest(String url, WebConnectionCallBack resultCB) {
        UtilLog.d("CONNECTION_DEBUG", "[GET] sending url=" + url);
        return sendRequest(url, null, null, resultCB);
    }

    public boolean sendRequest(String url, String[] keys, String[] values) {
        return sendRequest(url, keys, values, null);
    }

    /**
     * Accepts a request only at IDLE; otherwise it logs, reports NetworkUnavailable and returns
     * false. STARTING is set before the thread starts, so the worker's first pass begins the
     * request. The daemon thread doesn't keep the process alive.
     */
    public boolean sendRequest(String url, String[] keys, String[] values, WebConnectionCallBack resultcb) {
        boolean started = false;

        if (nStatus != _IDLE_CONNECTION) {
            UtilLog.i("CONNECTION_DEBUG", "A connection is already in use. Please instantiate another WebConnection or wait until it finishes.");
            NuCore.notifyErrorListener(new CoreErrors.NetworkUnavailable("A connection is already in use. Please instantiate another WebConnection or wait until it finishes."));
        } else {
            this.m_resultCB = resultcb;
            started = true;
            bCancelConnection = false;
            strServerURL = url;
            // A URL without an http or https scheme gets the http prefix.
            if (!strServerURL.matches("(?i)https?://.*"))
                strServerURL = "http://" + strServerURL;

            UtilLog.d("CONNECTION_DEBUG", "Connecting to: " + strServerURL);

            m_keys = keys;
            m_values = values;

            setStatus(_STARTING);
            if (!isAlive()) {
                setName("WebConnection-" + nConnectionThreadCounter++);
                setDaemon(true);
                start();
            }
        }
        return started;
    }

    /**
     * A null key also turns encryption off; a non-null key does not turn it on.
     */
    public void setEncryptionKey(String key) {
        crypterKey = key;
        if (crypterKey == null)
            isEncryptionEnable = false;
    }

    /**
     * Sent as the g form field, only in encrypted POST requests.
     */
    public void setProtocolProperties(String gid) {
        strGameID = gid;
    }

    protected void setStatus(int nStatus) {
        this.nStatus = nStatus;
    }

    public void setWebConnectionListener(WebConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * Resets from the caller thread, drops the listener and sets KILLED. The worker exits after
     * its current step and shuts down the client; if the thread never started, the instance just
     * stays KILLED.
     */
    public void stopConnection() {
        resetConnection();
        connectionListener = null;
        setStatus(_KILLED_CONNECTION);
    }

    /**
     * Returns false without sending when the data or the file name is null.
     */
    public boolean uploadData(String url, byte[] data, String fileName) {
        boolean started = false;
        if (data != null && fileName != null)
            started = uploadCommon(url, new InputStreamBody(new ByteArrayInputStream(data), fileName));
        return started;
    }

    public boolean uploadFile(String url, InputStream is, String fileName) {
        boolean started = false;
        if (is != null && fileName != null) {
            started = uploadCommon(url, new InputStreamBody(is, fileName));
        }
        return started;
    }

    public NuError waitForServerResponse() {
        return waitForServerResponse(Config.CONNECTION_DEFAULT_TIMEOUT);
    }

    /**
     * Busy-waits without sleeping until the status reaches IDLE, adding up uptimeMillis deltas. A
     * timeout of zero or less waits with no limit. IDLE follows success, failure and cancel alike,
     * so a null result doesn't mean success; check getError. A killed connection never reaches
     * IDLE, so only the timeout ends the wait, and the timeout does not cancel the request.
     */
    public NuError waitForServerResponse(int timeoutMilliseconds) {
        long time = 0;
        long timer = SystemClock.uptimeMillis();
        NuError error = null;
        while (getStatus() != _IDLE_CONNECTION) {
            if (timeoutMilliseconds > 0 && time >= timeoutMilliseconds) {
                error = new CoreErrors.Timeout(String.format("WebConnection timedout after %d ms", timeoutMilliseconds));
                break;
            }
            time += SystemClock.uptimeMillis() - timer;
            timer = SystemClock.uptimeMillis();
        }

        NuCore.notifyErrorListener(error);
        return error;
    }
}
