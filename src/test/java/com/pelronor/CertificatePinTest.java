/*
 * Tests CertificatePin equality. A pin taken from a certificate must equal the configured text pin
 * for the same public key and share its hash code. It must differ from another certificate's pin
 * and from the raw string, and malformed pins must fail at construction.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CertificatePinTest {

    @Test
    public void aCertificateMatchesThePinOfItsPublicKeyOnly() throws Exception {
        CertificatePin fromCertificate = new CertificatePin(TestCertificates.load(TestCertificates.SAN));
        CertificatePin configured = new CertificatePin(TestCertificates.SAN_PIN);
        assertEquals(configured, fromCertificate);
        assertEquals(configured.hashCode(), fromCertificate.hashCode());
        assertNotEquals(configured, new CertificatePin(TestCertificates.load(TestCertificates.OTHER)));
        // Equality holds only between pins, never between a pin and its text.
        assertNotEquals(configured, TestCertificates.SAN_PIN);
    }

    @Test
    public void aPinThatIsNotA32ByteHashIsRejected() {
        // Both a short pin and one a byte too long are refused as soon as they are built.
        assertThrows(IllegalArgumentException.class, () -> new CertificatePin("AAAA"));
        // 33 bytes
        assertThrows(IllegalArgumentException.class,
                () -> new CertificatePin("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"));
    }
}
