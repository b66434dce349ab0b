/*
 * Connects the game to IAPManager. onCreate stores the activity as a ClawActivity and installs a
 * response delegate before IAPManager's own onCreate runs. Lifecycle, restore and pricing calls
 * pass straight through, and several are posted to AndroidPlatform's main thread handler. Purchase
 * results come in through the delegate, which maps each store ID to its local ID and strips
 * "_maintained". The result codes are then translated and passed to native code through
 * nativeOnInAppPurchaseCompleteResponseIAPManager.
 */
package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.RelativeLayout;

import com.Nornetia.Android.ClawActivity;
import com.norlania.AndroidPlatform;

public class IAPManagerGame{

	private static final String TAG = "IAPManagerGame";

	// Unique identifiers for this app's products
	private final static int	PRODUCT_ID_CAMPAIGN2	        = 0;
	private final static int	PRODUCT_ID_PLANEBUNDLE1		    = 1;
	private final static int	PRODUCT_ID_PLANEBUNDLE2		    = 2;
	private final static int	PRODUCT_ID_PLANEBUNDLE3		    = 3;
	private final static int	PRODUCT_ID_PLANEBUNDLE4		    = 4;
	private final static int	PRODUCT_ID_PLANEBUNDLE5		    = 5;
	private final static int	PRODUCT_ID_PLANEBUNDLE6		    = 6;
	private final static int	PRODUCT_ID_FULL_VERSION 		= 7;

	static int prID = 0;
	public static boolean IS_PURCHASED = false;

	/**
	 * Guards initIAPManager so that Init is posted only once, unless the public flag is reset.
	 */
	public static boolean m_bRestoreCalled = false;
	private static com.Nornetia.Android.AppConfig appConfig;
    private static ClawActivity mainActivity;

	public static void onCreate(Activity inActivity) {

		// The cast throws ClassCastException if the activity is not a ClawActivity.
		mainActivity = (ClawActivity) inActivity;

        System.out.println("====================== IAPManagerGame onCreate\n");

		IAPManager.setResponseDelegate(new IAPManager.ResponseDelegate() {
		    @Override
		   	public void setIAPList(String[] PriceListIDs, int PriceListLen) {
		    }
		    
		    @Override
		    public void callIAPWithNetworkError() {
		    	IAPManagerGame.callIAPWithNetworkError();
		    }
		    
		    @Override
		    public void setIAPPricesAndApplicationDesc(String[] prices, String desc) {
		        IAPManagerGame.setIAPPricesAndApplicationDesc(prices, desc);
		    }

		    @Override
		    public void setAllIAPProductDetails(String[] ids, String[] names, String[] descriptions,
					String[] prices, String[] currencies, String savePricePercentage, String description) {
		    	
		    }
		    @Override
		    public void PurchaseResponse(String id, int result) {
		    	
		    	System.out.println("====================== IAPManagerGame PurchaseResponse\n" + id);
		    	
		    	// Turns the store ID into a local ID. A local ID such as coins_maintained is
		    	// reported as coins; replace removes every occurrence of the text, not only the
		    	// one at the end.
		    	String respId = IAPManager.getLocalIdbyId(id);
		    	String maintainedString = "_maintained";
		    	
		    	if(respId.endsWith(maintainedString)) {
		    		System.out.println("====================== IAPManagerGame Response ID " + respId);
		    		respId = respId.replace(maintainedString, "");
		    	}
		    		
		    	System.out.println("====================== IAPManagerGame Response TRIMMED " + respId);
		        IAPManagerGame.PurchaseResponse(respId, result);
		    }
		    @Override
		    public void PurchaseReceiptResponse(String productID, String receipt) {}
		}); 

		// Runs after the delegate is set, so the delegate is in place before IAPManager's setup
		// begins.
		IAPManager.onCreate(inActivity);
        
	}
	
