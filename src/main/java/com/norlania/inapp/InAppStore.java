/*
 * Wraps the Google Play in-app billing flow as a lazily created singleton that native game code
 * drives through static methods and hears back from through native callbacks. getInstance builds
 * the billing service, registers a purchase observer and opens the activity preferences.
 * CheckBillingSupport then asks Play whether billing works, and the observer stores the answer and
 * starts a transaction restore. PurchaseProduct refuses products already flagged in preferences
 * and otherwise posts a purchase request on the handler, while observer callbacks map store ids
 * back to product indices, report results to native code and show rate-limited toasts.
 */
package com.norlania.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.Nornetia.Android.ClawActivityCommon;

public class InAppStore 
{
	public static final String TAG = "InAppStore";

	/**
	 * Ordinals serve as the product index passed to PurchaseProduct and to the native callbacks;
	 * the observer turns a store id back into an ordinal by scanning these values.
	 */
	static enum IABProducts
	{
		IAB_PRODUCT_UNLOCK_ALL_PUZZLES, 
		IAB_PRODUCT_UNLIMITED_HINTS
	};

	// Product ids, indexed by IABProducts ordinal
	private static final String IAB_PRODUCT_ID[] = 
	{
        "android.test.purchased",
        "android.test.refunded",
        "android.test.canceled"
    	};
	
	/**
	 * Kind of the latest request sent to the billing service, kept in mCurrentAction so purchase
	 * state changes can tell a fresh purchase from a restore.
	 */
	static enum IABActions
	{
		IAB_ACTION_PURCHASE_PRODUCT,
		IAB_ACTION_RESTORE_TRANSACTIONS
	}
		
	// Members used to communicate with Google Play.
	private Handler mHandler;	
	private InAppStorePurchaseObserver mPurchaseObserver;
	private BillingService mBillingService;
	private SharedPreferences mPrefs;
	private IABActions mCurrentAction;
	/**
	 * Time in milliseconds of the last toast actually shown, -1 before any; toasts that get
	 * dropped do not update it.
	 */
	private long mTimeSinceLastToastNotification = -1;
	
    public boolean mIsInAppBillingSupported = false;			// true if billing is supported, false otherwise by Google Play app.	
    /**
     * Set only by onBillingSupported, so it stays false until Play answers; PurchaseProduct reads
     * it to decide whether to ask first.
     */
    public boolean mIsBillingChecked = false;					// flag to specify if android asked us  if InAppPurchases are supported
    	
	private static InAppStore s_instance;

	/**
	 * Creates the instance on first use and runs initBilling, which dereferences
	 * ClawActivityCommon.mActivity, so the activity must be set before the first call from any
	 * static entry point.
	 */
	public static InAppStore getInstance()
	{
		if(s_instance == null)
		{
			s_instance = new InAppStore();
			Log.i(TAG,"InAppStore create instance");
			s_instance.initBilling();
		}
		return s_instance;
	}
	
	public void initBilling()
	{
		// The handler binds to the looper of the calling thread; it is handed to the observer and
		// used to post the delayed purchase request.
		mHandler = new Handler(); 
		mPurchaseObserver = new InAppStorePurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(ClawActivityCommon.mActivity);
        mPrefs = ClawActivityCommon.mActivity.getPreferences(Context.MODE_PRIVATE);
        registerObserver();
        
        preferencesInitialize();
	}
	
	public void closeBilling()
	{
		// Only unbinds the billing service; the observer stays registered until unregisterObserver
		// is called.
		mBillingService.unbind();
	}
	
	public void registerObserver()
	{
		ResponseHandler.register(mPurchaseObserver);	
	}
	
	public void unregisterObserver()
	{
		ResponseHandler.unregister(mPurchaseObserver);	
	}
	
	public static boolean IsAvailable()
	{
		// Returns false until onBillingSupported has reported true; calling it also creates the
		// singleton if needed.
		return getInstance().mIsInAppBillingSupported;
	}
	
	public static void RequireSignature(boolean pTurnOn)
	{
		Security.sRequireSignature = pTurnOn;
	}
	
    public static void CheckBillingSupport()
    {
    	// Once onBillingSupported has set mIsBillingChecked, later calls send nothing to Play.
    	if(!getInstance().mIsBillingChecked)
    	{
    		getInstance().mBillingService.checkBillingSupported();
    	}
    }
    
