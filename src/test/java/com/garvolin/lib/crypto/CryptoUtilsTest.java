package com.garvolin.lib.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

	@Test
	void equalTextsUnderOneKeyGetDifferentIvsAndBothDecrypt() {
		byte[] key = new byte[16];
		byte[] text = "output 24V, battery 12V".getBytes();
		byte[] first = CryptoUtils.encryptAesWithEmbeddedIV(key, text);
		byte[] second = CryptoUtils.encryptAesWithEmbeddedIV(key, text);
		assertFalse(Arrays.equals(Arrays.copyOf(first, 16), Arrays.copyOf(second, 16)));
		assertArrayEquals(text, CryptoUtils.decryptAesWithEmbeddedIV(key, first));
		assertArrayEquals(text, CryptoUtils.decryptAesWithEmbeddedIV(key, second));
	}
}
