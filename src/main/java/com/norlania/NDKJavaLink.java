/*
 * Five integer purchase-result codes, 0 through 4, in public static fields that are not final.
 */
package com.norlania;

public class NDKJavaLink {

	//Enumerations
	public static int CBPURCHASE_USERCANCELLED = 0;
	public static int CBPURCHASE_FAILED = 1;
	public static int CBPURCHASE_PURCHASED = 2;
	public static int CBPURCHASE_REFUNDED = 3;
	public static int CBPURCHASE_REFUNDED_ONLY = 4;
	
}
