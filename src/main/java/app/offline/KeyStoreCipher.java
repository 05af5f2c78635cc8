/*
 * Encrypts and decrypts small byte arrays with an RSA key pair that the Android keystore holds
 * under the app's package name. The constructor loads the keystore. encrypt and decrypt each look
 * up that alias and, when no entry exists yet, generate the pair through createKeyPair, which uses
 * the spec from createKeyPairSpec. Each failure is printed and rethrown as a RuntimeException that
 * carries only the original exception's text.
 */
package app.offline;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class KeyStoreCipher {
    public final String alias;
    public final Context context;
    public final KeyStore keyStore;

    public KeyPairGeneratorSpec createKeyPairSpec() {
        final Calendar start = Calendar.getInstance();
        final Calendar end = Calendar.getInstance();
        // The certificate is valid from now until 100 years ahead; it is the self-signed
        // certificate whose public key encrypt reads back.
        end.add(Calendar.YEAR, 100);

        return new KeyPairGeneratorSpec.Builder(this.context)
                .setAlias(this.alias)
                .setSubject(new X500Principal(String.format("CN=%s", this.alias)))
                .setSerialNumber(BigInteger.valueOf(1L))
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
    }

    public KeyPair createKeyPair() {
        final KeyPairGenerator generator;
        try {
            // Generating through the AndroidKeyStore provider stores the pair under the spec's
            // alias, so later containsAlias checks find it.
            generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(this.createKeyPairSpec());
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
        return generator.generateKeyPair();
    }

    public KeyStoreCipher(final Context context) {
        super();
        this.context = context;
        this.alias = context.getPackageName();

        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore has to be loaded with a null parameter before its aliases can
            // be queried.
            this.keyStore.load((KeyStore.LoadStoreParameter) null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    public byte[] encrypt(final byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final String s = this.alias;
            final KeyStore keyStore = this.keyStore;
            PublicKey publicKey;
            try {
                PublicKey publicKey2;
                if (keyStore.containsAlias(s)) {
                    publicKey2 = keyStore.getCertificate(s).getPublicKey();
                } else {
                    publicKey2 = this.createKeyPair().getPublic();
                }
                publicKey = publicKey2;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
            // Mode 1 is Cipher.ENCRYPT_MODE. With PKCS#1 v1.5 padding the input must be at least
            // 11 bytes shorter than the key modulus, otherwise doFinal throws.
            cipher.init(1, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }

    public byte[] decrypt(final byte[] data) {
        try {
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            final String s = this.alias;
            final KeyStore keyStore = this.keyStore;
            PrivateKey privateKey;
            try {
                PrivateKey privateKey2;
                if (keyStore.containsAlias(s)) {
                    privateKey2 = (PrivateKey) keyStore.getKey(s, null);
                } else {
                    // When no entry exists, decryption uses a freshly generated key that did not
                    // exist when any earlier data was encrypted.
                    privateKey2 = this.createKeyPair().getPrivate();
                }
                privateKey = privateKey2;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e.toString());
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.toString());
        }
    }
}
