/*
 * Wraps an encrypting and a decrypting Cipher, both built once from the same key, and converts
 * between UTF-8 text and Base64 cipher text. On a crypto error both methods report a non-fatal and
 * return their input unchanged, so callers get the original string back rather than an exception.
 */
package com.cysavik.util.crypt;

import android.util.Base64;

import com.cysavik.app.CysavikApp;
import com.cysavik.exception.FatalException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class DesCipher {

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Turns checked algorithm, padding and key errors into IllegalArgumentException, keeping only
     * the message.
     */
    public DesCipher(byte[] bytea) throws IllegalArgumentException {
        try {
            SecretKey key = new DESSecretKey(bytea);

            // Takes the algorithm name from the key, so both ciphers use the same transformation.
            encryptCipher = Cipher.getInstance(key.getAlgorithm());
            decryptCipher = Cipher.getInstance(key.getAlgorithm());

            encryptCipher.init(Cipher.ENCRYPT_MODE, key);
            decryptCipher.init(Cipher.DECRYPT_MODE, key);

        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public final String encrypt(String str) {
        try {
            byte[] utf8 = str.getBytes("UTF8");
            // doFinal resets the cipher to its initialised state, so the same instance serves
            // every call.
            byte[] enc = encryptCipher.doFinal(utf8);
            // Flag 2 is Base64.NO_WRAP, which gives one line with no line breaks, matching the
            // flag decrypt decodes with.
            return Base64.encodeToString(enc, 2);
        } catch (IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
            DesCipher.class.getName();
            e.getLocalizedMessage();
            CysavikApp.reportNonFatal(new FatalException("encrypt error", e));
            return str;
        }
    }

    public final String decrypt(String str) {
        try {
            byte[] dec = DesCipher.this.decryptCipher.doFinal(Base64.decode(str, 2));
            return new String(dec, "UTF8");
        } catch (IllegalBlockSizeException | BadPaddingException | IOException e) {
            DesCipher.class.getName();
            e.getLocalizedMessage();
            CysavikApp.reportNonFatal(new FatalException("decrypt error", e));
            return str;
        }
    }
}
