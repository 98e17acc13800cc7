/*
 * Reads one page image out of a zip archive and decrypts it into a bitmap. Each decodeBitmap call
 * opens the archive, takes the named entry and reads a 16-byte IV from its start. BitmapFactory
 * then decodes straight from an AES-CBC CipherInputStream at a sample size chosen from total
 * device memory. Any IO or cipher setup error is logged and gives a null bitmap, and the cipher
 * stream and archive are closed before returning.
 */
package com.talvoro.viewer;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZbookDecorder {
    private Context context;

    public ZbookDecorder(Context context) {
        this.context = context;
    }

    public Bitmap decodeBitmap(File file, String pageName) {
        Bitmap bitmap = null;

        ZipFile zipFile = null;
        InputStream inputStream = null;
        CipherInputStream cipherInputStream = null;
        try {
            zipFile = new ZipFile(file);
            inputStream = zipFile.getInputStream(
                    zipFile.getEntry(
                            pageName
                    )
            );

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Halves width and height by default; the check below lowers this to 1 only above 600
            // whole megabytes, so exactly 629,145,600 bytes still decodes at half size.
            options.inSampleSize = 2;

            // full resolution only on devices with more than 600 MB of memory
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mi.totalMem / 1048576L > 600L) {
                options.inSampleSize = 1;
            }

            {
                // the first 16 bytes of the entry are the IV
                byte[] iv = new byte[16];
                inputStream.read(iv);
                String secretKeyText = "YOUR_AES_KEY_16B";
                SecretKeySpec secretKeySpec = new SecretKeySpec(
                        secretKeyText.getBytes(),
                        "AES"
                );
                // Uses the same transformation and key text as the URL-loading fragment, so
                // archive entries share its format: an IV followed by PKCS5-padded CBC ciphertext.
                Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher.init(
                        Cipher.DECRYPT_MODE,
                        secretKeySpec,
                        new IvParameterSpec(iv)
                );
                cipherInputStream = new CipherInputStream(inputStream, decryptCipher);

                // Returns null, with no exception, when the decrypted data is not an image.
                bitmap = BitmapFactory.decodeStream(
                        cipherInputStream,
                        null,
                        options
                );
            }
        } catch (IOException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } finally {
            // Close failures are ignored so each resource gets its close attempt; closing the
            // cipher stream also closes the entry stream beneath it, and closing the ZipFile
            // releases the archive.
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }
}
