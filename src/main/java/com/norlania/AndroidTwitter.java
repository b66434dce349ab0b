/*
 * Connects native game code to Twitter through twitter4j. It keeps one client set up with the
 * consumer credentials, stores the OAuth access token pair in the activity's private preferences,
 * and reports login and logout to native code through callbacks. The constructor publishes the
 * object as sInstance and reads preferences from ClawActivityCommon.mActivity, so that activity
 * must already exist. LogIn starts AndroidTwitterActivity, which saves the token and calls back
 * into onActivityResult, and that leads to Authorize. SendNotification shows a confirmation dialog
 * whose buttons reach onClick, which posts the pending message.
 */
package com.norlania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class AndroidTwitter implements DialogInterface.OnClickListener {

    /**
     * Consumer credentials that Reset applies to every new client; they are static and not final,
     * so assignments made elsewhere take effect at the next Reset.
     */
    static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Request code that AndroidTwitterActivity passes back by direct call; onActivityResult
     * ignores any other code.
     */
    static final int DEFAULT_AUTH_ACTIVITY_CODE = 99999;

    /**
     * Preference keys shared with AndroidTwitterActivity, which writes them; Authorize and
     * Initialize read them and LogOut removes them.
     */
    static final String PREF_KEY_TOKEN = "twitter_oauth_token";
    static final String PREF_KEY_SECRET = "twitter_oauth_token_secret";

    /**
     * OAuth callback; the login activity treats finished pages starting with this prefix and
     * carrying oauth_token as the end of login.
     */
    static final String CALLBACK_URL = "http://localhost";


    /**
     * Set by the constructor; AndroidTwitterActivity reaches the client and preferences only
     * through it, and the most recently constructed instance wins.
     */
    public static AndroidTwitter sInstance;

    public Twitter twitter;

    private AlertDialog m_confirmationDialog = null;

    /**
     * Message awaiting confirmation; each SendNotification overwrites it, so the post after a
     * click sends whatever was stored last.
     */
    private String m_currentMessage;

    private String m_okButtonText  = "Ok";
    private String m_cancelButtonText = "Cancel";
    private String m_postingText = "Posting...";

    private String m_confirmationTitle = "Post a Tweet";
    private String m_confirmationText = "DoodleFit2 is about to post the following tweet";

    private String m_errorTitle = "Error";
    private String m_errorText = "Failed to post the tweet";

    private String m_loginErrorText = "Login to Twitter failed. Please try again later";


    public SharedPreferences m_prefs;

    public AndroidTwitter() {
        sInstance = this;

        m_prefs  = ClawActivityCommon.mActivity.getPreferences( Context.MODE_PRIVATE );
    }

    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
       // RESULT_OK (-1, the same value as AndroidTwitterActivity.RESULT_OK) applies the stored
       // token, RESULT_ERROR shows the login error, and RESULT_CANCELED does nothing.
       if(requestCode == DEFAULT_AUTH_ACTIVITY_CODE )

       {
           if(resultCode ==  Activity.RESULT_OK)

               Authorize();

           else if(resultCode == AndroidTwitterActivity.RESULT_ERROR)

               ShowError(m_loginErrorText);
       }
    }


    /**
     * Starts from a fresh client, and if a token was saved earlier, authorizes on the main thread
     * without showing the login page; only the token, not the secret, is checked here.
     */
    public void Initialize() {
        Reset();

        String oauthAccessToken = m_prefs.getString( PREF_KEY_TOKEN, null );

        if ( oauthAccessToken != null ) {
            Runnable r = new Runnable() {
                public void run() {
                    Authorize();
                }
            };

            AndroidPlatform.mMainThreadHandler.post( r );
        }

    }

    /**
     * Builds the access token from the two stored strings and sets it on the current client, then
     * queues OnTwitterLogin(true) through AndroidPlatform.
     */
    public void Authorize(){
        String oauthAccessToken       = m_prefs.getString( PREF_KEY_TOKEN, null );
        String oAuthAccessTokenSecret = m_prefs.getString( PREF_KEY_SECRET, null );

        AccessToken accessToken = new AccessToken( oauthAccessToken, oAuthAccessTokenSecret );
        twitter.setOAuthAccessToken( accessToken );

        AndroidPlatform.QueueRenderThreadEvent(new Runnable()
        {
            public void run()
            {
                OnTwitterLogin(true);
            }
        });
    }

    /**
     * Replaces the client, dropping any access token set on the old one; Initialize, LogIn and
     * LogOut all begin here.
     */
    private void Reset() {
        twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer( CONSUMER_KEY, CONSUMER_SECRET );
    }

    public void LogIn() {
        // The fresh client has no access token, so the login activity can request a new request
        // token with it.
        Reset();

        Runnable r = new Runnable() {
            public void run() {
                // Started with startActivity, not startActivityForResult, so the result arrives
                // only through the activity's direct call to onActivityResult.
                ClawActivityCommon.mActivity.startActivity(new android.content.Intent().setClass(ClawActivityCommon.mActivity,AndroidTwitterActivity.class));
            }
        };

        AndroidPlatform.mMainThreadHandler.post( r );

    }

    public void LogOut(){
        Reset();

        SharedPreferences.Editor editor = m_prefs.edit();

        editor.remove( PREF_KEY_TOKEN );
        editor.remove( PREF_KEY_SECRET );

        // commit writes synchronously, so a following Initialize no longer finds the removed
        // token.
        editor.commit();

        AndroidPlatform.QueueRenderThreadEvent(new Runnable()
        {
            public void run()
            {
                OnTwitterLogout(true);
            }
        });
    }

    /**
     * The dialog is built and shown inside a runnable posted to the main-thread handler, so
     * callers on other threads can use it.
     */
    public void SendNotification( final String message ) {
        Log.d( getClass().getName(), "SendNotification()" );

        Runnable r = new Runnable() {
            public void run() {
                Log.d(getClass().getName(), "SendNotification()-Run" );

                m_currentMessage = message;
                String msg = m_confirmationText + ": " + message;

                AlertDialog.Builder builder = new AlertDialog.Builder(ClawActivityCommon.mActivity);
                builder.setTitle( m_confirmationTitle );
                builder.setMessage( msg );
                // Not cancelable, so the dialog closes only through its two buttons, both handled
                // by onClick.
                builder.setCancelable( false );
                builder.setPositiveButton( m_okButtonText, AndroidTwitter.this );
                builder.setNegativeButton( m_cancelButtonText, AndroidTwitter.this );

                m_confirmationDialog = builder.create();

                m_confirmationDialog.show();
            }
        };

        AndroidPlatform.mMainThreadHandler.post( r );
    }



    /**
     * Each of these setters affects only dialogs created after the call.
     */
    public void SetButtonText( String okText, String cancelText ) {
        Log.d( getClass().getName(), "SetButtonText() - ok: " + okText + " cancel: " + cancelText );

        m_okButtonText = okText;
        m_cancelButtonText = cancelText;
    }

    public void SetConfirmationText( String confirmationTitle, String confirmationText ) {
        Log.d( getClass().getName(), "SetConfirmationText() - title: " + confirmationTitle + " text: " + confirmationText );

        m_confirmationTitle = confirmationTitle;
        m_confirmationText = confirmationText;
    }


    public void SetErrorText( String errorTitle, String errorText, String loginErrorText ) {
        Log.d( getClass().getName(), "SetErrorText() - title: " + errorTitle + " text: " + errorText + " login: " +loginErrorText );

        m_errorTitle = errorTitle;
        m_errorText = errorText;
        m_loginErrorText = loginErrorText;
    }


    public void SetPostingText( String postingText ) {
        Log.d( getClass().getName(), "SetPostingText() - postingText: " + postingText );

        m_postingText = postingText;
    }



    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // Clicks are matched to the current confirmation dialog by identity; events from any other
        // dialog are ignored.
        if ( m_confirmationDialog == dialog ) {
            m_confirmationDialog.dismiss();

            switch( which ) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Log.d( getClass().getName(), "ConfirmationDialog- onClick(): POSITIVE" );

                    // The status update is a network call, so it runs on a new thread; on failure
                    // ShowError posts the error dialog back to the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                twitter.updateStatus(m_currentMessage);
                            } catch (TwitterException e) {
                                e.printStackTrace();
                                ShowError(m_errorText);
                            }

                        }
                    }.start();
                }

                break;

                case DialogInterface.BUTTON_NEGATIVE: {
                    Log.d( getClass().getName(), "ConfirmationDialog- onClick(): NEGATIVE" );

                }
                break;
            }
        }
    }

    /**
     * Can be called from any thread, since the dialog is created inside a runnable posted to the
     * main-thread handler.
     */
    void ShowError(final  String error){
        Runnable r = new Runnable() {
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(ClawActivityCommon.mActivity);
                builder.setTitle( m_errorTitle)
                        .setMessage(error)
                        .setCancelable(false)
                        .setPositiveButton( m_okButtonText, null );

                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        AndroidPlatform.mMainThreadHandler.post( r );
    }


    /**
     * Implemented in native code; called through AndroidPlatform.QueueRenderThreadEvent rather
     * than directly.
     */
    private static native void OnTwitterLogin( boolean result );
    private static native void OnTwitterLogout( boolean result );
}
