/*
 * Talks to a remote shop server over HTTP GET to fetch a purchase manifest, redeem receipts and
 * track which items the user owns, keeping the results in memory and in two private app files.
 * Each request URL joins a server address looked up through NuCore, the query from
 * buildRequestBase and a signature from signUrl that hashes the query values with a salt.
 * sendHTTPRequest is the path to the network: it runs one request at a time on a shared client and
 * GET object, queues calls made while another is in flight, and returns the response as a
 * JSONArray or null. getPurchaseManifest fills the item lists and writes them with saveNCN and
 * saveCon, and loadNonConsumables reads both back. init must run first, because buildRequestBase
 * and acknowledgeConsumables dereference the context it stores.
 */
package com.zenlelor.nusdk.WebShop;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenlelor.nusdk.core.NuCore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, reached through getInstance, that holds the owned-item lists and the
 * request gate.
 */
public class WebShop
{
	/**
	 * Set by init; while it is null the save and load methods do nothing.
	 */
	Activity context;
	
	/**
	 * Outcome of a server call; both flags stay false when no response array came back.
	 */
	public static class WebResponse
	{
		public boolean result = false;
		public boolean duplicate = false;
	}
	
	/**
	 * Ids of owned non-consumables, rebuilt from each manifest and persisted to the NUNCN file.
	 */
	ArrayList<Integer> m_NonConsumables = null;
	
	/**
	 * Item id and receipt of a token item awaiting redemption; toString gives "id;receipt".
	 */
	private static class TokenManifest
	{
		int ID = 0;
		String receipt = "";
		
		TokenManifest(int nID, String strReceipt)
		{
			ID = nID;
			receipt = strReceipt;
		}
		
		public String toString()
		{
			return ID + ";" + receipt;
		}
	}
	
	/**
	 * Same "id;receipt" text form as TokenManifest, for example "7;abc", which is the form loadCon
	 * parses back from NUCON.
	 */
	public static class ConsumableManifest
	{
		public int ID = 0;
		String receipt = "";
		
		ConsumableManifest(int nID, String strReceipt)
		{
			ID = nID;
			receipt = strReceipt;
		}
		
		public String toString()
		{
			return ID + ";" + receipt;
		}
	}
	
	/**
	 * Filled and emptied within a single getPurchaseManifest call.
	 */
	ArrayList<TokenManifest> m_TokensToBeProcessed = null;
	/**
	 * Grows across manifests and is emptied only by acknowledgeConsumables or replaced by loadCon.
	 */
	ArrayList<ConsumableManifest> m_Consumables = null;
	
	/**
	 * True while one request is in flight; a call arriving meanwhile is queued instead of sent.
	 */
	boolean  m_bSendingRequest = false;
	/**
	 * Last parsed response, returned by sendHTTPRequest and overwritten on every call, including
	 * with null.
	 */
	JSONArray m_jArray = null;
	/**
	 * Set only when the server answers with a non-200 status; a thrown IOException leaves it
	 * false.
	 */
	boolean m_bWasLastError = false;
	
	/**
	 * One static GET reused for every request, with its URI reset before each execute, so only one
	 * request may use it at a time.
	 */
	final static HttpGet  tkGet  = new HttpGet();
	/**
	 * A queued request; timeOut holds milliseconds, already converted from the caller's seconds.
	 */
	public class JRequest
	{
		public String url = "";
		public int timeOut = 0;
	}
	/**
	 * Filled when a request arrives while another is sending, drained one entry at a time by
	 * processQueuedRequest, and cleared whenever a request actually goes out.
	 */
	Vector<JRequest> httpRequestQueue = new Vector<JRequest>();
	
