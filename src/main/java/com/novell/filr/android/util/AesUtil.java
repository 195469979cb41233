/*
 * Generates AES keys as hex strings, encrypts and decrypts strings with such keys, and makes
 * iterated salted hashes. Key strings hold the raw key bytes in reverse order: the key generators
 * reverse before hex-encoding, and decodeKeyBytes reverses again after decoding, so only keys made
 * by this class or stored the same way decrypt correctly. Encrypted text travels as uppercase hex,
 * and empty data maps to an empty string in both directions without touching the key.
 */
package com.novell.filr.android.util;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {


  public static String generateRandomKey() throws NoSuchAlgorithmException {
    KeyGenerator kgen = KeyGenerator.getInstance("AES");
    // The returned key is 16 bytes, so its hex string is 32 characters long.
    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
    kgen.init(128, random);
	byte[] raw = kgen.generateKey().getEncoded();
    reverseBytes(raw);
    return toHex(raw);
  }

  public static String deriveKeyFromSeed(String seed) throws NoSuchAlgorithmException {
	KeyGenerator kgen = KeyGenerator.getInstance("AES");
    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
    // Seeding happens before kgen.init draws any bytes from the generator, so the seed is in place
    // before the key is produced.
    random.setSeed(seed.getBytes());
    kgen.init(128, random);
    byte[] raw = kgen.generateKey().getEncoded();
    reverseBytes(raw);
  	return toHex(raw);
  }


  public static String encrypt(String key, String data)
          throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
          IllegalBlockSizeException, NoSuchPaddingException {
    String result;

    // A key is required even when the data is empty, but an empty data string returns before the
    // key is decoded, so a malformed key goes unnoticed in that case.
    if (TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException("Must specify a key");
    }
    if (TextUtils.isEmpty(data)) {
      result = "";
    }
    else {
      byte[] keyBytes = decodeKeyBytes(key);
      // getBytes uses the platform default charset, and decrypt rebuilds the string with the same
      // default, so both sides must run with matching charsets.
      byte[] encrypted = aesEncrypt(keyBytes, data.getBytes());
      result = toHex(encrypted);
    }
    return result;
  }

  public static String decrypt(String key, String data)
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {
    String result;

    if (TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException("Must specify a key");
    }
    if (TextUtils.isEmpty(data)) {
      result = "";
    }
    else {
      byte[] keyBytes = decodeKeyBytes(key);
      // Input must be the hex that encrypt produced; a non-hex pair throws NumberFormatException
      // from fromHex.
      byte[] encrypted = fromHex(data);
      byte[] decrypted = aesDecrypt(keyBytes, encrypted);
      result = new String(decrypted);
    }
    return result;
  }

  public static String hashWithSalt(String text, String salt) throws NoSuchAlgorithmException {
    // The salt is decoded like a key: hex, then byte-reversed.
    byte[] saltBytes = decodeKeyBytes(salt);
    MessageDigest md;
    try {
  	md = MessageDigest.getInstance("SHA-256");
    }
    catch (Exception e) {
  	md = MessageDigest.getInstance("SHA");
	}
	md.reset();
	md.update(saltBytes);
	// The first digest covers the salt followed by the text; the 1000 later rounds hash only the
	// previous digest, without the salt. With SHA-256 the result is 64 hex characters.
	byte[] hash = md.digest(text.getBytes());
	for (int i = 0; i != 1000; ++i) {
      md.reset();
      hash = md.digest(hash);
	}
	return toHex(hash);
  }

  private static byte[] decodeKeyBytes(String key) {
    byte[] bytes = fromHex(key);
    reverseBytes(bytes);
    return bytes;
  }


  private static void reverseBytes(byte[] data) {
    int length = data.length;
    // Reverses in place by swapping from both ends; for length 5 it swaps 0↔4 and 1↔3 and leaves
    // index 2, and for length 0 the loop never runs.
    for (int i = 0, j = length - 1; i < j; ++i, --j) {
      byte t = data[i];
      data[i] = data[j];
      data[j] = t;
    }
  }
  public static String toHex(byte[] buf) {
    String result;
    if (buf == null) {
      result = "";
    }
    else {
      StringBuffer result2 = new StringBuffer(2 * buf.length);
      for (int i = 0; i < buf.length; i++) {
        appendHex(result2, buf[i]);
      }
      result = result2.toString();
    }
    return result;
  }

  public static byte[] fromHex(String s) {
    int l = s.length() / 2;
	byte[] b = new byte[l];
	// Reads length/2 pairs, so an odd trailing character is ignored; for example, "FF" parses to
	// 255, and byteValue turns it into -1.
	for (int i = 0; i < l; i++) 
	  b[i] = Integer.valueOf(s.substring(2 * i, 2 * i + 2), 16)
	   .byteValue();
	return b;
  }


  private static final String HEX = "0123456789ABCDEF";

  private static void appendHex(StringBuffer sb, byte b) {
    // The 0x0f mask drops the sign extension of the shift: for b = -1, b >> 4 is -1, masked to 15,
    // giving "FF".
    sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
  }
  
  private static byte[] aesEncrypt(byte[] keyBytes, byte[] data) 
      throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, 
		 IllegalBlockSizeException, NoSuchPaddingException {
	Key key = new SecretKeySpec(keyBytes, "AES");
    // A new Cipher is built on each call, so no cipher state is shared between calls; the key must
    // be a valid AES length such as the 16 bytes made here, or init throws InvalidKeyException.
    Cipher cipher = Cipher.getInstance("AES");
	cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] encryptedData = cipher.doFinal(data);
    return encryptedData;
  }

  private static byte[] aesDecrypt(byte[] keyBytes, byte[] encrypted) 
          throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, 
	         IllegalBlockSizeException, NoSuchPaddingException {
    Key key = new SecretKeySpec(keyBytes, "AES");
	Cipher cipher = Cipher.getInstance("AES");
	cipher.init(Cipher.DECRYPT_MODE, key);
	byte[] original = cipher.doFinal(encrypted);
	return original;
  }
}
