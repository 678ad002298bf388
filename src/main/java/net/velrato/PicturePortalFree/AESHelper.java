/*
 * Encrypts and decrypts text with AES in GCM mode, using a key hashed from a seed string. encrypt
 * draws a fresh 12-byte IV for each call and puts it in front of the ciphertext and tag, then
 * Base64-encodes the result. decrypt splits the same layout back apart, so both methods must agree
 * on the IV length and the tag size.
 */
package net.velrato.PicturePortalFree;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) encryption of short texts, keyed from a seed; the result is Base64 text.
 */
public class AESHelper {
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	/**
	 * The 128-bit tag adds 16 bytes to each ciphertext. For example, 5 bytes of text give 5 + 16 =
	 * 21 bytes, plus the 12-byte IV makes 33, which Base64 turns into 44 characters.
	 */
	private static final int TAG_BITS = 128;

	public static String encrypt(String seed, String cleartext) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes(StandardCharsets.UTF_8));

		// Layout: the IV fills bytes 0 to 11, and the ciphertext with its tag follows.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(result, Base64.NO_WRAP);
	}

	/** Returns null for text that was not encrypted with this seed. */
	public static String decrypt(String seed, String encrypted) {
		try {
			// Input that is not valid Base64 throws IllegalArgumentException, which the catch
			// turns into null.
			byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);

			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// When the data is shorter than 12 bytes, this spec throws IllegalArgumentException. A
			// wrong seed or altered data instead fails the tag check in doFinal.
			cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.d(AESHelper.class.getName(), "cannot decrypt: " + e);
			return null;
		}
	}

	private static SecretKeySpec getKey(String seed) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the seed.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, "AES");
	}
}
