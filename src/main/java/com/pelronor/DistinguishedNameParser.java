package com.pelronor;

import javax.security.auth.x500.X500Principal;

/**
 * Parser for X500 Distinguished Names which follow RFC2253.
 */
public final class DistinguishedNameParser {
    // BNF grammar from RFC2253
    //
    // <distinguishedName> ::= <name>
    // <name> ::= <rdn> | <rdn> ',' <name>
    // <rdn> ::= <attributeTypeAndValue> | <attributeTypeAndValue> '+' <rdn>
    // <attributeTypeAndValue> ::= <attributeType> '=' <attributeValue>
    // <attributeType> ::= <string> | <oid>
    // <attributeValue> ::= <string> | '#' <hex> | '"' <quoted> '"'
    // <string> ::= <stringChar> | <stringChar> <string> |
    // <stringChar> ::= normal string character, where special characters
    // (',' | '=' | '+' | '<' | '>' | '#' | ';' | '\' | '"') and
    // leading and trailing whitespace are escaped by '\'.
    // <oid> ::= (0-9 | 1-9 (0-9)*)(.(0-9 | 1-9 (0-9)*))*
    // <quoted> ::= <stringChar> | <stringChar> <quoted>
    // <hex> ::= (0-9 | A-F)*

    public int pos;
    /**
     * The index in the input String dn, indicating the beginning of a new token
     * which is currently parsed.
     */
    public int tokenStart;
    /**
     * End of the current token. In readValue and readQuotedString it is also the write index into
     * chars. It never passes pos, because every output char uses up at least one input char.
     */
    public int tokenEnd;
    /**
     * Start of the latest run of spaces in the output. If the run turns out to be trailing,
     * readValue cuts the value here.
     */
    public int mark;

    /**
     * Working copy of dn that is overwritten in place as escapes are decoded. getKeywordValue
     * copies it again on every call.
     */
    public char[] chars;
    /**
     * The input String data to be parsed.
     */
    public final String dn;
    public final int dnLength;

    /**
     * Creates new {@code DistinguishedNameParser} for the specified X500
     * principal.
     */
    public DistinguishedNameParser(X500Principal principal) {
        dn = principal.getName("RFC2253");
        dnLength = dn.length();
    }

    /**
     * Reads an unquoted attribute value up to the next separator, dropping
     * trailing spaces.
     */
    public final String readValue() {
        // Decoded chars are written back into chars from tokenStart on. This is safe because
        // tokenEnd never gets ahead of pos.
        tokenStart = pos;
        tokenEnd = pos;

        while (pos < dnLength) {
            switch (chars[pos]) {
                case ' ':
                    // Spaces inside a value are kept. A run followed by a separator or the end is
                    // dropped, e.g. "a b  ," gives "a b".
                    mark = tokenEnd;
                    pos++;
                    chars[tokenEnd++] = ' ';
                    for (; pos < dnLength && chars[pos] == ' '; pos++) {
                        chars[tokenEnd++] = ' ';
                    }
                    if (pos == dnLength || chars[pos] == ',' || chars[pos] == '+'
                            || chars[pos] == ';') {
                        return new String(chars, tokenStart, mark - tokenStart);
                    }
                    break;
                case '\\':
                    // readEscapedChar leaves pos on the last char it used, so this step moves past
                    // it.
                    chars[tokenEnd++] = readEscapedChar();
                    pos++;
                    break;
                case ',':
                case '+':
                case ';':
                    return new String(chars, tokenStart, tokenEnd - tokenStart);
                default:
                    chars[tokenEnd++] = chars[pos];
                    pos++;
                    break;
            }
        }

        return new String(chars, tokenStart, tokenEnd - tokenStart);
    }

    /**
     * Reads one char escaped with the backslash.
     *
     * @return the character read from the input beginning directly after the
     * current position (which should point to the backslash)
     */
    public final char readEscapedChar() {
        // pos starts on the backslash. A backslash at the very end of the DN throws.
        pos++;
        if (pos == dnLength) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }

