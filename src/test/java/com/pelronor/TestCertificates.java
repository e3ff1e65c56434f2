/*
 * Holds three self-signed EC certificates, each stored as Base64 of its DER bytes and described by
 * the comment above it, plus SAN_PIN, a Base64 SHA-256 of SAN's public key. The certificates cover
 * three cases: DNS names together with an IP name, a common name only, and a common name that
 * differs from the listed DNS name. Tests turn a string into a certificate through load. Every
 * field and method is static and package-private, so only tests in this package use them.
 */
package com.pelronor;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Self-signed EC certificates made with openssl for the TLS rule tests.
 */
final class TestCertificates {
    // CN=fallback.example.org; SAN DNS:www.example.com, DNS:*.example.net, IP:127.0.0.1
    static final String SAN = "MIIByTCCAW6gAwIBAgIUTHf8yqKXbo9+UmfFG8EmW+Dr9QAwCgYIKoZIzj0EAwIwHzEdMBsGA1UEAwwUZmFsbGJhY2suZXhhbXBsZS5vcmcwIBcNMjYxMjE2MDM0NjEzWhgPMjEyNjExMjIwMzQ2MTNaMB8xHTAbBgNVBAMMFGZhbGxiYWNrLmV4YW1wbGUub3JnMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEVv10BdnbGHcTs8N8ta7jQyklRxe+cLkFR95D3je+nKXkx7Dti+1yPik3dK+13vbjnusVyIX06QkOB+CXN0lauKOBhTCBgjAdBgNVHQ4EFgQUIx4vtPNNVRVaHwExF3i2BS7Vd4swHwYDVR0jBBgwFoAUIx4vtPNNVRVaHwExF3i2BS7Vd4swDwYDVR0TAQH/BAUwAwEB/zAvBgNVHREEKDAmgg93d3cuZXhhbXBsZS5jb22CDSouZXhhbXBsZS5uZXSHBH8AAAEwCgYIKoZIzj0EAwIDSQAwRgIhAMn3VyTv0F/PokG8yvdX/p6WwZVbjDqZoPMjNobVpq1SAiEA9KLdqf8jQa9MhLuLRHQBNZEzd32F4qv6mkjy7Q8Nv8c=";
    // O="Example, Inc.", CN=legacy.example.org; no extensions
    static final String CN_ONLY = "MIIBwTCCAWegAwIBAgIUb5BN/Esg32sdyfAWE9Kqv8ZKvsQwCgYIKoZIzj0EAwIwNTEWMBQGA1UECgwNRXhhbXBsZSwgSW5jLjEbMBkGA1UEAwwSbGVnYWN5LmV4YW1wbGUub3JnMCAXDTI2MTIxNjAzNDYxNFoYDzIxMjYxMTIyMDM0NjE0WjA1MRYwFAYDVQQKDA1FeGFtcGxlLCBJbmMuMRswGQYDVQQDDBJsZWdhY3kuZXhhbXBsZS5vcmcwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAS/LUcMASvEre6yaUe1fpzbrI33wYR6yfHuTFWk18aLv/CImNDEGZSQqGQABiATwiZoFBq5w6COP7G+ZFYXXqp+o1MwUTAdBgNVHQ4EFgQUW4/IRGJ2c0akUPoisvDLbrzgbPYwHwYDVR0jBBgwFoAUW4/IRGJ2c0akUPoisvDLbrzgbPYwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiEA+HIM4T2mdm9sBAnncxhMZRXTtVo5UsHZ+Jem4mOqjWkCIEys1QtMSnH/ks3yRFNFCgtx4k64XlhLr1A5Ag9z3au2";
    // CN=www.example.com; SAN DNS:other.example.com
    static final String OTHER = "MIIBqTCCAU+gAwIBAgIUCeI/+RmeMkNdT9l1cUlJ+f1hWFIwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPd3d3LmV4YW1wbGUuY29tMCAXDTI2MTIxNjAzNDYxNFoYDzIxMjYxMTIyMDM0NjE0WjAaMRgwFgYDVQQDDA93d3cuZXhhbXBsZS5jb20wWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASEozcfP9RtaFEnyW6Oo3eZIn3+ts0QqHNqG07WsnrTx0h7qjxMpHJVMJZDOupD8xgJQrOXWSKahGAhfdOS6F52o3EwbzAdBgNVHQ4EFgQUEhxNh3tAk9ju9AU2+JGZS69ruEkwHwYDVR0jBBgwFoAUEhxNh3tAk9ju9AU2+JGZS69ruEkwDwYDVR0TAQH/BAUwAwEB/zAcBgNVHREEFTATghFvdGhlci5leGFtcGxlLmNvbTAKBggqhkjOPQQDAgNIADBFAiEAuQKhOs40abpNyk8jPrM0VSc2kcBAXVd8n9qN3KevMqgCIFJO4jImB0Ogjb3f4kPoWehK6ccPUHlQ3jmL005E1K5g";
    // SHA-256 of SAN's SubjectPublicKeyInfo, Base64 (openssl pkey -pubin -outform der | openssl dgst -sha256 -binary | base64)
    static final String SAN_PIN = "fiPpB7DMOeddKg4tgqoZVQCXVs+vqOy6sgBvRIcwqSM=";

    /**
     * Decodes standard Base64 (not the URL-safe alphabet) and parses the bytes with the X.509
     * CertificateFactory. Malformed input throws instead of returning null.
     */
    static X509Certificate load(String base64Der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64Der)));
    }
}
