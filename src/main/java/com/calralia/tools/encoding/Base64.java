package com.calralia.tools.encoding;

import java.nio.charset.StandardCharsets;

/**
 *
 *  Base64 decoding of the session daemon's auth data,
 *  handed on to <code>java.util.Base64</code>.
 *
 */
public class Base64 {

    /**
     * Method <code>decode</code><br>
     * Decodes a Base64 text into the UTF-8 string it holds.
     * @param encoded a <code>String</code> value
     * @return a <code>String</code> value
     */
    public static String decode(String encoded) {
        return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
