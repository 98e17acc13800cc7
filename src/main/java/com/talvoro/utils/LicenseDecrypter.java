/*
 * Decrypts URL-safe Base64 text with AES, using the password forced to exactly 16 characters as
 * the key. Returns the plain text, or an empty string when decryption fails.
 */
package com.talvoro.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseDecrypter {
    public static String decrypt(String encryptedContent, String password){
        // For an ASCII password this gives a 16-byte AES-128 key; for example, "abc" becomes
        // "abc0000000000000".
        password = padOrTruncate(password, 16, '0');
        // Decoding runs outside the try, so malformed Base64 throws to the caller instead of
        // returning an empty string.
        byte[] encryptedByteArray = Base64.decode(encryptedContent, Base64.URL_SAFE);
        String decrypted = "";
        try{
            SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES/ECB/PKCS7Padding");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            decrypted = new String(cipher.doFinal(encryptedByteArray));
        }
        catch (Exception exception){}
        return decrypted;
    }

    private static String padOrTruncate(String target, int length, char paddingChar){
        String paddedString = "";
        // A null target is treated as empty and padded to the full length.
        if(target == null) {
            target = "";
        }
        if(target.length() == length) {
            paddedString = target;
        }
        else if(target.length() > length){
            paddedString = target.substring(0, length);
        }
        else {
            StringBuffer strBuff = new StringBuffer(target);
            int numOfPadding = length - target.length();
            while (numOfPadding > 0) {
                strBuff.append(paddingChar);
                --numOfPadding;
            }
            paddedString = strBuff.toString();
        }
        return paddedString;
    }
}
