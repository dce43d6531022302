/*
 * Wraps a beacon id string of the form type@uuid:major:minor and re-splits it on each call to get
 * the upper-cased UUID, the major and minor numbers, type checks and a numeric id. The summary is
 * built once in the constructor. The three-argument constructor builds the string for the iBeacon
 * type.
 */
package app.beacon;

public class BeaconId {
    private static final String[] SUPPORTED_TYPES = new String[]{"iBeacon"};
    private final String value;
    private String summary;

    public BeaconId(String value) {
        this.value = value;
        buildSummary();
    }

    public static String getShortPrefix() {
        return "504F";
    }

    public static String getLongPrefix() {
        return "504F4C45535441520000000000000000";
    }

    private String getType() {
        return value != null ? value.split("@")[0] : "";
    }

    private void buildSummary() {
        String postfix;
        if (this.isIBeacon()) {
            postfix = "iB@";
        } else {
            postfix = "";
        }
        // Example: uuid 0123456789ABCDEF0123456789ABCDEF, major 1, minor 2 gives iB@0123...EF:1:2.
        // Without a 32-character UUID, the summary is only the postfix.
        String summary = postfix;
        if (!this.getUuid().isEmpty() && this.getUuid().length() == 32) {
            summary = postfix + this.getUuid().substring(0, 4) + "..." + this.getUuid().substring(30) + ":";
            summary += this.getMajor() + ":" + this.getMinor();
        }

        this.summary = summary;
    }

    public String getValue() {
        return this.value;
    }

    public String getSummary() {
        return this.summary;
    }

    public Long toNumericId() {
        String hexId;
        if (this.value != null && this.getUuid() != null && !this.getUuid().equals("504F4C45535441520000000000000010") && this.getUuid().length() == 32) {
            // The UUID's first four characters lead the id, but a UUID that starts with the short
            // prefix and has a major below 16 gets 0000 instead. For example, a UUID starting ABCD
            // with major 1 and minor 2 gives hex ABCD00010002.
            String preamble = this.getUuid().startsWith("504F") && this.getMajor() < 16 ? "0000" : this.getUuid().substring(0, 4);
            hexId = preamble + String.format("%04x", new Object[]{this.getMajor()}) + String.format("%04x", new Object[]{this.getMinor()});
        } else if (this.isDefaultId()) {
            // This branch is only for the default UUID: six zeros, then the high byte of minor,
            // then major. Minor 768 and major 5 give 000000030005.
            hexId = "000000" + String.format("%02x", new Object[]{(this.getMinor() & 65280) >> 8}) + String.format("%04x", new Object[]{this.getMajor()});
        } else {
            return null;
        }

        return Long.parseLong(hexId, 16);
    }

    public Integer getMajor() {
        // Returns null unless there are exactly three parts; a non-numeric part throws
        // NumberFormatException.
        return this.getParts().length == 3 ? Integer.valueOf(this.getParts()[1]) : null;
    }

    public Integer getMinor() {
        return this.getParts().length == 3 ? Integer.valueOf(this.getParts()[2]) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof BeaconId) {
            return ((BeaconId)obj).value.contentEquals(this.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    public String getUuid() {
        return this.getParts().length == 3 ? this.getParts()[0].toUpperCase() : "";
    }

    public String[] getParts() {
        String[] parts = new String[0];
        // A value containing ':' must also contain '@', or index 1 is missing and
        // ArrayIndexOutOfBoundsException is thrown. An empty array means the value has no parts.
        if (this.value != null && !this.value.isEmpty() && this.value.contains(":")) {
            parts = this.value.split("@")[1].split(":");
        }

        return parts;
    }

    public boolean isDefaultId() {
        return this.getUuid().equals("504F4C45535441520000000000000010");
    }

    public boolean isIBeacon() {
        return this.getType().equals("iBeacon") && this.getParts().length == 3 && this.getUuid().length() == 32;
    }

    public BeaconId(String uuid, int majorId, int minorId) {
        this("iBeacon@" + uuid + ":" + majorId + ":" + minorId);
    }
}