	/**
	 * productId indexes IAB_PRODUCT_ID, so it must lie between 0 and the array's last index. If
	 * billing has not been checked yet, the check is started and the method goes on to the
	 * duplicate test and the request without waiting for the answer; if it was checked and found
	 * unsupported, or preferences are not initialized, native code gets
	 * nativeOnPurchaseSupport(false) and nothing is requested.
	 */
	public static void PurchaseProduct(final int productId, final int qty)
	{
		InAppStore instance = getInstance();
		if(!instance.mIsBillingChecked)
		{
			CheckBillingSupport();
		}
		else if(!instance.mIsInAppBillingSupported 
				|| !instance.arePreferencesInitialized())
		{
			instance.presentToastNotification(ToastNotifier.ToastNotifications.TN_BILLING_NOT_SUPPORTED);
			nativeOnPurchaseSupport(false);
			return;
		}
		
		// The flag is the one preferencesSetPurchased writes under the product's store id, so an
		// item once flagged is refused here and reported as a failed purchase.
		boolean isPurchased = instance.preferencesIsItemPurchased(productId);
		if(isPurchased)
		{
			Log.i(TAG, "Purchase failed - duplicate purchase");
			nativeOnPurchaseFail(productId, qty);
			getInstance().presentToastNotification(ToastNotifier.ToastNotifications.TN_PURCHASE_FAILED);
		}
		else
		{
			// settings were tested and it seems we are good to go
			instance.mCurrentAction = IABActions.IAB_ACTION_PURCHASE_PRODUCT;
			
			// The request runs on the handler's thread after 100 ms; requestPurchase returning
			// false is reported as a failure with the original productId and qty, while later
			// outcomes arrive through the observer.
			instance.mHandler.postDelayed(new Runnable() 
			{
				public void run()
				{
					if (!getInstance().mBillingService.requestPurchase(
									IAB_PRODUCT_ID[productId], ""))
					{
						Log.i(TAG, "Purchase failed");
						nativeOnPurchaseFail(productId, qty);
						getInstance().presentToastNotification(ToastNotifier.ToastNotifications.TN_PURCHASE_FAILED);
					}
				}
			}, 100);		
		}
	}
		
	/**
	 * A first call records the time and shows; later calls show only if 5000 ms or more have
	 * passed since the last shown toast. Example: shown at 0, a call at 3000 is dropped, a call at
	 * 6000 gives delta 6000 and is shown.
	 */
	private void presentToastNotification(final ToastNotifier.ToastNotifications notification)
	{
		// Show at most one toast per 5 seconds.
		if(mTimeSinceLastToastNotification == -1)
		{
			mTimeSinceLastToastNotification = System.currentTimeMillis();
		}
		else
		{
			long delta = System.currentTimeMillis() - mTimeSinceLastToastNotification;
			if(delta < 5000)
			{
				return;
			}
		}
		
		mTimeSinceLastToastNotification = System.currentTimeMillis();
		
		ClawActivityCommon.mActivity.runOnUiThread(new Runnable()
        {
			public void run() 
			{
				ToastNotifier tn = new ToastNotifier();
				tn.create(notification);
				tn.show();
			}
		});
	}
	
	/*
	 * Initiate RESTORE_TRANSACTIONS In-App store call.
	 */
    void restoreTransactions() 
    {
    	// Setting the action first means PURCHASED state changes that follow are logged as unknown
    	// rather than reported as a new purchase, until PurchaseProduct sets it back.
    	mCurrentAction = IABActions.IAB_ACTION_RESTORE_TRANSACTIONS;
    	mBillingService.restoreTransactions();
    }    
    
    /*
     * Initialize shared preferences of the app. Utilized by preferences functions
     * to access SharedPreferences to verify the state of the In-App store. This will
     * determine are the In-App purchases already made or game is purchased-
     */
    void preferencesInitialize()
    {
    	// The df_db_initialized flag is written once and then persists in the activity
    	// preferences, so arePreferencesInitialized stays true on later runs.
    	boolean isInitialized = arePreferencesInitialized();
    	if (isInitialized == false)
    	{
    		SharedPreferences.Editor edit = mPrefs.edit();
    		edit.putBoolean("df_db_initialized", true);
    		edit.commit();			
    	}
    }
    
    boolean arePreferencesInitialized()
    {
    	return mPrefs.getBoolean("df_db_initialized", false);
    }
    
    /*
     * Set purchase status of the item to "purchased" in the In-App store.
     */
    void preferencesSetPurchased(String item)
    {
    	SharedPreferences.Editor edit = mPrefs.edit();
    	edit.putBoolean(item, true);
    	edit.commit();
    }
    
    /*
     * Returns is the item identified by the parameter is already purchased and can be used
     * without generating purchase request.
     */
    boolean preferencesIsItemPurchased(int productIndex)
    {
    	// Reads the flag stored under the product's store id, false when it was never set; an
    	// index outside the array throws.
    	return mPrefs.getBoolean(IAB_PRODUCT_ID[productIndex], false);
    }
			
