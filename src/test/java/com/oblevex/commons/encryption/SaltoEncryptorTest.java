/*
 * Tests SaltoEncryptor's static ciphers and its RSA instance. It covers AES-128 against a known
 * vector and with padding, DES and 3DES round trips, and a bad key length. It also rebuilds the
 * block-by-block DESFire deciphering with the JDK's own DES and checks that data which is not
 * whole blocks is rejected.
 */
package com.oblevex.commons.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.oblevex.commons.encryption.SaltoEncryptor.Algorithms;
import com.oblevex.commons.encryption.SaltoEncryptor.CipherMode;
import com.oblevex.commons.util.HexUtils;

import java.security.InvalidParameterException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SaltoEncryptorTest {

	/**
	 * Sixteen hex digits make an 8-byte DES key; the 3DES key has 48 digits, three 8-byte keys.
	 */
	private static final byte[] DES_KEY = HexUtils.hexToByteArray("133457799BBCDFF1");
	private static final byte[] TDES_KEY = HexUtils.hexToByteArray("0123456789ABCDEF23456789ABCDEF01456789ABCDEF0123");
	private static final byte[] IV_8 = SaltoEncryptor.getSEED_NULL_8();

	@Test
	public void aes128MatchesThePublishedVectorAndRoundTrips() {
		// FIPS-197, appendix C.1: one block, so CBC with a zero IV gives the ECB result.
		byte[] key = HexUtils.hexToByteArray("000102030405060708090A0B0C0D0E0F");
		byte[] plain = HexUtils.hexToByteArray("00112233445566778899AABBCCDDEEFF");
		byte[] cipher = SaltoEncryptor.encryptAES128(plain, key, SaltoEncryptor.getSEED_NULL_0_16(), CipherMode.CBC);
		assertArrayEquals(HexUtils.hexToByteArray("69C4E0D86A7B0430D8CDB78070B4C55A"), cipher);
		assertArrayEquals(plain, SaltoEncryptor.decryptAES128(cipher, key, SaltoEncryptor.getSEED_NULL_0_16(), CipherMode.CBC));

		// Three bytes padded with PKCS5 fill one 16-byte block, and decryption strips the padding
		// off again.
		byte[] padded = SaltoEncryptor.encryptAES128("abc".getBytes(), key, SaltoEncryptor.getSEED_NULL_F_16(), CipherMode.CBC, SaltoEncryptor.Padding.PKCS5Padding);
		assertEquals(16, padded.length);
		assertArrayEquals("abc".getBytes(), SaltoEncryptor.decryptAES128(padded, key, SaltoEncryptor.getSEED_NULL_F_16(), CipherMode.CBC, SaltoEncryptor.Padding.PKCS5Padding));
	}

	@Test
	public void desAnd3desRoundTrip() {
		// Sixteen bytes are two whole 8-byte blocks, so the data fits the block size exactly.
		byte[] plain = HexUtils.hexToByteArray("0123456789ABCDEF0011223344556677");
		byte[] des = SaltoEncryptor.encryptDES(plain, DES_KEY, IV_8, CipherMode.CBC);
		// Besides the round trip, the ciphertext must differ from the input, which catches a
		// cipher that passes the data through unchanged.
		assertEquals(false, Arrays.equals(plain, des));
		assertArrayEquals(plain, SaltoEncryptor.decryptDES(des, DES_KEY, IV_8, CipherMode.CBC));

		byte[] tdes = SaltoEncryptor.encrypt3DES(plain, TDES_KEY, IV_8, CipherMode.CBC);
		assertEquals(false, Arrays.equals(plain, tdes));
		assertArrayEquals(plain, SaltoEncryptor.decrypt3DES(tdes, TDES_KEY, IV_8, CipherMode.CBC));
	}

	@Test(expected = IllegalStateException.class)
	public void aWrongKeyLengthIsReported() {
		// A 5-byte key fits no AES key size, and the failure surfaces as IllegalStateException.
		SaltoEncryptor.encryptAES128(new byte[16], new byte[5], SaltoEncryptor.getSEED_NULL_0_16(), CipherMode.CBC);
	}

	@Test
	public void desfireSendModeDeciphersBlockByBlock() throws Exception {
		byte[] data = HexUtils.hexToByteArray("00112233445566778899AABBCCDDEEFF");
		// Sixteen bytes in give two 8-byte blocks out.
		byte[] out = SaltoEncryptor.decipherDESFireDataTX(Algorithms.DES, data, DES_KEY, IV_8);

		// Each block is XORed with the previous output block (the IV for the first), then deciphered.
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		// Plain DES in ECB mode without padding deciphers one 8-byte block per doFinal, so the
		// chaining is done by hand below.
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(DES_KEY, "DES"));
		byte[] first = des.doFinal(Arrays.copyOfRange(data, 0, 8));
		byte[] second = Arrays.copyOfRange(data, 8, 16);
		for (int i = 0; i < 8; i++) {
			second[i] ^= first[i];
		}
		second = des.doFinal(second);
		assertArrayEquals(first, Arrays.copyOfRange(out, 0, 8));
		assertArrayEquals(second, Arrays.copyOfRange(out, 8, 16));

		byte[] tdes = SaltoEncryptor.decipherDESFireDataTX(Algorithms.DESede, data, TDES_KEY, IV_8);
		// Only the first 3DES block is checked: CBC encryption of that output block with the same
		// key and IV gives back the first input block.
		assertArrayEquals(Arrays.copyOfRange(data, 0, 8), SaltoEncryptor.encrypt3DES(Arrays.copyOfRange(tdes, 0, 8), TDES_KEY, IV_8, CipherMode.CBC));
	}

	@Test(expected = InvalidParameterException.class)
	public void desfireRejectsDataThatIsNotWholeBlocks() {
		// Nine bytes leave one byte beyond a whole 8-byte block, which is rejected with
		// InvalidParameterException.
		SaltoEncryptor.decipherDESFireDataTX(Algorithms.DES, new byte[9], DES_KEY, IV_8);
	}

	@Test
	public void rsaRoundTrip() throws Exception {
		SaltoEncryptor encryptor = new SaltoEncryptor();
		// The same instance encrypts and decrypts, and the string must come back unchanged.
		assertEquals("salto", encryptor.decryptRSA(encryptor.encryptRSA("salto")));
	}
}
