/*
 * Runs an in-process HTTP server on a free loopback port that records each request body as UTF-8
 * text and replies with the current status and no body, so tests can read bodies and change status
 * from their own thread.
 */
package com.dorbefen.locationmanager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 that keeps the bodies POSTed to it and answers with the given status.
 */
public class LocalServer implements AutoCloseable {
    public final List<String> bodies = new CopyOnWriteArrayList<String>();
    public volatile int status = 200;
    private final HttpServer server;

    public LocalServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
