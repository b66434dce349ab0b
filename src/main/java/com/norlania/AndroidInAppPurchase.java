/*
 * Bridges native code to the in-app billing service. Purchase and restore requests from native
 * code are posted to the main-thread handler, which checks billing support and shows an alert
 * dialog on failure. Purchase IDs wait in m_purchaseIds until onBillingSupported either sends them
 * with requestPurchase or, when the queue is empty, restores transactions instead. Purchase
 * outcomes come back through the PurchaseObserver callbacks and reach
 * nativeOnInAppPurchaseComplete on the render thread. Initialize must be called before any
 * request, since m_service is only created inside the runnable it posts.
 */
package com.norlania;

import android.app.AlertDialog;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;
import com.norlania.inapp.BillingService;
import com.norlania.inapp.Consts;
import com.norlania.inapp.PurchaseObserver;
import com.norlania.inapp.ResponseHandler;
import com.norlania.inapp.Security;

import java.util.Vector;

public class AndroidInAppPurchase extends PurchaseObserver {
  
  // native methods
  private native static void nativeOnInAppPurchaseComplete(String product, boolean purchased);
  
  // private members
  private String m_disabledErrorTitle;
  private String m_disabledErrorText;
  
  /**
   * Shown when requestPurchase returns false.
   */
  private String m_failedErrorTitle;
  private String m_failedErrorText;
  
  private String m_okButtonText;

  /**
   * Shown when restoreTransactions returns false.
   */
  private String m_failedRestoreTitle;
  private String m_failedRestoreText;
    
  /**
   * Purchase IDs waiting for onBillingSupported. SubmitPurchase appends to it, and
   * onBillingSupported drains it oldest first or clears it on failure. Whether it is empty decides
   * between the purchase path and the restore path.
   */
  private Vector<String> m_purchaseIds;
  
  /**
   * Null until the runnable posted by Initialize runs on the main thread.
   */
  private BillingService m_service;
  
  // public methods
  public AndroidInAppPurchase() {
    // AndroidPlatform.Init must have run first, because mMainThreadHandler is null until then.
    super(ClawActivityCommon.mActivity, AndroidPlatform.mMainThreadHandler);
    m_purchaseIds = new Vector<String>();
    
    m_disabledErrorTitle = "Error - billing disabled";
    m_disabledErrorText = "Billing is not currently enabled on this device. " +
        "Please check your network settings, make sure Google Play is installed, " +
        "and sign in with your google account.";
    
    m_failedErrorTitle = "Error - failed to complete purchase";
    m_failedErrorText = "Failed to complete purchase";
    
    m_failedRestoreTitle = "Error - failed to restore transactions";
    m_failedRestoreText  = "Failed to restore transactions";
    
    m_okButtonText = "Ok";
  }

  /**
   * Stores the public key in Security.tempData at once, but creates the service and registers this
   * observer with ResponseHandler on the main thread. Runnables posted later to the same handler
   * run after this one, so requests made after Initialize find m_service set.
   */
  public void Initialize(String publicKey) {
    System.out.println( "AndroidInAppPurchase.Initialize()" );
    Security.tempData = publicKey;
    Runnable r = new Runnable() {
      public void run() {
        m_service = new BillingService();
        m_service.setContext(ClawActivityCommon.mActivity);
        ResponseHandler.register(AndroidInAppPurchase.this);
      }
    };
    AndroidPlatform.mMainThreadHandler.post(r);
  }
  
  public void SetOkText(String okText) {
    m_okButtonText = okText;
  }
  
  /**
   * Dialogs read these fields when they are built, so new text applies to every dialog shown after
   * this call.
   */
  public void SetErrorText(String disabledErrorTitle, String disabledErrorText,
      String failedErrorTitle, String failedErrorText, String failedRestoreTitle,
      String failedRestoreText) {
    m_disabledErrorTitle = disabledErrorTitle;
    m_disabledErrorText = disabledErrorText;
    m_failedErrorTitle = failedErrorTitle;
    m_failedErrorText = failedErrorText;
    m_failedRestoreTitle = failedRestoreTitle;
    m_failedRestoreText  = failedRestoreText;
  }
  
  /**
   * Only checks billing support on the main thread. The restore itself is started in
   * onBillingSupported, which takes its restore branch when no purchase IDs are queued.
   */
  public void RestorePurchases() {
    Log.d(getClass().getName(), "AndroidInAppPurchase.RestorePurchases()");
    Runnable r = new Runnable() {
      public void run() {
        Log.d(getClass().getName(), "AndroidInAppPurchase.RestorePurchases(): starting run");
        // check that billing is enabled
        if (!m_service.checkBillingSupported()) {
          Log.d(getClass().getName(), "AndroidInAppPurchase.RestorePurchases(): FAILED in check for billing supported");
          AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
          dialog.setTitle(m_disabledErrorTitle);
          dialog.setMessage(m_disabledErrorText);
          dialog.setCancelable(false);
          dialog.setPositiveButton(m_okButtonText, null);
          dialog.create().show();
        }
      }
    };
    AndroidPlatform.mMainThreadHandler.post(r);
  }
  
  /**
   * The ID is queued before the support check so that onBillingSupported can find it. If the check
   * fails at once, the queue is cleared so that a later callback does not purchase a stale ID.
   */
  public void SubmitPurchase(final String purchaseID) {   
	  Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): purchase ID - " + purchaseID);        	  
	  Runnable r = new Runnable() {
		public void run() {
          Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): starting run");
          
	      // add this purchase ID to the list
	      m_purchaseIds.add(purchaseID);
          
          Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): added purchase ID");
          
