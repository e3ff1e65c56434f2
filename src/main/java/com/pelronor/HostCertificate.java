package com.pelronor;

import java.security.cert.X509Certificate;

/**
 * A certificate the app trusts for one host in place of the system's certificate authorities.
 */
public class HostCertificate {
    public final String host;
    public final X509Certificate certificate;

    public HostCertificate(String host, X509Certificate certificate) {
        this.host = host;
        this.certificate = certificate;
    }
}
