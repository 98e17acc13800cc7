/*
 * Encrypts a known licence with AES/ECB and URL-safe Base64, then checks the decrypter's key rule.
 * A short password is padded with '0' characters to 16, and a longer one is cut to its first 16. A
 * wrong password yields an empty string.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseDecrypterTest {

    private static String encrypt(String text, String key16) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key16.getBytes(StandardCharsets.US_ASCII), "AES"));
        // URL_SAFE uses '-' and '_' in place of '+' and '/', so the decrypter must decode with the
        // same alphabet.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE);
    }

    @Test
    public void decryptsWithItsPasswordPaddedOrTruncatedTo16() throws Exception {
        String licence = "{\"key\":\"0123456789abcdef\"}";

        // "secret" has 6 characters, so the matching key is that word followed by ten '0's.
        assertEquals(licence, LicenseDecrypter.decrypt(encrypt(licence, "secret0000000000"), "secret"));
        // This password has 19 characters; only its first 16 match the key used to encrypt.
        assertEquals(licence, LicenseDecrypter.decrypt(encrypt(licence, "0123456789abcdef"), "0123456789abcdefXYZ"));
        assertEquals("", LicenseDecrypter.decrypt(encrypt(licence, "secret0000000000"), "wrong"));
    }
}
