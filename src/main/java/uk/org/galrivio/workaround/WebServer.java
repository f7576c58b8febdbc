/*
 * Serves files from the given root through SimpleWebServer, except /status, which it answers
 * itself with a fixed OK body without touching the file system.
 */
package uk.org.galrivio.workaround;

import java.io.File;

import fi.iki.elonen.SimpleWebServer;

/**
 * Serves the library folder to the layouts' web views; /status tells that it is alive
 */
public class WebServer extends SimpleWebServer {

    public WebServer(String host, int port, File root) {
        super(host, port, root, true);
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getUri().equals("/status"))
            return newFixedLengthResponse("OK");
        return super.serve(session);
    }
}
