package com.pelronor;

/**
 * Tells IP address literals (IPv4 dotted quads and IPv6, also with an IPv4 tail) from host names,
 * by their form alone: nothing is looked up.
 */
public class IpAddressUtils {

    public static boolean isIpAddress(String host) {
        return host != null && (isIpv4(host) || isIpv6(host));
    }

    public static boolean isIpv4(String s) {
        String[] parts = s.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    public static boolean isIpv6(String s) {
        if (s.indexOf(':') < 0) {
            return false;
        }
        int groupsWanted = 8;
        int lastColon = s.lastIndexOf(':');
        if (s.indexOf('.') >= 0) {
            // an IPv4 tail stands for the last two groups
            if (!isIpv4(s.substring(lastColon + 1))) {
                return false;
            }
            s = s.substring(0, lastColon + 1) + "0";
            groupsWanted = 7;
        }
        int gap = s.indexOf("::");
        if (gap >= 0 && s.indexOf("::", gap + 1) >= 0) {
            return false;
        }
        String[] groups = s.split(":", -1);
        int count = 0;
        for (int i = 0; i < groups.length; i++) {
            String group = groups[i];
            if (group.isEmpty()) {
                // empty groups are allowed only as the "::" gap (and its ends at either edge)
                if (gap < 0) {
                    return false;
                }
                continue;
            }
            if (group.length() > 4) {
                return false;
            }
            for (int j = 0; j < group.length(); j++) {
                if (Character.digit(group.charAt(j), 16) < 0) {
                    return false;
                }
            }
            count++;
        }
        if (gap < 0) {
            return count == groupsWanted;
        }
        if (s.startsWith(":") && !s.startsWith("::") || s.endsWith(":") && !s.endsWith("::")) {
            return false;
        }
        return count < groupsWanted;
    }
}
