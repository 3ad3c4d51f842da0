/*
 * Factory interface for the ciphers HttpUpdater wraps around stored files. create(File) builds the
 * key from a file in keyCacheDir, create(SecretKeySpec) takes a ready key, and getCipher(true or
 * false) returns a cipher set up to encrypt or decrypt.
 */
package com.landedor.httpupdater;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public interface CipherMethod {
    Cipher getCipher(boolean encrypt);

    static SecretKeySpec buildSecretKey(File keyCacheDir)
            throws Exception {
        return CipherMethodImpl.buildSecretKey(keyCacheDir);
    }
    static CipherMethod create(SecretKeySpec key) {
        return new CipherMethodImpl(key);
    }
    static CipherMethod create(File keyCacheDir)
            throws Exception {
        return CipherMethod.create(CipherMethod.buildSecretKey(keyCacheDir));
    }
}
