// Small working replacement of the shared supply-chain app's CommonUtils.
package kd.mpscmm.msbd.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CommonUtils {

    /** Base64 of the SHA-256 digest of the text's UTF-8 bytes (null is taken as ""). */
    public static String getSHA256Base64Str(String text) {
        String s = text == null ? "" : text;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
