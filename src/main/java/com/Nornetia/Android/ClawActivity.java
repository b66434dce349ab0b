/*
 * Runs the game's single activity: it loads the native libraries, sets up storage paths, the store
 * value and native flags in onCreate, then either shows an expansion-file download screen or goes
 * straight to the OpenGL view. During a download, the downloader stub delivers onServiceConnected,
 * onDownloadProgress and onDownloadStateChanged, and STATE_COMPLETED swaps the download layout for
 * the view built by initGLView. Lifecycle callbacks fan out to IAPManagerGame, NMALib and
 * NUSDKManager. Pause and Resume combine the onPause/onResume event with window focus, so the GL
 * view, accelerometer and wake lock change state only when both agree. Static fields and methods
 * give native code and other classes access to the live activity and GL view once onCreate has
 * run.
 */
package com.Nornetia.Android;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.norlania.AndroidPlatform;
import com.zenlelor.InStoreReceiver;
import com.zenlelor.ads.NMALib;
import com.zenlelor.ads.NMALibDelegate;
import com.zenlelor.ads.Placement;
import com.zenlelor.iap.IAPManagerGame;
import com.zenlelor.nusdk.alertwindow.AlertWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements IDownloaderClient so the downloader stub can hand service connection, progress and
 * state changes to this activity.
 */
public class ClawActivity extends ClawActivityBase implements IDownloaderClient {

	/**
	 * Belongs to the download layout and is looked up only in the branch that shows it, so the
	 * download callbacks that use it rely on that branch having run.
	 */
	private ProgressBar mPB;

	/**
	 * Assigned in onCreate; the static helpers below reach the activity through it, so they work
	 * only after onCreate.
	 */
	public static ClawActivity s_ClawActivity = null;
	/**
	 * Chosen from AppConfig.buildType in onCreate and left null when the build type matches none
	 * of the three checked values.
	 */
	public static NMALib.Store s_Store = null;

	private TextView mStatusText;
	private TextView mProgressFraction;
	private TextView mProgressPercent;
	private TextView mAverageSpeed;
	private TextView mTimeRemaining;
	private View mDashboard;
	private View mCellMessage;
	private Button mPauseButton;
	private Button mWiFiSettingsButton;

	/**
	 * Mirrors the pause button's label; the click handler reads it to decide between continue and
	 * pause.
	 */
	private boolean mStatePaused;
	private IDownloaderService mRemoteService;
	private IStub mDownloaderClientStub;

	/**
	 * True from onPause until onResume; Pause and Resume require it to agree with mFocusEvent
	 * before acting.
	 */
	private boolean mPauseEvent;
	/**
	 * Last reported window focus. It starts true so that the first onResume, which can arrive
	 * before any focus callback, is able to resume.
	 */
	private boolean mFocusEvent;

	/**
	 * Guards every call on mGLView from the lifecycle and key handlers; this class only reads it.
	 */
	public static boolean mInitialized = false;
	public static boolean mFocus = false;
	public static long mPackageTimeStamp;
	/**
	 * Filled from nativeGetZBufferFlag right after nativeCreate.
	 */
	public static int CLAW_AF_DGL_Z_BUFFER = 0;

	static {
		// stlport_shared is loaded before ClawApp, and the native methods declared below resolve
		// only after this block has run.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("ClawApp");
	}

	private native static void nativeAddOfferWallHints(int hints);

	private native static int nativeCreate();

	private native static int nativeGetZBufferFlag();

	private native static void nativeSetContext(Object mActivity);

	private native static void nativeSetHasMNG(boolean has_mng);

	private native static void nativeSetBuildType(int build_type);

	private native static void nativeSetDisableShop(boolean disable);

	private native static void nativeSetDisableGree(boolean disable);

	private native static void nativeSetDisableGooglePlus(boolean disable);

	private native static boolean nativeDownloader(String path, String obbName);

	private native static void nativeFinish();

	/**
	 * This is a handle to our GLSurfaceView. It's the one thing our Application
	 * must have.
	 */
	private static ClawGLSurfaceView mGLView;
	/**
	 * Value returned by nativeCreate in onCreate.
	 */
	public static int mFlags;
	/**
	 * Display size read in onCreate, before any content view is set.
	 */
	public static int initWidth;
	public static int initHeight;

