/*
 * Listens for call-state changes and calls nativeOnCallRinging each time the state becomes
 * ringing; other states and the incoming number are ignored.
 */
package com.norlania;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AndroidPhoneListener extends PhoneStateListener {
	private static final String TAG = "AndroidPhoneListener";
	
	// native methods
	private native static void nativeOnCallRinging();
	
  public void onCallStateChanged(int state, String incomingNumber)
  {
  	switch (state) {
  	  case TelephonyManager.CALL_STATE_RINGING:
  		  Log.d(TAG, "Call Ringing");
  		  nativeOnCallRinging();
  		  break;
  	}
  }
}
