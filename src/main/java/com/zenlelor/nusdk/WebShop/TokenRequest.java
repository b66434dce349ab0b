package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.zenlelor.nusdk.core.NuCore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state here is static and set by initToken. context and m_WS stay null until it runs, so
 * every request and flag method depends on it.
 */
public class TokenRequest {
	
 	/**
	 * Salt used to sign the token requests.
	 */
	private static String TOKEN_SALT = "";
	
	/**
	 * Wallet identifier from which tokens will be debited.
	 */
	private static int WALLET_ID = 0;
	
	/**
	 * The initial 'offer' sent by the token init request.
	 */
	private static String INIT_OFFER = "";

	/**
	 * The default 'offer' used to debit the consumer.
	 */
	private static String DEC_OFFER = "";

	/**
	 * Name of the preferences file holding the token init flag.
	 */
	private static final String Token_Save = "NUSDKTokS";

	
	private static Activity context = null;
	
	/// WebShop instance used to send the requests
	private static WebShop m_WS = null;
		
	/**
	 * Initialize the Token subsystem
	 *  
	 * @param act Android Activity of the game
	 * @param Salt The token salt
	 * @param iEntity Wallet id
	 * @param InitialOfferID The initial offer id
	 * @param DefaultOfferID The offer id used to debit tokens
	 */
	static void initToken(Activity act, String Salt, int iEntity, String InitialOfferID,  String DefaultOfferID){
		
		TOKEN_SALT = Salt;
		WALLET_ID = iEntity;
		INIT_OFFER = InitialOfferID;
		DEC_OFFER = DefaultOfferID;
		
		context = act;	
		
		m_WS = WebShop.getInstance();
	}
	
	/**
	 * Have we initialized the token system?
	 *  
	 *  @return true once the initial token request has succeeded
	 */
	static boolean isTokenInitDone(){
		// The flag lives in a private preferences file, so it survives restarts and is false until
		// setTokenInitDone runs.
		SharedPreferences settings = context.getSharedPreferences(Token_Save, Activity.MODE_PRIVATE);
		return settings.getBoolean("TKID", false);   /// see setTokenInitDone for this being set
	}
	
	/** 
	 * Waits for NuCore to be initialized and gets the server url for a token action
	 * 
	 * @param name The action of the server type; RequestWallet, ProcOffer
	 * @return The resolved server url
	 */
	static String requestTokenServer(String name)
	{
		while (!NuCore.isInitSuccessfull());
		// Reached only after the loop above sees NuCore initialized. That loop has no timeout or
		// sleep, so the calling thread stays busy until then.
		return NuCore.Servers.getServerUrl(name);	
	}
	
	/**
	 * Compute basic string for sending requests. 
	 * 
	 * @return The resolved String, or null if the WebShop is not set
	 */
	 static String buildRequestBase()
	{
		 if(m_WS != null){
			return m_WS.buildRequestBase();
		 }
		
		return null;
	}
	
	/**
	 * We asked the server our current balance of Tokens for the game.
	 *  
	 * @return A TokenResponse which details if the request was successful and how many tokens we 
	 * currently have in our balance on the server.
	 */
	public static TokenResponse sendTokenBalanceRequest() throws JSONException
	{
		final String server = requestTokenServer("RequestWallet");
		
		TokenResponse resp = new TokenResponse();
	
		// Full request is the server url plus the WebShop base, and it is signed with TOKEN_SALT
		// before sending.
		String req = server + buildRequestBase();

		JSONArray jsonReq = m_WS.sendHTTPRequest(WebShop.signUrl(req, TOKEN_SALT), 15.0F);
		
		// Defaults are returned when no response arrives: result false, balance 0.
		resp.result = false;
		resp.balance = 0;
		
		if (jsonReq!=null) {
			// Only the first array element is read. The balance object is keyed by wallet id as
			// text, for example WALLET_ID 7 gives key "7", and a missing key throws JSONException
			// to the caller.
			JSONObject obj = jsonReq.getJSONObject(0); 
			boolean res = obj.getBoolean("result");
			JSONObject bal = obj.getJSONObject("balance");
			int balance = bal.getInt("" + WALLET_ID);
			resp.result = res;
			resp.balance = balance;

			// The local wallet is overwritten whenever a response arrives, even if result is
			// false.
			WebShop.Wallet.m_nTokens = balance; 	// Update the wallet
		}
		
		return resp;
	}
	
