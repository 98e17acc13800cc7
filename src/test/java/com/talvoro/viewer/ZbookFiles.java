/*
 * Writes encrypted .zbook test books. write lays out the zip, png renders one solid-color page
 * image for each color, and encrypt seals every page before it is stored. Pages keep the order of
 * the colors passed in, and their numbering starts at 001.
 */
package com.talvoro.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds .zbook files for tests: a zip whose entries are PNG pages, each a 16-byte IV then AES/CBC ciphertext. */
public class ZbookFiles {

    /**
     * Requires a file with a parent directory, because getParentFile() is used without a null
     * check. Passing no colors gives a zip with only the two non-page entries.
     */
    public static File write(File file, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A directory entry and an empty pages/.thumbs entry come before the pages, and
            // neither carries any data.
            zip.putNextEntry(new ZipEntry("pages/"));
            zip.putNextEntry(new ZipEntry("pages/.thumbs"));
            for (int i = 0; i < colors.length; i++) {
                // Names are 1-based and zero-padded to three digits. The colors at index 0 and 9
                // become pages/001.png and pages/010.png, so the names sort in page order.
                zip.putNextEntry(new ZipEntry(String.format("pages/%03d.png", i + 1)));
                zip.write(encrypt(png(colors[i])));
            }
        }
        return file;
    }

    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static byte[] encrypt(byte[] plain) throws Exception {
        byte[] iv = new byte[16];
        // A fresh random IV on every call means the same page encrypts to different bytes each
        // time. The IV is written in front of the ciphertext so it can be taken back from the
        // first 16 bytes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), "AES"), new IvParameterSpec(iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(iv);
        // PKCS5 padding rounds the ciphertext up to the next multiple of 16. A 100-byte PNG gives
        // 112 bytes of ciphertext, and so an entry of 128 bytes.
        out.write(cipher.doFinal(plain));
        return out.toByteArray();
    }

    public static final int[] THREE_PAGES = {Color.RED, Color.GREEN, Color.BLUE};
}
