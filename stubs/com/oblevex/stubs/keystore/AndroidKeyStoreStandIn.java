/*
 * Stands in for Android's AndroidKeyStore provider, where its KeyStore and RSA KeyPairGenerator
 * services share one in-memory entry map.
 */
package com.oblevex.stubs.keystore;

import android.security.KeyPairGeneratorSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device's keystore: the "AndroidKeyStore" security provider that Android
 * installs at boot, which Robolectric lacks. It keeps its entries in memory and offers the
 * KeyStore "AndroidKeyStore" and the KeyPairGenerator "RSA" that makes a key pair from a
 * KeyPairGeneratorSpec and stores it under the spec's alias, with a self-signed certificate.
 * Install it with Security.addProvider.
 */
public class AndroidKeyStoreStandIn extends Provider {
	public static final String NAME = "AndroidKeyStore";
	private static final int DEFAULT_KEY_SIZE = 2048;

	/**
	 * Entries live only in this object, so keys do not survive the process, unlike the device
	 * keystore.
	 */
	private final Map<String, KeyStore.PrivateKeyEntry> entries = Collections.synchronizedMap(new HashMap<>());

	public AndroidKeyStoreStandIn() {
		super(NAME, "1.0", "Stand-in for the device's keystore");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Store(entries);
			}
		});
		putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
			@Override
			public Object newInstance(Object parameter) {
				return new Generator(entries);
			}
		});
	}

	static class Generator extends KeyPairGeneratorSpi {
		private final Map<String, KeyStore.PrivateKeyEntry> entries;
		private KeyPairGeneratorSpec spec;

		Generator(Map<String, KeyStore.PrivateKeyEntry> entries) {
			this.entries = entries;
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// Only KeyPairGeneratorSpec is accepted here, whereas the real generator also takes
			// KeyGenParameterSpec.
			if (!(params instanceof KeyPairGeneratorSpec)) {
				throw new InvalidAlgorithmParameterException("A KeyPairGeneratorSpec is needed");
			}
			spec = (KeyPairGeneratorSpec) params;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("A KeyPairGeneratorSpec is needed");
		}

		@Override
		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : DEFAULT_KEY_SIZE);
				KeyPair pair = generator.generateKeyPair();
				Certificate certificate = new JcaX509CertificateConverter().getCertificate(
						new JcaX509v3CertificateBuilder(spec.getSubjectDN(), spec.getSerialNumber(), spec.getStartDate(),
								spec.getEndDate(), spec.getSubjectDN(), pair.getPublic())
								.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
				entries.put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate}));
				return pair;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static class Store extends KeyStoreSpi {
		private final Map<String, KeyStore.PrivateKeyEntry> entries;

		Store(Map<String, KeyStore.PrivateKeyEntry> entries) {
			this.entries = entries;
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return entries.containsKey(alias);
		}

		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			return entries.get(alias);
		}

		/**
		 * Every operation from here on throws, whereas the device keystore supports them.
		 */
		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Enumeration<String> engineAliases() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