        // These specials stand for themselves. Anything else must start a two-digit hex byte.
        switch (chars[pos]) {
            case '"':
            case '\\':
            case ' ':
            case '#':
            case '=':
            case ',':
            case '+':
            case ';':
            case '<':
            case '>':
            case '*':
            case '%':
            case '_':
                return chars[pos];
            default:
                return readUtf8Char();
        }
    }

    /**
     * Reads UTF-8 char which is inside the string and pointed by current
     * position.
     * <p>
     * The expected format of the char is \ i1 i2 where i1 and i2 (i1, i2 in
     * 0-9a-f0-9a-f) stand for the octet pair representing one UTF-8 byte.
     *
     * @return the character read
     */
    public final char readUtf8Char() {
        int res = 0;
        // readHexByte leaves pos on the first digit, so pos++ lands on the second. For example,
        // "\41" gives 'A'.
        int b = readHexByte(pos);
        pos++;
        if (b < 128) { // One byte: 0-7F
            return (char) b; // Ascii
        }
        // Only C0 to F7 can start a multi-byte sequence. A stray continuation byte or F8 to FF
        // gives '?'.
        if (b >= 192 && b <= 247) { // Multi-byte encodings
            int count;
            if (b <= 223) { // range: C0-DF
                // 2-byte encoding
                count = 1;
                b = b & 0x1F;
            } else if (b <= 239) { // range: E0 - EF
                // 3-byte encoding
                count = 2;
                b = b & 0x0F;
            } else { // range: F0-F7
                // 4-byte encoding
                count = 3;
                b = b & 0x07;
            }

            for (int i = 0; i < count; i++) {
                pos++;
                // Each continuation byte must be its own \hh escape, otherwise the result is '?'.
                // For example, "\C3\A9" gives (0x03<<6)+0x29 = 0xE9.
                if (pos == dnLength || chars[pos] != '\\') {
                    return 0x3F; // return '?'
                }
                pos++;

                int b1 = readHexByte(pos);
                pos++;
                if ((b1 & 0xC0) != 0x80) {
                    return 0x3F; // return '?'
                }
                b = (b << 6) + (b1 & 0x3F);
            }
            res = b;
        } else {
            res = 0x3f; // return '?'
        }

        return (char) res;
    }

    /**
     * Return the value which is inside the string and pointed by the current
     * position The HEX format is in use. It is also expected that the value
     * can already extracted in char[] chars so it is converted to byte[] as
     * HEX representation of the DER-encoded byte[]
     */
    public final String readHexValue() {
        // pos is on '#', and the value returned keeps it.
        int beg = pos;
        // Needs '#' plus at least four more chars.
        if (pos + 4 >= dnLength) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }
        tokenStart = pos;
        pos++;
        while (true) {
            if (pos == dnLength) {
                tokenEnd = pos;
                break;
            }
            if (chars[pos] == '+' || chars[pos] == ',' || chars[pos] == ';') {
                tokenEnd = pos;
                break;
            }
            // A space ends the hex digits. Further spaces are skipped so pos lands on the
            // separator or the end.
            if (chars[pos] == ' ') {
                tokenEnd = pos;
                pos++;
                while (pos < dnLength && chars[pos] == ' ') {
                    pos++;
                }
                break;
            }
            if (chars[pos] >= 'A' && chars[pos] <= 'F') {
                // Lowercases A to F in place, so the returned text is lowercase.
                chars[pos] += 32; // To low case
            }
            pos++;
        }

        int hexLen = tokenEnd - tokenStart;
        // hexLen counts the '#'. Odd means an even digit count, and 5 is the minimum of two bytes.
        if (hexLen < 5 || (hexLen & 1) == 0) {
            throw new IllegalStateException("Unexpected end of DN: " + dn);
        }
        byte[] encoded = new byte[hexLen / 2];
        for (int i = 0, p = tokenStart + 1; i < encoded.length; i++) {
            encoded[i] = (byte) readHexByte(p);
            p += 2;
        }

        // Returns '#' and the hex text as written, not the decoded bytes.
        return new String(chars, beg, hexLen);
    }

    /**
     * Returns an attribute type string followed by a '=' character. All
     * leading and trailing white space is removed from the attribute type.
     */
    public final String readAttributeName() {
        // skip white space
        while (pos < dnLength && chars[pos] == ' ') {
            pos++;
        }
        if (pos == dnLength) {
            // Only spaces were left, so there is no further attribute.
            return null; // encountered trailing space
        }
        tokenStart = pos;
        // The first char is taken unchecked, so even '=' can begin a type.
        pos++;
        while (true) {
            if (pos >= dnLength) {
                throw new IllegalStateException("Unexpected end of DN: " + dn);
            }
            if (chars[pos] == '=') {
                break;
            }
            if (chars[pos] == ' ') {
                break;
            }
            pos++;
        }
        tokenEnd = pos;
        if (chars[pos] == ' ') {
            while (pos < dnLength && chars[pos] == ' ') {
                pos++;
            }
            if (chars[pos] != '=' || pos == dnLength) {
                throw new IllegalStateException("Unexpected end of DN: " + dn);
            }
        }
        // Steps over '='. Spaces after it are skipped so the caller's switch sees the value's
        // first char.
        pos++;
        while (pos < dnLength && chars[pos] == ' ') {
            pos++;
        }
        // ignore here attribute names that are not represented in recommended form
        if (tokenEnd - tokenStart > 4
                && chars[tokenStart + 3] == '.'
                && (chars[tokenStart] == 'O' || chars[tokenStart] == 'o')
                && (chars[tokenStart + 1] == 'I' || chars[tokenStart + 1] == 'i')
                && (chars[tokenStart + 2] == 'D' || chars[tokenStart + 2] == 'd')) {

            tokenStart += 4;
        }
        return new String(chars, tokenStart, tokenEnd - tokenStart);
    }

    /**
     * Returns a quoted string as a java {@code String} object.
     */
    public final String readQuotedString() {
        // pos starts on the opening quote.
        pos++;
        tokenStart = pos;
        tokenEnd = pos;
        while (true) {
            if (pos == dnLength) {
                throw new IllegalStateException("Unexpected end of DN: " + dn);
            }
            if (chars[pos] == '\"') {
                break;
            }
            if (chars[pos] == '\\') {
                // Written in place. This is safe since tokenEnd never passes pos.
                chars[tokenEnd] = readEscapedChar();
            } else {
                chars[tokenEnd] = chars[pos];
            }
            pos++;
            tokenEnd++;
        }
        // Skips the closing quote and any spaces after it.
        pos++;
        while (pos < dnLength && chars[pos] == ' ') {
            pos++;
        }

        return new String(chars, tokenStart, tokenEnd - tokenStart);
    }

    /**
     * This method returns int value for the byte [i, i+1] in HEX format
     */
    public final int readHexByte(int i) {
        int hi;
        int lo;

        // Needs two chars at i. For example, "7f" gives (7<<4)+15 = 127.
        if (i + 1 >= dnLength) {
            throw new IllegalStateException("Malformed DN: " + dn);
        }

        char c = chars[i];
        if (c >= '0' && c <= '9') {
            hi = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            hi = c - 'a' + 0x0A;
        } else if (c >= 'A' && c <= 'F') {
            hi = c - 'A' + 0x0A;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }
        c = chars[i + 1];
        if (c >= '0' && c <= '9') {
            lo = c - '0';
        } else if (c >= 'a' && c <= 'f') {
            lo = c - 'a' + 0x0A;
        } else if (c >= 'A' && c <= 'F') {
            lo = c - 'A' + 0x0A;
        } else {
            throw new IllegalStateException("Malformed DN: " + dn);
        }
        return (hi << 4) + lo;
    }

    /**
     * Returns the String representation of the value of the specified
     * attribute type.
     *
     * @param keyword a string which represents an attribute type. It should be
     *                in the form of the short name (ex.: CN, OU, O, etc.) or
     *                the complete OID string.
     * @return the string of the corresponding attribute or {@code null} if
     * the specified attribute type have not been found.
     * @throws IllegalStateException if an error occurs during parsing
     */
    public String getKeywordValue(String keyword) {
        // All state is reset and chars copied anew, since earlier calls overwrote chars in place.
        pos = 0;
        tokenStart = pos;
        tokenEnd = pos;
        mark = pos;
        chars = dn.toCharArray();

        String attType = readAttributeName();
        if (attType == null) {
            return null;
        }
        while (true) {
            if (pos == dnLength) {
                return null;
            }
            // A separator right after '=' yields an empty value.
            String attValue = ""; // default value, when '=' is encountered
            switch (chars[pos]) {
                case ';':
                case ',':
                case '+':
                    break;
                case '\"':
                    attValue = readQuotedString();
                    break;
                case '#':
                    attValue = readHexValue();
                    break;
                default:
                    attValue = readValue();
                    break;
            }

            // Case-insensitive. The first matching type from the left wins.
            if (keyword.equalsIgnoreCase(attType)) { // Keyword found
                return attValue;
            }

            if (pos >= dnLength) {
                return null;
            }

            // separator either ',' or ';' or '+' expected
            switch (chars[pos]) {
                case ',':
                case ';':
                case '+':
                    // '+' is handled like ',', so each part of a multi-valued RDN is checked on
                    // its own.
                    pos++;
                    break;
                default:
                    throw new IllegalStateException("Malformed DN: " + dn);
            }

            attType = readAttributeName();
            if (attType == null) {
                // A separator followed only by spaces is malformed.
                throw new IllegalStateException("Malformed DN: " + dn);
            }
        }
    }

}
