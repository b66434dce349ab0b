/*
 * Records, from a system broadcast, that an in-store session has started, and later shows a
 * one-time reward dialog. onReceive loads the two persisted flags, marks a promotion as pending
 * and saves them. checkPromotion reloads the flags; if a promotion is pending but not yet offered,
 * it marks it offered, saves, and posts the dialog to the main thread. Both flags live in static
 * fields mirrored to a private preferences file, so each write must follow a read. The dialog
 * texts are static too and can be replaced until the posted dialog runs.
 */
package com.zenlelor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.Nornetia.Android.ClawActivityCommon;
import com.norlania.AndroidPlatform;

public class InStoreReceiver extends BroadcastReceiver {
	public InStoreReceiver() {
		super();
	}

	private static final String ACTION_BN_INSTORE_SESSION_STATE_CHANGE = "com.nook.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE";
	private static final String EXTRA_BN_READINSTORE_SESSION_STATE = "EXTRA_BN_INSTORE_SESSION_STATE";
	private static final int SESSION_START = 1;
	private static final int SESSION_STOP = 0;
	private static String inStoreRMSFileName = "inStoreFile";

	private static boolean m_bOfferPromotion=false;
	private static boolean m_bHasOfferedPromotion=false;
	
	private static String m_dialogTitle="Congratulations";
	private static String m_dialogText="Thank you for playing Doodle Fit 2! You have been awarded 5 hints!";
	private static String m_dialogOkButtonText="Ok";


	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_BN_INSTORE_SESSION_STATE_CHANGE)) {
			// A missing extra reads as 0, which equals SESSION_STOP, so only an explicit start
			// value sets the pending flag.
			if (intent.getIntExtra(EXTRA_BN_READINSTORE_SESSION_STATE, 0) == SESSION_START) {				
				// Loading first keeps the stored offered flag. In a fresh process the static field
				// starts false, and writing without reading would clear it and let the dialog
				// appear again.
				ReadStoreRMS(context);
				m_bOfferPromotion = true;
				WriteStoreRMS(context);
			} else if (intent.getIntExtra(EXTRA_BN_READINSTORE_SESSION_STATE, 0) == SESSION_STOP){
				
			}
		}
	}
	
	/**
	 * Replaces the static texts for every later dialog; the posted runnable reads them only when
	 * it runs, so a change made before then still takes effect.
	 */
	public void SetPromotionDialogTexts(String title,String text, String button){
		System.out.println("java - ajunge pe aici SetPromotionDialogTexts"+title+text+button);
		m_dialogTitle=title;
		m_dialogText=text;
		m_dialogOkButtonText=button;
	}


	static void ReadStoreRMS(Context c) {
		try{
			SharedPreferences sharedP = c.getSharedPreferences(inStoreRMSFileName, Context.MODE_PRIVATE);
			m_bHasOfferedPromotion = sharedP.getBoolean("offeredProm", false);
			m_bOfferPromotion = sharedP.getBoolean("offerProm", false);
		} 
		catch(Exception e){
			m_bHasOfferedPromotion = false;
			m_bOfferPromotion=false;
			WriteStoreRMS(c);
		}	

	}

	static void WriteStoreRMS(Context c) {

		try
		{
			SharedPreferences sharedP = c.getSharedPreferences(inStoreRMSFileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sharedP.edit();
			ed.putBoolean("offeredProm", m_bHasOfferedPromotion);
			ed.putBoolean("offerProm", m_bOfferPromotion);
			// commit() writes to storage before returning.
			ed.commit();
		} 
		catch(Exception e){
			m_bHasOfferedPromotion = false;
			m_bOfferPromotion=false;
		}	



	}

	// Shows the promotion dialog once, after an in-store session has started.
	public static boolean checkPromotion(final Context c){

		ReadStoreRMS(c);
		if (m_bOfferPromotion && !m_bHasOfferedPromotion){			
			// The offer is marked and saved before posting, so any later call returns false even
			// if the dialog has not appeared yet.
			m_bHasOfferedPromotion=true;
			WriteStoreRMS(c);

			Runnable r = new Runnable() {
				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(ClawActivityCommon.mActivity);
					builder.setCancelable(false);
					builder.setTitle(m_dialogTitle);
					// A null listener means the button only closes the dialog; with
					// setCancelable(false) it is the only way to close it.
					builder.setPositiveButton(m_dialogOkButtonText, null);
					TextView myMsg = new TextView(ClawActivityCommon.mActivity);
					myMsg.setTextSize(20);

					myMsg.setLines(5);
					myMsg.setBackgroundColor(Color.WHITE);
					myMsg.setTextColor(Color.BLACK);
					myMsg.setText(m_dialogText);
					myMsg.setGravity(Gravity.CENTER);
					builder.setView(myMsg);
					
					builder.create().show();
				}
			};
			// The dialog is built through the main thread's handler, so this method can be called
			// off the UI thread; true means the dialog was queued, not that it is visible.
			AndroidPlatform.mMainThreadHandler.post(r);
			
			return true;
		}

		return false;
	}

}
