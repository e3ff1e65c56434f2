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
	    System.loadLibrary("yhModule");
	  }
	  
	  public static void init(){
		  
	  }
	  
	  public static String bytesToHexFun3(byte[] bytes) { 
		  StringBuilder buf = new StringBuilder(bytes.length * 2); 
		  for(byte b : bytes) { 
		    buf.append(String.format("%02x", new Integer(b & 0xff)).toUpperCase()); 
		  } 
		  return buf.toString(); 
	  }
	  
	public static byte[] decrypt(byte[] data, byte[] key, byte[] iv,
		      String algorithmName, String modeName) throws Exception {
		    Key xIvVector = toKey(key, algorithmName);
		    Cipher cipher = Cipher.getInstance(modeName);
		    cipher.init(Cipher.DECRYPT_MODE, xIvVector, new IvParameterSpec(iv));

		    return cipher.doFinal(data);
	  }
	  
	  private static byte[] decryptBASE64(String key) {
		    return Base64.decode(key, 0);
	  }

	  public static byte[] encrypt(byte[] data, byte[] key, byte[] iv,
		      String algorithmName, String modeName) throws Exception {
		    Key xIvVector = toKey(key, algorithmName);
		    Cipher cipher = Cipher.getInstance(modeName);
		    cipher.init(Cipher.ENCRYPT_MODE, xIvVector, new IvParameterSpec(iv));

		    return cipher.doFinal(data);
	  }
	  
	  private static String encryptBASE64(byte[] key) {
		    return Base64.encodeToString(key, 0);
	 }
	  
	  private static String getDate()
	  {
	    Calendar instance = Calendar.getInstance();
	    instance.get(1);
	    instance.get(2);
	    int i = instance.get(5);
	    String str = i < 10 ? "0" + i : new StringBuilder().append(i).append("").toString();
	    return str;
	  }

	  private static Key toKey(byte[] key, String algorithmName)
	      throws Exception {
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
		  try {
			byte[] bsrc = src.getBytes("UTF-8");
			byte[] bdst = encryptNative(bsrc);
			dst = bytesToHexFun3(bdst);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return dst;
	  }

}