	public static void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		IAPManager.onActivityResult(requestCode, resultCode, data);
    }

	
	public static void Init() {
		IAPManager.Init(appConfig.ENABLE_IAP_DEBUG);
	};

	
	public static void onStart(RelativeLayout inRootLayout) {
		IAPManager.onStart();
	}

	public static void onStop() {
		IAPManager.onStop();
	}

	public static void onPause() {
		IAPManager.onPause();
	}

	public static void onResume() {
		IAPManager.onResume();
	}

	public static void onDestroy() {
		IAPManager.onDestroy();
	}

	public static void restorePurchases() {
		IAPManager.RestorePurchases();
	}

	public static void GetPricingInfo() {
		IAPManager.GetPricingInfo();
	}

	public static void GetAllTMobileInfo() {
		
	}

	public static void GetTMobileGameDescription() {
		
	};
	
	/**
	 * An instance method, unlike most here. It posts to the main thread and turns the local ID
	 * back into a store ID; a null product is dropped after the print.
	 */
	public void RequestProduct(final String product){

		AndroidPlatform.mMainThreadHandler.post(new Runnable() {
			 
		
            @Override
            public void run() {

            	 System.out.println("IAPManagerGame: RequestProduct " + product);
     	        if(product!=null)
     	        {
     	        	IAPManager.RequestProduct(IAPManager.getIdbyLocalId(product), "");
     	        }
            }
        });

    }


    /**
     * productId is an index into IAPManager.getProducts(), not a product code; the id at that
     * index is copied into a new String and passed to the string overload.
     */
    public void RequestProduct(final int productId) {
        RequestProduct(new String(IAPManager.getProducts().get(productId).id)); 
    }
    
    public static boolean TMobileStartGameUpdate() {
    	return false;
    }
    

    public static void setIAPPricesAndApplicationDesc(String[] PriceMap,
    		String AppDesc) {}

	public static void PurchaseResponse(String id, int resp) {

		// Both log lines read the first product, so they need a product list that is not empty.
		System.out.println("====================== IAPManagerGame PurchaseResponse yey " + " "+id+" state: "+resp+" ---> " + IAPManager.getProducts().get(0).id);

		Log.d("IAPManagerGame", " !!!!!!!!!! PURCHASERESPONSE: "+id+" state: "+resp+" ---> " + IAPManager.getProducts().get(0).id);
		// Code 0 passes as 0, codes 2 and 7 both become 2, and 3 passes as 3; any other code sends
		// nothing to native code.
		switch (resp){

		case 0:
			nativeOnInAppPurchaseCompleteResponseIAPManager(id, 0);
			break;

		case 2:
		case 7:
			nativeOnInAppPurchaseCompleteResponseIAPManager(id, 2);
			break;


		case 3:
			nativeOnInAppPurchaseCompleteResponseIAPManager(id, 3);
			break;
		}


	}

	public static void setIAPList (String[] PriceListIDs, int PriceListLen, int tmobileGameId, int tmobileMRCIndex, int tmobileFullGameIndex) {
		
	}

	public static void callIAPWithNetworkError() {}

	public static void setPurchaseFailedText (String error) {}
	
	/*
	==IAP MANAGER==============================================
	*/
	
	public static void initIAPManager() {
		if (!m_bRestoreCalled) {
			m_bRestoreCalled = true;
			System.out.println("################# IAPManagerGame : PURCHASE restore database");

			AndroidPlatform.mMainThreadHandler.post(new Runnable()
			{
			    public void run() {		
			    	IAPManagerGame.Init();
			    }
			});		
		}
	}

	/**
	 * Posts the restore to the main thread; unlike initIAPManager it has no guard, so each call
	 * restores again.
	 */
	public static void RestorePurchases() {

		AndroidPlatform.mMainThreadHandler.post(new Runnable()
		{
		    public void run() {		
		    	IAPManagerGame.restorePurchases();
		    }
		});
	}
	
	/*
	===============================================================
	*/
	
	
	//JNI
	public static native void nativeOnInAppPurchaseCompleteResponseIAPManager(String id, int result);
	public static native void deleteIAPList();
	
}
