/*
 * Encrypts and decrypts strings with a symmetric cipher whose algorithm and transformation names
 * are read from shared preferences, and are seeded there from Base64-encoded constants when empty.
 * Encryption keys on the first 16 characters of an MD5 of the app's first signing signature, draws
 * a random 16-byte IV into a shared buffer, and emits Base64 of IV followed by ciphertext. The
 * context-based decrypt reverses that layout. When it throws, yields empty text, or yields text
 * ending in "}" but not starting with "{", it falls back to keys derived from MDNativeUtils
 * values, index 0 then 1. A fallback result is stored under saveKey unless iscache is set.
 */
package com.pelronor.hybird.md.engine.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.pelronor.hybird.md.engine.context.MDApplication;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SafeAESTool
{
    /**
     * Holds the most recent IV: generateIV refills this one array and encrypt copies it into its
     * output.
     */
    private static final byte[] ivValue = new byte[16];
    /**
     * Base64 form of the algorithm name given to SecretKeySpec; decoded and written to preferences
     * only while the stored value is empty.
     */
    private static final String ALGORITHM = "QUVT";
    /**
     * Base64 form of the Cipher.getInstance transformation, handled the same way as ALGORITHM.
     */
    private static final String TRANSFORMATION = "QUVTL0NCQy9QS0NTNVBhZGRpbmc=";

    /***
     * 解密
     * @param aesKey 此为16字节的key
     * @param encrypted 要解密的字符
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static String decrypt(String aesKey, String encrypted) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException
    {

        // Empty input gives null, while an empty key (checked next) gives "", which getAESKey
        // returns on failure.
        if (MDTextUtil.isEmpty(encrypted)) return null;
        if (!MDTextUtil.isEmpty(aesKey))
        {
            MDSharedPreference msp = new MDSharedPreference(MDApplication.getContext());
            // Stored preference values take precedence over the built-in constants, so a stored
            // value changes the cipher for every method in this class.
            String algorithm = MDSharedPreference.getData(MDApplication.getContext(), "ALGORITHM");
            String transformation = MDSharedPreference.getData(MDApplication.getContext(), "TRANSFORMATION");

            if (MDTextUtil.isEmpty(algorithm))
            {
                algorithm = new String(Base64.decode(ALGORITHM.getBytes(), Base64.DEFAULT));
                msp.saveData(MDApplication.getContext(), "ALGORITHM", algorithm);
            }
            if (MDTextUtil.isEmpty(transformation))
            {
                transformation = new String(Base64.decode(TRANSFORMATION.getBytes(), Base64.DEFAULT));
                msp.saveData(MDApplication.getContext(), "TRANSFORMATION", transformation);
            }

            // Key bytes use the platform default charset; getAESKey supplies the first 16
            // characters of an MD5 string.
            SecretKeySpec key = new SecretKeySpec(aesKey.getBytes(), algorithm);
            Cipher cipher = Cipher.getInstance(transformation);
            // The same key bytes also serve as the IV, so this input carries no IV prefix, unlike
            // the layout encrypt produces.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(aesKey.getBytes()));
            // Decoded with NO_WRAP here, while the context-based decrypt decodes with DEFAULT.
            byte plainText[] = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(plainText);
        } else
        {
            return "";
        }
    }

    /**
     * 加密
     *
     * @param txt 要加密的字符
     */

    public static String encrypt(Context context, String txt)
    {
        // Preferences go through the application context; the context argument is used only to
        // read the signing signature.
        final MDSharedPreference msp = new MDSharedPreference(MDApplication.getContext());
        String algorithm = MDSharedPreference.getData(MDApplication.getContext(), "ALGORITHM");
        String transformation = MDSharedPreference.getData(MDApplication.getContext(), "TRANSFORMATION");

        if (MDTextUtil.isEmpty(algorithm))
        {
            algorithm = new String(Base64.decode(ALGORITHM.getBytes(), Base64.DEFAULT));
            msp.saveData(MDApplication.getContext(), "ALGORITHM", algorithm);
        }
        if (MDTextUtil.isEmpty(transformation))
        {
            transformation = new String(Base64.decode(TRANSFORMATION.getBytes(), Base64.DEFAULT));
            msp.saveData(MDApplication.getContext(), "TRANSFORMATION", transformation);
        }

        // A fresh random IV each call, written into the shared ivValue before being wrapped on the
        // next line.
        generateIV();
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivValue);

        // The key is the first 16 characters of the MD5 string of getCertificateMD's text, so it
        // stays fixed for one signing signature.
        final String md5 = HashUtils.getHash(getCertificateMD(context), "MD5");
        byte[] bytes = md5.substring(0, 16).getBytes();
        final SecretKeySpec key = new SecretKeySpec(bytes, algorithm);
        try
        {
            Cipher cipher;
            cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            byte[] encryptedContent = cipher.doFinal(txt.getBytes("UTF-8"));
            // Output layout is IV in bytes 0–15, then ciphertext; e.g. 32 ciphertext bytes give a
            // 48-byte array before Base64.
            byte[] encryptedIVAndText = new byte[ivValue.length + encryptedContent.length];
            System.arraycopy(ivValue, 0, encryptedIVAndText, 0, ivValue.length);
            System.arraycopy(encryptedContent, 0, encryptedIVAndText, ivValue.length, encryptedContent.length);
            return Base64.encodeToString(encryptedIVAndText, Base64.DEFAULT);
        } catch (Exception e)
        {
            // Failures are logged and return "" rather than throwing.
            MDModlueUtil.log("加密异常---" + e.getLocalizedMessage());
            return "";
        }
    }

    /**
     * Fills the shared 16-byte ivValue with random bytes; encrypt calls it before reading the
     * array.
     */
    public static void generateIV()
    {
        SecureRandom randomSecureRandom = new SecureRandom();
        randomSecureRandom.nextBytes(ivValue);
    }

    /**
     * Fallback key: MD5 of the MDNativeUtils value for this index, first 16 characters. On any
     * exception it logs and returns "", which makes the key-based decrypt return "" instead of
     * throwing.
     */
    private static String getAESKey(Context context, int key)
    {
        try
        {
            String uuid = MDNativeUtils.getAppUique(context, key);
            String hash = HashUtils.getHash(uuid, "MD5");
            return hash.substring(0, 16);
        } catch (Exception e)
        {
            MDModlueUtil.log("必备权限未授权！");
            return "";
        }
    }

    /**
     * Returns at most the first 32 bytes of the first signature as a default-charset string; if
     * the package lookup fails, a fixed string is returned so a key can still be derived.
     */
    private static String getCertificateMD(Context context)
    {
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            Signature signature = signatures[0];
            int length = signature.toByteArray().length;
            if (length > 32)
            {
                return new String(signature.toByteArray(), 0, 32);
            } else
            {
                return new String(signature.toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "mdlife";
        }
    }

    /**
     * Same as the full form with iscache false, so a fallback result is stored under saveKey.
     */
    public static String decrypt(Context context, String saveKey, String encrypted)
    {
        return decrypt(context, false, saveKey, encrypted);
    }

    public static String decrypt(Context context, boolean iscache, String saveKey, String encrypted)
    {
        final MDSharedPreference msp = new MDSharedPreference(MDApplication.getContext());
        String algorithm = MDSharedPreference.getData(MDApplication.getContext(), "ALGORITHM");
        String transformation = MDSharedPreference.getData(MDApplication.getContext(), "TRANSFORMATION");

        if (MDTextUtil.isEmpty(algorithm))
        {
            algorithm = new String(Base64.decode(ALGORITHM.getBytes(), Base64.DEFAULT));
            msp.saveData(MDApplication.getContext(), "ALGORITHM", algorithm);
        }
        if (MDTextUtil.isEmpty(transformation))
        {
            transformation = new String(Base64.decode(TRANSFORMATION.getBytes(), Base64.DEFAULT));
            msp.saveData(MDApplication.getContext(), "TRANSFORMATION", transformation);
        }

        byte[] encryptedIVAndText = Base64.decode(encrypted, Base64.DEFAULT);
        // Expects encrypt's layout: the first 16 decoded bytes are the IV and the rest, taken
        // below, is the ciphertext.
        byte[] ivValue = Arrays.copyOfRange(encryptedIVAndText, 0, 16);
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(ivValue);

        final String md5 = HashUtils.getHash(getCertificateMD(context), "MD5");
        byte[] bytes = md5.substring(0, 16).getBytes();
        final SecretKeySpec key = new SecretKeySpec(bytes, algorithm);
        Cipher cipher;
        try
        {
            cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            byte[] encryptedContent = Arrays.copyOfRange(encryptedIVAndText, 16, encryptedIVAndText.length);
            byte[] plainText = cipher.doFinal(encryptedContent);
            String utf8 = new String(plainText, "UTF-8");
            // Empty text, or text ending in "}" without a leading "{", goes to the fallback keys;
            // other text, e.g. "{...}" or plain text, is returned as decrypted.
            if (MDTextUtil.isEmpty(utf8))
            {
                return decrypt(utf8, context, iscache, saveKey, encrypted);
            } else
            {
                if (utf8.endsWith("}"))
                {
                    if (utf8.startsWith("{"))
                    {
                        return utf8;
                    } else
                    {
                        return decrypt(utf8, context, iscache, saveKey, encrypted);
                    }
                } else
                {
                    return utf8;
                }
            }


        } catch (Exception e)
        {
            MDModlueUtil.log("解密异常-----" + e.getLocalizedMessage());
            // On exception the original input is passed as the starting result, so if both
            // fallback keys also throw, the Base64 input itself is returned and stored.
            return decrypt(encrypted, context, iscache, saveKey, encrypted);
        }
    }

    /**
     * Index 1 is tried only if index 0 throws; an empty key 0 returns "" without throwing, so
     * index 1 is then skipped. Fallback text is accepted without the brace check.
     */
    private static String decrypt(String result, Context context, boolean iscache, String saveKey, String encrypted)
    {
        try
        {
            result = decrypt(getAESKey(context, 0), encrypted);
        } catch (Exception e)
        {
            try
            {
                result = decrypt(getAESKey(context, 1), encrypted);
            } catch (Exception e1)
            {
                MDModlueUtil.log("解密异常：----" + e1.getLocalizedMessage());
            }
        }

        // Only a non-empty result is written, and only when iscache is false.
        if (!MDTextUtil.isEmpty(result))
        {
            if (!iscache)
            {
                new MDSharedPreference(context).saveData(context, saveKey, result);
            }
        }
        return result;
    }
}
