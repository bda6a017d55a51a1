/*
 * Serves one byte array over HTTP on the loopback interface at a free port, and points the app's
 * model base address at it through a system property. A data request honours the numeric start of
 * a Range header with a 206 partial reply, and every Range header is recorded for the tests. The
 * server can be told to ignore Range. A second path answers with a relative redirect to the data
 * path, and close stops the server and clears the property.
 */
package com.torvinor.jhgvoice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A model server on this machine: /files/ serves the data with Range, /moved/ redirects there. */
final class ModelServer implements AutoCloseable {
    private final HttpServer http;
    private final byte[] data;
    /** The Range header of each request for the data, "" where it had none. */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    volatile boolean ignoreRange;

    ModelServer(byte[] data) throws IOException {
        this.data = data;
        // Port 0 lets the system pick a free port, which pointAt reads back.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/files/", this::serve);
        http.createContext("/moved/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/moved/".length());
            // The relative Location, resolved against /moved/name, lands on /files/name.
            ex.getResponseHeaders().set("Location", "../files/" + name);
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        http.start();
        pointAt("files");
    }

    /** Points the app's model address at one of the two folders. */
    void pointAt(String folder) {
        System.setProperty("jhgvoice.model.base", "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + http.getAddress().getPort() + "/" + folder + "/");
    }

    private void serve(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(range == null ? "" : range);
        // Keeping only the digits turns bytes=100000- into offset 100000. When there is no header
        // or ignoreRange is set, the body starts at 0.
        int from = range == null || ignoreRange ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        // A resumed request gets 206 with the remaining bytes, any other gets 200 with all of
        // them. The length passed is the exact body size.
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    @Override public void close() {
        http.stop(0);
        // Clearing the property after stopping keeps a later test from reaching a closed port.
        System.clearProperty("jhgvoice.model.base");
    }
}
