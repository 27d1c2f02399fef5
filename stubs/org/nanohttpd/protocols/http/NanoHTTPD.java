// Stand-in for the org.nanohttpd 3.x NanoHTTPD, which no registry serves: the served NanoHTTPD 2.3.1
// (fi.iki.elonen) does the HTTP work; this class only carries the 3.x names that the app uses.
package org.nanohttpd.protocols.http;

import java.io.IOException;

import org.nanohttpd.protocols.http.response.Response;

public abstract class NanoHTTPD {
    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(String hostname, int port) {
        server = new fi.iki.elonen.NanoHTTPD(hostname, port) {
            @Override
            public fi.iki.elonen.NanoHTTPD.Response serve(final fi.iki.elonen.NanoHTTPD.IHTTPSession session) {
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                    @Override
                    public String getUri() { return session.getUri(); }
                }).served;
            }
        };
    }

    public abstract Response serve(IHTTPSession session);

    public void start(int timeout, boolean daemon) throws IOException {
        server.start(timeout, daemon);
    }

    public void stop() {
        server.stop();
    }
}
