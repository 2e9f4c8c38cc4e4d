package com.garvolin.lib.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
	/**
	 * Generate a Public Key and a Private Key using RSA algorithm.
	 * 
	 * @return the Public Key and the Private Key
	 */
	public static KeyPair generateKeyPair() {
		KeyPair keys = null;
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			keys = kpg.generateKeyPair();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return keys;
	}

	/**
	 * Get the Public Key or the Private Key as a string representation.
	 * 
	 * @param key
	 *            a Public Key or Private Key
	 * @return the string representation of the key if succeed
	 */
	public static String getKeyAsString(Key key) {
		String result = key.getFormat(); // PKCS#8 or X.509
		result += "\n";
		result += key.getAlgorithm(); // RSA or DSA
		result += "\n";
		if (key instanceof PrivateKey)
			result += "PrivateKey";
		else if (key instanceof PublicKey)
			result += "PublicKey";
		else
			result += "Unknown";
		result += "\n";
		result += Base64.getEncoder().encodeToString(key.getEncoded());
		return result;
	}

	/**
	 * Get a Public Key or a Private Key from a string representation.
	 * 
	 * @param text
	 *            the Public Key or Private Key string representation
	 * @return a Public Key or a Private Key
	 */
	public static Key getKeyFromString(String text) {
		Key key = null;
		String[] split = text.split("\n");
		if (split.length < 4) {
			return key;
		}
		String format = split[0]; // PKCS#8 or X.509
		String algorithm = split[1]; // RSA or DSA
		String type = split[2]; // PrivateKey or PublicKey
		String encoded = split[3];
		try {
			KeyFactory kf = KeyFactory.getInstance(algorithm);
			EncodedKeySpec ks = null;
			if (format.compareTo("PKCS#8") == 0) {
				ks = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(encoded));
			} else if (format.compareTo("X.509") == 0) {
				ks = new X509EncodedKeySpec(Base64.getDecoder().decode(encoded));
			}
			if (ks == null) {
				return key;
			}
			if (type.compareTo("PrivateKey") == 0) {
				key = kf.generatePrivate(ks);
			} else if (type.compareTo("PublicKey") == 0) {
				key = kf.generatePublic(ks);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	/**
	 * Get a file signature
	 * 
	 * @param key
	 *            the private key to use in signature
	 * @param file
	 *            the file to sign
	 * @return the file signature
	 */
	public static byte[] sign(PrivateKey key, File file) {
		try {
			java.security.Signature sign = java.security.Signature.getInstance("SHA256withRSA");
			sign.initSign(key);
			byte[] buffer = new byte[1000 * 1024];
			FileInputStream is = new FileInputStream(file);
			while (true) {
				int len = is.read(buffer);
				if (len < 0)
					break;
				sign.update(buffer, 0, len);
			}
			is.close();
			return sign.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * Get a data signature
	 * 
	 * @param key
	 *            the private key to use in signature
	 * @param data
	 *            the data to sign
	 * @return the data signature
	 */
	public static byte[] sign(PrivateKey key, byte[] data) {
		try {
			java.security.Signature sign = java.security.Signature.getInstance("SHA256withRSA");
			sign.initSign(key);
			sign.update(data);
			return sign.sign();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new byte[0];
	}

	/**
	 * Get a string signature
	 * 
	 * @param key
	 *            the private key to use in signature
	 * @param data
	 *            the string data to sign
	 * @return the data signature
	 */
	public static byte[] sign(PrivateKey key, String data) {
		return sign(key, data.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Check a file signature
	 * 
	 * @param key
	 *            the public key to use in verification
	 * @param file
	 *            the file to check
	 * @param signature
	 *            the signature computed
	 * @return true if file has been signed with the private key
	 *         (corresponding to the public key passed) false in any other case
	 */
	public static boolean checkSignature(PublicKey key, File file, byte[] signature) {
		try {
			java.security.Signature publicSignature = java.security.Signature.getInstance("SHA256withRSA");
			publicSignature.initVerify(key);
			byte[] buffer = new byte[1000 * 1024];
			FileInputStream is = new FileInputStream(file);
			while (true) {
				int len = is.read(buffer);
				if (len < 0)
					break;
				publicSignature.update(buffer, 0, len);
			}
			is.close();
			return publicSignature.verify(signature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Check a data signature
	 * 
	 * @param key
	 *            the public key to use in verification
	 * @param data
	 *            the data to check
	 * @param signature
	 *            the signature computed
	 * @return true if data has been signed with the private key
	 *         (corresponding to the public key passed) false in any other case
	 */
	public static boolean checkSignature(PublicKey key, byte[] data, byte[] signature) {
		try {
			java.security.Signature publicSignature = java.security.Signature.getInstance("SHA256withRSA");
			publicSignature.initVerify(key);
			publicSignature.update(data);
			return publicSignature.verify(signature);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Check a string signature
	 * 
	 * @param key
	 *            the public key to use in verification
	 * @param data
	 *            the string data to check
	 * @param signature
	 *            the signature computed
	 * @return true if data has been signed with the private key
	 *         (corresponding to the public key passed) false in any other case
	 */
	public static boolean checkSignature(PublicKey key, String data, byte[] signature) {
		return checkSignature(key, data.getBytes(StandardCharsets.UTF_8), signature);
	}

	/**
	 * Encrypt data with AES/CBC and prepend the IV to the result.
	 * 
	 * @param keyBytes
	 *            the AES key
	 * @param plainText
	 *            the data to encrypt
	 * @return iv followed by the encrypted data, null on failure
	 */
	public static byte[] encryptAesWithEmbeddedIV(byte[] keyBytes, byte[] plainText) {
		byte[] ivAndChiperText = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

			// Generate a 16-byte, 128-bit random IV
			byte[] ivBytes = new byte[cipher.getBlockSize()];
			SecureRandom rng = new SecureRandom();
			rng.nextBytes(ivBytes);

			IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);

			byte[] chiperText = cipher.doFinal(plainText);

			// Create an return iv+chiperText array
			ivAndChiperText = new byte[ivBytes.length + chiperText.length];
			System.arraycopy(ivBytes, 0, ivAndChiperText, 0, ivBytes.length);
			System.arraycopy(chiperText, 0, ivAndChiperText, ivBytes.length, chiperText.length);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ivAndChiperText;
	}

	/**
	 * Decrypt AES/CBC data whose first block is the IV.
	 * 
	 * @param keyBytes
	 *            the AES key
	 * @param chiperText
	 *            iv followed by the encrypted data
	 * @return the decrypted data, null on failure
	 */
	public static byte[] decryptAesWithEmbeddedIV(byte[] keyBytes, byte[] chiperText) {
		byte[] plainText = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

			SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

			IvParameterSpec ivParameterSpec = new IvParameterSpec(chiperText, 0, cipher.getBlockSize());
			cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);

			plainText = cipher.doFinal(chiperText, cipher.getBlockSize(), chiperText.length - cipher.getBlockSize());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plainText;
	}
}
