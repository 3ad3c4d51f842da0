/*
 * Turns a random password kept on disk into an AES key and hands out AES ciphers for that key.
 * buildSecretKey creates or reads the password file and runs it through an HMAC. The constructor
 * then holds the resulting key for getCipher.
 */
package com.landedor.httpupdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CipherMethodImpl implements CipherMethod {
    private final SecretKeySpec key;
    static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";

    CipherMethodImpl(SecretKeySpec key) {
        this.key = key;
    }

    // derives the AES key from a per-install random id, signed with HMAC-MD5
    static SecretKeySpec buildSecretKey(File keyCacheDir) throws Exception {
        // The first call writes the text of a random UUID to saved.password.txt in keyCacheDir,
        // and later calls read those bytes back. The key therefore stays the same only while that
        // file survives; a new file means data wrapped before can no longer be read.
        File passwordFile = new File(keyCacheDir, "saved.password.txt");
        byte[] password;
        if (!passwordFile.isFile()) {
            password = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = new FileOutputStream(passwordFile)) {
                os.write(password);
            }
        } else {
            try (InputStream is = new FileInputStream(passwordFile)) {
                byte[] tmp = new byte[is.available()];
                int len = is.read(tmp);
                password = Arrays.copyOf(tmp, len);
            }
        }
        // The HMAC key is the 16-byte MD5 digest of a fixed salt string. The HMAC-MD5 output is
        // also 16 bytes, which makes the returned key an AES-128 key.
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("REPLACE_WITH_KEY_SALT".getBytes(StandardCharsets.UTF_8));
        SecretKeySpec hmacKey = new SecretKeySpec(md.digest(), "HmacMD5");
        Mac mac = Mac.getInstance(hmacKey.getAlgorithm());
        mac.init(hmacKey);
        return new SecretKeySpec(mac.doFinal(password), KEY_ALGORITHM);
    }
    @Override
    public Cipher getCipher(boolean encrypt) {
        // Builds a fresh Cipher on each call, because a Cipher keeps per-stream state and every
        // wrapped stream needs its own. Checked errors are rethrown as RuntimeException.
        try {
            final Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE , key);
            return cipher;
        }
        catch (Exception error) {
            throw new RuntimeException(error);
        }
    }
}
