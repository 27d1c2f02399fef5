// Stand-in for the org.nanohttpd 3.x Response: wraps the served NanoHTTPD 2.3.1's response.
package org.nanohttpd.protocols.http.response;

import java.io.ByteArrayInputStream;

public class Response {
    public final fi.iki.elonen.NanoHTTPD.Response served;

    private Response(fi.iki.elonen.NanoHTTPD.Response served) {
        this.served = served;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, byte[] data) {
        return new Response(fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                status.served, mimeType, new ByteArrayInputStream(data), data.length));
    }

    public void addHeader(String name, String value) {
        served.addHeader(name, value);
    }
}