	/**
	 * Send a token decrement request. Using an offer, consume tokens from the wallet. 
	 * 
	 * @param amount The quantity of tokens to debit
	 * @return A TokenResponse which details if the request was successful and how many tokens we 
	 * currently have in our balance on the server.
	 */
	public static TokenResponse sendTokenDecrementRequest(int amount) throws JSONException
	{
		final String server = requestTokenServer("ProcOffer");
		TokenResponse resp = new TokenResponse();
		
		String req = server + buildRequestBase();
		// Extra parameters are added before signing, so the signature covers them. For example
		// amount 5 appends "&amount=5".
		req = (req + "&offer_id=" + DEC_OFFER + "&amount=" + amount);	
		
		JSONArray jsonReq = m_WS.sendHTTPRequest(WebShop.signUrl(req, TOKEN_SALT), 15.0F);
		resp.result = false;
		resp.balance = 0;

		if (jsonReq != null) {
			JSONObject obj = jsonReq.getJSONObject(0); 
			boolean res = obj.getBoolean("result");
			JSONObject bal = obj.getJSONObject("balance");
			int balance = bal.getInt("" + WALLET_ID);
			resp.result = res;
			resp.balance = balance;
			
			WebShop.Wallet.m_nTokens = balance; // Update the wallet
		}
		
		return resp;
	}
	
	/**
	 * Send the initial token offer request and mark the token system as initialized
	 * when the server reports success.
	 * 
	 * @param amount Total quantity of tokens for the initial offer
	 */
	public static void sendTokenInitRequest(int amount) throws JSONException
	{
		final String server = requestTokenServer("ProcOffer");
	
		String req = server + buildRequestBase();
		req = (req + "&offer_id=" + INIT_OFFER + "&amount="+amount+"&receipt=");
		
		/// The device id is sent as the receipt
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Activity.TELEPHONY_SERVICE);

		// Without a TelephonyManager the receipt parameter is sent empty.
		if(tm!=null){
			req +=  tm.getDeviceId();
		}

		JSONArray jsonReq = m_WS.sendHTTPRequest(WebShop.signUrl(req, TOKEN_SALT), 15.0F);

		if (jsonReq != null) {
			JSONObject obj = jsonReq.getJSONObject(0); 
			boolean ret = obj.getBoolean("result");
			
			// A missing response or a false result leaves the flag unset, so isTokenInitDone keeps
			// returning false.
			if (ret) {
				setTokenInitDone();
			}
		}
	}
	
	/**
	 * Store a persistent local flag telling that token initialization was done,
	 * so that it persists between application sessions.
	 * 
	 * @see isTokenInitDone
	 */
	static void setTokenInitDone() 
	{
		SharedPreferences settings = context.getSharedPreferences(Token_Save, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("TKID",true);
		// commit writes synchronously, so the flag is stored before this returns.
		editor.commit();
	}
	
	/**
	 * Extract the offer id from a request string.
	 */
	static String getOfferID(String line) {
		int offerfound = line.indexOf("&offer_id=");
		int offset = 10; // length of "&offer_id="
		int index = offerfound + offset;
		// Example: "a=1&offer_id=X7&amount=5" yields "X7".
		int end = line.indexOf('&', index);
		if(end < 0) end = line.length(); // no further parameter: take the rest of the string
		return line.substring(index, end);
	}
	

	/**
	 * balance holds the wallet count from the last response, or 0 when none arrived.
	 */
	public static class TokenResponse extends WebShop.WebResponse {
		public int balance = 0; // Balance of tokens remaining
	}	
}
