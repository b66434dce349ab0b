package com.zenlelor.util.net;

import com.zenlelor.util.log.UtilLog;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//------------------------------------------------------------------------------
public class CrypterSession
{	
	private static final String HEX = "0123456789ABCDEF";
	private static CRC32 crc32CheckSum = new CRC32();
	
	private Random randomiser = null;
	private Cipher cipher = null;
	private byte[] bytesIV = null;
	
	//--------------------------------------------------------------------------
	public CrypterSession()
	{		
		try
		{
			UtilLog.d("CRYPTO_DEBUG", "----- Creating CrypterSession -----");
			
			randomiser = new SecureRandom();
			
			refreshIV();
			bytesIV = getIV();
			UtilLog.d("CRYPTO_DEBUG", "Generated IV: " + new String(bytesIV));
			
		    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (Exception e)
		{
			UtilLog.e("CRYPTO_DEBUG", "Error instantiating CrypterSession!");
			UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
		}
	}
	
	//--------------------------------------------------------------------------
	public static String byteToHex(byte[] bArr)
	{
		if ((bArr == null) || (bArr.length == 0))
		{
			return null;
		}
		
		// A byte is 8 bits... or 00 to FF.
		final StringBuilder sbResult = new StringBuilder(bArr.length << 1);
		
		for (byte b : bArr) 
		{	
			// High nibble first, then low nibble, each masked to 4 bits.
			sbResult.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
		}
		
		return sbResult.toString();
	}
	
	//--------------------------------------------------------------------------
	public static byte[] hexToByte(String sHex)
	{
		// A byte is 8 bits... or 00 to FF.
		byte[] bArr = new byte[sHex.length() >> 1];

		for (int loop = 0; loop < bArr.length; loop++)
		{
			bArr[loop] = (Integer.valueOf(new String(sHex.substring(loop << 1, (loop  << 1) + 2)), 16)).byteValue();
		}

		return bArr;
	}

	//--------------------------------------------------------------------------
	/**
	 * Retrieves the hash value for a given text. Based on the CRC32 algorithm.
	 * 
	 * @param sText Text for which we need to compute the hash value of
	 * 
	 * @return Hash value of the text. Return 0 if <code>sText</code> is empty.
	 */
	public static synchronized long getHash(String sText)
	{		
		UtilLog.d("CRYPTO_DEBUG", "----- Hashing STARTED -----");
		
		long hashValue = 0;
		
		if ((sText != null) && (sText != ""))
		{
			final long TOTAL_TIME = System.currentTimeMillis();
			
		    crc32CheckSum.reset();
		    crc32CheckSum.update(sText.getBytes());
		    
		    hashValue = crc32CheckSum.getValue();
		    
		    UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - TOTAL_TIME));
		    
		    UtilLog.d("CRYPTO_DEBUG", "Text to hash: " + sText);
		    UtilLog.d("CRYPTO_DEBUG", "Hash value: " + hashValue);
		    UtilLog.d("CRYPTO_DEBUG", "----- Hashing DONE -----");
		}
		
