/*
 * Persists one RSA identity for ADB as a single file in the no-backup directory. The PKCS#8
 * private key is encrypted under an AES-GCM key held in the Android Keystore, and the certificate
 * is stored beside it. loadOrCreate either decrypts the existing file, or generates a 2048-bit
 * pair, self-signs a certificate, encrypts and writes both, then returns them. The file and the
 * keystore alias are shared state, and clear removes both. The synchronized public methods keep a
 * load, create or clear on one instance from overlapping.
 */
package com.obrilia.app.tvinstall;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keeps the ADB key outside shared storage while it is at rest. */
public final class TvAdbIdentityStore {
    private static final String FILE_NAME = "tv_adb_identity_v1.bin";
    /**
     * Keystore alias of the AES key; save and load both reach it through aesKey, and clear deletes
     * it.
     */
    private static final String AES_ALIAS = "qpt_tv_adb_identity_aes_v1";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * AtomicFile only swaps the new contents in on finishWrite, so a failed write does not leave a
     * partial file in place of the old one.
     */
    private final AtomicFile file;

    public TvAdbIdentityStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), FILE_NAME));
    }

    /**
     * The presence of the base file alone picks the path. A present but unreadable or
     * undecryptable file makes load throw instead of regenerating, so clear is the way to start
     * over.
     */
    public synchronized Identity loadOrCreate() throws Exception {
        if (file.getBaseFile().isFile()) return load();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, new SecureRandom());
        KeyPair pair = generator.generateKeyPair();
        Certificate certificate = selfSigned(pair);
        // Saved before returning so the next call loads this same identity.
        save(pair.getPrivate(), certificate);
        return new Identity(pair.getPrivate(), certificate);
    }

    /**
     * Removes the file before the key; the next loadOrCreate then creates both anew.
     */
    public synchronized void clear() throws Exception {
        file.delete();
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // AndroidKeyStore has to be loaded, with a null parameter, before its entries can be
        // queried.
        keyStore.load(null);
        if (keyStore.containsAlias(AES_ALIAS)) keyStore.deleteEntry(AES_ALIAS);
    }

    /**
     * Reverses save. It decrypts with the stored IV and a 128-bit GCM tag, which also
     * authenticates the ciphertext, so a changed byte or a different AES key makes doFinal throw.
     */
    private Identity load() throws Exception {
        TvIdentityBlob blob = TvIdentityBlob.decode(file.readFully());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, aesKey(), new GCMParameterSpec(128, blob.iv()));
        byte[] privateKey = cipher.doFinal(blob.ciphertext());
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        // The certificate is stored unencrypted, so it is parsed straight from the blob.
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(blob.certificate()));
        return new Identity(key, certificate);
    }

    private void save(PrivateKey privateKey, Certificate certificate) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a random one; getIV reads it back so it can be
        // stored with the ciphertext for load.
        cipher.init(Cipher.ENCRYPT_MODE, aesKey());
        byte[] encoded = TvIdentityBlob.encode(cipher.getIV(),
                cipher.doFinal(privateKey.getEncoded()), certificate.getEncoded());
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded);
            file.finishWrite(output);
        } catch (Exception error) {
            // output is null only when startWrite itself threw; otherwise failWrite discards the
            // partial write before the error is rethrown.
            if (output != null) file.failWrite(output);
            throw error;
        }
    }

    /**
     * Returns the existing keystore key under the alias when it is a secret key entry, otherwise
     * generates one under that alias.
     */
    private SecretKey aesKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry(AES_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry)
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEY_STORE);
        // Randomized encryption required means the keystore refuses caller-chosen IVs when
        // encrypting, which matches save letting the cipher choose.
        generator.init(new KeyGenParameterSpec.Builder(AES_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    private static Certificate selfSigned(KeyPair pair) throws Exception {
        // Backdated one minute so a verifier whose clock is slightly behind still sees the
        // certificate as already valid.
        Date now = new Date(System.currentTimeMillis() - 60_000L);
        // About 20 years ahead: 20 × 365 × 86,400,000 ms = 630,720,000,000 ms; the leading 20L
        // keeps the product in long arithmetic.
        Date later = new Date(System.currentTimeMillis() + 20L * 365 * 24 * 60 * 60 * 1000L);
        // Subject and issuer are the same name, and the pair's own private key signs the
        // certificate, so it is self-signed.
        X500Name name = new X500Name("CN=Sample TV Installer");
        // A random 160-bit serial; this BigInteger constructor never yields a negative value, so
        // abs leaves it unchanged.
        BigInteger serial = new BigInteger(160, new SecureRandom()).abs();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                name, serial, now, later, name, pair.getPublic());
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                .build(pair.getPrivate());
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }

    /**
     * Value holder returned to callers; its constructor is package-private, so only this package
     * creates instances.
     */
    public static final class Identity {
        public final PrivateKey privateKey;
        public final Certificate certificate;

        Identity(PrivateKey privateKey, Certificate certificate) {
            this.privateKey = privateKey;
            this.certificate = certificate;
        }
    }
}