	// ============= NATIVE FUNCTIONS ============= //
	
	private static native void nativeOnPurchaseFail(int productId, int qty);
	private static native void nativeOnPurchaseComplete(int productId, int qty);
	private static native void nativeOnPurchaseRestore(int productId, int qty);
	private static native void nativeOnPurchaseSupport(boolean pSupport);
	
	/**
	 * Each callback reaches the shared state through getInstance, and its presentToastNotification
	 * calls go to the enclosing instance and share its toast timer.
	 */
	private class InAppStorePurchaseObserver extends PurchaseObserver 
	{
        public InAppStorePurchaseObserver(Handler handler) 
        {
            super(ClawActivityCommon.mActivity, handler);
        }
		
		@Override
		public void onBillingSupported(boolean supported) 
		{
			Log.i(TAG, "onBillingSupported(): " + supported);
            // Storing the result and marking the check done lets CheckBillingSupport stop asking
            // and PurchaseProduct proceed; when supported, a restore starts right away.
            InAppStore.getInstance().mIsInAppBillingSupported = supported;
            InAppStore.getInstance().mIsBillingChecked = true;
            nativeOnPurchaseSupport(supported);
            if(supported)
            {
                InAppStore.getInstance().restoreTransactions();
            }
		}

		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) 
		{
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
			// Only the first IABProducts entry whose store id equals itemId is handled, then the
			// method returns; an id matching none is ignored. Native completion and the success
			// toast fire only when the latest action was a purchase.
			if(purchaseState == Consts.PurchaseState.PURCHASED)
			{
				// call native function to unlock the pack
				for(IABProducts iabp : IABProducts.values())
				{
					if(itemId.equals(IAB_PRODUCT_ID[iabp.ordinal()]))
					{
						Log.i(TAG, " ================ BUY: " + itemId);
                    	if (getInstance().mCurrentAction == IABActions.IAB_ACTION_PURCHASE_PRODUCT) 
                    	{
                    		nativeOnPurchaseComplete(iabp.ordinal(), quantity);
                    		presentToastNotification(ToastNotifier.ToastNotifications.TN_PURCHASE_SUCCESSFUL);
						}
						else 
						{
                        	Log.i(TAG, " ================ UNKNOWN PURCHASE: " + itemId + " action: " + getInstance().mCurrentAction);
                    	}
						return;
					}
				}
			}
			else if(purchaseState == Consts.PurchaseState.REFUNDED)
			{
				// Unlike the purchased branch, this loop does not stop at the first match, and it
				// writes the preferences flag, which makes PurchaseProduct refuse this product
				// afterwards.
				for(IABProducts iabp : IABProducts.values())
				{
					if(itemId.equals(IAB_PRODUCT_ID[iabp.ordinal()]))
					{
						Log.i(TAG, " ================ RESTORE " + itemId);
						getInstance().preferencesSetPurchased(itemId);
						nativeOnPurchaseRestore(iabp.ordinal(), quantity);
						presentToastNotification(ToastNotifier.ToastNotifications.TN_ITEM_RESTORED);
					}
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) 
		{
			Log.i(TAG, "onRequestPurchaseResponse(): " + request.mProductId + ": " + responseCode);
				
			// RESULT_OK only means the request reached the server; the purchase outcome is not
			// handled here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) 
			{
                Log.i(TAG, "onRequestPurchaseResponse(): purchase was successfully sent to server");
            }
            else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
            	Log.i(TAG, "onRequestPurchaseResponse(): user canceled purchase");
            	presentToastNotification(ToastNotifier.ToastNotifications.TN_PURCHASE_CANCELLED);
            }
            else 
            {
                Log.i(TAG, "purchase failed");
				// The request's quantity is not passed on, so native code is told a quantity of 1;
				// the failure toast is shown even when no product matches.
				for(IABProducts iabp : IABProducts.values())
				{
					if(request.mProductId.equals(IAB_PRODUCT_ID[iabp.ordinal()]))
					{
		                nativeOnPurchaseFail(iabp.ordinal(), 1);
						break;
					}
				}
				presentToastNotification(ToastNotifier.ToastNotifications.TN_PURCHASE_FAILED);
            }
		}
		
    	
    	@Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) 
        {
            // Only logs the result; no native callback or toast follows either outcome.
            if(responseCode == Consts.ResponseCode.RESULT_OK)
            {
                Log.i(TAG, "completed RestoreTransactions request");
            } 
            else
            {
                Log.i(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
        
	};		
}
