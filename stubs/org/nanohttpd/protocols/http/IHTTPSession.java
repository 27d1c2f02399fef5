// Stand-in for the org.nanohttpd 3.x IHTTPSession: the parts of a request that the app reads,
// filled from the served NanoHTTPD 2.3.1's session (see NanoHTTPD in this folder).
package org.nanohttpd.protocols.http;

public interface IHTTPSession {
    String getUri();
}
