/*
 * Holds process-wide static state shared by the hosting activities: the current activity, asset
 * and storage locations, sensor and wake-lock handles, account names and movie state. OnStartup
 * must run first, because most methods reach the system through mActivity, and the wake-lock
 * methods need the lock it creates on non-Nook builds. Listeners are held weakly and receive every
 * activity result that the hosting activity does not handle itself. A result from the video view
 * instead clears mMoviePlaying. FillAndroidFD passes an asset's descriptor, offset and length to
 * native code.
 */
package com.Nornetia.Android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ClawActivityCommon
{
    /**
     * OnStartup assigns this. The browser, vibration, orientation and movie methods call through
     * it, so they need OnStartup to have run.
     */
    public static Activity mActivity = null;
    
	/**
	 * Since the sub activities are invoked via intents (ACTION_RUN) but with same action name, any of them can be
	 * distinguished only by the task id returned by the asynchronous onActivityResult(int requestCode, int resultCode,
	 * Intent data) which means that this constant only needs to be different for each sub activity which still
	 * active/running not unique for each sub activity.
	 */
	public enum ChildActivity
	{
		/**
		 * Its ordinal, 0, is used as the request code for startActivityForResult and is matched in
		 * onActivityResult.
		 */
		VIDEO_VIEW
	}

	/**
	 * OnStartup creates this only on non-Nook builds. It is not reference-counted, so a single
	 * release undoes any number of acquires.
	 */
	public static PowerManager.WakeLock mWakeLock;

	public static Handler mImmersiveHandler = null;

	/**
	 * asset handling needs access to the AssetManager created for us by Android
	 */
	public static AssetManager mAssetManager = null;
	/**
	 * ClawNativeActivity.onCreate fills this and the two fields below. mExternalDir is assigned
	 * only when external storage is mounted, and mExternalAvailable records that case.
	 */
	public static File mFilesDir;
	public static String mExternalDir;
	public static boolean mExternalAvailable = false;

	/**
	 * Controlling accelerometer
	 */
	public static SensorManager mSensorManager;
	public static boolean mAccelerometerEnabled = false;

	/**
	 * video playing
	 */
	
	public static boolean mMoviePlaying = false;
	
	public static RelativeLayout mLayout;
	
	public static Account[] mAccounts = null;
	public static List<String>  mAccountsList = null;
	
	public static boolean mPause = false;
	
	/**
	 * OnStartup sets this when any input device's key map labels the DPAD center key with the
	 * circle glyph.
	 */
	public static boolean mIsOXKeysSwapped = false;	
	
	/**
	 * This starts as true, so a first PreventDimming(true) changes nothing. EnableWakeLock
	 * acquires the lock only while this is true.
	 */
	public static boolean mPreventDimming = true;	
	
	private static final char DEFAULT_O_BUTTON_LABEL = 0x25CB; // white circle
	
	//list of activity listener
	private static ArrayList<WeakReference<ClawActivityListener>> mListeners = new java.util.ArrayList<WeakReference<ClawActivityListener>>();

	/**
	 * The listener is held only through a weak reference, so registering it does not keep it
	 * alive. Adding the same listener twice creates two entries.
	 */
	public static void AddListener(ClawActivityListener listener)
	{
		mListeners.add( new WeakReference<ClawActivityListener>(listener));
	}
	
	/**
	 * Removes every entry that refers to this listener, duplicates included, by comparing
	 * identity.
	 */
	public static void RemoveListener(ClawActivityListener listener)
	{
		for (Iterator<WeakReference<ClawActivityListener>> it = mListeners.iterator(); it.hasNext(); )
		{
			WeakReference<ClawActivityListener> r = it.next();
			
			if ( r.get() == listener)
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Entries whose listener has been collected are skipped, not removed.
	 */
	public static void DispatchActivityResult(int requestCode, int resultCode, Intent data)
	{
		 for (WeakReference<ClawActivityListener> r : mListeners)
		 {
			 ClawActivityListener l = r.get();
			 
			 if ( l != null )
			 {
				 l.onActivityResult(requestCode, resultCode, data);
			 }
		 }
	}
	
	public static void OnStartup(Activity activity)
	{
		mActivity = activity;

		// InputDevice.getDeviceIds requires API level 9, so older systems never report swapped
		// keys.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			int[] ids = InputDevice.getDeviceIds();
			for (int i = 0; ids != null && i < ids.length; i++)
			{
				KeyCharacterMap kcm = KeyCharacterMap.load(ids[i]);
				// some devices expose input devices without a usable key map
				if (kcm != null)
				{
					char l = kcm.getDisplayLabel(KeyEvent.KEYCODE_DPAD_CENTER);
					// The first key map that shows the circle label on the center key marks O and
					// X as swapped and ends the scan.
					if (DEFAULT_O_BUTTON_LABEL == l)
					{
						mIsOXKeysSwapped = true;
						break;
					}
				}
			}
		}

		// Keeps only the part before the first "@" of each Google account name, so "abc@d" is
		// stored as "abc".
		if (ClawConfig.mGetAccounts)
		{
			Account[] accounts = AccountManager.get(mActivity).getAccountsByType("com.google");

			mAccountsList = new LinkedList<String>();

			for (Account account : accounts)
			{
				if (account.name != null)
				{
					String[] name_without_domain = account.name.split("@");

					// The length check matters because split drops trailing empty strings. For
					// example, "@@".split("@") yields an empty array, so that account is skipped.
					if (name_without_domain.length > 0 && name_without_domain[0] != null)
					{
						mAccountsList.add(name_without_domain[0]);
					}
				}
			}

			// When no name could be used, one generated name is added: "Player" followed by 14
			// digits for day, month, four-digit year, then the hour on a 12-hour clock, minutes
			// and seconds.
			if (mAccountsList.size() < 1)
			{
				Log.i("ClawActivityCommon", "default name is");
				SimpleDateFormat s1 = new SimpleDateFormat("ddMMyyyyhhmmss");
				String format = s1.format(new Date());
				mAccountsList.add("Player" + format);
			}
		}

		PowerManager pm = (PowerManager) mActivity.getSystemService(Context.POWER_SERVICE);

		// Nook builds get no wake lock, and every method that touches mWakeLock checks the build
		// type first.
		if (AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK)
		{
			// When acquired, the lock keeps the screen bright and also turns the screen on.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Claw");

			mWakeLock.setReferenceCounted(false);
		}
	}

	/**
	 * Always returns true. If no activity can open the URL, startActivity throws instead of this
	 * returning false.
	 */
	public static boolean OpenWebBrowser(String url)
	{
		Log.d("ClawActivityCommon", "OpenWebBrowser " + url);
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		mActivity.startActivity(browse);
        return true;
	}

	/**
	 * The time is in milliseconds. No intensity can be set, as the log line notes.
	 */
	public static void StartVibra(int time)
	{
		Log.d("ClawActivityCommon", "StartVibra time: " + time + " ms, power: ignored");

		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		v.vibrate(time);
	}

	public static void StopVibra()
	{
		Log.d("ClawActivityCommon", "StopVibra");

		Vibrator v = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);

		v.cancel();
	}
	
	/**
	 * Acts only on non-Nook builds and only when the setting changes. Turning prevention off
	 * releases the lock at once, and turning it on acquires the lock.
	 */
	public static void PreventDimming(boolean prevent)
	{		
		if (AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK && prevent != mPreventDimming )
		{
			mPreventDimming = prevent;
			
			EnableWakeLock(mPreventDimming);
		}
	}
	
	/**
	 * Passing true acquires the lock only while dimming prevention is on, while passing false
	 * always releases it. ClawNativeActivity calls this from onResume and onPause.
	 */
	public static void EnableWakeLock(boolean enable)
	{
		if (AppConfig.buildType != AppConfig.BUILD_TYPE_NOOK)
		{
			if (enable && mPreventDimming)
			{
				mWakeLock.acquire();
			}
			else if (enable == false)
			{
				mWakeLock.release();
			}
		}
	}

	public static void SetOrientation(int orientation)
	{
		Log.d("ClawActivityCommon", "SetOrientation " + orientation);

		// A value of 1 requests portrait and 2 requests landscape; any other value leaves the
		// requested orientation unchanged.
		if (orientation == 1)
		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (orientation == 2)
		{
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}    
	
	/**
	 * Returns false when the asset cannot be opened or its descriptor is invalid. Otherwise it
	 * passes the descriptor, start offset and length to native code and returns true.
	 */
	public static boolean FillAndroidFD( String name )
	{
		try
		{
			Log.d("ClawActivityCommon", "Checking for: " + name );
			
			final AssetFileDescriptor descriptor = mAssetManager.openFd( name );
 			
			final FileDescriptor fd = descriptor.getFileDescriptor();
			
			if ( !fd.valid() )
			{
				Log.d("ClawActivityCommon", "Invalid descriptor" );
				
				descriptor.close();
				
				return false;
			}
			
			Log.d("ClawActivityCommon", "Descriptor found offset=" + descriptor.getStartOffset() +  " length=" + descriptor.getLength() );
			
			// The descriptor is closed right after this call returns, so native code can use fd
			// only during the call unless it duplicates it.
			nativeFillAndroidFD( fd, (int)descriptor.getStartOffset(), (int)descriptor.getLength() );
			
			descriptor.close();
			
			return true;
			
		} catch (FileNotFoundException e)
		{
			// No such asset (or a compressed one): not found, as for an invalid descriptor.
			return false;
		} catch (Exception e)
		{
			// Any other failure, such as an I/O error, is rethrown unchecked.
			throw new RuntimeException( e );
		}
	}
	
	/**
	 * Returns false only when a movie is already playing. mMoviePlaying stays true until
	 * onActivityResult receives the VIDEO_VIEW request code. An unknown dirtype returns true
	 * without starting anything.
	 */
	public static boolean PlayMovie(String name, int dirtype)
	{
		Log.d("ClawActivityCommon", "PlayMovie: " + name);
		
		boolean ret = false;
		
		if (!mMoviePlaying)
		{
			mMoviePlaying = true;
			
			String packageName = mActivity.getPackageName();
			
			switch(dirtype)
			{
				case 0: 
				{
					Uri video = Uri.parse("android.resource://" + packageName + "/" +
										  mActivity.getResources().
											  getIdentifier(packageName + ":raw/" + name, null, null));
					
					mActivity.startActivityForResult(new Intent(Intent.ACTION_RUN, video, mActivity, ClawVideoView.class),
													 ChildActivity.VIDEO_VIEW.ordinal());
					ret = true;
				}
				break;
					
				case 1: 
				{
					// dirtype 1 reads from the private files directory; mFilesDir is turned into
					// its path by string concatenation.
					Uri video = Uri.parse("file:///" + mFilesDir + "/" + name);
					
					mActivity.startActivityForResult(new Intent(Intent.ACTION_RUN, video, mActivity, ClawVideoView.class),
													 ChildActivity.VIDEO_VIEW.ordinal());
					ret = true;
				}
				break;

				case 2: 
				{
					// dirtype 2 reads from the external files directory, which is set only when
					// external storage was mounted at creation.
					Uri video = Uri.parse("file:///" + mExternalDir + "/" + name);
					
					mActivity.startActivityForResult(new Intent(Intent.ACTION_RUN, video, mActivity, ClawVideoView.class),
													 ChildActivity.VIDEO_VIEW.ordinal());
					ret = true;
				}
				break;

				default:
					ret = true;
					break;
			}
		}
		
		return ret;
	}	
	
	public static boolean IsMoviePlaying()
	{
		return mMoviePlaying; 	
	}
	
	public static int GetUserAccountsCount()
	{
		return mAccountsList != null ? mAccountsList.size() : 0;
	}
	
	public static String GetUserAccount(int aPostiion)
	{
		String email = null;
		
		// A position at or beyond the list size gives null, as does a list that was never built
		// because account collection was off.
		if (mAccountsList != null && mAccountsList.size() > aPostiion)
		{
			Log.i("ClawActivityCommon", "email is " + aPostiion);
			
			email = mAccountsList.get(aPostiion);
		}
		
		return email;
	}
    
    public static boolean IsOXKeysSwapped()
    {
        return mIsOXKeysSwapped;
    }
    
	/**
	 * Returns the default locale's language code, for example "en".
	 */
	public static String GetLanguageCode()
	{
        return Locale.getDefault().getLanguage();
	}
    
	/**
	 * The country code can be empty when the default locale has no country.
	 */
	public static String GetCountryCode()
	{
        return Locale.getDefault().getCountry();
	}
    
	private static native void nativeFillAndroidFD( FileDescriptor fileDescriptor, int offset, int length );
}
