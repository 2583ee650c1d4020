package com.meltatia.http.header;

import com.meltatia.thirdparty.http.core.Header;
import com.meltatia.thirdparty.http.core.ProtocolException;
import com.meltatia.http.buffer.CharArrayBuffer;

/**
 * Represents a raw header that has been parsed into the name and value.
 */
@Deprecated
public class ParsedHeader implements Header, Cloneable {

    /** The name of this header. */
    private final String name;

    /** The buffer containing the raw header text. */
    private final CharArrayBuffer buffer;

    /** The position within the buffer
     * where the header's value starts. */
    private final int valuePos;

    /**
     * Constructor
     * @param headerText The header text to parse in the format "key: value".
     */
    public ParsedHeader(final CharArrayBuffer headerText) {
        super();
        if (headerText == null) {
            throw new IllegalArgumentException("Char array buffer may not be null");
        }
        // Only the first colon splits the header, so the value may contain colons: "Host: a:80"
        // gives name "Host" and value "a:80". A line with no colon, or one that starts with it, is
        // rejected.
        int indexOfColon = headerText.indexOf(':');
        if (indexOfColon == -1) {
            throw new ProtocolException("Invalid header: " + headerText.toString());
        }
        final String name = headerText.substringTrimmed(0, indexOfColon);
        if (name.length() == 0) {
            throw new ProtocolException("Invalid header: " + headerText.toString());
        }
        // The buffer is kept, not copied, and getValue re-reads it on every call, so later appends
        // to it change the returned value.
        this.buffer = headerText;
        this.name = name;
        this.valuePos = indexOfColon + 1;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /** Returns the value portion of the header. */
    @Override
    public String getValue() {
        // Surrounding whitespace is trimmed, so "X:" or "X:   " gives an empty value.
        return this.buffer.substringTrimmed(this.valuePos, this.buffer.length());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The shallow clone shares the same buffer.
        return super.clone();
    }

    /** Returns the header contained in the receiver in the form "name: value". */
    @Override
    public String toString() {
        return this.buffer.toString();
    }

}
