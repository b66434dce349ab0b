package com.zenlelor.iap;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.vellafen.DoodleFit2.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the maker's store wrapper, which can't be had: no store is reached. Its products
 * and their local-id / store-id mapping come from res/xml/iap_products.xml. It answers unpaid: a
 * purchase comes back as not bought (0) and a restore finds nothing, unless a test's own call to
 * setPaid has marked the product bought, which then comes back as purchased (2).
 */
public class IAPManager {
	public static final int RESULT_NOT_BOUGHT = 0;
	public static final int RESULT_PURCHASED = 2;

	public interface ResponseDelegate {
		void setIAPList(String[] PriceListIDs, int PriceListLen);

		void callIAPWithNetworkError();

		void setIAPPricesAndApplicationDesc(String[] prices, String desc);

		void setAllIAPProductDetails(String[] ids, String[] names, String[] descriptions, String[] prices, String[] currencies,
				String savePricePercentage, String description);

		void PurchaseResponse(String id, int result);

		void PurchaseReceiptResponse(String productID, String receipt);
	}

	/** A product of iap_products.xml: id is the game's local id. */
	public static class Product {
		public String id;
		public String storeId;
		public String price;
	}

	private static ResponseDelegate sDelegate;
	private static Activity sActivity;
	private static final List<Product> sProducts = new ArrayList<Product>();
	private static final Set<String> sPaid = new HashSet<String>();

	public static void setResponseDelegate(ResponseDelegate delegate) {
		sDelegate = delegate;
	}

	public static void onCreate(Activity activity) {
		sActivity = activity;
	}

	public static void Init(boolean debug) {
		sProducts.clear();
		try {
			XmlResourceParser xml = sActivity.getResources().getXml(R.xml.iap_products);
			for (int e = xml.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
				if (e == XmlResourceParser.START_TAG && xml.getName().equals("product")) {
					Product p = new Product();
					p.id = xml.getAttributeValue(null, "id");
					p.storeId = xml.getAttributeValue(null, "storeId");
					p.price = xml.getAttributeValue(null, "price");
					sProducts.add(p);
				}
			}
			xml.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static List<Product> getProducts() {
		return sProducts;
	}

	public static String getIdbyLocalId(String localId) {
		for (Product p : sProducts) {
			if (p.id.equals(localId)) {
				return p.storeId;
			}
		}
		return null;
	}

	public static String getLocalIdbyId(String storeId) {
		for (Product p : sProducts) {
			if (p.storeId.equals(storeId)) {
				return p.id;
			}
		}
		return null;
	}

	public static void RequestProduct(String storeId, String payload) {
		sDelegate.PurchaseResponse(storeId, sPaid.contains(storeId) ? RESULT_PURCHASED : RESULT_NOT_BOUGHT);
	}

	public static void RestorePurchases() {
		for (Product p : sProducts) {
			if (sPaid.contains(p.storeId)) {
				sDelegate.PurchaseResponse(p.storeId, RESULT_PURCHASED);
			}
		}
	}

	public static void GetPricingInfo() {
		String[] prices = new String[sProducts.size()];
		for (int i = 0; i < prices.length; i++) {
			prices[i] = sProducts.get(i).price;
		}
		sDelegate.setIAPPricesAndApplicationDesc(prices, sActivity.getString(R.string.app_name));
	}

	/** A test's own call: the store holds a payment for this product. */
	public static void setPaid(String storeId) {
		sPaid.add(storeId);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static void onStart() {
	}

	public static void onStop() {
	}

	public static void onPause() {
	}

	public static void onResume() {
	}

	/** The store connection is closed: its products are gone until the next Init. */
	public static void onDestroy() {
		sProducts.clear();
	}
}
