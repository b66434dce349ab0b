/*
 * Drives a full-screen progress screen for an update flow, keeping all of its state in static
 * fields so update code can steer it without holding the screen. A caller stores texts,
 * orientation and a layout map with init, and startBusyActivity then launches the screen. Its
 * onCreate looks up each configured view and keeps it in a static reference. Later calls such as
 * startProgress, setMaxProgress, increment, startChooseLocation, cancel and complete post their
 * view changes through one shared Handler and report state and progress to
 * LiveTuningUpdateManager.listener. Button taps come back through the public volatile flags and
 * BusyStateListener, and stop clears the state and finishes the screen.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.nusdk.core.NuCore;
import com.zenlelor.util.LocalizedString.LocalizedStringManager;
import com.zenlelor.util.log.UtilLog;
import com.zenlelor.util.notification.NotificationUtil;

/**
 * Only one screen is tracked at a time: onCreate overwrites busyActivity, and every static helper
 * works on whichever instance set it last.
 */
public class BusyStateActivity extends Activity
{
	/**
	 * Layout and view ids set by init; when it is null, onCreate sets no content view and binds no
	 * views.
	 */
	private static BusyStateConfigInfo busyConfig = null;

	private static String strTitle = "";
	private static String strInfoText = "";
	private static String strProgressText = "";
	private static String strActionText = "";
	private static long nMaxProgress = 0;
	private static long nCurrProgress = 0;
	private static long nStep = 1;
	/**
	 * Created when the class is loaded, so it posts to the Looper of the thread that first touches
	 * this class; every Runnable posted below runs there, in posting order.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Set by onCreate and cleared by stop; volatile so another thread reads the current instance.
	 * The findViewById helpers return false while it is null.
	 */
	private static volatile BusyStateActivity busyActivity = null;
	/**
	 * Receives onCancel from BACK and onClose from the confirm button; stop drops it.
	 */
	private static BusyStateListener listener = null;
	/**
	 * Shown by cancel and by the error dialog; a null or empty value is replaced by the
	 * NLT_UPDATE_INTERRUPT text at display time.
	 */
	private static String strErrorMessage = "";
	private static int nOrientation = 0;

	// View references
	private static TextView tvTitle = null;
	private static ImageView ivIcon = null;
	private static TextView tvInfoText = null;
	private static ProgressBar pbProgress = null;
	private static LinearLayout llHorizontalLayout = null;
	private static Button bButtonInternal = null;
	private static Button bButtonExternal = null;
	private static Button bButtonConfirm = null;
	private static TextView tvProgressText = null;
	private static TextView tvActionText = null;

	// Mandatory update should not have press any key strings. Else it should.
	private static boolean mandatoryUpdate = true;
	/**
	 * Each location button only moves it away from 0, so the first tap wins; no method in this
	 * class sets it back to 0.
	 */
	public static volatile int locationSet = 0; // 0 = not set, 1 = internal, 2 =
										// external
	public static volatile boolean confirmOK = false;
	/**
	 * While false, a tap on the confirm button checks whether external storage is mounted instead
	 * of closing.
	 */
	public static boolean m_bSDCardOK = true;

	/**
	 * Set when BACK cancels the update and cleared by onCreate.
	 */
	public static boolean m_bCancelPressed = false;
	/**
	 * States are reported to LiveTuningUpdateManager.listener through setState; only startProgress
	 * reads the current value.
	 */
	public static enum eNLTStates {
		CHECK_UPDATES, DOWNLOAD, INSTALL, HALTED, ERROR, COMPLETE
	}

	/**
	 * Starts as CHECK_UPDATES, but onCreate sets it to DOWNLOAD when the screen opens.
	 */
	private static eNLTStates m_State = eNLTStates.CHECK_UPDATES;

