// Stand-in for the third-party HTTP core's header type, with only the members that this project
// calls.
package com.meltatia.thirdparty.http.core;

public interface Header {
    String getName();

    String getValue();
}
