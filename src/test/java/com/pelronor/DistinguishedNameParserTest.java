/*
 * Tests DistinguishedNameParser.getKeywordValue on X500Principal names built from DN strings. The
 * cases cover backslash escapes, quoted values that contain commas, RDNs with several parts joined
 * by "+", keywords that are absent, and values written in hex.
 */
package com.pelronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.security.auth.x500.X500Principal;

import org.junit.Test;

public class DistinguishedNameParserTest {

    /**
     * A new parser is built for every lookup; the keyword is matched without regard to case, as
     * "cn" and "O" both show.
     */
    private static String value(String dn, String keyword) {
        return new DistinguishedNameParser(new X500Principal(dn)).getKeywordValue(keyword);
    }

    @Test
    public void escapedSpecialCharactersAreDecoded() {
        // After Java unescaping the DN reads CN=a\,b\+c\=d\\e, and each backslash pair decodes to
        // the bare character, giving a,b+c=d\e.
        assertEquals("a,b+c=d\\e", value("CN=a\\,b\\+c\\=d\\\\e, O=x", "cn"));
        assertEquals("x", value("CN=a\\,b, O=x", "O"));
        assertEquals("in side", value("CN=in side", "CN"));
    }

    @Test
    public void quotedValuesKeepTheirSeparators() {
        assertEquals("Example, Inc.", value("O=\"Example, Inc.\", CN=legacy.example.org", "o"));
        assertEquals("legacy.example.org", value("O=\"Example, Inc.\", CN=legacy.example.org", "cn"));
    }

    @Test
    public void eachPartOfAMultiValuedRdnIsFoundAndTheFirstMatchWins() {
        String dn = "CN=host.example.org+OU=web, CN=second, O=Example";
        // Both CNs are present, and the one in the first RDN is the value returned.
        assertEquals("host.example.org", value(dn, "cn"));
        assertEquals("web", value(dn, "ou"));
        assertEquals("Example", value(dn, "o"));
        // A keyword that appears nowhere gives null rather than an empty string.
        assertNull(value(dn, "c"));
        // a value given in hex is returned as written, lowercased
        assertEquals("#0403616263", value("1.2.3.4=#0403616263, CN=a", "1.2.3.4"));
    }
}
