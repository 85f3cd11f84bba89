/*
 * Checks that SaltoEncryptor's key-store routines encrypt and decrypt through one key kept in the
 * default preferences. Robolectric runs the tests so that a Context and preferences exist. A
 * security provider is registered before each test and removed by name after it, so no test sees a
 * provider left by another.
 */
package com.oblevex.commons.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.oblevex.commons.util.SettingUtils;
import com.oblevex.stubs.keystore.AndroidKeyStoreStandIn;

import java.security.InvalidKeyException;
import java.security.Security;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreEncryptionTest {
	private static final String ALIAS = "salto";

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void installTheDeviceKeyStore() {
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	@After
	public void removeTheDeviceKeyStore() {
		Security.removeProvider(AndroidKeyStoreStandIn.NAME);
	}

	@Test
	public void encryptsAndDecryptsWithOneStoredKey() throws Exception {
		byte[] first = "first secret".getBytes();
		byte[] second = "a second, longer secret of more than one block".getBytes();

		// The preference is read between the two encryptions, so the assertion below shows that
		// the second call reuses the stored key rather than replacing it.
		byte[] firstCipher = SaltoEncryptor.encryptAESFromKeyStore(context, ALIAS, first);
		String storedKey = SettingUtils.get(context, "KEYSTORE_CRYPT_KEY", "");
		byte[] secondCipher = SaltoEncryptor.encryptAESFromKeyStore(context, ALIAS, second);

		assertEquals(storedKey, SettingUtils.get(context, "KEYSTORE_CRYPT_KEY", ""));
		assertNotEquals("", storedKey);
		// Twelve bytes of text come back as one sixteen-byte block.
		assertEquals(16, firstCipher.length);
		assertArrayEquals(first, SaltoEncryptor.decryptAESFromKeyStore(context, ALIAS, firstCipher));
		assertArrayEquals(second, SaltoEncryptor.decryptAESFromKeyStore(context, ALIAS, secondCipher));
	}

	@Test(expected = InvalidKeyException.class)
	public void decryptingBeforeAKeyIsStoredFails() throws Exception {
		// With no key stored under the preference yet, decryption throws InvalidKeyException.
		SaltoEncryptor.decryptAESFromKeyStore(context, ALIAS, new byte[16]);
	}
}
