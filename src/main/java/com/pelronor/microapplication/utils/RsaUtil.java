/*
 * Wraps RSA with PKCS#1 v1.5 padding for strings: it generates 2048-bit key pairs into a shared
 * static map, rebuilds keys from Base64 text (X.509 for public, PKCS#8 for private), and encrypts
 * or decrypts by passing bytes through segmentHandler in fixed-size blocks. Encryption takes UTF-8
 * text and returns Base64 ciphertext, and decryption reverses that. sign and verify run the same
 * cipher with the key roles swapped, the private key encrypting and the public key decrypting, so
 * output from sign opens only through verify with the matching public key. The string-key
 * overloads only parse the key and delegate to the Key overloads.
 */
package com.pelronor.microapplication.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * RSA非对称加密
 */
public class RsaUtil {
    /**
     * Empty until genKeyPair runs, so get returns null before that; main must call genKeyPair
     * first, and each later call replaces both entries.
     */
    private static Map<Integer, String> keyMap = new HashMap<Integer, String>();  //用于封装随机产生的公钥与私钥

    /**
     * Largest plaintext chunk for one RSA operation: a 2048-bit key has a 256-byte modulus and
     * PKCS#1 v1.5 padding needs at least 11 bytes, leaving 245.
     */
    private static final int MAX_ENCRYPT_BLOCK = 245;
    /**
     * Every ciphertext block from a 2048-bit key is exactly 256 bytes, so decryption cuts its
     * input at this size; both constants assume the 2048-bit keys that genKeyPair makes.
     */
    private static final int MAX_DECRYPT_BLOCK = 256;

    /**
     * Demo round trip: the public key text is encrypted with the private key and restored with the
     * public key, so the last line printed should equal the public key.
     */
    public static void main(String[] args) throws Exception {
        genKeyPair();
        //加密字符串
        System.out.println("随机生成的公钥为:" + keyMap.get(0));
        System.out.println("随机生成的私钥为:" + keyMap.get(1));
        String encryStr = sign(keyMap.get(0), keyMap.get(1));   //使用私钥对公钥字符串进行加密
        System.out.println("df723820\t加密后的字符串为:" + encryStr);
        String decryStr = verify(encryStr, keyMap.get(0));    //使用公钥进行解密
        System.out.println("还原后的字符串为:" + decryStr);
    }


