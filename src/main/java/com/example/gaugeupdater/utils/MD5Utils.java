/*
 * Hashes an app asset by streaming it through MessageDigest in 8 KB chunks, so a large asset is
 * never held whole in memory.
 */
package com.example.gaugeupdater.utils;

import android.content.Context;

import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

    /**
     * Lowercase hex MD5 of the named asset; null when the name is null or the asset can't be read.
     */
    public static String getMD5(Context context, String assetName) {
        if (assetName == null) {
            return null;
        }
        try (InputStream is = context.getAssets().open(assetName)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking gives 0 to 255, so each byte becomes exactly two digits: -1 gives ff and
                // 10 gives 0a.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
