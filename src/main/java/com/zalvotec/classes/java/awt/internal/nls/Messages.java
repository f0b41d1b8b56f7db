/*
 * Maps awt.* keys to English texts in a static table that is filled once when the class loads. A
 * lookup falls back to the key itself, and the int overload fills the {0} placeholder of the text
 * it finds.
 */
package com.zalvotec.classes.java.awt.internal.nls;

import java.util.HashMap;
import java.util.Map;

/**
 * Message texts of the awt.* keys. An unknown key (callers also pass plain text) comes back
 * unchanged.
 */
public class Messages {
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();
    static {
        String[] pairs = {
            "awt.22E", "Width or height is not positive",
            "awt.22F", "Width * height is too large",
            "awt.230", "Unsupported data type",
            "awt.231", "Number of bands must be at least 1",
            "awt.24B", "Pixel stride must not be negative",
            "awt.24C", "Scanline stride must not be negative",
            "awt.24D", "Bank indices and band offsets differ in length",
            "awt.24E", "Bank index {0} is negative",
            "awt.63", "Coordinates are not in bounds",
            "awt.64", "More bands requested than the sample model has",
            "awt.295", "Data buffer is null",
        };
        // Reads the array two at a time: an even index is a key and the following odd index is its
        // text. An odd array length would fail the class's static initialisation at the last key.
        for (int i = 0; i < pairs.length; i += 2) MESSAGES.put(pairs[i], pairs[i + 1]);
    }

    public static String getString(String key) {
        String msg = MESSAGES.get(key);
        return msg != null ? msg : key;
    }

    public static String getString(String key, int arg) {
        // Fills the looked-up text, so awt.24E with -2 gives "Bank index -2 is negative". A text
        // without {0} comes back unchanged.
        return getString(key).replace("{0}", String.valueOf(arg));
    }
}
