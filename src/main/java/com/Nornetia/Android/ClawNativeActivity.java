/*
 * Runs the game as a NativeActivity, fills ClawActivityCommon's shared state on creation and
 * passes storage paths, accelerometer readings and lifecycle events to native code. onCreate runs
 * OnStartup and hands the context over before the superclass starts the native side, then records
 * asset and storage paths for nativeInitStorage. If nativeDownloader returns true, control moves
 * to ClawActivity by class name and this activity finishes. Pausing releases the wake lock and
 * resuming reacquires it, and the video view's result clears the movie flag.
 */
package com.Nornetia.Android;

import android.accounts.Account;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.List;

public class ClawNativeActivity extends NativeActivity implements SensorEventListener {

    public static ClawNativeActivity mClawNativeActivity = null;
    
	/**
	 * The C++ runtime library is loaded first so that it is already present when the app library
	 * loads.
	 */
	static
	{
		System.loadLibrary("stlport_shared");
		System.loadLibrary("ClawNativeApp");
    }
	
	public static Account[] mAccounts = null;
	
	/**
	 * Called when the activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // This must come before nativeSetContext, which is passed the mActivity that OnStartup
        // sets.
        ClawActivityCommon.OnStartup(this);
        
		mClawNativeActivity = this;
		
		/**
		 * Pass the activity context to the native code
		 */
		nativeSetContext(ClawActivityCommon.mActivity);        		
		
		super.onCreate(savedInstanceState);
				
		ClawActivityCommon.mAssetManager = getAssets();
				
		try
		{
			// getFileStreamPath maps a name to a file inside the private files directory, so its
			// parent is that directory. No file is created.
			ClawActivityCommon.mFilesDir = getFileStreamPath("aaa").getParentFile();
			
			Log.d(getClass().getName(), "files dir: " + ClawActivityCommon.mFilesDir);
			
			String state = Environment.getExternalStorageState();
			
			ClawActivityCommon.mExternalAvailable = Environment.MEDIA_MOUNTED.equals(state);
			
			if (ClawActivityCommon.mExternalAvailable)
			{				
				// Builds the app's external files path, ending in
				// "/Android/data/<package>/files/".
				ClawActivityCommon.mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/";
				
				Log.d(getClass().getName(), "external dir: " + ClawActivityCommon.mExternalDir);
				
			}
			else
			{
				Log.d(getClass().getName(), "SD card not available or not writable");
			}
			
		} 
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		if (ClawActivityCommon.mExternalAvailable)
		{
			nativeInitStorage(ClawActivityCommon.mFilesDir.getAbsolutePath(), ClawActivityCommon.mExternalDir);
		} 
		else
		{
			// When external storage is not mounted, the external path is passed as null.
			nativeInitStorage(ClawActivityCommon.mFilesDir.getAbsolutePath(), null);
		}
		
		//hide the title bar and notification panel
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ClawActivityCommon.mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			
		ClawActivityCommon.mLayout = new RelativeLayout(ClawNativeActivity.this);
			
		ClawNativeActivity.this.setContentView(ClawActivityCommon.mLayout);
		
