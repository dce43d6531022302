package app.beacon;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A MAC address. Immutable once created.
 */
public class MacAddress {

    public enum Vendor {TELMENO,
        ALE,
        UNKNOW
    }

    private Vendor vendor;
    private byte[] bytes = new byte[6];
    /**
     * Keys are upper-case, colon-separated OUIs, matching the lookup in resolveVendor.
     */
    private static final HashMap VENDOR_PREFIXES = buildVendorMap();

    private static HashMap buildVendorMap() {
        HashMap map = new HashMap();
        final String ALE_1 = "48:7A:55";
        final String ALE_2 = "00:80:9F";
        final String ALE_3 = "DC:08:56";
        map.put(ALE_3, Vendor.ALE);
        map.put(ALE_2, Vendor.ALE);
        map.put(ALE_1, Vendor.ALE);
        return map;
    }


    /**
     * @param address MAC address
     * @throws IllegalArgumentException if the address is invalid
     */
    public MacAddress( String address) {
        // Every non-hex character is removed first, so "AA-BB-CC-DD-EE-FF", "aa:bb:cc:dd:ee:ff"
        // and "AABBCCDDEEFF" all parse the same way. A null address throws NullPointerException.
        String normalizedAddress = stripSeparators(address);
        if (!isValid(normalizedAddress)) {
            throw new IllegalArgumentException("Invalid MAC address: " + normalizedAddress);
        }

        for (int i = 0; i < bytes.length; i++) {
            int start = i * 2;
            String octet = normalizedAddress.substring(start, start + 2);
            // The cast keeps the low 8 bits, so "DC" (220) is stored as -36.
            bytes[i] = (byte) Integer.parseInt(octet, 16);
        }

        resolveVendor();
    }


    /**
     * Helper to format an array of bytes.
     *
     * @param bytes  input bytes
     * @param length number of bytes to print
     *
     * @return formatted representation
     */
    private static String formatBytes( byte[] bytes, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (i != 0) result.append(":");
            result.append(String.format("%02x", bytes[i]));
        }
        return result.toString();
    }

    /**
     * Helper function to get the vendor from the OUI.
     */
    private void resolveVendor() {
        // formatBytes writes lower-case hex, so upper-casing is needed to match the map keys.
        String oui = getOuiString().toUpperCase();
        if (VENDOR_PREFIXES.containsKey(oui))
            vendor = (Vendor) VENDOR_PREFIXES.get(oui);
        else
            vendor = Vendor.UNKNOW;
    }

    /**
     * Verifies if a given beacon is an ALE Device or not
     *
     * @param uid the beacon MAC address
     *
     * @return true if the address is valid and belongs to an ALE vendor prefix
     */
    public static boolean isAleDevice( String uid) {
        // Validating first makes invalid input return false instead of throwing from the
        // constructor.
        if(!isValid(uid))
            return false;

        return new MacAddress(uid).getVendor().equals(Vendor.ALE);
    }

    /**
     * @param address string to test
     *
     * @return true if the string represents a valid MAC address.
     */
    public static boolean isValid( String address) {
        // Separators are stripped before matching, so the separator group only ever matches empty.
        // In effect, the pattern demands exactly 12 hex digits.
        String normalized = stripSeparators(address);

        StringBuilder pattern = new StringBuilder();
        pattern.append("^\\s*");

        for (int i = 0; i < 6; ++i) {
            pattern.append("([0-9a-fA-F]{2})");

            if (0 == i) pattern.append("([\\s-:._]?)");
            else if (5 <= i) pattern.append("");
            else pattern.append("\\2");
        }
        pattern.append("\\s*$");

        Pattern pat = Pattern.compile(pattern.toString());
        Matcher mat = pat.matcher(normalized);

        return mat.find();
    }

    /**
     * @return Input MAC address, stripped of all characters except hex digits.
     */
    private static String stripSeparators( String mac) {
        return mac.replaceAll("[^a-fA-F0-9]", "");
    }

    public Vendor getVendor() {
        return vendor;
    }

    /**
     * @return The organizationally unique identifier for this MAC address.
     * (The first three octets).
     */
    public byte[] getOui() {
        // Returns a copy, so callers cannot alter this address.
        return Arrays.copyOfRange(bytes, 0, 3);
    }

    public String getOuiString() {
        return formatBytes(getOui(), 3);
    }

    @Override
    public boolean equals( Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MacAddress)) return false;

        MacAddress other = (MacAddress) obj;
        // Equality and hash use the bytes only, since vendor is derived from them.
        return Arrays.equals(other.bytes, bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return formatBytes(bytes, bytes.length);
    }

}