		return hashValue;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Deciphers the <b>sEncrypted</b> text.<br/>
	 * This method takes <b>sKey</b> as the decryption key.
	 * 
	 * @param sKey Decryption key
	 * @param sEncrypted Text to decipher that was encrypted with the same AES method
	 * 
	 * @return Deciphered text
	 */
	public static String decryptAES(String sKey, String sEncrypted)
	{
		String sDecrypted = null;
		
		if ((sEncrypted != null) && (sEncrypted != ""))
		{
			try
			{
				byte[] kb = sKey.getBytes();
				byte[] enc = hexToByte(sEncrypted);
				SecretKeySpec sks = new SecretKeySpec(kb, "AES");
				Cipher c = Cipher.getInstance("AES");
	
				c.init(Cipher.DECRYPT_MODE, sks);
				byte[] original = c.doFinal(enc);
				sDecrypted = new String(original);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return sDecrypted;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Encrypts plain text using the following method:<br/>
	 *      - AES.<br/>
	 * 
	 * This method takes <b>sKey</b> as the encryption key.
	 * 
	 * @param sKey Encryption key
	 * @param sPlainTxt Text that needs to be encoded
	 * 
	 * @return Encrypted text
	 */
	public static String encryptAES(String sKey, String sPlainTxt)
	{
		String sEncrypted = null;
		
		try
		{
			byte[] kb = sKey.getBytes();
			SecretKeySpec sks = new SecretKeySpec(kb, "AES");
			Cipher c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, sks);
			sEncrypted = byteToHex(c.doFinal(sPlainTxt.getBytes()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return sEncrypted;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Wraps an InputStream in a CipherInputStream using a given key and the current IV.
	 * The cipher is initialised in decrypt mode.
	 * 
	 * @param input InputStream to wrap
	 * @param key Cipher key
	 * @return Wrapped InputStream or <b>null</b> if the cipher could not be initialised
	 */
	public CipherInputStream decryptInputStream(InputStream input, String key)
	{
		CipherInputStream cipherInput = null;
		
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(bytesIV));
            cipherInput = new CipherInputStream(input, cipher);
		}
		catch (Exception e)
		{
			UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
		}
		
		return cipherInput;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Decrypts <b>data</b> using <b>key</b> and the current IV.
	 *  
	 * @param key Decryption key
	 * @param data Byte array to decrypt
	 * 
	 * @return Decrypted byte array or <code>null</code> if there was an error decrypting the data
	 */
	public byte[] decrypt(byte[] key, byte[] data)
	{
		return decrypt(key, bytesIV, data);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Decrypts <b>data</b> using <b>key</b> and <b>iv</b>.
	 *  
	 * @param key Decryption key
	 * @param iv Initialization vector to use for the decryption
	 * @param data Byte array to decrypt
	 * 
	 * @return Decrypted byte array or <code>null</code> if there was an error decrypting the data
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] data)
	{
		byte[] decrypted = null;
		
		if ((data != null) && (data.length != 0))
		{
			try
			{
				UtilLog.d("CRYPTO_DEBUG", "----- Decryption STARTED -----");
				
				final long TOTAL_TIME = System.currentTimeMillis();
				
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		        decrypted = cipher.doFinal(data);
		        
		        UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - TOTAL_TIME));
		                
		        UtilLog.d("CRYPTO_DEBUG", "Encrypted text (hex): " + data);
		        UtilLog.d("CRYPTO_DEBUG", "Decrypted text: " + decrypted);
		        
		        UtilLog.d("CRYPTO_DEBUG", "------ Decryption DONE -----");
			}
			catch (Exception e)
			{
				UtilLog.e("CRYPTO_DEBUG", "Error decrypting text: \n\t" + data);
				UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
			}
		}
		
		return decrypted;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Encrypts <b>data</b> using <b>key</b> and <b>iv</b>.
	 * 
	 * @param key Encryption key
	 * @param iv Initialization vector to use for the encryption
	 * @param data Byte array to encrypt
	 * 
	 * @return Encrypted byte array or <code>null</code> if there was an error encrypting the data.
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data)
	{
		byte[] encrypted = null;
		
		if ((data != null) && (data.length != 0))
		{
			try
			{
				UtilLog.d("CRYPTO_DEBUG", "----- Encryption STARTED -----");
				
				final long TOTAL_TIME = System.currentTimeMillis();
				
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		        encrypted = cipher.doFinal(data);
		        
		        UtilLog.d("CRYPTO_DEBUG", "Elapsed time: " + (System.currentTimeMillis() - TOTAL_TIME));
		        
		        UtilLog.d("CRYPTO_DEBUG", "Plain text: " + new String(data));
		        UtilLog.d("CRYPTO_DEBUG", "Encrypted text (hex): " + encrypted);
		        
		        UtilLog.d("CRYPTO_DEBUG", "------ Encryption DONE -----");
			}
			catch (Exception e)
			{
				UtilLog.e("CRYPTO_DEBUG", "Error encrypting text: \n\t" + data);
				UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
			}
		}
		
		return encrypted;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Encrypts <b>data</b> using <b>key</b> and the current IV.
	 * 
	 * @param key Encryption key
	 * @param data Byte array to encrypt
	 * 
	 * @return Encrypted byte array or <code>null</code> if there was an error encrypting the data.
	 * 
	 * @see getIV
	 * @see refreshIV
	 */
	public byte[] encrypt(byte[] key, byte[] data)
	{
		return encrypt(key, bytesIV, data);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Wraps an OutputStream in a CipherOutputStream using a given key and the current IV.
	 * The cipher is initialised in encrypt mode.
	 * 
	 * @param output OutputStream to wrap
	 * @param key Cipher key
	 * @return Wrapped OutputStream or <b>null</b> if the cipher could not be initialised
	 */
	public CipherOutputStream encryptOutputStream(OutputStream output, String key)
	{	
		CipherOutputStream cipherOutput = null;
		
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(bytesIV));
            cipherOutput = new CipherOutputStream(output, cipher);
		}
		catch (Exception e)
		{
			UtilLog.e("CRYPTO_DEBUG", "Error message: " + e.getMessage());
		}
		
		return cipherOutput;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Gets the current IV.
	 * 
	 * @return Current IV.
	 */
	public byte[] getIV()
	{
		return bytesIV;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Returns current IV with a prepended random byte array of length <b>prefix</b>
	 * and a suffixed random byte array of with a length of "IV array length - <b>prefix</b>".
	 * The return value has a length of twice the length of the IV.  
	 * 
	 * @param prefix Number of bytes to prefix to the IV
	 * @return New IV  
	 */
	public byte[] getIVWithOffset(int prefix)
	{
		byte[] bytesIVWithPrefix = new byte[bytesIV.length * 2];
		byte[] bytesRand = new byte[bytesIV.length];
		randomiser.nextBytes(bytesRand);
		
		System.arraycopy(bytesRand, 0, bytesIVWithPrefix, 0, prefix);
		System.arraycopy(bytesIV, 0, bytesIVWithPrefix, prefix, bytesIV.length);
		System.arraycopy(bytesRand, prefix, bytesIVWithPrefix, prefix + bytesIV.length, bytesIVWithPrefix.length - prefix - bytesIV.length); 
		
		return bytesIVWithPrefix;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Generates a new IV.
	 */
	public void refreshIV()
	{
		// AES fixed blocks length in bytes
		final int BLOCK_SIZE_IN_FIXED_BYTES = 16;
		
		// Generate block-size IV
	    bytesIV = new byte[BLOCK_SIZE_IN_FIXED_BYTES];
	    randomiser.nextBytes(bytesIV);
	    
	    UtilLog.d("CRYPTO_DEBUG", "----- Refreshed IV (hex) -----");
	}
	
}
//------------------------------------------------------------------------------
