package com.meltatia.http.buffer;

import com.meltatia.thirdparty.http.core.util.CharUtils;

/**
 * A resizable char array.
 */
@Deprecated
public final class CharArrayBuffer {

    private char[] buffer;

    private int length;

    public CharArrayBuffer(final int capacity) {
        super();
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        this.buffer = new char[capacity];
    }

    private void expand(int newlen) {
        // Grows to double the current capacity, or to exactly newlen if that is larger. Capacity 0
        // needing 5 gives 5; capacity 8 needing 9 gives 16. Only the first length chars are
        // carried over.
        char newbuffer[] = new char[Math.max(this.buffer.length << 1, newlen)];
        System.arraycopy(this.buffer, 0, newbuffer, 0, this.length);
        this.buffer = newbuffer;
    }

    public char charAt(int offset) {
        // Only the array bound is checked, so callers must keep offset below length().
        return this.buffer[offset];
    }

    /**
     * @param ch character to be found
     * @param from the index to start searching from, inclusive
     * @param to the index to search through, exclusive
     * @return index of the first found occurance of <code>ch</code> within
     * the specified range. returns -1 if <code>ch</code> is not found.
     */
    public int indexOfRange(int ch, int from, int to) {
        // Out-of-range bounds are clamped rather than rejected. An empty or inverted range returns
        // -1.
        if (from < 0) {
            from = 0;
        }
        if (to > this.length) {
            to = this.length;
        }
        if (from > to) {
            return -1;
        }
        for (int i = from; i < to; i++) {
            if (this.buffer[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param beginIndex begin index, inclusive.
     * @param endIndex end index, exclusive.
     * @return the specified substring.
     */
    public String substring(int beginIndex, int endIndex) {
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (endIndex > this.length) {
            throw new IndexOutOfBoundsException();
        }
        if (beginIndex > endIndex) {
            throw new IndexOutOfBoundsException();
        }
        return new String(this.buffer, beginIndex, endIndex - beginIndex);
    }

    public void clear() {
        // Capacity and old contents are kept; only the length resets.
        this.length = 0;
    }

    public void append(char ch) {
        int newlen = this.length + 1;
        if (newlen > this.buffer.length) {
            expand(newlen);
        }
        this.buffer[this.length] = ch;
        this.length = newlen;
    }

    public void append(final String str) {
        // A null string is appended as the four characters "null".
        String string = str == null ? "null" : str;
        int strlen = string.length();
        int newlen = this.length + strlen;
        if (newlen > this.buffer.length) {
            expand(newlen);
        }
        string.getChars(0, strlen, this.buffer, this.length);
        this.length = newlen;
    }

    public int length() {
        return this.length;
    }

    /**
     * @param beginIndex begin index, inclusive.
     * @param endIndex end index, exclusive.
     * @return the specified trimmed substring
     */
    public String substringTrimmed(int beginIndex, int endIndex) {
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (endIndex > this.length) {
            throw new IndexOutOfBoundsException();
        }
        if (beginIndex > endIndex) {
            throw new IndexOutOfBoundsException();
        }
        int trimmedBegin = beginIndex;
        // Whitespace is trimmed from both ends. An all-whitespace range gives "".
        while (trimmedBegin < endIndex && CharUtils.isWhitespace(this.buffer[trimmedBegin])) {
            trimmedBegin++;
        }
        int trimmedEnd = endIndex;
        while (trimmedEnd > trimmedBegin && CharUtils.isWhitespace(this.buffer[trimmedEnd - 1])) {
            trimmedEnd--;
        }
        return new String(this.buffer, trimmedBegin, trimmedEnd - trimmedBegin);
    }

    public void ensureCapacity(int required) {
        // required counts extra chars beyond the current length. With length 10 and capacity 16,
        // required 6 returns at once; required 7 expands to max(32, 17) = 32.
        if (required <= this.buffer.length - this.length) {
            return;
        }
        expand(this.length + required);
    }

    public int indexOf(int ch) {
        return indexOfRange(ch, 0, this.length);
    }

    @Override
    public String toString() {
        return new String(this.buffer, 0, this.length);
    }

}
