// Stand-in for the SDK server, the game maker's server, which is not rebuilt here: it listens on a
// localhost port that its caller picks, keeps and prints each body it receives, and answers 200.
package com.belvaren.sdk.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class SdkServerStandIn {

    public final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public SdkServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("SDK server stand-in received: " + body);
            byte[] answer = "received".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            bodies.add(body);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
