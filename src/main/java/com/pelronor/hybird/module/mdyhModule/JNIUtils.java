/*
 * Wraps a native library with Java helpers. One path builds a key from raw bytes and runs Cipher
 * encryption or decryption with an explicit IV, while encryptString hands UTF-8 bytes to the
 * native encryptNative and hex-encodes what it returns. The library loads once when the class
 * initializes, so every native method depends on that load succeeding.
 */
package com.pelronor.hybird.module.mdyhModule;

import android.util.Base64;

import java.security.Key;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIUtils {
	
	  public JNIUtils() {}

	  static
	  {
	    // If the library cannot be found, class initialization fails with UnsatisfiedLinkError and
	    // the class cannot be used.
	    System.loadLibrary("yhModule");
	  }
	  
	  public static void init(){
		  
	  }
	  
	  public static String bytesToHex(byte[] bytes) { 
		  StringBuilder buf = new StringBuilder(bytes.length * 2); 
		  for(byte b : bytes) { 
		    // Masking with 0xff gives the unsigned value 0 to 255, so each byte yields exactly two
		    // digits; for bytes {0x0A, -1} the result is "0AFF".
		    buf.append(String.format("%02x", b & 0xff).toUpperCase()); 
		  } 
		  return buf.toString(); 
	  }
	  
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv,
		      String algorithmName, String modeName) throws Exception {
		    Key secretKey = toKey(key, algorithmName);
		    Cipher cipher = Cipher.getInstance(modeName);
		    // modeName is the full transformation passed to Cipher.getInstance, and it must name a
		    // mode that accepts an IV parameter.
		    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

		    return cipher.doFinal(data);
	  }
	  
	  private static byte[] decryptBASE64(String key) {
		    return Base64.decode(key, Base64.DEFAULT);
	  }

	  public static byte[] encrypt(byte[] data, byte[] key, byte[] iv,
		      String algorithmName, String modeName) throws Exception {
		    Key secretKey = toKey(key, algorithmName);
		    Cipher cipher = Cipher.getInstance(modeName);
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));

		    return cipher.doFinal(data);
	  }
	  
	  private static String encryptBASE64(byte[] key) {
		    return Base64.encodeToString(key, Base64.DEFAULT);
	 }
	  
	  private static String getDate()
	  {
	    Calendar instance = Calendar.getInstance();
	    instance.get(Calendar.YEAR);
	    instance.get(Calendar.MONTH);
	    int day = instance.get(Calendar.DAY_OF_MONTH);
	    return day < 10 ? "0" + day : new StringBuilder().append(day).append("").toString();
	  }

	  private static Key toKey(byte[] key, String algorithmName)
	      throws Exception {
	    // DESKeySpec reads the first 8 bytes of key and throws InvalidKeyException if fewer are
	    // given; algorithmName must name a SecretKeyFactory that accepts a DESKeySpec.
	    DESKeySpec dks = new DESKeySpec(key);
	    SecretKeyFactory keyFactory = SecretKeyFactory
	        .getInstance(algorithmName);
	    SecretKey secretKey = keyFactory.generateSecret(dks);

	    return secretKey;
	  }

	  public native String kqSecretFromJNI();

	  public static native byte[] encryptNative(byte[] in);

	  public static String encryptString(String src){
		  String dst = "";
		  // Any Exception from encoding or the native call is printed, and the method returns the
		  // empty string instead of throwing.
		  try {
			byte[] bsrc = src.getBytes("UTF-8");
			byte[] bdst = encryptNative(bsrc);
			dst = bytesToHex(bdst);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return dst;
	  }

}
