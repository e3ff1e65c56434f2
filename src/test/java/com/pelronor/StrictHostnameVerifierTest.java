/*
 * Tests StrictHostnameVerifier against the certificates in TestCertificates, and
 * IpAddressUtils.isIpAddress on its own. DNS hosts match alternative names exactly, ignoring case.
 * The common name is used only when the certificate lists no DNS names. A wildcard stands for one
 * whole leftmost label. An IP address is checked only against IP alternative names.
 */
package com.pelronor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

public class StrictHostnameVerifierTest {
    /**
     * The shared INSTANCE is used, so the tests cover the same object the production code reaches.
     */
    private final StrictHostnameVerifier verifier = StrictHostnameVerifier.INSTANCE;

    @Test
    public void exactNamesMatchDnsAltNamesAndTheCommonNameOnlyWithoutThem() throws Exception {
        X509Certificate san = TestCertificates.load(TestCertificates.SAN);
        assertTrue(verifier.verifyHostOrIp("www.example.com", san));
        assertTrue(verifier.verifyHostOrIp("WWW.Example.COM", san));
        // Neither the parent domain nor a longer name ending in a listed one matches; names are
        // compared whole.
        assertFalse(verifier.verifyHostOrIp("example.com", san));
        assertFalse(verifier.verifyHostOrIp("www.example.com.cn", san));
        // the common name is not consulted once the certificate names DNS hosts
        assertFalse(verifier.verifyHostOrIp("fallback.example.org", san));
        assertFalse(verifier.verifyHostOrIp("www.example.com", TestCertificates.load(TestCertificates.OTHER)));
        assertTrue(verifier.verifyHostOrIp("legacy.example.org", TestCertificates.load(TestCertificates.CN_ONLY)));
        // The common name too is matched exactly, with no subdomains.
        assertFalse(verifier.verifyHostOrIp("www.legacy.example.org", TestCertificates.load(TestCertificates.CN_ONLY)));
    }

    @Test
    public void aWildcardStandsForExactlyOneWholeLeftmostLabel() throws Exception {
        X509Certificate san = TestCertificates.load(TestCertificates.SAN);
        assertTrue(verifier.verifyHostOrIp("api.example.net", san));
        // "*.example.net" covers one label, so two labels in front fail, and so does the bare
        // domain with none.
        assertFalse(verifier.verifyHostOrIp("a.api.example.net", san));
        assertFalse(verifier.verifyHostOrIp("example.net", san));
        // A wildcard inside a label, more than one wildcard, and a lone "*" are each rejected.
        assertFalse(verifier.matchesPattern("foo.example.net", "f*.example.net"));
        assertFalse(verifier.matchesPattern("foo.bar.net", "*.*.net"));
        assertFalse(verifier.matchesPattern("foo.example.net", "*"));
    }

    @Test
    public void ipAddressesMatchOnlyIpAltNames() throws Exception {
        X509Certificate san = TestCertificates.load(TestCertificates.SAN);
        assertTrue(verifier.verifyHostOrIp("127.0.0.1", san));
        // Only the listed address matches; a neighbouring one fails.
        assertFalse(verifier.verifyHostOrIp("127.0.0.2", san));
        // an address is never matched against DNS names or the common name
        assertFalse(verifier.verifyHostOrIp("127.0.0.1", TestCertificates.load(TestCertificates.CN_ONLY)));

        // IPv4 needs four parts each at most 255. IPv6 allows "::" compression and an IPv4 tail,
        // and permits at most eight groups. A triple colon, nine groups or a host name are
        // rejected.
        assertTrue(IpAddressUtils.isIpAddress("10.20.30.40"));
        assertTrue(IpAddressUtils.isIpAddress("2001:db8::1"));
        assertTrue(IpAddressUtils.isIpAddress("::ffff:127.0.0.1"));
        assertTrue(IpAddressUtils.isIpAddress("1:2:3:4:5:6:7:8"));
        assertFalse(IpAddressUtils.isIpAddress("256.1.1.1"));
        assertFalse(IpAddressUtils.isIpAddress("1.2.3"));
        assertFalse(IpAddressUtils.isIpAddress("1:::2"));
        assertFalse(IpAddressUtils.isIpAddress("1:2:3:4:5:6:7:8:9"));
        assertFalse(IpAddressUtils.isIpAddress("www.example.com"));
    }
}
