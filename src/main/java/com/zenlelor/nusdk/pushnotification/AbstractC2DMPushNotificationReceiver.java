package com.zenlelor.nusdk.pushnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlelor.nusdk.core.NuCallBack;
import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.JSONMessagePayload;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Base class to handle incoming 2dm push notifications. Some of these functions
 *  must be implemented by the deriving class to specify how to store registration
 *  IDs and how to handle push notification payloads */
public abstract class AbstractC2DMPushNotificationReceiver extends IntentService {
	/**
	 * onHandleIntent matches each intent against exactly one of these three actions. An intent
	 * with any other action only releases the wake lock.
	 */
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	
	// Wakelock
	private static final String WAKELOCK_KEY = "namco.wireless.push.C2DMWakeLock";
	/**
	 * Shared by every instance. It is created on first use in runIntentInService, and each acquire
	 * there is paired with the release at the end of onHandleIntent.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	/* Wakelock for handling incoming messages */
	private static final String PROCESS_WAKELOCK_KEY_ROOT = "namco.wireless.push.MessageProcWakeLock";
	private static int iMessageCount = 0;
	
	/* Activity Name to launch for push notifications. */
    private static  String mMainActivity;
    private static  String mMainPackage;
    
    /* Package and activity name of the activity passed to init(). */
    protected static String MAIN_PACKAGE;
    protected static String MAIN_ACTIVITY;
    
    /* Sender ID specified by the Android Push Provider. */ 
    protected static String SENDER_ID = "sender@mail.example";
    /* Main activity. */
    protected static Context m_mainActivity = null;
    
    public static boolean bEnablePush = true;
    
    private static int nCampaignId = 0;
	
	/**
	 * The package and activity go into static fields, so the most recently constructed instance
	 * decides what getMainPackage and getMainActivity return.
	 */
	public AbstractC2DMPushNotificationReceiver(String name, String mainPackage, String mainActivity)
	{
		super(name);
		mMainPackage = mainPackage;
		mMainActivity = mainActivity;
	}

	@Override
	public final void onHandleIntent(Intent intent) 
	{
		Context context = getApplicationContext();
		if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
			handleRegistration(context, intent);
		} 
		else if (intent.getAction().equals(C2DM_INTENT)) {
			onMessage(context, intent);
		} 
		else if (intent.getAction().equals(C2DM_RETRY)) {
			register(context);
		}
		
