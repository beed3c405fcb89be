package com.cymevia.testing;

import com.android.okhttp.HttpHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The test's own HTTP server on 127.0.0.1: each path answers through a function of the exchange,
 * and every exchange is kept.
 */
public class TestServer implements AutoCloseable {

    /** What a path answers: a status, a body and optional extra headers (name, value, ...). */
    public static class Answer {
        final int code;
        final String body;
        final String[] headers;

        public Answer(int code, String body, String... headers) {
            this.code = code;
            this.body = body;
            this.headers = headers;
        }
    }

    /**
     * Handlers run on the server's own thread while tests read this list.
     */
    public final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestServer() throws IOException {
        installAndroidHttp();
        // Port 0 takes a free port, and url() reads which one was given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /**
     * Connections to http URLs go through Android's own HttpURLConnection, as on a device, not the
     * JDK's (which, unlike Android's, refuses a GET in chunked streaming mode).
     */
    private static synchronized void installAndroidHttp() {
        try {
            // Only http is rerouted. Returning null leaves other protocols, such as https, to the
            // JDK's handlers.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new HttpHandler() : null);
        } catch (Error alreadyInstalled) {
            // one factory a JVM: installed by an earlier test
        }
    }

    public TestServer on(String path, Function<HttpExchange, Answer> handler) {
        server.createContext(path, exchange -> {
            // Kept before the handler runs, so a request is recorded even if its handler throws.
            requests.add(exchange);
            Answer answer = handler.apply(exchange);
            // Headers come in pairs, so a last name without a value is dropped.
            for (int i = 0; i + 1 < answer.headers.length; i += 2) {
                exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
            }
            byte[] body = answer.body.getBytes(StandardCharsets.UTF_8);
            // In this API a length of -1 means no body, while 0 would mean chunked encoding. A 204
            // or an empty body therefore takes -1.
            exchange.sendResponseHeaders(answer.code, answer.code == 204 || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public TestServer on(String path, int code, String body) {
        return on(path, exchange -> new Answer(code, body));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