	      // check that billing is enabled
	      if (!m_service.checkBillingSupported()) {
	        Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): FAILED in check for billing supported");
	        // failed to request purchase so clear out the vector because it's no longer needed
	        m_purchaseIds.clear();
	        
	        AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
	        dialog.setTitle(m_disabledErrorTitle);
	        dialog.setMessage(m_disabledErrorText);
	        dialog.setCancelable(false);
	        dialog.setPositiveButton(m_okButtonText, null);
	        dialog.create().show();
	      }
          else {
              Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): checking for billing supported");
          }
		}
	  };
	  AndroidPlatform.mMainThreadHandler.post(r);
  }

  // inherited from PurchaseObserver
  public void onBillingSupported(boolean supported) { 
    System.out.println("AndroidInAppPurchase.onBillingSupported() - supported: " + supported);
    
    // A non-empty queue selects the purchase path; an empty queue selects restoring transactions.
    if (m_purchaseIds.size() > 0) {
      if (supported) {
        Log.d(getClass().getName(), "AndroidInAppPurchase.onBillingSupported(): billing supported - processing purchase requests");
        // IDs are sent oldest first: with a queue of [a, b], a is removed and requested, then b.
        // If a request fails, one dialog is shown, the rest of the queue is dropped, and no
        // further IDs are sent.
        while (m_purchaseIds.size() > 0) {
          final String purchaseID = m_purchaseIds.remove(0);
          Log.d(getClass().getName(), "AndroidInAppPurchase.onBillingSupported(): purchasing item id: " + purchaseID);
          
          if (m_service.requestPurchase(purchaseID, null) == false) {
            Log.d(getClass().getName(), "AndroidInAppPurchase.onBillingSupported(): FAILED to send purchase request.");
            AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
            dialog.setTitle(m_failedErrorTitle);
            dialog.setMessage(m_failedErrorText);
            dialog.setCancelable(false);
            dialog.setPositiveButton(m_okButtonText, null);
            dialog.create().show();
            m_purchaseIds.clear();
            return;
          }
        }

        Log.d(getClass().getName(), "AndroidInAppPurchase.SubmitPurchase(): purchase run() completed successfully.");
        return;
      } else {
        Log.d(getClass().getName(), "AndroidInAppPurchase.onBillingSupported(): FAILED in check for billing supported");
        AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
        dialog.setTitle(m_disabledErrorTitle);
        dialog.setMessage(m_disabledErrorText);
        dialog.setCancelable(false);
        dialog.setPositiveButton(m_okButtonText, null);
        dialog.create().show();
        
        // signal the native layer that the purchase has failed
        nativeOnInAppPurchaseComplete(m_purchaseIds.get(0), false);
        m_purchaseIds.clear();
      }
    } else {
      // This branch does not read supported: with an empty queue, restoreTransactions is called
      // either way.
      System.out.println("AndroidInAppPurchase.onBillingSupported(): billing supported - processing restore transactions.");
        if (m_service.restoreTransactions() == false) {
          System.out.println("AndroidInAppPurchase.onBillingSupported(): FAILED to restore transactions.");
          AlertDialog.Builder dialog = new AlertDialog.Builder(ClawActivityCommon.mActivity);
          dialog.setTitle(m_failedRestoreTitle);
          dialog.setMessage(m_failedRestoreText);
          dialog.setCancelable(false);
          dialog.setPositiveButton(m_okButtonText, null);
          dialog.create().show();
          
          m_purchaseIds.clear();
        }
    }
  }
  
  @Override
  public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
    System.out.println("AndroidInAppPurchase.onPurchaseStateChange() - purchaseState: " + purchaseState + " itemId: " + itemId + " quantity: " + quantity + " purchaseTime: " + purchaseTime + " developerPayload: " + developerPayload);
    
    // The final copies let the anonymous runnable capture the arguments, since the native call
    // runs later on the GL render thread.
    final Consts.PurchaseState finalPurchaseState = purchaseState;
    final String finalItemId = itemId;
		AndroidPlatform.QueueRenderThreadEvent(new Runnable() {
			public void run() {
			  System.out.println("AndroidInAppPurchase.SubmitPurchase(): -- QueuedEvent: itemId - " + finalItemId + "purchaseState - " + String.valueOf(finalPurchaseState));
			  boolean purchased = false;
			  // Any state other than PURCHASED is reported to native code as false.
			  if (finalPurchaseState == Consts.PurchaseState.PURCHASED) {
			    purchased = true;
			  }

			  System.out.println("AndroidInAppPurchase.SubmitPurchase() calling native, purchased = " + purchased);
			  
			  // signal the native layer that the purchase has completed, successfully or not
			  nativeOnInAppPurchaseComplete(finalItemId, purchased);
			}
		});
  }

  @Override
  public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
    System.out.println("AndroidInAppPurchase.onRequestPurchaseResponse() - request: " + request + " responseCode: " + responseCode);
    
    final BillingService.RequestPurchase finalRequest = request;
    final Consts.ResponseCode finalResponseCode = responseCode;
    AndroidPlatform.QueueRenderThreadEvent(new Runnable() {
      public void run() {
        // A RESULT_OK response sends nothing here; a successful purchase reaches native code only
        // through onPurchaseStateChange.
        if (Consts.ResponseCode.RESULT_OK != finalResponseCode) {
          // signal the native layer that the purchase has failed
          nativeOnInAppPurchaseComplete(finalRequest.mProductId, false);
        }
      }
    });
  }

  /**
   * Only logs the response; nothing is sent to native code from here.
   */
  @Override
  public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
    System.out.println("AndroidInAppPurchase.onRestoreTransactionsResponse() - request: " + request + " responseCode: " + responseCode);
  }
}
