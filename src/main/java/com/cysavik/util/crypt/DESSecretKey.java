package com.cysavik.util.crypt;

import javax.crypto.SecretKey;

/**
 * The 8-byte DES key of the preference cipher, in raw form.
 */
final class DESSecretKey implements SecretKey {
    private final byte[] key;

    DESSecretKey(byte[] key) {
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "DES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
