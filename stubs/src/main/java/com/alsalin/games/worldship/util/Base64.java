/*
 * Part of the stand-in for the in-app billing helper, which no registry serves: standard Base64
 * with no line breaks, handed on to Android's own.
 */
package com.alsalin.games.worldship.util;

public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