		// This releases the lock that runIntentInService acquired before starting the service.
		// Intents that reach this service by any other route have no matching acquire.
		mWakeLock.release();
	}
	
	public static void changePushSenderID(String szSenderKey)
    {
        SENDER_ID = szSenderKey;
    }
	
	public static int getCampaignId()
    {
        return nCampaignId;
    }
	
	public static String getMainActivity()
    {
        return mMainActivity;   
    }
	
	public static String getMainPackage()
    {
        return mMainPackage;
    }
	
	public static String getSenderID()
    {
        return SENDER_ID;
    }
	
	@SuppressWarnings("unused")
	private void handleRegistration(final Context context, Intent intent) 
	{
	    String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
	    String error = intent.getStringExtra(EXTRA_ERROR);
	    String removed = intent.getStringExtra(EXTRA_UNREGISTERED);
	    
	    UtilLog.d(TAG, "dmControl: registrationId = " + registrationId +
	        ", error = " + error + ", removed = " + removed);
	    
	    // The checks run in a fixed order: an unregistration wins over an error, and an error wins
	    // over a new registration ID.
	    if (removed != null) {
	        // Remember we are unregistered
	    	onUnregistered(context);
	        return;
	      } else if (error != null) {
	        // we are not registered, can try again
	    	C2DMessaging.clearRegistrationId(context);
	        // Registration failed
	    	UtilLog.e(TAG, "Registration error " + error);
	    	onRegisterFailure(context, error);
	        // Only SERVICE_NOT_AVAILABLE schedules a retry. Any other error stays failed until
	        // register is called again.
	        if ("SERVICE_NOT_AVAILABLE".equals(error)) {
	          long backoff = C2DMessaging.getBackoff(context);
	          UtilLog.d(TAG, "Scheduling registration retry, backoff = " + backoff);
	          Intent retryIntent = new Intent(C2DM_RETRY);
	          PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

	          AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	          // The alarm broadcasts C2DM_RETRY, which onHandleIntent answers by calling register.
	          // With the 30000 ms default, retries come after 30 s, then 60 s, then 120 s.
	          // ELAPSED_REALTIME does not wake a sleeping device.
	          am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

	          // Next retry should wait longer.
	          backoff *= 2;
	          C2DMessaging.setBackoff(context, backoff);
	        }
	      } else {
	        try {
	        	// The ID is saved before the server hook runs, so it stays stored even if
	        	// registerWithServerToImplement fails.
	        	C2DMessaging.setRegistrationId(context, registrationId);
	        	/* Notify custom implementation */
	        	onRegisterSuccess(context, registrationId);
	        } 
	        catch (IOException e) {
	        	UtilLog.e(TAG, "Registration error " + e.getMessage());
	        }
	      }
	  }
	
	/* Methods after Handle Registration*/
	private void onRegisterFailure(Context context, String error) {
		Intent intent = new Intent("com.google.ctp.UPDATE_UI");
		context.sendBroadcast(intent);
	}
	
	private void onRegisterSuccess(Context context, String registrationId) throws IOException {
		registerWithServerToImplement(context, registrationId);
	}
	
	private void onUnregistered(Context context) {
		String registrationId = C2DMessaging.getRegistrationId(context);
		/* Remove registration ID from local storage. */
		C2DMessaging.clearRegistrationId(context);
		/* Unregister from server. */
		unregisterWithServerToImplement(context, registrationId);
	}
	
	/* End */
	/* Must be impelemented by custom implementation. Register the device with the Namco server */
	protected abstract void registerWithServerToImplement(Context context, String registrationId);
	
	/* Must be impelemented by custom implementation. Unregister the device with the Namco server */
	protected abstract void unregisterWithServerToImplement(Context context, String registrationId);
	
	/**
	 * MAIN_ACTIVITY is the simple class name with a leading dot, for example ".GameActivity",
	 * meant to be resolved against MAIN_PACKAGE. A null activity keeps the earlier values and only
	 * reports an error.
	 */
	public static void init(Activity activity)
    {
        if(activity != null)
        {
            m_mainActivity = activity; 
            MAIN_PACKAGE = activity.getPackageName();
            MAIN_ACTIVITY = "." + activity.getClass().getSimpleName();
        }
        else
        {
        	NuCore.notifyErrorListener(new PushNotificationErrors.Initialize("AbstractC2DMPushNotificationReceiver.init: Passed Activity is null."));
        }
    }
	
	private void onMessage(final Context context, Intent intent) {
		UtilLog.d(TAG, "onMessage() called");
		
		// The counter gives each message its own processing wake lock tag: the third message uses
		// the root key followed by "3".
		iMessageCount++;
		
		Bundle extras = intent.getExtras();
		if (extras != null && extras.get("testdata") != null) 
		{	
			String testStr = (String)extras.get("testdata");
			try 
			{
			    // Strings are loaded before parsing because parseJSONMessage localizes the title
			    // and body.
			    if(!NuCore.isNUStringsLoaded())
				{
					NuCore.initNUStrings(context);
				}
				  
				final JSONObject JObject = new JSONObject(testStr);
			    UtilLog.d(TAG, "onMessage> "+testStr);
	            PushLauncherUtils.parseJSONMessage(context, JObject);

	            // Acquire a wakelock to make sure the message is processed completely before going
	            //  back to sleep
                final PowerManager.WakeLock procWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
                        PROCESS_WAKELOCK_KEY_ROOT + iMessageCount);
                // This lock is taken after the alert has been dispatched and is held until the
                // worker thread finishes. Payload handling can therefore outlive onHandleIntent,
                // whose shared lock is released as soon as it returns.
                procWakeLock.acquire(); 
                   
				Thread proc = new Thread(new Runnable() { public void run() 
                {
                    // Handle the JSON payload from the push notification. First extract
                    //  it from the JSONObject it's being passed in and abstract it away!
                    JSONMessagePayload payload = new JSONMessagePayload(JObject);
                    
                    // Client should implement this to make use of the data however it wants
                    onProcessCustomPayloadToImplement(payload);
                    
                    // Release procWakeLock
                    procWakeLock.release();
                } } );
                proc.setName("C2DMPushNotificationReceiver-procWakeLockThread");
				proc.start();
			} 
			catch (JSONException e) 
			{
				UtilLog.d(TAG, "parseJSONMessage> EXCEPTION: "+e.getMessage());
			}
		}
	}
	
	/* Handle the JSON payload from the push notification that has no parsing, only extraction */
	protected abstract void onProcessCustomPayloadToImplement(JSONMessagePayload payload);
	
	/* Public methods */
	public static boolean oneButtonPush()
    {
        return m_bPushNotificationOneButton;
    }
	
	/**
	 * Registration runs on its own thread because it polls NuCore every 3 s, with no limit, until
	 * initialization succeeds. The caller returns at once. Below API 8 nothing is sent.
	 */
	public static void register(final Context context) 
	{
		(new Thread() {
		    public void run() {
		        // Wait until NuCore has finished initializing before registering.
		        while (!NuCore.isInitSuccessfull())
		        {
		            try
		            {
		                Thread.sleep(3000);
		            }
		            catch(Exception ex) {}
		        }
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                {
                    //device not supported.
                }
                else
                {
                    Intent registrationIntent = new Intent(C2DMessaging.REQUEST_REGISTRATION_INTENT);
                    registrationIntent.setPackage(C2DMessaging.GSF_PACKAGE);
                    // The "app" extra carries a PendingIntent that identifies this application to
                    // the registration service.
                    registrationIntent.putExtra(C2DMessaging.EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
                    registrationIntent.putExtra(C2DMessaging.EXTRA_SENDER, SENDER_ID);
                    context.startService(registrationIntent);
                }
            }
        }).start();
	}
	
	
	/**
	 * Called from a BroadcastReceiver. The shared lock is acquired before the service starts so
	 * the device stays awake until onHandleIntent releases it. The target class is always
	 * PushNotificationReceiver.
	 */
	public static void runIntentInService(Context context, Intent intent) 
	{
		if (mWakeLock == null) {
		  // This is called from BroadcastReceiver, there is no init.
		  PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		  mWakeLock = pm.newWakeLock(
		      PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		mWakeLock.acquire();

		intent.setClassName(context, PushNotificationReceiver.class.getName());
		context.startService(intent);
	}
	
	public static void setCampaignId(int id)
    {
        nCampaignId = id;
    }
	
	/* Static methods */
	public static void setOneButtonPush(boolean bEnabled)
    {
        m_bPushNotificationOneButton = bEnabled;
    }
	
	public static void setPushCallback(NuCallBack callback) {
        NuCore.setPushCallback(callback);
	}
	
	/**
	 * Unlike register, this does not wait: if NuCore has not finished initializing, nothing is
	 * sent.
	 */
	public static void unregister(final Context context) {
	   if(!NuCore.isInitSuccessfull())
	   {
	       //need to log/error notify here
	   }
	   else
	   {
	       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
	            
	       } 
	       else {
	           Intent unregIntent = new Intent(C2DMessaging.REQUEST_UNREGISTRATION_INTENT);
	           unregIntent.setPackage(C2DMessaging.GSF_PACKAGE);
	           unregIntent.putExtra(C2DMessaging.EXTRA_APPLICATION_PENDING_INTENT, 
	                   PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	           context.startService(unregIntent);
	       }
	   }
	}
	
	// Constants defs
	private static final String TAG = "C2DM_REGID";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	
	// Errors from Google Push Service Provider
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	
	/* Determines whether a single button or dual buttons appear for ALERTS */
	static boolean m_bPushNotificationOneButton = false;
	/* Types of alerts the server can send */
	public static final int ALERT_FAILED = -1;
    public static final int ALERT_DIALOG = 0;
    public static final int ALERT_TOAST = 1;
    public static final int ALERT_STATUSBAR = 2;
    /**
     * Separate from NotificationMessage.Type.SILENT, which is -1. parseJSONMessage switches on the
     * Type values.
     */
    public static final int ALERT_SILENT = 999;
    
	/* Button Clicks for a displayed ALERT */
    public static final int BTN_CLOSE = 0;
    public static final int BTN_CLOSE_AND_VIEW = 1;
}