	/**
	 * Used to post decor_view_settings; it is also stored in ClawActivityCommon so other code
	 * posts to the same handler.
	 */
	public static Handler mImmersiveHandler;

	/**
	 * Stores the state and shows the resume label when paused and the pause label otherwise,
	 * resolving both string resources by name at run time.
	 */
	private void setButtonPausedState(boolean paused) {
		mStatePaused = paused;
		int stringResourceID = paused ? ActivityUtils.getIdentifier(ClawConfig.dlTextButtonResume(), "string") : ActivityUtils
				.getIdentifier(ClawConfig.dlTextButtonPause(), "string");
		mPauseButton.setText(stringResourceID);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts as resumed and focused, so Pause does nothing until both onPause and a focus loss
		// arrive.
		mPauseEvent = false;
		mFocusEvent = true;

		// OnStartup runs before super.onCreate, and its mActivity goes to native code at once, so
		// the native side has a context before any other setup.
		ClawActivityCommon.OnStartup(this);

		nativeSetContext(ClawActivityCommon.mActivity);

		super.onCreate(savedInstanceState);

		ClawActivityCommon.mAssetManager = getAssets();
		s_ClawActivity = this;
		ActivityUtils.init(s_ClawActivity);
		AndroidPlatform.Init();
		NUSDKManager.initNUSDKManager(this);
		NUSDKManager.onCreate();

		// # init store
		if (AppConfig.buildType == AppConfig.BUILD_TYPE_AMAZON_IAP) {
			s_Store = NMALib.Store.AMAZON;
		} else if (AppConfig.buildType == AppConfig.BUILD_TYPE_GOOGLE) {
			s_Store = NMALib.Store.GOOGLE_PLAY;
		} else if (AppConfig.buildType == AppConfig.BUILD_TYPE_SAMSUNG) {
			s_Store = NMALib.Store.SAMSUNG;
		}

		// s_Store is still null here when the build type matched no branch above.
		Log.i("Store", "type is --------" + s_Store);

		try {
			// The parent of any file-stream path is the app's private files directory; the file
			// named here does not need to exist.
			ClawActivityCommon.mFilesDir = getFileStreamPath("aaa").getParentFile();
			Log.d(getClass().getName(), "files dir: " + ClawActivityCommon.mFilesDir);

			String state = Environment.getExternalStorageState();
			// Only the fully mounted state counts; a read-only mount leaves external storage
			// marked unavailable and mExternalDir unset.
			ClawActivityCommon.mExternalAvailable = Environment.MEDIA_MOUNTED.equals(state);

			if (ClawActivityCommon.mExternalAvailable) {
				ClawActivityCommon.mExternalDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/files/";
				Log.d(getClass().getName(), "external dir: " + ClawActivityCommon.mExternalDir);
			} else {
				Log.d(getClass().getName(), "SD card not available or not writable");
			}
		} catch (Exception e) {
			// Any failure while resolving the directories aborts onCreate.
			throw new RuntimeException(e);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature must come before setContentView, and every setContentView in this
		// class runs later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the hardware volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ClawActivityCommon.mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		Display d = getWindowManager().getDefaultDisplay();

		Log.i("Resize", "MyWidth");
		initWidth = d.getWidth();
		initHeight = d.getHeight();
		
		// mFlags and the Z-buffer flag are read from native code before the AppConfig values below
		// are passed to it.
		mFlags = nativeCreate();
		CLAW_AF_DGL_Z_BUFFER = nativeGetZBufferFlag();

		if (!AppConfig.DISABLE_SHOP) {
			IAPManagerGame.onCreate(this);
			IAPManagerGame.Init();
		}

		nativeSetBuildType(AppConfig.buildType);
		nativeSetHasMNG(AppConfig.ENABLE_MNG);
		nativeSetDisableShop(AppConfig.DISABLE_SHOP);
		nativeSetDisableGree(AppConfig.DISABLE_GREE);
		nativeSetDisableGooglePlus(AppConfig.DISABLE_GOOGLE_PLUS);

		try {
			// When the native check returns true, the downloader service decides whether a
			// download is needed. The file name passed here is "." + versionCode + "." + package +
			// ".obb". For example, versionCode 12 gives ".12.com.Claw.Android.obb" under
			// <external>/Android/obb/com.Nornetia.Android/.
			boolean isApkGetDownloaded = nativeDownloader(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + getPackageName()
					+ "/", "." + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + "." + getPackageName() + ".obb");
			// When the native check returns false, no download is attempted: the GL view is built
			// at once and NMALib is set up.
			if (isApkGetDownloaded) {

				// Build the intent that launches this activity
				Intent launchIntent = new Intent(this, ClawActivity.class);
				// NEW_TASK with CLEAR_TOP makes the service's notification reopen the existing
				// activity instead of stacking another one.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Create a PendingIntent using the activity intent
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Request to start the download
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ClawDownloaderService.class);

				// Any other result keeps the download layout on screen, and the game view is built
				// only when onDownloadStateChanged receives STATE_COMPLETED.
				if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

					// The dialog is only queued on the UI thread; the download layout below is
					// still set up, and pressing OK ends the process.
					if (!isNetworkAvailable()) {
						s_ClawActivity.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(s_ClawActivity);
								builder.setTitle("Please enable network connection");
								builder.setMessage("The application needs to download additional resources.");
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										android.os.Process.killProcess(android.os.Process.myPid());
										ClawActivityCommon.mActivity.finish();
									}
								});

								AlertDialog alert = builder.create();

								alert.show();

							}
						});
					}

					Log.i("DF2", "============== initGLView 1 ==============");
					// The DownloaderClientMarshaller or DownloaderClient has
					// started
					// the service, so create the stub and bind the activities
					// UI to the
					// stub
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ClawDownloaderService.class);

					// Inflate a layout that should be displayed by the Activity
					// while the download is in progress.
					setContentView(ActivityUtils.getIdentifier(ClawConfig.dlMainLayout(), "layout"));

					// Set the indeterminate progress bar
					mPB = (ProgressBar) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlProgressBar(), "id"));

					// Find the other TextView and layout items for the
					// buttons, etc
					mStatusText = (TextView) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlStatusText(), "id"));
					// Each view is found by a resource name from ClawConfig, so the layout must
					// define all of these ids.
					mProgressFraction = (TextView) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlProgressAsFraction(), "id"));
					mProgressPercent = (TextView) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlProgressAsPercentage(), "id"));
					mAverageSpeed = (TextView) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlProgressAverageSpeed(), "id"));
					mTimeRemaining = (TextView) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlProgressTimeRemaining(), "id"));
					mDashboard = findViewById(ActivityUtils.getIdentifier(ClawConfig.dlDownloaderDashboard(), "id"));
					mCellMessage = findViewById(ActivityUtils.getIdentifier(ClawConfig.dlApproveCellular(), "id"));
					mPauseButton = (Button) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlPauseButton(), "id"));
					mWiFiSettingsButton = (Button) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlWifiSettingsButton(), "id"));

					// Sends continue or pause depending on mStatePaused, then flips the label to
					// match the request just sent.
					mPauseButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							if (mStatePaused) {
								mRemoteService.requestContinueDownload();
							} else {
								mRemoteService.requestPauseDownload();
							}
							setButtonPausedState(!mStatePaused);
						}
					});

					mWiFiSettingsButton.setOnClickListener(new Button.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						}
					});

					// Grants download over cellular, resumes, and hides the message that
					// onDownloadStateChanged shows for the two cellular-permission states.
					Button resumeOnCell = (Button) findViewById(ActivityUtils.getIdentifier(ClawConfig.dlResumeOverCellular(), "id"));
					resumeOnCell.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
							mRemoteService.requestContinueDownload();
							mCellMessage.setVisibility(View.GONE);
						}
					});
				} else {
					// The service reports that the files are already present, so the game starts
					// directly.
					initGLView();
					Log.i("DF2", "============== initGLView ==============");
				}
			} else {
				// initGLView assigns a new RelativeLayout to ClawActivityCommon.mLayout, which
				// NMALib.init below receives.
				initGLView();

				if (ClawActivityCommon.mLayout != null) {
					Log.i("DF2", "============== NMALib ==============");
					NMALib.setDelegate(new NMALibDelegate() {
						@Override
						public void onInterstitialFailed(String placement, String error) {
						}

						public void onInterstitialDisplay(String placement) {
						}

						public void onInterstitialDismiss(String placement) {
						}

						public void onOfferWallNotConfigured() {
							Log.i("DF2", "onOfferWallNotConfigured");
						}

						public void onConfigurationListLoaded(Map<String, Placement> placements, Placement defaultPlacement) {
						}

						@Override
						public void onRewardReceived(double hintsDouble, boolean nonce) {
							// The cast truncates toward zero: 2.9 gives 2 hints, while 0.5 gives 0
							// and, like any negative amount, is not passed to native code.
							int fiberHintsReceived = (int)hintsDouble;
							if( fiberHintsReceived > 0 ) {
								Log.i("DF2", "-------------------------------------------------------fiberHintsReceived " + fiberHintsReceived);
								nativeAddOfferWallHints(fiberHintsReceived);
							}
						}
					});

					NMALib.setDevelopement(NMALib.DevelopementLevel.DISABLED);
					// s_Store may be null here if the build type matched none of the three
					// branches.
					NMALib.init(getAppId(), s_Store, s_ClawActivity, ClawActivityCommon.mLayout, false);

					// Local interstitials are enabled for every store value except AMAZON,
					// including a null store.
					if(s_Store != NMALib.Store.AMAZON) {
						NMALib.setLocalInterstitialsFolder("NBNR_AdManager");
						NMALib.setLocalInterstitialsEnabled(true);
					}
				}

				Log.i("DF2", "============== initGLView 2 ==============");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If getPackageInfo cannot find this package, the download check is skipped and the
			// game view starts without it.
			initGLView();
			Log.i("DF2", "============== initGLView 3 ==============");
		}

		// The handler is created only at the end of onCreate; later callbacks such as
		// onConfigurationChanged and the key handlers post to it.
		mImmersiveHandler = new Handler();
		ClawActivityCommon.mImmersiveHandler = mImmersiveHandler;
		// The immersive flags exist only from KitKat, so older systems keep just the full-screen
		// window flag set earlier.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mImmersiveHandler.post(decor_view_settings);
		}
	}

	// Switches the window to sticky immersive full screen mode
	private Runnable decor_view_settings = new Runnable() {
		// Hides the status and navigation bars in sticky immersive mode, so they hide again on
		// their own after the user swipes them in.
		public void run() {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Immersive mode is reapplied only when a hardware keyboard becomes hidden; showing one
		// just logs.
		if ( newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO )
			System.out.println("keyboard visible");
		else if ( newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES )
		{
			System.out.println("keyboard hidden");
			mImmersiveHandler.post(decor_view_settings);
		}	
	}

	/**
	 * Opens the URL with whichever app handles ACTION_VIEW; this needs onCreate to have set
	 * s_ClawActivity.
	 */
	public static void OpenWebBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		s_ClawActivity.startActivity(intent);
	}

	/**
	 * Needs initGLView to have run, because it calls the static mGLView directly.
	 */
	public static void NT_SetKeepScreenOn(boolean bKeepOn) {
		System.out.println("----> NT_SetKeepScreenOn " + bKeepOn);
		mGLView.viewSetKeepScreenOn(bKeepOn);
	}

	/**
	 * Asks InStoreReceiver about a promotion using the application context of
	 * ClawActivityCommon.mActivity.
	 */
	public static boolean checkInstoreAPI() {
		return InStoreReceiver.checkPromotion(ClawActivityCommon.mActivity.getApplicationContext());
	}

	/**
	 * Looks up the string resource named app_id by name; this value is passed to NMALib.init.
	 */
	public String getAppId() {
		return getResources().getString(ActivityUtils.getIdentifier("app_id", "string"));
	}

	@Override
	public void finish() {
		// The activity finishes first, then native code is notified.
		super.finish();
		nativeFinish();
	}

	/**
	 * placement must not be null; only the exact string more_games opens the more-games screen,
	 * and every other value is shown as an interstitial.
	 */
	public static void launchAdManager(String placement) {

		Log.i("main", "lanchAdManager() - placement = " + placement);
		if (placement.equals("more_games")) {
			NMALib.launchMoreGames();
		} else {
			Log.i("main", "launchInterstitial()" + placement);
			NMALib.launchInterstitial(placement);
		}
	}

	public static void launchOfferWall() {
		Log.i("main", "launchOfferWall()");
		NMALib.launchOfferWall(null, true);
	}

	public static void requestFyberNewTokens() {
		NMALib.requestFyberNewTokens("Free hints received!", true);
	}

	/**
	 * Shop teardown happens only when the activity is really finishing. The process is then
	 * killed, so every static field here starts fresh on the next launch.
	 */
	protected void onDestroy() {
		super.onDestroy();
		boolean isFinishing = isFinishing();
		if (!AppConfig.DISABLE_SHOP && isFinishing) {
			IAPManagerGame.onDestroy();
		}

		NMALib.onDestroy();
		NUSDKManager.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The GL view is paused right away, but the full pause in Pause also waits for the window to
	 * lose focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mInitialized) {
			mGLView.onPause();
		}

		if (!AppConfig.DISABLE_SHOP) {
			IAPManagerGame.onPause();
		}

		mPauseEvent = true; 
		Pause();
		NUSDKManager.onPause();
	}

	/**
	 * The stub connects before super.onResume so the download UI can receive updates as soon as it
	 * is visible again.
	 */
	@Override
	protected void onResume() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}

		super.onResume();
		if (mInitialized) {
			mGLView.onResume();
		}

		if (!AppConfig.DISABLE_SHOP) {
			IAPManagerGame.onResume();
		}

		mPauseEvent = false; 
		Resume();
		NUSDKManager.onResume(ClawActivityCommon.mLayout);
	}

	/**
	 * Every start reports the version, but the report is sent only when the version code changed
	 * since the last one.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (!AppConfig.DISABLE_SHOP) {
			IAPManagerGame.onStart(ClawActivityCommon.mLayout);
		}

		NMALib.onStart();
		NUSDKManager.onStart();

		flurryReportStoreAndVersion();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		NUSDKManager.onRestart();
	}

	/**
	 * The stub disconnects before super.onStop, pairing with the connect in onResume.
	 */
	@Override
	protected void onStop() {

		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}

		if (!AppConfig.DISABLE_SHOP) {
			IAPManagerGame.onStop();
		}

		NUSDKManager.onStop();
		super.onStop();
	}

	/**
	 * Builds a proxy to the downloader service and gives it this client's messenger; without that
	 * second call, no progress or state callbacks arrive.
	 */
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Fills the speed and time-remaining texts using format strings that are found by name.
	 */
	public void onDownloadProgress(DownloadProgressInfo progress) {
		mAverageSpeed.setText(getString(ActivityUtils.getIdentifier(ClawConfig.dlKBps(), "string"), Helpers.getSpeedString(progress.mCurrentSpeed)));
		mTimeRemaining
				.setText(getString(ActivityUtils.getIdentifier(ClawConfig.dlTimeRemaining(), "string"), Helpers.getTimeRemaining(progress.mTimeRemaining)));

		// Byte counts are shifted right by 8 (divided by 256) so they fit an int. For example,
		// 300,000,000 bytes total gives a max of 1,171,875.
		mPB.setMax((int) (progress.mOverallTotal >> 8));
		mPB.setProgress((int) (progress.mOverallProgress >> 8));
		// Whole-number percent from raw bytes: 150,000,000 done of 300,000,000 gives
		// 15,000,000,000 / 300,000,000 = 50%.
		mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
		mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
	}

	/**
	 * Maps each downloader state to dashboard visibility, cellular-message visibility,
	 * pause-button state and progress-bar mode. Unknown states count as paused with an
	 * indeterminate bar.
	 */
	public void onDownloadStateChanged(int newState) {
		boolean showDashboard = true;
		boolean showCellMessage = false;
		boolean paused;
		boolean indeterminate;
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_CONNECTING:
			case IDownloaderClient.STATE_FETCHING_URL:
				showDashboard = true;
				paused = false;
				indeterminate = true;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				paused = false;
				showDashboard = true;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				paused = true;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				paused = true;
				indeterminate = false;
				showDashboard = false;
				showCellMessage = true;
				break;
			// On completion the download layout is replaced by the game view, and the method
			// returns before touching views that are no longer shown.
			case IDownloaderClient.STATE_COMPLETED:
	            initGLView();
				return;
			case IDownloaderClient.STATE_FAILED_CANCELED:
			case IDownloaderClient.STATE_FAILED:
			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				paused = true;
				showDashboard = false;
				indeterminate = false;
				break;
			case IDownloaderClient.STATE_PAUSED_ROAMING:
			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				paused = true;
				indeterminate = false;
				break;
			default:
				paused = true;
				indeterminate = true;
				showDashboard = true;
		}
		// Visibility is set only when it changes, so repeated identical states leave the views
		// alone.
		int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
		if (mDashboard.getVisibility() != newDashboardVisibility) {
			mDashboard.setVisibility(newDashboardVisibility);
		}
		int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
		if (mCellMessage.getVisibility() != cellMessageVisibility) {
			mCellMessage.setVisibility(cellMessageVisibility);
		}

		mPB.setIndeterminate(indeterminate);
		setButtonPausedState(paused);
	}

	/**
	 * Each call creates a new surface view and a new RelativeLayout and makes them the content
	 * view, replacing the download layout if it was showing.
	 */
	private void initGLView() {
		// Create an OpenGL view inside your Activity
		// Our OpenGL view is represented by a GLSurfaceView
		// Create your OpenGLView

		mGLView = new ClawGLSurfaceView(this);
		ClawActivityCommon.mLayout = new RelativeLayout(this);
		ClawActivityCommon.mLayout.addView(mGLView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(ClawActivityCommon.mLayout);
	}

	/**
	 * Acts only when onPause has happened and the window has lost focus; ClawActivityCommon.mPause
	 * stops a second call from pausing twice.
	 */
	private void Pause() {
		if (!mFocusEvent && mPauseEvent) {
			if (!ClawActivityCommon.mPause) {
				if (mInitialized)
					mGLView.pause();
				// DisableAccelerometer clears the flag, and it is set back to true here so Resume
				// knows to turn the sensor on again.
				if (ClawActivityCommon.mAccelerometerEnabled) {
					DisableAccelerometer();
					ClawActivityCommon.mAccelerometerEnabled = true;
				}
				ClawActivityCommon.EnableWakeLock(false);
				ClawActivityCommon.mPause = true;
			}
		}

		NMALib.onPause();
	}

	/**
	 * Mirrors Pause: it acts only when focused and not paused, and only if a pause actually
	 * happened.
	 */
	private void Resume() {
		if (mFocusEvent && !mPauseEvent) {
			if (ClawActivityCommon.mPause) {
				if (mInitialized)
					mGLView.resume();
				// The flag is cleared first because EnableAccelerometer registers the listener
				// only while the flag is false.
				if (ClawActivityCommon.mAccelerometerEnabled) {
					ClawActivityCommon.mAccelerometerEnabled = false;
					EnableAccelerometer();
				}
				ClawActivityCommon.EnableWakeLock(true);
				ClawActivityCommon.mPause = false;
			}
		}
		NMALib.onResume();
		// Runs on every Resume call, whether or not the game was actually paused.
		NMALib.requestFyberNewTokens("Free hints received!", true);
	}

	/**
	 * Focus changes drive Pause and Resume together with mPauseEvent. Regaining focus also
	 * reapplies the immersive flags, which dialogs and system panels can clear.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mFocus = hasFocus;
		mFocusEvent = hasFocus;
		if (hasFocus) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mImmersiveHandler.post(decor_view_settings);
			}

			Resume();
		} else {
			Pause();
		}
	}

	/**
	 * Volume keys go to the system. Every other key is consumed, and the native side receives 0 as
	 * the up code.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			return false;
		}

		// While an interstitial is shown, BACK goes to the ad library and not to the game.
		if (keyCode == KeyEvent.KEYCODE_BACK && NMALib.isAnyInterstitialDisplayed()) {
			NMALib.onBackPressed();
		} else {
			// When the keys are swapped, BACK with Alt becomes DPAD_CENTER and DPAD_CENTER becomes
			// BACK; all other keys pass through unchanged.
			if (ClawActivityCommon.mIsOXKeysSwapped) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) {
					keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					keyCode = KeyEvent.KEYCODE_BACK;
				}
			}

			if (mInitialized) {
				mGLView.keyEvent(0, keyCode);
			}
		}
		return true;
	}

	/**
	 * Same routing as onKeyUp with 1 as the down code. BACK is checked first against a displayed
	 * interstitial, then against a shown AlertWindow, before it reaches the game.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// restore immersive mode after the volume panel is shown
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// The 500 ms delay gives the volume panel time to appear before the bars are
					// hidden again.
					mImmersiveHandler.postDelayed(decor_view_settings, 500);
				}

				return false;
		}

		if (keyCode == KeyEvent.KEYCODE_BACK && NMALib.isAnyInterstitialDisplayed()) {
			NMALib.onBackPressed();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && AlertWindow.alertWindowIsShown()) {
			AlertWindow.handleBackButton();
		} else {
			if (ClawActivityCommon.mIsOXKeysSwapped) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed()) {
					keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					keyCode = KeyEvent.KEYCODE_BACK;
				}
			}

			if (mInitialized) {
				mGLView.keyEvent(1, keyCode);
			}
		}
		return true;
	}

	/**
	 * Registers mGLView as the listener, so the GL view must already exist.
	 */
	static public void EnableAccelerometer() {
		Log.d("ClawActivity", "EnableAccelerometer");

		if (!ClawActivityCommon.mAccelerometerEnabled) {
			List<Sensor> accels = ClawActivityCommon.mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);

			Log.d("ClawActivity", "detected " + accels.size() + " accelerometer(s)");

			if (accels.size() > 0) {
				// Only the first accelerometer is used, at SENSOR_DELAY_GAME. The
				// flag is set even when no sensor exists, so further calls do nothing until
				// DisableAccelerometer.
				ClawActivityCommon.mSensorManager.registerListener(mGLView, accels.get(0), SensorManager.SENSOR_DELAY_GAME);
			}

			ClawActivityCommon.mAccelerometerEnabled = true;
		}
	}

	/**
	 * Does nothing when the flag is already false, so repeated calls are harmless.
	 */
	static public void DisableAccelerometer() {
		Log.d("ClawActivity", "DisableAccelerometer");

		if (ClawActivityCommon.mAccelerometerEnabled) {
			ClawActivityCommon.mSensorManager.unregisterListener(mGLView);
			ClawActivityCommon.mAccelerometerEnabled = false;
		}
	}

	/**
	 * Returns true whenever the system reports an active network, whatever its connection state.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null)
			return false;
		else
			return true;
	}

	/**
	 * When offline, nothing is logged or saved, so the report is tried again on the next onStart.
	 */
	private void flurryReportStoreAndVersion() {
		if (isNetworkAvailable()) {
			// save version code for the last report
			final String SP_KEY_VERSION_CODE = "version_code";

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			// A stored 0 means no report has been saved yet.
			int lastSavedVersionCode = sp.getInt(SP_KEY_VERSION_CODE, 0);

			// prepare flurry event
			PackageInfo pinfo = null;
			try {
				pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// For example, a saved 11 and a current version code of 12 logs the event and stores
			// 12; on the next start the codes match and nothing is sent.
			if ((pinfo != null) && ((lastSavedVersionCode == 0) || (pinfo.versionCode != lastSavedVersionCode))) {
				String FlurryStore = null;
				if (s_Store == NMALib.Store.GOOGLE_PLAY) {
					FlurryStore = "GooglePlay";
				} else if (s_Store == NMALib.Store.SAMSUNG) {
					FlurryStore = "Samsung";
				} else if (s_Store == NMALib.Store.BARNES_NOBLE) {
					FlurryStore = "BarnesAndNoble";
				} else if (s_Store == NMALib.Store.AMAZON) {
					FlurryStore = "Amazon";
				}

				if (FlurryStore == null) {
					FlurryStore = "Other";
				}

				Map<String, String> flurryEventParams = new HashMap<String, String>();
				// The store name is appended with no separator, for example "Version Code
				// 12Other".
				flurryEventParams.put("VersionCode", "Version Code " + Integer.toString(pinfo.versionCode) + FlurryStore);
				flurryEventParams.put("VersionName", "Version Name " + pinfo.versionName + FlurryStore);
				flurryEventParams.put("Store", FlurryStore);
				FlurryAgent.logEvent("Version", flurryEventParams);

				// save version code
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(SP_KEY_VERSION_CODE, pinfo.versionCode);
				// commit writes the preference synchronously before onStart continues.
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The shop receives every result before the request code is checked here.
		IAPManagerGame.onActivityResult(requestCode, resultCode, data);

		// A child movie activity must be started with the VIDEO_VIEW ordinal as its request code
		// for the playing flag to be cleared; every other code goes to
		// ClawActivityCommon.DispatchActivityResult.
		if (requestCode == ClawActivityCommon.ChildActivity.VIDEO_VIEW.ordinal()) {
			Log.d("ClawActivity", "Movie stopped");
			ClawActivityCommon.mMoviePlaying = false;
		} else {
			ClawActivityCommon.DispatchActivityResult(requestCode, resultCode, data);
		}
	}
}
