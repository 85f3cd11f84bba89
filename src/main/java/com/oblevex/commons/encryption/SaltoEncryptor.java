/*
 * Wraps javax.crypto ciphers for byte-array encryption. The static AES, DES and 3DES helpers build
 * a transformation string from the enums, run a single doFinal and rethrow checked errors as
 * IllegalStateException. decipherDESFireDataTX chains 8-byte blocks through the DES or 3DES
 * helpers one block at a time. The instance RSA methods share a key pair kept in fields, so
 * encryptRSA must run before decryptRSA on the same object. The keystore path creates an RSA pair
 * under an alias in the Android keystore, uses it to wrap a random AES key kept in app settings,
 * and then AES-encrypts data with the unwrapped key.
 */
package com.oblevex.commons.encryption;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import com.oblevex.commons.util.ByteUtils;
import com.oblevex.commons.util.SettingUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SaltoEncryptor {

    /**
     * Name of the app setting that holds the Base64 text of the RSA-wrapped AES key; the name is
     * the same whatever alias is passed.
     */
    private static String KEYSTORE_CRYPT_KEY= "KEYSTORE_CRYPT_KEY";

    /**
     * Constant names are placed unchanged into transformation strings such as
     * "AES/CBC/PKCS5Padding", so each must match a JCE algorithm, mode or padding name exactly.
     */
    public enum Algorithms {
        AES, AESWrap, ARCFOUR, Blowfish, CCM, DES, DESede, DESedeWrap, ECIES, GCM, RC2, RC4, RC5, RSA
    };

    public enum Padding {
        NoPadding, ISO10126Padding, PKCS1Padding, PKCS5Padding, SSL3Padding
    };

    public enum CipherMode {
        NONE, CBC, CFB, CTR, CTS, ECB, OFB, PCBC
    };


    private static byte[] IV_0= new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    private static byte[] IV_F= new byte[] {(byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};

    /**
     * Returns the 16-byte field itself rather than a copy, so any write a caller makes to the
     * array is seen by every later caller, including the keystore AES methods.
     */
    public static byte[] getSEED_NULL_0_16() {
        return IV_0;
    }

    public static byte[] getSEED_NULL_F_16() {
        return IV_F;
    }

    private static byte[] IV2 =  new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};

    /**
     * Returns the shared 8-byte array itself, sized for the 8-byte DES block.
     */
    public static byte[] getSEED_NULL_8() {
        return IV2;
    }

    /////////////////////////////////////////////////////////
    // AES Encoder and decoder
    //////////////////////////////////////////////////////////

    public static byte[] encryptAES128(byte[] dataCif, byte[] key, byte[] seed, CipherMode cipherMode) {
        // Uses NoPadding, so dataCif must be a multiple of 16 bytes; otherwise doFinal fails and
        // the error surfaces as IllegalStateException.
        return encryptAES128(dataCif, key, seed, cipherMode, Padding.NoPadding);
    }

    /**
     * Despite the name, the AES variant follows key.length: a 16-, 24- or 32-byte key gives
     * AES-128, -192 or -256. The seed is the IV and must be 16 bytes for the modes that take one.
     */
    public static byte[] encryptAES128(byte[] dataCif, byte[] key, byte[] seed, CipherMode cipherMode, Padding padding) {
        byte[] dataDecif = null;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.AES.toString());
            Cipher decryptCipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", Algorithms.AES, cipherMode.toString(), padding));
            decryptCipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(seed));
            dataDecif = decryptCipher.doFinal(dataCif);

        } catch (GeneralSecurityException e) {
            // Every checked crypto failure, whether a bad key, bad IV or wrong data length,
            // becomes an unchecked IllegalStateException with the cause kept, so callers declare
            // nothing.
            throw new IllegalStateException(e);
        }
        return dataDecif;
    }

    public static byte[] decryptAES128(byte[] dataCif, byte[] key, byte[] seed, CipherMode cipherMode) {
        return decryptAES128(dataCif, key, seed, cipherMode, Padding.NoPadding);
    }

    /**
     * Inverse of encryptAES128. Key, seed, mode and padding must match the values used to encrypt.
     * With PKCS5Padding a wrong key usually shows up as a BadPaddingException wrapped in
     * IllegalStateException.
     */
    public static byte[] decryptAES128(byte[] dataCif, byte[] key, byte[] seed, CipherMode cipherMode, Padding padding) {
        byte[] dataDecif= null;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.AES.toString());
            Cipher decryptCipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", Algorithms.AES, cipherMode.toString(), padding));
            decryptCipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(seed));
            dataDecif = decryptCipher.doFinal(dataCif);

        } catch (GeneralSecurityException e){
            throw new IllegalStateException(e);
        }
        return dataDecif;
    }

    /////////////////////////////////////////////////////////
    // DES Encrypter and decrypter
    //////////////////////////////////////////////////////////
    public static byte[] encryptDES(byte[] dataPlain, byte[] key, byte[] iv, CipherMode cipherMode) {

        byte[] dataDecif;

        try {

            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.DES.toString());

            Cipher decryptCipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s",
                    Algorithms.DES, cipherMode.toString(), Padding.NoPadding));

            decryptCipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(iv));

            dataDecif = decryptCipher.doFinal(dataPlain);

        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        return dataDecif;

    }


    public static byte[] decryptDES(byte[] dataCif, byte[] key, byte[] iv, CipherMode cipherMode) {
        byte[] dataDecif;

        try {

            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.DES.toString());

            Cipher decryptCipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s",
                    Algorithms.DES, cipherMode.toString(), Padding.NoPadding));

            decryptCipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(iv));

            dataDecif = decryptCipher.doFinal(dataCif);

        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }

        return dataDecif;
    }

    /////////////////////////////////////////////////////////
    // 3DES Encoder and decoder
    //////////////////////////////////////////////////////////

    public static byte[] encrypt3DES(byte[] dataPlain, byte[] key, byte[] seed, CipherMode cipherMode) {
        byte[] dataCif;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.DESede.toString());
            Cipher decryptCipher = Cipher.getInstance(String.format(
                    "%1$s/%2$s/%3$s", Algorithms.DESede, cipherMode.toString(), Padding.NoPadding));
            decryptCipher.init(Cipher.ENCRYPT_MODE, sks, new IvParameterSpec(seed));
            dataCif = decryptCipher.doFinal(dataPlain);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return dataCif;
    }

    /**
     * Inverse of encrypt3DES with the same key, seed and mode; dataCif must be a multiple of 8
     * bytes.
     */
    public static byte[] decrypt3DES(byte[] dataCif, byte[] key, byte[] seed, CipherMode cipherMode) {
        byte[] dataDecif;
        try {
            SecretKeySpec sks = new SecretKeySpec(key, Algorithms.DESede.toString());
            Cipher decryptCipher = Cipher.getInstance(
                    String.format("%1$s/%2$s/%3$s",
                            Algorithms.DESede, cipherMode.toString(), Padding.NoPadding));
            decryptCipher.init(Cipher.DECRYPT_MODE, sks, new IvParameterSpec(seed));
            dataDecif = decryptCipher.doFinal(dataCif);
        } catch (GeneralSecurityException e){
            throw new IllegalStateException(e);
        }
        return dataDecif;
    }


    /////////////////////////////////////////////////////////
    // End 3DES
    //////////////////////////////////////////////////////////


    /////////////////////////////////////////////////////////
    // DESFIRE
    //////////////////////////////////////////////////////////

    public static byte[] decipherDESFireDataTX(Algorithms desMode, byte[] dataCif, byte[] keys, byte[] iv) {

        // An empty array passes and yields an empty result. For other lengths, 12 bytes are
        // rejected while 8 or 16 bytes go on.
        if (!(dataCif.length == 0) && !(dataCif.length % 8 == 0)) {
            throw new InvalidParameterException("Data length");
        }

        byte[] dataDecif = new byte[dataCif.length];
        byte[] memBlock = null;
        byte[] dataLastBlock= new byte[8];

        for (int i = 0; i < dataCif.length; i += 8) {

            // For any desMode other than DES or DESede, every block is skipped, so the result is a
            // zero-filled array of the input length.
            if (desMode != Algorithms.DESede && desMode != Algorithms.DES) {
                continue;
            }

            memBlock = Arrays.copyOfRange(dataCif, i, i + 8);

            byte[] temp;
            if (i != 0) {
                // Chains with the previous plain output block, not the previous ciphertext block.
                // dataLastBlock is always overwritten at i=0 before it is read here.
                temp = sumMemBlockXor(dataLastBlock, memBlock);
            } else {
                temp = sumMemBlockXor(iv, memBlock);
            }

            if (desMode == Algorithms.DESede) {
                dataLastBlock = decrypt3DES(temp, keys, iv, CipherMode.CBC);
            } else {
                dataLastBlock = decryptDES(temp, keys, iv, CipherMode.CBC);
            }
            System.arraycopy(dataLastBlock, 0, dataDecif, i, 8);

        }
        return dataDecif;
    }

    /**
     * XORs two equal-length arrays byte by byte into a new array, for example 0x0F ^ 0xF0 = 0xFF.
     * It throws InvalidParameterException on a null array or a length mismatch.
     */
    private static byte[] sumMemBlockXor(byte[] buffA, byte[] buffB) {
        if ((buffA == null) || (buffB == null) || (buffA.length != buffB.length)) {
            throw new InvalidParameterException();
        }

        int index = 0;
        byte[] sumArray = new byte[buffA.length];
        for (byte element : buffA) {
            sumArray[index] = (byte) (element ^ buffB[index++]);
        }

        return sumArray;
    }

    /////////////////////////////////////////////////////////
    // End DESFIRE
    //////////////////////////////////////////////////////////

    /**
     * @deprecated Use {@link #generate256bitKey() generate256bitKey}
     *
     */
    @Deprecated
    public static SecretKey generateKey() throws NoSuchAlgorithmException{
        return generate256bitKey();
    }

    public static SecretKey generate256bitKey() throws NoSuchAlgorithmException {
        return getSecretKeyByLength(256);
    }

    public static SecretKey generate128BitKey() throws NoSuchAlgorithmException {
        return getSecretKeyByLength(128);
    }

    /**
     * Draws a fresh AES key of outputKeyLength bits from a new SecureRandom, so each call returns
     * a different key; getEncoded() on a 128-bit key gives 16 bytes.
     */
    private static SecretKey getSecretKeyByLength(int outputKeyLength) throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(outputKeyLength, secureRandom);
        return keyGenerator.generateKey();
    }

    /**
     * Shared state for the instance RSA methods. encryptRSA fills keyPair, publicKey and
     * privateKey, and decryptRSA reads privateKey.
     */
    KeyPairGenerator keyPairGenerator;
    KeyPair keyPair;
    PublicKey publicKey;
    PrivateKey privateKey;
    byte[] encryptedBytes;
    byte[] decryptedBytes;
    Cipher cipher;
    Cipher decryptCipher;
    String encrypted;
    String decrypted;

    /**
     * Creates a new 1024-bit pair on every call and replaces the stored one, so decryptRSA can
     * only undo the most recent call's output. The text is converted with the platform default
     * charset.
     */
    public byte[] encryptRSA(String text) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
        keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(1024);
        keyPair = keyPairGenerator.genKeyPair();
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();

        cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);

        encryptedBytes = cipher.doFinal(text.getBytes());
        System.out.println("EEncrypted?????"+ByteUtils.byteArrayToHex(encryptedBytes));
        return encryptedBytes;
    }

    /**
     * Needs a prior encryptRSA call on this same instance, since that call is the only place
     * privateKey is set. The bytes are turned back into text with the default charset.
     */
    public String decryptRSA(byte[] byteToDecrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
        decryptCipher = Cipher.getInstance("RSA");
        decryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
        decryptedBytes = decryptCipher.doFinal(byteToDecrypt);
        decrypted = new String(decryptedBytes);
        return decrypted;
    }

    /**
     * Loads the SaltoKey KeyStore if accessible to the {@code Context}. If no {@link SaltoEncryptor#generateSelfSignedCertificate self-signed certificate} is found for the alias it will be created first.
     * @param ctx - Context requesting access to the KeyStore
     * @param alias - Alias to retrieve the KeyStore.
     * @return the KeyStore, or null if the alias is still missing
     */
    private static KeyStore loadSaltoKeyStore(Context ctx, String alias) {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore provider must be loaded with a null parameter before aliases
            // can be queried.
            ks.load(null);
            // Generation failures are only printed, so the alias is checked again below and null
            // is returned if it is still absent.
            if(!ks.containsAlias(alias)) generateSelfSignedCertificate(ctx, alias);
            if(ks.containsAlias(alias))
                return ks;
            else
                return null;
        } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|IOException e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so it returns whatever ks held when loading failed,
        // which may be null or a store that was never loaded.
        return ks;
    }

    /**
     *  Generates the RSA Auth key pair with a self-signed certificate valid for one year
     * @param ctx
     * @param alias
     */
    private static void generateSelfSignedCertificate(Context ctx, String alias) {
        Calendar start = Calendar.getInstance();
        Date startDate = start.getTime();
        // The validity window runs from now until the same moment one year later.
        start.add(Calendar.YEAR, 1);
        Date endDate = start.getTime();

        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(
                    new KeyPairGeneratorSpec.Builder(ctx)
                            .setAlias(alias)
                            .setStartDate(startDate).setEndDate(endDate)
                            .setSerialNumber(BigInteger.valueOf(1))
                            .setSubject(new X500Principal("CN=ObleVex")).
                                    build());
            // The returned pair is discarded because the provider stores it in the Android
            // keystore under the alias, where loadSaltoKeyStore finds it.
            keyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException|NoSuchProviderException|InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }


    /* Decrypted and Encrypted with RSA Auth Key */
    /// PRIVATE
    private static byte[] decryptRSA(byte[] encryptedData,
                                    PrivateKey prvKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // PKCS#1 v1.5 decryption: encryptedData must be exactly the key modulus length in bytes.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, prvKey);
        return cipher.doFinal(encryptedData, 0, encryptedData.length);
    }

    /**
     *
     * @param ctx
     * @param alias
     * @param encryptedData byte array data to decrypt.
     * @return byte array decrypted
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnrecoverableEntryException
     * @throws KeyStoreException
     */
    public static byte[] decryptRSAFromKeyStore(Context ctx, String alias, byte[] encryptedData) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        // Loading may first create the key pair for a new alias. A null store or alias, or an
        // entry that is not a private key entry, makes this method log a warning and return null
        // instead of throwing.
        KeyStore ks = loadSaltoKeyStore(ctx, alias);
        if(ks==null || alias==null)  {
            Log.w("NO", "KeyStore not found or alias null");
            return null;
        }
        KeyStore.Entry entry;
        entry = ks.getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            Log.w("NO", "Not an instance of a PrivateKeyEntry");
            return null;
        }
        return decryptRSA(encryptedData, (((KeyStore.PrivateKeyEntry)entry).getPrivateKey()));
    }

    /// PRIVATE
    private static byte[] encryptRSA(byte[] plainData,
                                    PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        // PKCS#1 v1.5 padding limits plainData to the modulus length in bytes minus 11, so a
        // 16-byte AES key fits easily.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(plainData, 0, plainData.length);
    }

    /**
     *
     * @param ctx
     * @param alias
     * @param encryptedData byte array data to encrypt.
     * @return byte array data encrypted
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnrecoverableEntryException
     * @throws KeyStoreException
     */
    public static byte[] encryptRSAFromKeyStore(Context ctx, String alias, byte[] encryptedData ) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        KeyStore ks = loadSaltoKeyStore(ctx, alias);
        if(ks==null || alias==null)  {
            Log.w("NO", "KeyStore not found or alias null");
            return null;
        }
        KeyStore.Entry entry;
        entry = ks.getEntry(alias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            Log.w("NO", "Not an instance of a PrivateKeyEntry");
            return null;
        }
        // Encrypts with the public key taken from the certificate stored beside the private key,
        // so decryptRSAFromKeyStore with the same alias reverses it.
        return encryptRSA(encryptedData,  (((KeyStore.PrivateKeyEntry)entry).getCertificate().getPublicKey()));
    }

    /**
     * On first use, generates a 16-byte AES key, wraps it with the alias's RSA public key and
     * stores it Base64-encoded. Every call then unwraps that key and encrypts with
     * AES/CBC/PKCS5Padding and the shared 16-byte seed. Padding rounds up to the next 16 bytes: 20
     * bytes of input give 32, and 16 bytes give 32.
     */
    public static byte[] encryptAESFromKeyStore(Context ctx, String alias, byte[] dataPlain) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException, UnsupportedEncodingException {
        String keyEncryptor = SettingUtils.get(ctx, KEYSTORE_CRYPT_KEY, "");
        if (keyEncryptor.equalsIgnoreCase("")) {
            keyEncryptor = Base64.encodeToString(encryptRSAFromKeyStore(ctx, alias, SaltoEncryptor.generate128BitKey().getEncoded()), Base64.DEFAULT);
            SettingUtils.set(ctx, KEYSTORE_CRYPT_KEY, keyEncryptor);
        }
        // The stored key is unwrapped with the keystore private key on each call, so the plain AES
        // key is never written to settings.
        return SaltoEncryptor.encryptAES128(dataPlain, SaltoEncryptor.decryptRSAFromKeyStore(ctx, alias, Base64.decode(keyEncryptor, Base64.DEFAULT)), SaltoEncryptor.getSEED_NULL_0_16(), CipherMode.CBC, Padding.PKCS5Padding);
    }

    /**
     * Fails with InvalidKeyException until encryptAESFromKeyStore has stored a wrapped key. It
     * must use the same alias as the encryption so that the RSA unwrap recovers the same AES key.
     */
    public static byte[] decryptAESFromKeyStore(Context ctx, String alias, byte[] dataCif) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        String keyEncryptor = SettingUtils.get(ctx, KEYSTORE_CRYPT_KEY, "");
        if (keyEncryptor.equalsIgnoreCase("")) {
            throw new InvalidKeyException();
        }
        return SaltoEncryptor.decryptAES128(dataCif, SaltoEncryptor.decryptRSAFromKeyStore(ctx, alias, Base64.decode(keyEncryptor, Base64.DEFAULT)), SaltoEncryptor.getSEED_NULL_0_16(), CipherMode.CBC, Padding.PKCS5Padding);
    }

}