		try
		{
			String binaryFile = android.os.Environment
                    .getExternalStorageDirectory().getAbsolutePath()
                    + "/Android/obb/"
                    + getPackageName()
                    + "/";

			// For example, version code 12 gives ".12.<package>.obb", searched for under
			// "Android/obb/<package>/" on external storage.
			String revision = "."+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode
                               + "." + getPackageName() + ".obb";


			// When nativeDownloader returns true, ClawActivity is started and this activity
			// finishes.
			if ( nativeDownloader( binaryFile, revision ) )
			{
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);

		   		launchIntent.setClassName(ClawNativeActivity.this, "com.Nornetia.Android.ClawActivity");

				startActivity( launchIntent );

                finish();
			}
		}
		catch ( PackageManager.NameNotFoundException e )
		{
		}
		
	}

	@Override
	public void finish()
	{
		// Every finish, including the one after the downloader switch, also notifies native code
		// after the framework call.
		super.finish();
		
		nativeFinish();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		// mPause is raised before the framework pause, and onResume clears it only after the wake
		// lock is handled again.
		ClawActivityCommon.mPause = true;
		
		super.onPause();

        // This always releases the lock. onResume reacquires it only while dimming prevention is
        // on.
        ClawActivityCommon.EnableWakeLock(false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        ClawActivityCommon.EnableWakeLock(true);
  		
		ClawActivityCommon.mPause = false;
	}	
	
	/**
	 * Registers the current instance for the first accelerometer at game rate. The flag is set
	 * even when there is no sensor, so repeated calls do nothing.
	 */
	public static void EnableAccelerometer()
	{
		Log.d("ClawNativeActivity", "EnableAccelerometer");

		if (ClawActivityCommon.mAccelerometerEnabled == false)
		{
			List<Sensor> list = ClawActivityCommon.mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			Log.d("ClawActivity", "detected " + list.size() + " accelerometer(s)");

			if (list.size() > 0)
			{
				ClawActivityCommon.mSensorManager.registerListener(mClawNativeActivity, list.get(0),
						SensorManager.SENSOR_DELAY_GAME);
			}

			ClawActivityCommon.mAccelerometerEnabled = true;
		}       
	}

	public static void DisableAccelerometer()
	{
		Log.d("ClawNativeActivity", "DisableAccelerometer");

		if (ClawActivityCommon.mAccelerometerEnabled)
		{
			// Unregisters this listener from every sensor it was registered for.
			ClawActivityCommon.mSensorManager.unregisterListener(mClawNativeActivity);

			ClawActivityCommon.mAccelerometerEnabled = false;
		}
	}    
	
	/*
	* From SensorEventListener interface
	*/
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
			   
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// The reading is converted in Java, and native code receives the three floats directly.
		float[] v = Accelerometer.toEngine(event);

		/**
		 * Accelerometer - we get this event often and it's expensive to post an event thru to Java thread and back to C++.
		 * On the other hand, we can't use a Java array to copy & pass x, y & z into Java because the cost of calling in to
		 * Java at all is too high as well. Thus: do it entirely in C++.
		 */

		nativeAccelerometerEvent(v[0], v[1], v[2]);
	}   

	/**
	 * Readings as the engine takes them, also sent by ClawGLSurfaceView. A class of its own, so using it
	 * does not load this activity's libraries.
	 */
	static class Accelerometer
	{
		/**
		 * Each axis is divided by standard gravity and negated, so a device lying flat, with z
		 * near 9.81, gives z close to -1. x and y are then turned to match the display rotation.
		 * For example, at ROTATION_90 an x of 0.5 and a y of 0 become an x of 0 and a y of 0.5.
		 */
		static float[] toEngine(SensorEvent event)
		{
			float earth_gravity = SensorManager.GRAVITY_EARTH;

			float x = 0.0f - (event.values[0] / earth_gravity);
			float y = 0.0f - (event.values[1] / earth_gravity);
			float z = 0.0f - (event.values[2] / earth_gravity);

			// This reads the rotation through ClawActivityCommon.mActivity, so OnStartup must
			// already have run.
			int rotation = ClawActivityCommon.mActivity.getWindow().getWindowManager().getDefaultDisplay().getRotation();

			switch (rotation)
			{
				case Surface.ROTATION_0: // X - left (-1...1), y - down (-1...1)
				break;

				case Surface.ROTATION_90: // X - up (-1...1), y - left (-1...1)
				{
					float tmp = x;
					x = -y;
					y = tmp;
				}
				break;

				case Surface.ROTATION_180: // X - right (1...-1), y - up (1...-1)

				x = -x;
				y = -y;
				break;

				case Surface.ROTATION_270: // X - down (1...-1), y - right (1...-1)
				{
					float tmp = -x;
					x = y;
					y = tmp;
				}
				break;
			}

			return new float[] { x, y, z };
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the video view's request code clears the movie flag, whatever its result code.
		// Every other result goes to the registered listeners.
		if (requestCode == ClawActivityCommon.ChildActivity.VIDEO_VIEW.ordinal())
		{
			Log.d("ClawNativeActivity", "Movie stopped");

			ClawActivityCommon.mMoviePlaying = false;
		} 
		else
		{
			ClawActivityCommon.DispatchActivityResult(requestCode, resultCode, data);
		}
	}	

	/**
	 * Native method prototypes
	 */
	
	private static native void nativeAccelerometerEvent(float x, float y, float z);
	private static native void nativeFinish();
	private static native void nativeInitStorage(String internal, String external);	
	private static native void nativeSetContext(Object context);
	private static native boolean nativeDownloader( String filesDir, String apkRev );
}
