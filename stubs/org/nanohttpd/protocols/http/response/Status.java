// Stand-in for the org.nanohttpd 3.x Status: the statuses that the app answers with, mapped onto
// the served NanoHTTPD 2.3.1's.
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK(fi.iki.elonen.NanoHTTPD.Response.Status.OK);

    final fi.iki.elonen.NanoHTTPD.Response.Status served;

    Status(fi.iki.elonen.NanoHTTPD.Response.Status served) {
        this.served = served;
    }
}