	/**
	 * Static and replaced on each construction; sendHTTPRequest and testHTTPRequest overwrite its
	 * parameters per call.
	 */
	static DefaultHttpClient mHTTPClient = null;
	
	
	private static WebShop inst = null;
	/**
	 * Creates the instance on the first call and returns the same object afterwards, so the
	 * constructor's client setup runs once.
	 */
	public static WebShop getInstance()
	{
		if (inst == null)
			inst = new WebShop();
		
		return inst;
	}
	protected  WebShop()
	{
		m_bSendingRequest = false;
		m_jArray = null;
		m_bWasLastError = false;
		httpRequestQueue.clear();
		
		//Set Non-Consumables holder
		m_NonConsumables = new ArrayList<Integer>();
		
		//Set Token holder
		m_TokensToBeProcessed = new ArrayList<TokenManifest>();
		
		//Set Consumables holder
		m_Consumables = new ArrayList<ConsumableManifest>();
		
		//Prepare connection
		BasicHttpParams httpParams = new BasicHttpParams();

		// Default of 15000 ms for both connect and read, used until a request sets its own
		// timeouts.
		int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutSocket);

		SchemeRegistry sReg = new SchemeRegistry();
		sReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		sReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		
		// A thread-safe connection manager lets the one client be shared by all callers.
		ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(httpParams, sReg);
		mHTTPClient = new DefaultHttpClient(mgr, httpParams);
	}
	
	String buildRequestBase()
	{
		return buildRequestBaseInternal(context);
	}
	
	/**
	 * Static overload for callers that hold their own Activity, such as TokenRequest-style helpers
	 * in the package.
	 */
	static String buildRequestBase(Activity context)
	{
		return buildRequestBaseInternal(context);
	}
	
	/**
	 * Builds the query part that follows a server URL, e.g. package com.example.app and device id
	 * 123 give "?app_id=com.example.app&app_id_type=5&ext_user_id=123&ext_user_id_type=1"; without
	 * a telephony service the ext_user_id value stays empty.
	 */
	private static String buildRequestBaseInternal(Activity context)
	{
		String reqUrl = new String();
		
		//Append application id
		reqUrl += "";
		reqUrl += "?app_id=";
		reqUrl += context.getPackageName();
		
		//Append application id type
		reqUrl += "&app_id_type=";
		reqUrl += 5;
		
		//Append user id
		reqUrl += "&ext_user_id=";
		TelephonyManager telephonyManager =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager != null )
		{
			reqUrl += telephonyManager.getDeviceId();
		}
		
		//Append user id type
		reqUrl += "&ext_user_id_type=";
		reqUrl += 1;
		
		return reqUrl;
	}
	
	/**
	 * Concatenates every query value in order with no separators, which is the text signUrl
	 * hashes; "h/p?a=1&b=xy" yields "1" and then "xy", so "1xy".
	 */
	static String getValues(String url)
	{
		String ret = "";
		String verifBase = new String(url);
		
		boolean bDone = false;
		
		while (!bDone)
		{
			int nIndEquals = verifBase.indexOf('=');
			int nConsumeLength = verifBase.indexOf('&', nIndEquals);
			if (nConsumeLength < 0)
			{
				nConsumeLength = verifBase.length();
				bDone = true;
			}
			ret += verifBase.substring(nIndEquals + 1, nConsumeLength);
			// Keeps the rest from the '&' onward, so the next pass finds the following key's '='.
			verifBase = verifBase.substring(nConsumeLength);
		}
		
		return ret;
	}
	
	/**
	 * Process-wide token count held in a static field, shared by every caller.
	 */
	public static class Wallet
	{
		static int m_nTokens = 0;
		public static long getTokens()
		{
			return m_nTokens;
		}
		
		/**
		 * Lowers the local count first so getTokens reflects the spend at once, then TokenRequest
		 * tells the server.
		 */
		public static void decrementTokens(int nAmnt) throws JSONException
		{
			m_nTokens -= nAmnt;

			TokenRequest.sendTokenDecrementRequest(nAmnt);
		}
	}
	
	/**
	 * Requests the signed ShopManifest, then handles the NCN, UCON and UTOK sections of the first
	 * response object; ret.result comes from its "result" flag and stays false when no response
	 * came back.
	 */
	public WebResponse getPurchaseManifest(String salt, String ovrUrl) throws JSONException
	{
		WebResponse ret = new WebResponse();
		
		String mnfRequest = requestServer("ShopManifest");
		mnfRequest += buildRequestBase();
		mnfRequest += "&mode="; mnfRequest += 2;
		
		mnfRequest = signUrl(mnfRequest, salt);
		
		JSONArray jArray = sendHTTPRequest(mnfRequest, 3000);
		if (jArray != null)
		{
			JSONObject jTop = jArray.getJSONObject(0);
			JSONObject messages = jTop.getJSONObject("status_message");
			//Get NCN
			m_NonConsumables.clear();
			if (messages.has("NCN"))
			{
				JSONObject ncnJSON = messages.getJSONObject("NCN");
				JSONArray ncnList = ncnJSON.getJSONArray("items");
				
				int nCount = ncnList.length();
				for (int i = 0; i < nCount; i ++)
				{
					int nID = ncnList.getJSONObject(i).getInt("item_id");
					m_NonConsumables.add(nID);
				}
				
			}
			
			//Get Tokens
			if (messages.has("UTOK"))
			{
				JSONObject utOBJ = messages.getJSONObject("UTOK");
				String tURL = utOBJ.getString("url");
				JSONArray tokenList = utOBJ.getJSONArray("items");
				
				int nCount = tokenList.length();
				for (int i = 0; i < nCount; i ++)
				{
					String tID = "";
					tID += tokenList.getJSONObject(i).getInt("item_id");
					String tReceipt = tokenList.getJSONObject(i).getString("receipt");
					
					m_TokensToBeProcessed.add(new TokenManifest(Integer.valueOf(tID), tReceipt));
				}
				
				// Each token receipt is sent to the URL named in the manifest, signed with the
				// same salt; the responses are not read.
				for (int i = 0; i < m_TokensToBeProcessed.size(); i ++)
				{
					TokenManifest tknMan = m_TokensToBeProcessed.get(i);
					
					String tknRequest = tURL;
					tknRequest += buildRequestBase();
					tknRequest += "&receipt="; tknRequest += tknMan.receipt;
					
					tknRequest = signUrl(tknRequest, salt);
					
					sendHTTPRequest(tknRequest, 15.0f);
				}
				
				// Emptied after sending so the same tokens are not resent on the next manifest,
				// then the balance is refreshed.
				m_TokensToBeProcessed.clear();
				TokenRequest.sendTokenBalanceRequest();
			}
			
			//Get Consumables
			if (messages.has("UCON"))
			{
				JSONObject utOBJ = messages.getJSONObject("UCON");
				String cURL = utOBJ.getString("url");
				JSONArray consumList = utOBJ.getJSONArray("items");
				
				int nCount = consumList.length();
				for (int i = 0; i < nCount; i ++)
				{
					String tID = "";
					tID += consumList.getJSONObject(i).getInt("item_id");
					String tReceipt = consumList.getJSONObject(i).getString("receipt");
					
					// Appended without clearing, so consumables from earlier manifests stay until
					// acknowledgeConsumables.
					m_Consumables.add(new ConsumableManifest(Integer.valueOf(tID), tReceipt));
				}
				
				// Iterates the whole list, so receipts kept from earlier manifests are sent again
				// alongside the new ones.
				for (int i = 0; i < m_Consumables.size(); i ++)
				{
					ConsumableManifest cMan = m_Consumables.get(i);
					
					String cnsRequest = cURL;
					cnsRequest += buildRequestBase();
					cnsRequest += "&receipt="; cnsRequest += cMan.receipt;
					
					cnsRequest = signUrl(cnsRequest, salt);
					
					sendHTTPRequest(cnsRequest, 15.0f);
				}
			}
			
			//Save Non-Consumables and Consumables
			saveNCN();
			saveCon();
			
			//Return Result
			ret.result = jTop.getBoolean("result");
		}
		
		return ret;
	}
	
	/**
	 * Spins on the calling thread until NuCore reports a successful init, then asks NuCore for the
	 * URL stored under the given key.
	 */
	static String requestServer(String requestString)
	{
		//Wait for successfull initialization before continuing
		while (!NuCore.isInitSuccessfull())
		{
		}
		
		//Get server url from NuCore
		return NuCore.Servers.getServerUrl(requestString);
	}
	
	/**
	 * Each invalid argument is reported through NuCore's error listener, but execution continues:
	 * the context is stored and TokenRequest is initialized regardless.
	 */
	public void init(Activity context, String salt, int nAccountID, String tokenInit, String tokenDec)
	{
		//Validate parameters
		if (context == null)
			NuCore.notifyErrorListener(new WebShopErrors.InitializeFailed("Passed Activity is null"));
		this.context = context;
		
		if (salt == null || salt.length() <= 0)
			NuCore.notifyErrorListener(new WebShopErrors.InitializeFailed("Salt is invalid/empty/null"));
		
		if (nAccountID < 0)
			NuCore.notifyErrorListener(new WebShopErrors.InitializeFailed("Wallet ID is invalid"));
		
		if (tokenInit == null || tokenInit.length() <= 0)
			NuCore.notifyErrorListener(new WebShopErrors.InitializeFailed("Init ID is invalid/empty/null"));
		
		if (tokenDec == null || tokenDec.length() <= 0)
			NuCore.notifyErrorListener(new WebShopErrors.InitializeFailed("Decrement ID is invalid/empty/null"));
		
		//Pass arguments to Token Component
		TokenRequest.initToken(this.context, salt, nAccountID, tokenInit, tokenDec);
	}
	
	/**
	 * Appends "&sig=" plus the MD5 of getValues(initial) followed by the salt, written as 32
	 * lowercase hex digits; if MD5 is unavailable the signature is empty.
	 */
	static String signUrl(String initial, String salt)
	{
		String intoMD5 = getValues(initial);
		intoMD5 += salt;
		
		String md5val = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			// getBytes encodes with the platform default charset, so the server must hash the same
			// bytes.
			md.update(intoMD5.getBytes());
			byte[] result = md.digest();
			
			BigInteger bigInt = new BigInteger(1, result);
			md5val = new String(bigInt.toString(16));
			// BigInteger drops leading zeros, so a digest starting with byte 0x0a prints 31 digits
			// and gets one '0' added back.
			while (md5val.length() < 32)
				md5val = "0" + md5val;
		}	catch (NoSuchAlgorithmException e)
			{
				md5val = "";
				e.printStackTrace();
			}
		
		String ret = new String();
		ret = initial;
		
		ret += "&sig=";
		ret += md5val;
		
		return ret;
	}
	
	/**
	 * Takes the oldest queued request and removes it before sending, so a failed send is not
	 * retried; returns null when the queue is empty.
	 */
	public JSONArray processQueuedRequest()
	{
		JSONArray jArr = null;
		
		if (httpRequestQueue.size() > 0)
		{
			JRequest req = httpRequestQueue.get(0);
			String url = req.url;
			int to = req.timeOut;

			httpRequestQueue.remove(0);

			jArr = sendHTTPRequest(url, to);
		}
		
		return jArr;
	}
	
	/**
	 * timeOUT is in seconds, e.g. 15.0f becomes 15000 ms for both connect and read; the result is
	 * null when the call was queued, failed, or the body was malformed or an empty array.
	 */
	public JSONArray sendHTTPRequest(String urlIn, float timeOUT)
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, (int)(timeOUT * 1000.0f));
		HttpConnectionParams.setSoTimeout(httpParams, (int)(timeOUT * 1000.0f));
		// Parameters are applied to the shared client before the busy check, so even a queued call
		// changes them.
		mHTTPClient.setParams(httpParams);
			
		
		if (!m_bSendingRequest)
		{
			// Any requests still queued are dropped once a request actually goes out.
			httpRequestQueue.clear();
			m_bSendingRequest = true;
			
			HttpResponse response = null;
			try
			{
				tkGet.setURI(new URI(urlIn));
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			
			boolean bSuccess = false;
			try
			{
				m_bWasLastError = false;
				response = mHTTPClient.execute(tkGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					bSuccess = true;
					Log.i("DEBUGGING", "HTTPS Success");
				}
				else
				{
					m_bWasLastError = true;
					// Consuming the body releases the connection back to the manager.
					EntityUtils.consume(response.getEntity());
					NuCore.notifyErrorListener(new WebShopErrors.HttpRequestError("Connection Failed. " + urlIn));	
				}
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			
			if (bSuccess)
			{
				String jsonString = "";
				InputStream inputStream;
				try
				{
					inputStream = response.getEntity().getContent();
					ByteArrayOutputStream resBuffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					//Read until the whole body is in the buffer
					int read;
					while ((read = inputStream.read(chunk, 0, chunk.length)) > 0)
					{
						resBuffer.write(chunk, 0, read);
					}
			        inputStream.close ();
			        // The body is decoded with the platform default charset.
			        jsonString = new String(resBuffer.toByteArray());
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
		        
				JSONObject jObj = null;
				if (response != null)
				{
					try
					{
						// First tries the body as an array; if that fails the single-object form
						// below is tried.
						m_jArray = new JSONArray(jsonString);
					} catch (JSONException e)
					{
						m_jArray = null;
					}
				}
				
				//Fall back to a single object wrapped in an array
				if (m_jArray == null)
				{
					try
					{
						jObj = new JSONObject(jsonString);
					} catch (JSONException e)
					{
						jObj = null;
						e.printStackTrace();
					}
					
					if (jObj != null)
					{
						m_jArray = new JSONArray();
						m_jArray.put(jObj);
					}
				}
			}
			else
			{
				m_jArray = null;
			}
			
			if (m_jArray != null)
			{
				// An empty array becomes null here without an error notice; only a null result
				// after parsing triggers the notice below.
				if (m_jArray.length() <= 0)
				{
					m_jArray = null;
				}
			}
			else
			{
				NuCore.notifyErrorListener(new WebShopErrors.HttpRequestError("Response was malformed or connection failed. " + urlIn));
			}
			
			// Cleared on every path through this branch so the next call can send.
			m_bSendingRequest = false;
		}
		else
		{
			NuCore.notifyErrorListener(new WebShopErrors.HttpRequestError("Previous HTTP Request is still sending. " + urlIn));
				
			JRequest request = new JRequest();
			request.url = urlIn;
			request.timeOut = (int)(timeOUT * 1000.0f);
			httpRequestQueue.add(request);
			
			// A queued call returns null to its caller.
			m_jArray = null;
		}
		
		return m_jArray;
	}
	
	public boolean testHTTPRequest(String urlIn, float timeOUT)
	{
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, (int)(timeOUT * 1000.0f));
		HttpConnectionParams.setSoTimeout(httpParams, (int)(timeOUT * 1000.0f));
		mHTTPClient.setParams(httpParams);
		
		//Reported as successful when another request is still sending
		boolean bSuccess = true;
		
		if (!m_bSendingRequest)
		{
			httpRequestQueue.clear();
			m_bSendingRequest = true;
			
			HttpResponse response = null;
			try
			{
				tkGet.setURI(new URI(urlIn));
			}
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
			
			bSuccess = false;
			try
			{
				response = mHTTPClient.execute(tkGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				{
					bSuccess = true;
				}
				EntityUtils.consume(response.getEntity());
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			m_bSendingRequest = false;
		}
		
		return bSuccess;
	}
	
	/**
	 * Sends receipt rc to the ProcOffer server and copies "result" and "duplicate" from the first
	 * response object; getBoolean throws JSONException if either key is missing.
	 */
	public WebResponse procReceipt(String rc, String salt) throws JSONException
	{
		WebResponse ret = new WebResponse();
		
		String receiptRequest = requestServer("ProcOffer");
		receiptRequest += buildRequestBase();
		receiptRequest += "&receipt="; receiptRequest += rc;
		
		receiptRequest = signUrl(receiptRequest, salt);
		JSONArray jArray = sendHTTPRequest(receiptRequest, 3000);
		if (jArray != null)
		{
			JSONObject res = jArray.getJSONObject(0);
			boolean result = res.getBoolean("result");
			boolean duplicate = res.getBoolean("duplicate");
			
			ret.result = result;
			ret.duplicate = duplicate;
		}
		
		return ret;
	}
	
	public void fillListWithConsumables(ArrayList<ConsumableManifest> list)
	{
		// Appends to the caller's list without clearing it; the entries are the same objects held
		// here.
		list.addAll(m_Consumables);
	}
	
	public void fillListWithNonConsumables(ArrayList<Integer> list)
	{
		list.addAll(m_NonConsumables);
	}
	
	public boolean hasNonConsumable(int item)
	{
		// The int is boxed to Integer, so contains compares by value.
		return m_NonConsumables.contains(item);
	}
	
	public boolean getWasLastError()
	{
		// Reflects only the most recent request that was actually sent.
		return m_bWasLastError;
	}
	
	/**
	 * Clears the in-memory list and deletes NUCON, so a later loadCon cannot restore consumables
	 * already handed out.
	 */
	public void acknowledgeConsumables()
	{
		// Clear any consumable that has been given to the player
		m_Consumables.clear();
		context.deleteFile("NUCON");
	}
	
	/**
	 * Writes the list's toString, e.g. "[5;abc, 7;def]", replacing the NUCON file; an empty list
	 * writes nothing.
	 */
	private void saveCon()
	{
		if (context != null)
		{
			if (m_Consumables.size() > 0)
			{
				try
				{
					FileOutputStream fos = context.openFileOutput("NUCON", Context.MODE_PRIVATE);
					String buffer = m_Consumables.toString();
					fos.write(buffer.getBytes());
					fos.close();
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reads NUCON twice, first counting its bytes and then reading exactly that many, and rebuilds
	 * m_Consumables; a missing file is caught and the list is left as it was.
	 */
	private void loadCon()
	{
		if (context != null)
		{
			try
			{
				FileInputStream fisin = context.openFileInput("NUCON");
				
				int length = 0;
				byte[] buffer = new byte[1024];
				byte[] finalB;
	            
				int read = fisin.read(buffer);
				while (read > 0)
				{
					length += read;
					read = fisin.read(buffer);
				}
	            
				fisin.close();
	            
	            if (length > 0)
	            {
		            fisin = context.openFileInput("NUCON");
		            
					finalB = new byte[length];
					fisin.read(finalB);
			 
					fisin.close();
				
					String outS = new String(finalB);
		            // Strips the opening bracket from the list text, then the closing one on the
		            // next line.
		            String endStrS = new String(outS.substring(1));
					String endStrS2 = new String(endStrS.substring(0, endStrS.length() - 1));
					
					TextUtils.SimpleStringSplitter st = new TextUtils.SimpleStringSplitter(',');
					st.setString(endStrS2);
					
					m_Consumables.clear();
					for (String str : st)
					{
						// Text before the first ';' is the id, trimmed to drop the space after
						// each comma; " 7;def" gives id 7 and receipt "def".
						String tableS = new String(str.substring(0, str.indexOf(';')));
						String receipt = new String(str.substring(str.indexOf(';') + 1));
						
						m_Consumables.add(new ConsumableManifest(Integer.valueOf(tableS.trim()), receipt));
					}
	            }
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes the id list as its toString, e.g. "[3, 9]", replacing NUNCN.
	 */
	private void saveNCN()
	{
		if (context != null)
		{
			try
			{
				FileOutputStream fos = context.openFileOutput("NUNCN", Context.MODE_PRIVATE);
				String buffer = m_NonConsumables.toString();
				fos.write(buffer.getBytes());
				fos.close();
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same two-pass read as loadCon on NUNCN, so "[3, 9]" becomes ids 3 and 9.
	 */
	private void loadNCN()
	{
		if (context != null)
		{
			try
			{
				FileInputStream fisin = context.openFileInput("NUNCN");
				
				int length = 0;
				byte[] buffer = new byte[1024];
				byte[] finalB;
	            
				int read = fisin.read(buffer);
				while (read > 0)
				{
					length += read;
					read = fisin.read(buffer);
				}
	            
				fisin.close();
	            
				fisin = context.openFileInput("NUNCN");
	            
				finalB = new byte[length];
				fisin.read(finalB);
		 
				fisin.close();
			
				String outS = new String(finalB);
	            String endStrS = new String(outS.substring(1));
				String endStrS2 = new String(endStrS.substring(0, endStrS.length() - 1));
				
				TextUtils.SimpleStringSplitter st = new TextUtils.SimpleStringSplitter(',');
				st.setString(endStrS2);
				
				m_NonConsumables.clear();
				for (String str : st)
				{
					m_NonConsumables.add(Integer.valueOf(str.trim()));
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Runs after the try block whether or not NUNCN was found, so consumables load even
			// without a non-consumable file.
			loadCon();
		}
	}
	
	/**
	 * Public entry point that restores both saved lists.
	 */
	public void loadNonConsumables()
	{
		loadNCN();
	}
}
