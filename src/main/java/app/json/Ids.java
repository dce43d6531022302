package app.json;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Identifier helpers: MAC addresses typed or scanned as labels, and short random labels for logs.
 */
public abstract class Ids {

    private static final String LABEL_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Puts a MAC address in the colon form the trackable store compares, upper case: "a1b2c3d4e5f6",
     * "A1-B2-C3-D4-E5-F6" and "a1:b2:c3:d4:e5:f6" all give "A1:B2:C3:D4:E5:F6". Other text is
     * returned trimmed and upper case, pairs joined by colons.
     */
    public static String toMac(String input) {
        String hex = input.trim().replaceAll("[:\\-\\s.]", "").toUpperCase(Locale.ROOT);
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) mac.append(':');
            mac.append(hex, i, Math.min(i + 2, hex.length()));
        }
        return mac.toString();
    }

    /**
     * A random label of the given length, from upper-case letters and digits that can't be mistaken
     * for one another (no I, O, 0 or 1).
     */
    public static String generate(int length) {
        StringBuilder label = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            label.append(LABEL_CHARS.charAt(RANDOM.nextInt(LABEL_CHARS.length())));
        }
        return label.toString();
    }
}
