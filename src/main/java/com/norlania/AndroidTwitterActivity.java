/*
 * Runs the OAuth web login in a WebView. On resume, a background thread fetches a request token
 * with the shared client from AndroidTwitter.sInstance and loads the authentication page. When a
 * page under the callback URL finishes with an oauth_token, a second thread reads oauth_verifier
 * from the URL and exchanges it for an access token. It saves the token pair in the shared
 * preferences and reports back by calling AndroidTwitter.onActivityResult directly before
 * finishing. resultCode starts as RESULT_CANCELED, and only those threads change it.
 */
package com.norlania;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class AndroidTwitterActivity extends Activity {

    WebView webview;
    private RequestToken requestToken;
    private int resultCode;

    /**
     * These match the framework values: Activity.RESULT_OK is -1, RESULT_CANCELED is 0 and
     * RESULT_FIRST_USER is 1.
     */
    static final int RESULT_OK        = -1;
    static final int RESULT_CANCELED  =  0;
    static final int RESULT_ERROR     =  1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setResult sets the framework's result, and setMyResult sets the value later passed to
        // AndroidTwitter; both start as canceled.
        setResult(RESULT_CANCELED);
        setMyResult(RESULT_CANCELED);
        super.onCreate(savedInstanceState);

    }

    public void setMyResult( int result ) {
        this.resultCode = result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new WebView and a new request-token fetch happen on every resume, not only on first
        // creation.
        webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);

        webview.setVisibility(View.VISIBLE);

        setContentView(webview);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                if (url.startsWith(AndroidTwitter.CALLBACK_URL) && url.indexOf("oauth_token=") != -1) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Waits two seconds before the exchange; an interruption is only
                                // logged and the exchange still goes ahead.
                                Thread.sleep(2000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                String oauth_verifier = extractParamFromUrl(url, "oauth_verifier" );

                                // Uses the requestToken stored by the fetch thread started in
                                // onResume; the exchange is a network call, so it runs on this
                                // thread.
                                AccessToken accessToken = AndroidTwitter.sInstance.twitter.getOAuthAccessToken( requestToken, oauth_verifier );

                                // Persist the access token so later sessions can authorize without logging in again
                                SharedPreferences.Editor editor = AndroidTwitter.sInstance.m_prefs.edit();

                                editor.putString( AndroidTwitter.PREF_KEY_TOKEN, accessToken.getToken() );
                                editor.putString( AndroidTwitter.PREF_KEY_SECRET, accessToken.getTokenSecret() );
                                editor.commit();

                                // Reached only after the token is saved; after a TwitterException
                                // resultCode stays RESULT_CANCELED, and AndroidTwitter then does
                                // nothing.
                                setMyResult(RESULT_OK);

                            } catch (TwitterException e) {
                                e.printStackTrace();
                            }

                            Runnable r = new Runnable() {
                                public void run() {
                                    webview.setVisibility(View.INVISIBLE);
                                }
                            };

                            AndroidPlatform.mMainThreadHandler.post(r);

                            // Called from this background thread; with RESULT_OK, Authorize reads
                            // the token pair committed just above.
                            AndroidTwitter.sInstance.onActivityResult(AndroidTwitter.DEFAULT_AUTH_ACTIVITY_CODE,resultCode,null);
                            finish();
                        }

                        // Parses everything after the first '?'; with no '?', indexOf gives -1 and
                        // the whole URL is parsed from index 0.
                        private String extractParamFromUrl(String pageUrl, String paramName) {
                            int indexOfQueryString = pageUrl.indexOf("?", 0);
                            String queryString = pageUrl.substring(indexOfQueryString + 1, pageUrl.length());

                            QueryStringParser queryStringParser = new QueryStringParser(queryString);
                            return queryStringParser.getQueryParamValue(paramName);
                        }
                    }.start();
                }
            }
        } );
        new Thread(){
            @Override
            public void run(){
                try {
                    // Network call kept off the main thread; only loadUrl is posted back to it.
                    requestToken = AndroidTwitter.sInstance.twitter.getOAuthRequestToken(AndroidTwitter.CALLBACK_URL);
                    Runnable r = new Runnable() {
                        public void run() {
                            webview.loadUrl(requestToken.getAuthenticationURL());
                        }
                    };

                    AndroidPlatform.mMainThreadHandler.post(r);

                } catch (TwitterException e) {
                    e.printStackTrace();
                    // On failure, the error reaches AndroidTwitter, which shows the login error,
                    // and the activity closes.
                    setMyResult(RESULT_ERROR);
                    AndroidTwitter.sInstance.onActivityResult(AndroidTwitter.DEFAULT_AUTH_ACTIVITY_CODE,resultCode,null);
                    finish();
                }

            }
        }.start();


    }

    /**
     * The constructor reads every pair up front into the map; a repeated name keeps its last
     * value, and a name without '=' maps to null.
     */
    class QueryStringParser
    {
        private final String queryString;
        /**
         * -1 means no pair has been read yet, so next starts at index 0.
         */
        private int paramEnd = -1;
        private int paramBegin;
        private int paramNameEnd;
        private String paramName;
        private String paramValue;
        private Map<String,String> paramPairs = new HashMap<String,String>();

        public QueryStringParser(String queryString)
        {
            this.queryString = queryString;
            while(next())
            paramPairs.put(getName(), getValue());
        }
        public String getQueryParamValue(String paramName)
        {
            return paramPairs.get(paramName);
        }

        private boolean next()
        {
            boolean found = false;
            int len = queryString.length();
            // Empty segments are skipped: in "a=1&&b" the middle segment has paramBegin ==
            // paramEnd == 4 and the loop moves on to "b".
            while(paramEnd!=len){
                paramBegin = (paramEnd == -1) ? 0 : (paramEnd + 1);
                paramEnd = queryString.indexOf('&', paramBegin);
                if (paramEnd == -1) paramEnd = len;
                if (paramEnd > paramBegin) {
                    paramNameEnd = queryString.indexOf('=', paramBegin);
                    // An '=' found past this pair's '&' belongs to a later pair, so the name runs
                    // to paramEnd and the value is null. Example "a=1&b": for "b", indexOf gives
                    // -1, so paramNameEnd = paramEnd = 5.
                    if (paramNameEnd == -1 || paramNameEnd > paramEnd) paramNameEnd = paramEnd;
                    // Cleared so that getName and getValue compute the new pair's strings lazily.
                    paramName = paramValue = null;
                    found = true;
                    break;
                }
            }
            return found;
        }

        private String getName() {
            if (paramName == null)paramName = queryString.substring(paramBegin, paramNameEnd);
            return paramName;
        }
        private String getValue() {
            if(paramValue == null)
            {
                if(paramNameEnd==paramEnd) return null;
                try
                {
                    // Only the value is URL-decoded, not the name; any decoding exception is
                    // rethrown as an Error.
                    paramValue = URLDecoder.decode(queryString.substring(paramNameEnd+1, paramEnd));
                }
                catch(Exception ex)
                {
                    throw new Error(ex);
                }
            }
            return paramValue;
        }

    }
}
