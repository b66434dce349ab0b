/*
 * Static helpers for the Android glue classes. Init creates the handler that the other classes
 * post main-thread work to and starts call-state listening. QueueRenderThreadEvent sends work to
 * the GL render thread, and the other methods read the app version and confirm quitting.
 */
package com.norlania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.Nornetia.Android.ClawActivityCommon;

public class AndroidPlatform {

	// main thread Handler
	public static Handler mMainThreadHandler = null;
		
  static AndroidPlatformDialogListener s_dialogListener;
  
	public static void Init() {
		// Handler() binds to the looper of the calling thread, so Init must run on the thread
		// meant to receive posted work.
		mMainThreadHandler = new Handler();

		TelephonyManager telephonyMgr = (TelephonyManager)ClawActivityCommon.mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyMgr.listen(new AndroidPhoneListener(), PhoneStateListener.LISTEN_CALL_STATE);
	}

	public static void QueueRenderThreadEvent(Runnable runMe) {
		GLSurfaceView view = (GLSurfaceView)ClawActivityCommon.mLayout.getChildAt(0);
		view.queueEvent(runMe);
	}
	
    public static String GetBuildVersion() {
		// Stays empty if the package manager cannot find this package.
		String ret = "";
	    
	    PackageManager manager = ClawActivityCommon.mActivity.getPackageManager();
	    try {
	        PackageInfo info = manager.getPackageInfo(ClawActivityCommon.mActivity.getPackageName(), 0);
	        ret = info.versionName;
	    } catch (PackageManager.NameNotFoundException e1) {
	    }
	        
		return ret;
	}
	
	public static void ExitApplication() {
    	Runnable r = new Runnable() {
    		public void run() {
    	  		// The dialog is built inside the posted runnable so that it is shown on the main
    	  		// thread. The listener stays in a static field until a button is clicked.
    	  		s_dialogListener = new AndroidPlatformDialogListener();
    	  		AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
				dialog.setMessage("Are you sure you want to quit?");
				dialog.setCancelable(false);
				dialog.setPositiveButton("Yes", s_dialogListener);
				dialog.setNegativeButton("No", s_dialogListener);
				dialog.create().show();
        	}
    	};
    	mMainThreadHandler.post(r);
	}
	
}
