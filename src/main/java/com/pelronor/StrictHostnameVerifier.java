/*
 * Checks that a TLS peer certificate matches the host being contacted. verify takes the first peer
 * certificate. For an IP host it compares IP subject-alternative names case-insensitively.
 * Otherwise it matches DNS alternative names through matchesPattern and falls back to the subject
 * CN only when the certificate has no DNS names. matchesPattern adds trailing dots and lowercases
 * the pattern. It allows a single leading "*." wildcard that covers exactly one label.
 */
package com.pelronor;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class StrictHostnameVerifier implements HostnameVerifier {
    public static final StrictHostnameVerifier INSTANCE = new StrictHostnameVerifier();
    /**
     * These numbers follow the general-name tags that X509Certificate.getSubjectAlternativeNames
     * reports: 2 for a DNS name and 7 for an IP address.
     */
    public static final int TYPE_DNS = 2;
    public static final int TYPE_IP = 7;

    public boolean verifyHostOrIp(String host, X509Certificate cert) {
        if (IpAddressUtils.isIpAddress(host)) {
            return verifyIpAddress(host, cert);
        }
        return verifyDnsName(host, cert);
    }

    public final boolean verifyDnsName(String host, X509Certificate cert) {
        boolean hasDns = false;
        // The host is lowercased here, and matchesPattern lowercases the pattern.
        String lowerHost = host.toLowerCase(Locale.US);
        List<String> dnsNames = getAltNamesOfType(cert, TYPE_DNS);
        for (String pattern : dnsNames) {
            hasDns = true;
            if (matchesPattern(lowerHost, pattern)) {
                return true;
            }
        }
        // The CN is consulted only when the certificate has no DNS names at all. If DNS names
        // exist and none match, the result is false.
        if (!hasDns) {
            // Fallback to CN
            DistinguishedNameParser dnp = new DistinguishedNameParser(cert.getSubjectX500Principal());
            String cnValue = dnp.getKeywordValue("cn");
            return cnValue != null && matchesPattern(lowerHost, cnValue);
        }
        return false;
    }

    public final boolean verifyIpAddress(String host, X509Certificate cert) {
        List<String> names = getAltNamesOfType(cert, TYPE_IP);
        for (String name : names) {
            if (host.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Index 0 is the peer's own certificate. An unverified peer raises an SSLException
            // subclass, which ends here as false.
            X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
            return verifyHostOrIp(host, cert);
        } catch (SSLException ignored) {
            return false;
        }
    }

    // ---- Static helper methods ----

    public static List<String> getSubjectAltNames(X509Certificate cert) {
        List<String> ipNames = getAltNamesOfType(cert, TYPE_IP);
        List<String> dnsNames = getAltNamesOfType(cert, TYPE_DNS);
        // IP names come first, then DNS names.
        List<String> results = new ArrayList<>(ipNames.size() + dnsNames.size());
        results.addAll(ipNames);
        results.addAll(dnsNames);
        return results;
    }

    public static List<String> getAltNamesOfType(X509Certificate cert, int type) {
        List<String> names = new ArrayList<>();
        try {
            Collection<List<?>> subjectAltNames = cert.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (List<?> entry : subjectAltNames) {
                // Each entry is a list whose element 0 is the Integer type and element 1 is the
                // value. Shorter entries are skipped.
                if (entry == null || entry.size() < 2) {
                    continue;
                }
                Integer altNameType = (Integer) entry.get(0);
                if (altNameType != null && altNameType == type) {
                    String altName = (String) entry.get(1);
                    if (altName != null) {
                        names.add(altName);
                    }
                }
            }
            return names;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    public final boolean matchesPattern(String hostname, String pattern) {
        // Basic null/empty checks
        if (hostname == null || hostname.isEmpty() || hostname.startsWith(".") || hostname.endsWith("..")) {
            return false;
        }
        if (pattern == null || pattern.isEmpty() || pattern.startsWith(".") || pattern.endsWith("..")) {
            return false;
        }

        // Ensure fully-qualified (ending with '.')
        if (!hostname.endsWith(".")) {
            hostname = hostname + '.';
        }
        if (!pattern.endsWith(".")) {
            pattern = pattern + '.';
        }

        pattern = pattern.toLowerCase(Locale.US);

        // Exact match (no wildcard)
        if (!pattern.contains("*")) {
            return hostname.equals(pattern);
        }

        // Pattern must start with "*." and have only one '*'
        if (!pattern.startsWith("*.") || pattern.indexOf('*', 1) != -1) {
            return false;
        }

        // Hostname must be at least as long as pattern
        if (hostname.length() < pattern.length()) {
            // For example, "example.com." (12 characters) cannot match "*.example.com." (14
            // characters).
            return false;
        }

        // Wildcard alone is invalid
        if ("*.".equals(pattern)) {
            return false;
        }

        // Remove "*" from pattern: "*.example.com." -> ".example.com."
        String suffix = pattern.substring(1);

        // Must end with ".example.com."
        if (!hostname.endsWith(suffix)) {
            return false;
        }

        // If longer other parts: ensure the label before suffix doesn't contain '.'
        int suffixStartIndexInHostname = hostname.length() - suffix.length();
        if (suffixStartIndexInHostname > 0) {
            int previousDotIndex = hostname.lastIndexOf('.', suffixStartIndexInHostname - 1);
            return previousDotIndex == -1;
        }

        return true;
    }
}
