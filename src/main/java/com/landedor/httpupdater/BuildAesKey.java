package com.landedor.httpupdater;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

/**
 * The AES key of the bundled copy of the main web bundle (R.raw.data); tools/MakeData.java packs
 * raw/data with it.
 */
public final class BuildAesKey {
    private BuildAesKey() {
    }

    public static SecretKeySpec build() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        return new SecretKeySpec(md.digest("com.minetro.go.android/raw/data".getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
