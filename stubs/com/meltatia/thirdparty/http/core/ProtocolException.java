// Stand-in for the third-party HTTP core's protocol error. It is unchecked, since ParsedHeader
// throws it from a constructor that declares nothing.
package com.meltatia.thirdparty.http.core;

public class ProtocolException extends RuntimeException {
    public ProtocolException(String message) {
        super(message);
    }
}