	/**
	 * Clears confirmOK at once, then on the handler thread marks the flow as ERROR and shows the
	 * error text with only the confirm button visible.
	 */
	public static void cancel()
	{
		confirmOK = false;
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setState(eNLTStates.ERROR);

				if (tvInfoText != null)
				{
					// The default is written back into strErrorMessage, so later readers get the
					// same text.
					if (strErrorMessage == null || strErrorMessage.isEmpty())
					{
						strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
					}

					String errorText = strErrorMessage;

					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ERROR") + "\n" + errorText);
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.GONE);
				}

				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.GONE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.GONE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.GONE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.VISIBLE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.GONE);
				}

				if (tvActionText != null)
				{
					// INVISIBLE keeps the layout from shifting, and because the action text is no
					// longer VISIBLE, both back handlers stop cancelling.
					tvActionText.setVisibility(TextView.INVISIBLE);
				}
			}
		});
	}

	/**
	 * Inserts a comma before each digit whose count of remaining digits, itself included, is a
	 * multiple of three. For 1234567 the length is 7, so commas go before index 1 (6 left) and
	 * index 4 (3 left), giving 1,234,567; 999 stays 999.
	 */
	private static String commaFormat(int n)
	{
		String sIn = "" + n;
		String sOut = "";
		int nLength = sIn.length();

		for (int i = 0; i < nLength; i++)
		{
			if (i > 0 && ((nLength - i) % 3 == 0))
				sOut += ",";

			sOut += sIn.charAt(i);
		}

		return sOut;
	}

	/**
	 * Posts the finished view: COMPLETE state, the completion text and the confirm button. Unlike
	 * cancel, it leaves the action text's visibility as it was, and that visibility is what the
	 * back handlers test.
	 */
	public static void complete()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setState(eNLTStates.COMPLETE);

				if (tvInfoText != null)
				{
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_COMPLETE") + "\n"
							+ LocalizedStringManager.getLocalizedString("NLT_UP_TO_DATE"));
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.GONE);
				}

				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.GONE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.GONE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.GONE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.VISIBLE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.GONE);
				}
			}
		});
	}

	/**
	 * Null before the first onCreate and after stop.
	 */
	public static Activity getActivity()
	{
		return busyActivity;
	}

	public static String getStrProgressText()
	{
		return strProgressText;
	}

	/**
	 * Runs at once rather than through mHandler, so it must be called on the thread that owns the
	 * views. With clearOut true it uses GONE, which frees the view's space; with false it uses
	 * INVISIBLE, which keeps it. Returns false when there is no screen or no view with that id.
	 */
	public static boolean hideView(int nViewId, boolean clearOut)
	{
		boolean bViewFound = false;

		if (busyActivity != null)
		{
			View v = busyActivity.findViewById(nViewId);

			if (v != null)
			{
				bViewFound = true;

				if (!clearOut)
				{
					v.setVisibility(View.INVISIBLE);
				}
				else
				{
					v.setVisibility(View.GONE);
				}
			}
		}

		return bViewFound;
	}

	/**
	 * Shows an out-of-space error. required is in bytes and is shifted right by 10 into KB, so
	 * 5,242,880 bytes becomes 5120, shown as 5,120. The localized NLT_OUT_OF_MEM text is used as a
	 * format string taking that figure and data, in that order.
	 */
	public static void incomplete(final long required, final String data)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setState(eNLTStates.ERROR);

				if (tvInfoText != null)
				{
					String sReq = commaFormat((int) (required >> 10));
					String sDat = data;
					String sText = LocalizedStringManager.getLocalizedString("NLT_OUT_OF_MEM");

					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_ABORTED") + "\n" + String.format(sText, sReq, sDat));
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.GONE);
				}

				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.GONE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.GONE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.GONE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.VISIBLE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.GONE);
				}
			}
		});
	}

	/**
	 * Adds nStep to the byte count, tells LiveTuningUpdateManager.listener on the calling thread,
	 * then posts the redraw. With nStep at 4096 and 8192 already done, the count becomes 12288.
	 */
	public static void increment()
	{
		nCurrProgress += nStep;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
		
		update();
	}

	/**
	 * Only stores values for startBusyActivity and onCreate, so it must run before the screen
	 * starts. The texts are localization keys for LocalizedStringManager, mediaText becomes the
	 * action text, and nOrientation goes to setRequestedOrientation.
	 */
	public static void init(final int nOrientation, String mainTitle, String infoText, String mediaText, BusyStateConfigInfo config)
	{
		strTitle = mainTitle;
		strInfoText = infoText;
		strActionText = mediaText;
		BusyStateActivity.nOrientation = nOrientation;
		busyConfig = config;
	}

	/**
	 * Clears texts, progress figures, step and error message. It leaves busyConfig, listener,
	 * m_State, mandatoryUpdate, locationSet and confirmOK untouched and changes no views, so a
	 * showing screen keeps its text until the next update.
	 */
	private static void reset()
	{
		strTitle = "";
		strInfoText = "";
		strProgressText = "";
		strActionText = "";
		nMaxProgress = 0;
		nCurrProgress = 0;
		nStep = 1;
		strErrorMessage = "";
		nOrientation = 0;
	}

	/**
	 * Sets an absolute byte count, unlike increment, and reports it the same way.
	 */
	public static void setCurrentProgress(long newProgress)
	{
		nCurrProgress = newProgress;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
		
		update();
	}

	public static void setErrorMessage(String errorMessage)
	{
		strErrorMessage = errorMessage;
	}

	/**
	 * Accepts a Drawable, a Uri or an Integer resource id; any other content, or a view that is
	 * not an ImageView, yields false. Like hideView, it runs on the calling thread.
	 */
	public static boolean setImageViewImage(int nViewId, Object imageContent)
	{
		boolean bSuccess = false;

		if (busyActivity != null)
		{
			View v = busyActivity.findViewById(nViewId);

			if (v != null)
			{
				if (v instanceof ImageView)
				{
					bSuccess = true;

					ImageView imageView = (ImageView) v;

					if (imageContent instanceof Drawable)
					{
						imageView.setImageDrawable((Drawable) imageContent);
					}
					else if (imageContent instanceof Uri)
					{
						imageView.setImageURI((Uri) imageContent);
					}
					else if (imageContent instanceof Integer)
					{
						imageView.setImageResource((Integer) imageContent);
					}
					else
					{
						bSuccess = false;
					}
				}
			}
		}

		return bSuccess;
	}

	public static void setListener(BusyStateListener listener)
	{
		BusyStateActivity.listener = listener;
	}

	/**
	 * A new total also zeroes the current count, so callers set the total before feeding progress;
	 * the listener hears 0.
	 */
	public static void setMaxProgress(long maxProgress)
	{
		nCurrProgress = 0;
		nMaxProgress = maxProgress;
		
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onProgressChange(nCurrProgress);
		}
		
		update();
	}
	
	/**
	 * The listener is called on whichever thread calls setState. The post-based methods here call
	 * it from inside their Runnables, so there it runs on the handler thread.
	 */
	public static void setState(eNLTStates newState)
	{
		m_State = newState;
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onStateChange(m_State);
		}
	}

	/**
	 * Used only by increment; it does not touch the screen.
	 */
	public static void setStep(long step)
	{
		nStep = step;
	}

	/**
	 * Stored only for getStrProgressText; the progress view's text is written by update and
	 * onCreate.
	 */
	public static void setStrProgressText(String strNewProgressText)
	{
		strProgressText = strNewProgressText;
	}

	/**
	 * newText is treated as a localization key and passed through LocalizedStringManager before
	 * display. Returns false when there is no screen or the id is not a TextView.
	 */
	public static boolean setTextViewText(int nViewId, String newText)
	{
		boolean bSuccess = false;

		if (busyActivity != null)
		{
			View v = busyActivity.findViewById(nViewId);

			if (v != null)
			{
				if (v instanceof TextView)
				{
					bSuccess = true;

					TextView textView = (TextView) v;

					textView.setText(LocalizedStringManager.getLocalizedString(newText));
				}
			}
		}

		return bSuccess;
	}

	/**
	 * Carries the caller's click listener to the handler thread. The message is read from
	 * strErrorMessage when the Runnable runs, so a setErrorMessage call before then changes what
	 * is shown.
	 */
	private static class CustomErrorDialogRunnable implements Runnable
	{
		public DialogInterface.OnClickListener clickListener = null;

		@Override
		public void run()
		{
			if (strErrorMessage == null || strErrorMessage.isEmpty())
			{
				strErrorMessage = LocalizedStringManager.getLocalizedString("NLT_UPDATE_INTERRUPT");
			}

			String errorText = strErrorMessage;

			// Uses busyActivity as the dialog's context, so the screen must still be open when
			// this runs.
			NotificationUtil.showOKDialog(busyActivity, NuCore.getConfigInfo().MAIN_ICON,
					LocalizedStringManager.getLocalizedString("NLT_ERROR"), errorText, clickListener);
		}
	}

	/**
	 * Unlike cancel, it changes no state or views; it only posts an OK dialog whose button runs
	 * onClickListener.
	 */
	public static void showCustomErrorDialog(String errorMessage, DialogInterface.OnClickListener onClickListener)
	{
		strErrorMessage = errorMessage;

		CustomErrorDialogRunnable runnable = new CustomErrorDialogRunnable();
		runnable.clickListener = onClickListener;

		mHandler.post(runnable);
	}

	/**
	 * Uses the same lookup rules as hideView, but makes the view VISIBLE.
	 */
	public static boolean showView(int nViewId)
	{
		boolean bSuccess = false;

		if (busyActivity != null)
		{
			View v = busyActivity.findViewById(nViewId);

			if (v != null)
			{
				bSuccess = true;

				v.setVisibility(View.VISIBLE);
			}
		}

		return bSuccess;
	}

	/**
	 * When Wi-Fi exists but is neither connected nor connecting, pauses the download and asks
	 * whether to open Wi-Fi settings. No and BACK resume at once; Yes leaves it paused until the
	 * screen's onResume resumes it on return.
	 */
	static void showWifiDialog()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads busyActivity directly, so it must only run while the screen is open.
				ConnectivityManager cm = (ConnectivityManager) BusyStateActivity.busyActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// A device without Wi-Fi has none to switch to, so it is not asked.
				boolean isConnected = ni == null || ni.isConnectedOrConnecting();

				if (!isConnected)
				{
					LiveTuningUpdateManager.pauseDownload();
					AlertDialog.Builder alert = new AlertDialog.Builder(BusyStateActivity.busyActivity);
					alert.setPositiveButton(LocalizedStringManager.getLocalizedString("NLT_YES"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							BusyStateActivity.busyActivity.startActivity(intent);
						}
					});
					alert.setNegativeButton(LocalizedStringManager.getLocalizedString("NLT_NO"), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							LiveTuningUpdateManager.resumeDownload();
							dialog.dismiss();
						}
					});
					// Leaving the prompt with BACK resumes it too.
					alert.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							LiveTuningUpdateManager.resumeDownload();
						}
					});

					AlertDialog dialog = alert.create();
					dialog.setTitle(LocalizedStringManager.getLocalizedString("NLT_WIFI_TITLE"));
					dialog.setMessage(LocalizedStringManager.getLocalizedString("NLT_WIFI_BODY"));
					dialog.show();
				}
			}
		});

	}

	/**
	 * Replaces empty texts with placeholder keys before the launch, so onCreate always has
	 * something to localize. oParent serves only as the launching context.
	 */
	public static void startBusyActivity(Activity oParent)
	{
		if (strTitle == null || strTitle.equals(""))
		{
			strTitle = "{BusyStateTitle}";
		}

		if (strInfoText == null || strInfoText.equals(""))
		{
			strInfoText = "{BusyStateInfoText}";
		}

		if (strActionText == null || strActionText.equals(""))
		{
			strActionText = "{BusyStateActionText}";
		}
		oParent.startActivity(new Intent(oParent, BusyStateActivity.class));
	}

	/**
	 * All three sizes are bytes shown in KB; NLT_INSTALL_CHOICE takes free internal space, free
	 * external space and the total, in that order, so 1,048,576 free bytes show as 1,024. The two
	 * location buttons replace the confirm button, and their taps land in locationSet.
	 */
	public static void startChooseLocation(final long totalSize, final long freeMemory, final long freeSDCard)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setState(eNLTStates.INSTALL);

				if (tvInfoText != null)
				{
					String text = LocalizedStringManager.getLocalizedString("NLT_INSTALL_CHOICE");
					text = String.format(text, commaFormat((int) (freeMemory >> 10)), commaFormat((int) (freeSDCard >> 10)),
							commaFormat((int) (totalSize >> 10)));

					tvInfoText.setText(text);
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.GONE);
				}

				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.VISIBLE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.VISIBLE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.VISIBLE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.GONE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.GONE);
				}
			}
		});

	}

	/**
	 * Hides the choice and confirm buttons, then shows the progress bar and text for either a
	 * download phase or an install phase.
	 */
	public static void startProgress(final boolean download)
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.GONE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.GONE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.GONE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.GONE);
				}

				// mandatoryUpdate is cleared only when a download starts while the state is still
				// CHECK_UPDATES. Once false it stays false, since reset does not restore it, and
				// the install branch then shows the action text so BACK can cancel.
				if (download && m_State == eNLTStates.CHECK_UPDATES)
				{
					if (tvActionText != null)
					{
						tvActionText.setVisibility(TextView.VISIBLE);
					}
					mandatoryUpdate = false;
				}

				if (download)
				{
					setState(eNLTStates.DOWNLOAD);
					if (tvInfoText != null)
					{
						tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_DOWNLOAD"));
					}
				}
				else
				{
					setState(eNLTStates.INSTALL);
					if (tvInfoText != null)
					{
						tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_INSTALL"));
					}
					if (!mandatoryUpdate)
					{
						if (tvActionText != null)
						{
							tvActionText.setVisibility(TextView.VISIBLE);
						}
					}
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.VISIBLE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.VISIBLE);
				}
			}
		});

	}

	/**
	 * Halts the flow with the NLT_REMOVE_USB message and the confirm button, leaving the action
	 * text's visibility unchanged.
	 */
	public static void startRemoveUSBDialog()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				setState(eNLTStates.HALTED);

				if (tvInfoText != null)
				{
					tvInfoText.setText(LocalizedStringManager.getLocalizedString("NLT_REMOVE_USB"));
				}

				if (pbProgress != null)
				{
					pbProgress.setVisibility(ProgressBar.GONE);
				}

				if (llHorizontalLayout != null)
				{
					llHorizontalLayout.setVisibility(LinearLayout.GONE);
				}

				if (bButtonInternal != null)
				{
					bButtonInternal.setVisibility(Button.GONE);
				}

				if (bButtonExternal != null)
				{
					bButtonExternal.setVisibility(Button.GONE);
				}

				if (bButtonConfirm != null)
				{
					bButtonConfirm.setVisibility(Button.VISIBLE);
				}

				if (tvProgressText != null)
				{
					tvProgressText.setVisibility(TextView.GONE);
				}
			}
		});
	}

	public static void stop()
	{
		reset();
		// Nulling the view references turns the view updates of any Runnable still queued on
		// mHandler into no-ops, since each checks its views for null first.
		tvTitle = null;
		ivIcon = null;
		tvInfoText = null;
		pbProgress = null;
		llHorizontalLayout = null;
		bButtonInternal = null;
		bButtonExternal = null;
		bButtonConfirm = null;
		tvProgressText = null;
		tvActionText = null;
		listener = null; // Loses ability to monitor what exactly has
							// happened in the process.
		
		try
		{
			// If no screen was ever created, busyActivity is null and the exception from finish is
			// swallowed.
			busyActivity.finish();
		}
		catch (Exception e)
		{
			// Ignore
		}
		// The next update waits for its own screen.
		busyActivity = null;
	}

	/**
	 * Posts a redraw from the current figures: the percentage goes to a bar with max 100, and the
	 * byte counts become KB text. For 512,000 of 1,024,000 bytes it shows 50 and 500 / 1,000 KB.
	 */
	private static void update()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				int nPercent = (int) Math.floor((double) (100 * nCurrProgress) / nMaxProgress);
				int nCurrKB = (int) (nCurrProgress >> 10);
				int nMaxKB = (int) (nMaxProgress >> 10);

				// A total under 1 KB rounds to 0, so it is shown as 1, and an empty count with it
				// as 1; 300 of 700 bytes reads 1 / 1 KB.
				if (nMaxKB == 0)
				{
					nMaxKB = 1;
				}

				if (nCurrKB == 0 && nMaxKB == 1)
				{
					nCurrKB = 1;
				}

				String sCurr = commaFormat(nCurrKB);
				String sMax = commaFormat(nMaxKB);

				// With no total set, the text is left alone and keeps the waiting text from
				// onCreate.
				if (tvProgressText != null && nMaxProgress != 0)
				{
					tvProgressText.setText(sCurr + " / " + sMax + " KB");
				}

				if (pbProgress != null)
				{
					pbProgress.setMax(100);
					pbProgress.setVisibility(ProgressBar.VISIBLE);
					pbProgress.setProgress(nPercent);
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super, so BACK never closes the screen; it cancels only while the action
		// text is visible, resetting the figures and calling listener.onCancel.
		UtilLog.i("Pressed", "BACK");
		if (tvActionText != null && tvActionText.getVisibility()==View.VISIBLE)
		{
			m_bCancelPressed = true;
			reset();

			if (listener != null)
			{
				listener.onCancel();
			}

		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		UtilLog.i("CONFIG BUSY", "" + newConfig);
		super.onConfigurationChanged(newConfig);
	}

	// called first as the activity is starting up
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Registers this instance as busyActivity before any lookup, so the static helpers work
		// from here on, and restarts the state at DOWNLOAD with no cancel pending.
		super.onCreate(savedInstanceState);

		busyActivity = this;
		m_bCancelPressed = false;
		m_State = eNLTStates.DOWNLOAD;

		if (busyConfig != null)
		{
			setContentView(busyConfig.BS_LAYOUT);
			setRequestedOrientation(nOrientation);

			// Each configured id is kept only if its view has the expected type; otherwise the
			// static reference becomes null, and every later null check skips it. Each kept view
			// gets busyKey, so BACK pressed while it has focus is handled.
			View v = findViewById(busyConfig.BS_TITLE);

			if (v != null && v instanceof TextView)
			{
				tvTitle = (TextView) v;
				tvTitle.setOnKeyListener(busyKey);
			}
			else
			{
				tvTitle = null;
			}

			v = findViewById(busyConfig.BS_ICON);

			if (v != null && v instanceof ImageView)
			{
				ivIcon = (ImageView) v;
				ivIcon.setOnKeyListener(busyKey);
			}
			else
			{
				ivIcon = null;
			}

			v = findViewById(busyConfig.BS_INFO_TEXT);

			if (v != null && v instanceof TextView)
			{
				tvInfoText = (TextView) v;
				tvInfoText.setOnKeyListener(busyKey);
			}
			else
			{
				tvInfoText = null;
			}

			v = findViewById(busyConfig.BS_PROGRESS);

			if (v != null && v instanceof ProgressBar)
			{
				pbProgress = (ProgressBar) v;
				pbProgress.setOnKeyListener(busyKey);
			}
			else
			{
				pbProgress = null;
			}

			v = findViewById(busyConfig.BS_INSTALL_LAYOUT);

			if (v != null && v instanceof LinearLayout)
			{
				llHorizontalLayout = (LinearLayout) v;
				llHorizontalLayout.setOnKeyListener(busyKey);
			}
			else
			{
				llHorizontalLayout = null;
			}

			v = findViewById(busyConfig.BS_BUTTON_INTERNAL);

			if (v != null && v instanceof Button)
			{
				bButtonInternal = (Button) v;
				bButtonInternal.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonInternal = null;
			}

			v = findViewById(busyConfig.BS_BUTTON_EXTERNAL);

			if (v != null && v instanceof Button)
			{
				bButtonExternal = (Button) v;
				bButtonExternal.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonExternal = null;
			}

			v = findViewById(busyConfig.BS_BUTTON_CONFIRM);

			if (v != null && v instanceof Button)
			{
				bButtonConfirm = (Button) v;
				bButtonConfirm.setOnKeyListener(busyKey);
			}
			else
			{
				bButtonConfirm = null;
			}

			v = findViewById(busyConfig.BS_PROGRESS_TEXT);

			if (v != null && v instanceof TextView)
			{
				tvProgressText = (TextView) v;
				tvProgressText.setOnKeyListener(busyKey);
			}
			else
			{
				tvProgressText = null;
			}

			v = findViewById(busyConfig.BS_ACTION_TEXT);

			if (v != null && v instanceof TextView)
			{
				tvActionText = (TextView) v;
				tvActionText.setOnKeyListener(busyKey);
			}
			else
			{
				tvActionText = null;
			}

			// The starting view shows only the title and info text; the action text is INVISIBLE,
			// so it keeps its space while BACK cannot yet cancel.
			if (tvTitle != null)
			{
				tvTitle.setText(LocalizedStringManager.getLocalizedString(strTitle));
			}

			if (tvInfoText != null)
			{
				tvInfoText.setText(LocalizedStringManager.getLocalizedString(strInfoText));
			}

			if (pbProgress != null)
			{
				pbProgress.setVisibility(ProgressBar.GONE);
			}

			if (llHorizontalLayout != null)
			{
				llHorizontalLayout.setVisibility(LinearLayout.GONE);
			}

			if (bButtonInternal != null)
			{
				bButtonInternal.setVisibility(Button.GONE);
			}

			if (bButtonExternal != null)
			{
				bButtonExternal.setVisibility(Button.GONE);
			}

			if (bButtonConfirm != null)
			{
				bButtonConfirm.setVisibility(Button.GONE);
			}

			if (tvActionText != null)
			{
				tvActionText.setVisibility(TextView.INVISIBLE);
			}

			if (tvProgressText != null)
			{
				// A total set before the screen opened shows 0% instead of the waiting text.
				if (nMaxProgress == 0)
				{
					tvProgressText.setText(LocalizedStringManager.getLocalizedString("NLT_PROGRESS_WAIT"));
				}
				else
				{
					tvProgressText.setText("0%");
				}
			}

			if (tvActionText != null)
			{
				tvActionText.setText(LocalizedStringManager.getLocalizedString(strActionText));
			}

			if (bButtonInternal != null)
			{
				bButtonInternal.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (locationSet == 0)
						{
							locationSet = 1;
						}
					}
				});
			}

			if (bButtonExternal != null)
			{
				bButtonExternal.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (locationSet == 0)
						{
							locationSet = 2;
						}
					}
				});
			}

			if (bButtonConfirm != null)
			{
				bButtonConfirm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// While storage was flagged as missing, a tap only checks whether external
						// storage is mounted again; if so it hides this button and does not call
						// onClose. When storage is fine, the tap closes through listener.onClose.
						if (!confirmOK)
						{
							confirmOK = true;
						}
						if (m_bSDCardOK == false && Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED))
						{
							m_bSDCardOK = true;
							bButtonConfirm.setVisibility(View.GONE);
						}
						else if (m_bSDCardOK == true && listener != null)
						{
							listener.onClose();

						}
					}
				});
			}

		}

		// Reported even when busyConfig is null and no views were bound.
		if (LiveTuningUpdateManager.listener != null)
		{
			LiveTuningUpdateManager.listener.onStart();
		}
	}

	
	
	/**
	 * Consumes every key down and key up, so no default key handling runs at activity level.
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		UtilLog.i("Pressed", "Keydown");
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		UtilLog.i("Pressed", "Keyup");
		return true;
	}

	// called when the activity is about to resume
	@Override
	protected void onResume()
	{
		super.onResume();

		// Orientation is reapplied and the download resumed each time the screen comes back,
		// including the return from the Wi-Fi settings opened by showWifiDialog.
		setRequestedOrientation(nOrientation);
		LiveTuningUpdateManager.resumeDownload();
		
		NuCore.onResume(this, null);
	}
	
	@Override
	public boolean onSearchRequested()
	{
		UtilLog.i("Pressed", "SEARCH");
		// Returning false means no search is started.
		return false;
		
	}

	/**
	 * Assigned when the instance is constructed, so it exists before onCreate attaches it. It
	 * matches onBackPressed for BACK key-down events on a focused view and consumes every other
	 * key too.
	 */
	View.OnKeyListener busyKey = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK)
			{
				UtilLog.i("Pressed", "BACK");
				if (tvActionText != null && tvActionText.getVisibility() == View.VISIBLE)
				{
					m_bCancelPressed = true;
					reset();

					if (listener != null)
					{
						listener.onCancel();
					}

				}
			}

			return true;
		}
	};
	
	/**
	 * Holds the layout id and the view ids that onCreate looks up. The constructor's parameter
	 * order differs from the field order, with info, action and progress text before icon, so
	 * callers must follow the parameter list.
	 */
	public static class BusyStateConfigInfo
	{
		private int BS_LAYOUT = 0;
		private int BS_TITLE = 0;
		private int BS_ICON = 0;
		private int BS_INFO_TEXT = 0;
		private int BS_PROGRESS = 0;
		private int BS_INSTALL_LAYOUT = 0;
		private int BS_BUTTON_INTERNAL = 0;
		private int BS_BUTTON_EXTERNAL = 0;
		private int BS_BUTTON_CONFIRM = 0;
		private int BS_PROGRESS_TEXT = 0;
		private int BS_ACTION_TEXT = 0;

		public BusyStateConfigInfo(int layout, int title, int infoText, int actionText, int progressText, int icon, int progress,
				int install, int internal, int external, int confirm)
		{
			BS_LAYOUT = layout;
			BS_TITLE = title;
			BS_ICON = icon;
			BS_INFO_TEXT = infoText;
			BS_PROGRESS = progress;
			BS_INSTALL_LAYOUT = install;
			BS_BUTTON_INTERNAL = internal;
			BS_BUTTON_EXTERNAL = external;
			BS_BUTTON_CONFIRM = confirm;
			BS_PROGRESS_TEXT = progressText;
			BS_ACTION_TEXT = actionText;
		}
	}
	
}
