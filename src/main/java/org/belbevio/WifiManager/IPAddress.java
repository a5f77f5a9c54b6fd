/*
 * Holds a static IPv4 setup: address, netmask, gateway and up to two DNS servers. The shared
 * DYNAMIC instance stands for no static setup. fromStorageString parses the semicolon-separated
 * stored form. The static helpers convert dotted-quad strings to InetAddress or bytes and back,
 * and turn a prefix length into a netmask string; getMaskBits goes the other way. equals and
 * isValid recognise DYNAMIC by identity, and canonize maps null to DYNAMIC so those checks apply.
 */
package org.belbevio.WifiManager;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class IPAddress {
    private static final String TAG = "IPAddress";

    public static final IPAddress DYNAMIC = new IPAddress();

    public String address;
    public String netmask;
    public String gateway;
    public String dns1;
    public String dns2;

    /**
     * Lets callers treat a null setting the same as the DYNAMIC instance.
     */
    public static IPAddress canonize(IPAddress value) {
        return value != null ? value : DYNAMIC;
    }

    private static boolean compareStrings(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        }
        if (s1 == null || s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public static IPAddress fromStorageString(String value) {
        StringTokenizer tok = new StringTokenizer(value, ";");
        int ntok = tok.countTokens();

        // Fewer than four or more than five parts yields DYNAMIC rather than a partial setup.
        if (ntok < 4 || ntok > 5) {
            return DYNAMIC;
        }

        IPAddress r = new IPAddress();
        int i = 0;

        while (tok.hasMoreTokens()) {
            String s = tok.nextToken();

            switch (i++) {
                case 0:
                    r.address = s;
                    break;
                case 1:
                    r.netmask = s;
                    break;
                case 2:
                    r.gateway = s;
                    break;
                case 3:
                    r.dns1 = s;
                    break;
                case 4:
                    r.dns2 = s;
                    break;
            }
        }

        return r;
    }

    /**
     * Returns null when the string is empty, does not have exactly four dot-separated parts, or
     * has a part that is not a number.
     */
    public static InetAddress getAddress(String value) {
        byte tmp[] = getAddressBytes(value);
        if (tmp != null) {
            try {
                return InetAddress.getByAddress(tmp);
            } catch (UnknownHostException x) {
                CrashLogger.logWarning(TAG, "Cannot convert address: ", x);
            }
        }
        return null;
    }

    private static byte[] getAddressBytes(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        StringTokenizer tok = new StringTokenizer(value, ".");
        int ntok = tok.countTokens();
        if (ntok != 4) {
            return null;
        }

        byte[] tmp = new byte[4];
        int i = 0;

        while (tok.hasMoreTokens()) {
            // Each part is truncated to a byte, so 255 becomes -1, which getByAddress reads as
            // 255. A part that is not a number gives null.
            try {
                tmp[i++] = (byte) Integer.parseInt(tok.nextToken());
            } catch (NumberFormatException x) {
                return null;
            }
        }

        return tmp;
    }

    public static String formatAddress(InetAddress value) {
        if (value != null) {
            return formatAddressBytes(value.getAddress());
        }
        return null;
    }

    private static String formatAddressBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Masking with 0xFF turns each signed byte back into 0 to 255, so a stored -1 prints as
        // 255.
        sb.append(bytes[0] & 0xFF).append('.');
        sb.append(bytes[1] & 0xFF).append('.');
        sb.append(bytes[2] & 0xFF).append('.');
        sb.append(bytes[3] & 0xFF);
        return sb.toString();
    }

    public static String formatMaskBits(int value) {
        int mask = 0;

        for (int i = value; i < 32; i++) {
            mask = (mask << 1) | 1;
        }
        mask = ~mask;
        mask = mask & ~0;

        return formatAddressBytes(new byte[]{
                (byte) ((mask >>> 24) & 0xFF),
                (byte) ((mask >>> 16) & 0xFF),
                (byte) ((mask >>> 8) & 0xFF),
                (byte) ((mask >>> 0) & 0xFF),
        });
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof IPAddress)) {
            return false;
        }

        IPAddress o = (IPAddress) other;
        // DYNAMIC equals only itself. Any other instance compares field by field, where two nulls
        // match.
        if (this == DYNAMIC && o == DYNAMIC) {
            return true;
        }
        if (this == DYNAMIC || o == DYNAMIC) {
            return false;
        }

        return compareStrings(this.address, o.address) &&
                compareStrings(gateway, o.gateway) &&
                compareStrings(netmask, o.netmask) &&
                compareStrings(dns1, o.dns1) &&
                compareStrings(dns2, o.dns2);
    }

    /**
     * Falls back to 24 when the netmask is missing or does not parse.
     */
    public int getMaskBits() {
        byte[] parts = getAddressBytes(netmask);
        if (parts == null) {
            return 24;
        }

        // The bytes are signed, so shifting sign-extends into higher bits. This only adds ones
        // above each byte's own position and never alters lower bits, so the trailing-zero count
        // below is unaffected.
        int mask = ((parts[0] << 24) |
                (parts[1] << 16) |
                (parts[2] << 8) |
                (parts[3]));

        // Count trailing zero bits, starting from the lowest bit
        int test_mask = 1;
        int bits = 32;

        while ((mask & test_mask) == 0 && test_mask != 0) {
            bits--;
            test_mask = test_mask << 1;
        }

        return bits;
    }

    /**
     * dns2 is optional. The other fields only need to be present; their format is not checked
     * here.
     */
    public boolean isValid() {
        if (this == DYNAMIC) {
            return true;
        }

        return this.address != null && this.netmask != null &&
                this.gateway != null && this.dns1 != null;
    }

    public String toDisplayString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(address);
        sb.append(" : ");
        sb.append(gateway);
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append(super.toString());
        sb.append(" ");
        sb.append(address);
        sb.append(" : ");
        sb.append(gateway);
        return sb.toString();
    }
}
