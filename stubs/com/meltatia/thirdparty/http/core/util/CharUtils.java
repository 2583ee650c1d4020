// Stand-in for the third-party HTTP core's character helpers, with only the member that this
// project calls.
package com.meltatia.thirdparty.http.core.util;

public final class CharUtils {
    private CharUtils() {
    }

    // Whitespace as HTTP header syntax has it: space, tab, CR and LF.
    public static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n';
    }
}
