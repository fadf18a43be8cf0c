/*
 * Turns text into the lower-case hex MD5 digest of its UTF-8 bytes. The class only holds this
 * static helper, and its private constructor keeps it from being instantiated.
 */
package au.com.drarerex.myfunds.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class CryptoUtils {

    private CryptoUtils() {
    }

    /** The MD5 digest of the text's UTF-8 bytes, as lower-case hex. */
    public static String md5Hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps the leading zero of small bytes, so each byte gives two characters
                // and the result has 32. A negative byte prints as its unsigned value, so -1 gives
                // ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wraps the checked exception as unchecked, so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
