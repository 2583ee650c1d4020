/*
 * Unit tests for a growable char buffer and for a header parsed from one buffered line. Each test
 * builds its buffer, through the helper or directly, then checks length, search, substring,
 * trimming and bounds errors, or how the line splits into a name and a value.
 */
package com.meltatia.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.meltatia.http.buffer.CharArrayBuffer;
import com.meltatia.http.header.ParsedHeader;
import com.meltatia.thirdparty.http.core.ProtocolException;

import org.junit.Test;

public class HeaderParsingTest {

    /**
     * Starting at capacity zero means the appends that follow must grow the buffer.
     */
    private static CharArrayBuffer buffer(String text) {
        CharArrayBuffer buffer = new CharArrayBuffer(0);
        buffer.append(text);
        return buffer;
    }

    @Test
    public void bufferGrowsAppendsAndFinds() {
        // Capacity 2 is outgrown: 'a' (1) plus " b:c " (5) plus "null" (4) makes the length 10.
        CharArrayBuffer buffer = new CharArrayBuffer(2);
        buffer.append('a');
        buffer.append(" b:c ");
        // A null String is expected to append the four characters null, as StringBuilder does.
        buffer.append((String) null);
        assertEquals("a b:c null", buffer.toString());
        assertEquals(10, buffer.length());
        assertEquals(3, buffer.indexOf(':'));
        assertEquals(-1, buffer.indexOf('x'));
        // The range 1 to 6 covers " b:c ", and trimming drops the spaces at both ends.
        assertEquals("b:c", buffer.substringTrimmed(1, 6));
        // The end bound is exclusive, so only characters 1 and 2, a space and 'b', are taken.
        assertEquals(" b", buffer.substring(1, 3));
        buffer.clear();
        buffer.append("z");
        assertEquals("z", buffer.toString());
    }

    @Test
    public void rangeSearchClampsItsBounds() {
        CharArrayBuffer buffer = buffer("a:b:c");
        // Bounds are clamped to 0 and the length 5 rather than rejected, so the first colon, at 1,
        // is found.
        assertEquals(1, buffer.indexOfRange(':', -4, 99));
        assertEquals(3, buffer.indexOfRange(':', 2, 99));
        // A start past the end gives -1, not an exception.
        assertEquals(-1, buffer.indexOfRange(':', 4, 2));
        // A range holding only whitespace trims to the empty string.
        assertEquals("", buffer("  \t\r\n ").substringTrimmed(0, 6));
    }

    @Test
    public void badBoundsAreRejected() {
        CharArrayBuffer buffer = buffer("abc");
        // Unlike the clamping range search, both substring forms reject a negative start, an end
        // past the length 3 and an end before the start.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(-1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(0, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(2, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substringTrimmed(-1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substringTrimmed(0, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substringTrimmed(2, 1));
        assertThrows(IllegalArgumentException.class, () -> new CharArrayBuffer(-1));
    }

    @Test
    public void headerSplitsAtTheFirstColon() {
        // The line splits at the first colon only, so ":80" stays in the value; spaces and tabs
        // around both parts are trimmed.
        CharArrayBuffer line = buffer(" Host :\t a:80 ");
        ParsedHeader header = new ParsedHeader(line);
        assertEquals("Host", header.getName());
        assertEquals("a:80", header.getValue());
        // toString gives the raw line, untrimmed.
        assertEquals(" Host :\t a:80 ", header.toString());
        // Appending to the line after parsing changes the value, so the header reads from the
        // caller's buffer rather than from a copy.
        line.append("81");
        assertEquals("a:80 81", header.getValue());
        // Only spaces after the colon give an empty value, not an error.
        assertEquals("", new ParsedHeader(buffer("X:   ")).getValue());
    }

    @Test
    public void malformedHeadersAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> new ParsedHeader(null));
        // A line with no colon, or with a blank name, is a protocol error; a null buffer is an
        // argument error.
        assertThrows(ProtocolException.class, () -> new ParsedHeader(buffer("no colon")));
        assertThrows(ProtocolException.class, () -> new ParsedHeader(buffer(" : value")));
    }
}
