/*
 * MD5 hex digests of a UTF-8 string or a file's bytes; each gives 32 lowercase hex characters, or
 * "" on null input or any error.
 */
package cn.welrara.baselib.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Utils {

    private Md5Utils() {
    }

    public static String getMd5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Text is encoded as UTF-8, so a string gives the same digest whatever the platform
            // charset.
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Streams the file in 8 KB chunks so large files are not loaded whole; only the count
            // bytes read each pass are digested.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps a negative byte into 0..255; e.g. byte -1 prints as ff, not
            // ffffffff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
