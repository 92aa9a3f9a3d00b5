/*
 * Hashes the text's UTF-8 bytes and formats the 16 digest bytes as two-digit upper-case hex joined
 * by dashes.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a text, written as upper-case hex byte pairs joined by dashes ("9E-10-7D-..."), the
 * form the web service checks.
 */
public final class Md5Hash {

    private Md5Hash() {
    }

    public static String md5Dashed(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(digest.length * 3);
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    builder.append('-');
                }
                // & 0xff turns a negative byte such as -98 into 158, which %02X prints as 9E.
                builder.append(String.format("%02X", digest[i] & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is required on every Java platform, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