    /**
     * 随机生成密钥对
     */
    public static void genKeyPair() throws NoSuchAlgorithmException {
        // KeyPairGenerator类用于生成公钥和私钥对，基于RSA算法生成对象
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
        // 初始化密钥对生成器
        keyPairGen.initialize(2048, new SecureRandom());
        // 生成一个密钥对，保存在keyPair中
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();   //得到私钥
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();  //得到公钥
        // getEncoded on an RSA public key gives the X.509 form that encrypt and verify read back
        // with X509EncodedKeySpec; the private key gives PKCS#8, matching PKCS8EncodedKeySpec.
        String publicKeyString = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));  //得到公钥字符串
        // 得到私钥字符串
        String privateKeyString = new String(Base64.encode((privateKey.getEncoded()), Base64.DEFAULT));  //得到私钥字符串
        // 将公钥和私钥保存到Map
        keyMap.put(0, publicKeyString);  //0表示公钥
        keyMap.put(1, privateKeyString);  //1表示私钥
    }

    /**
     * RSA私钥签名
     *
     * @param content           待加密字符串
     * @param privateKeyContent 私钥
     * @return
     * @throws Exception
     */
    public static String sign(String content, String privateKeyContent) throws Exception {
        byte[] keyBytes = Base64.decode(privateKeyContent, Base64.DEFAULT);   //解码
        // The text must decode to a PKCS#8 RSA private key, as genKeyPair writes; any other
        // encoding makes generatePrivate throw.
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));  //生成私钥
        // Content encrypted with the private key can be recovered only with the matching public
        // key, through verify.
        return encrypt(content, (RSAPrivateKey) privateKey);
    }

    /**
     * RSA公钥验签
     *
     * @param content          待解密字符串
     * @param publicKeyContent 公钥
     * @return
     * @throws Exception
     */
    public static String verify(String content, String publicKeyContent) throws Exception {
        byte[] keyBytes = Base64.decode(publicKeyContent, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // Reverses sign, so content must be Base64 that sign produced with the matching private
        // key; otherwise padding checks in segmentHandler fail.
        return decrypt(content, (RSAPublicKey) publicKey);
    }


    /**
     * RSA公钥加密
     *
     * @param content          待加密字符串
     * @param publicKeyContent 公钥
     * @return
     * @throws Exception
     */
    public static String encrypt(String content, String publicKeyContent) throws Exception {
        byte[] keyBytes = Base64.decode(publicKeyContent, Base64.DEFAULT);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
        // Public-key encryption, opened only by decrypt with the matching private key.
        return encrypt(content, (RSAPublicKey) publicKey);
    }

    /**
     * 加密方法
     *
     * @param content 待加密字符串
     * @param key     密钥
     * @return
     * @throws Exception
     */
    public static String encrypt(String content, Key key) throws Exception {
        // Splitting happens on UTF-8 bytes, so a multi-byte character may straddle two blocks; it
        // is restored because decryption joins all blocks before building the string.
        byte[] srcBytes = content.getBytes("UTF-8");
        // Each block passes through its own doFinal in segmentHandler, so every chunk is padded
        // and encrypted independently.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        //公钥加密 私钥解密验签
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Example: 600 bytes of text split into 245, 245 and 110 bytes, each turning into a
        // 256-byte block, so 768 bytes are Base64-encoded.
        return Base64.encodeToString(segmentHandler(srcBytes,cipher,MAX_ENCRYPT_BLOCK), Base64.DEFAULT);
    }

    /**
     * RSA私钥解密
     *
     * @param content           待解密字符串
     * @param privateKeyContent 私钥
     * @return
     * @throws Exception
     */
    public static String decrypt(String content, String privateKeyContent) throws Exception {
        byte[] keyBytes = Base64.decode(privateKeyContent, Base64.DEFAULT);
        PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
        return decrypt(content, (RSAPrivateKey) privateKey);
    }


    /**
     * 解密方法
     *
     * @param content 待解密字符串
     * @param key     密钥
     * @return
     * @throws Exception
     */
    public static String decrypt(String content, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The Base64 input is decoded first, then cut into 256-byte blocks whose plaintexts are
        // joined and turned back into a string.
        return new String(segmentHandler(Base64.decode(content, Base64.DEFAULT),cipher,MAX_DECRYPT_BLOCK));
    }


    /**
     * 分段处理数据
     *
     * @param srcBytes
     * @param cipher
     * @param maxBlock 每段最大长度
     * @return 无数据时返回null
     */
    private static byte[] segmentHandler(byte[] srcBytes, Cipher cipher,int maxBlock) {
        // Each doFinal processes at most maxBlock bytes as a separate RSA operation and appends
        // its output to out; empty input skips the loop and returns null rather than an empty
        // array.
        int inputLength = srcBytes.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // 对数据分段处理
        byte[] encryptedData = null;
        try {
            while (inputLength - offSet > 0) {
                // Takes a full maxBlock chunk while more than that remains, otherwise the shorter
                // tail.
                if (inputLength - offSet > maxBlock) {
                    cache = cipher.doFinal(srcBytes, offSet, maxBlock);
                } else {
                    cache = cipher.doFinal(srcBytes, offSet, inputLength - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the block count, giving 0, 245, 490 for maxBlock
                // 245.
                offSet = i * maxBlock;
                // Snapshot after every block, so the returned array holds every block written so
                // far.
                encryptedData = out.toByteArray();
            }
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            // A wrong key, or ciphertext whose length is not a multiple of 256, fails here and
            // surfaces as an unchecked exception.
            throw new RuntimeException(e);
        }finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return encryptedData;
    }
}
