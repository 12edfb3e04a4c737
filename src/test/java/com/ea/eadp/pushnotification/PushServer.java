/*
 * Runs a real HTTP server on a free loopback port. Its one handler queues the method, path,
 * Authorization, Content-Type and body of each request, then replies with a fixed JSON body and
 * the current status. The same object is the IPushListener: it turns each callback into a string
 * in a second queue. Tests pass url() to the client, take requests and answers in arrival order
 * with blocking polls, and call close in teardown.
 */
package com.ea.eadp.pushnotification;

import com.ea.eadp.pushnotification.listeners.IPushListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A push backend on 127.0.0.1 that records each request, and a listener that records each answer. */
public final class PushServer implements IPushListener, AutoCloseable {
    /** One request as the backend saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String authorization;
        public final String contentType;
        public final String body;

        Request(String method, String path, String authorization, String contentType, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    /**
     * Blocking queues, because the server thread adds to them while the test thread polls.
     */
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Volatile, because the test thread writes it and the server thread reads it on each request.
     * A change such as 503 applies from the next request on.
     */
    public volatile int status = 200;

    public PushServer() throws Exception {
        // Port 0 lets the OS choose a free port, which url() reads back. A backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("Content-Type"), body));
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // Gives the exact reply length, so the reply is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Request nextRequest() throws InterruptedException {
        // Waits up to 10 seconds, then fails the test instead of returning null.
        Request request = requests.poll(10, TimeUnit.SECONDS);
        if (request == null) {
            throw new AssertionError("no request reached the push backend");
        }
        return request;
    }

    public boolean hasNoRequestWithin(long millis) throws InterruptedException {
        // Takes a request if one arrives, so use it only to check that none came. True means
        // nothing arrived within millis.
        return requests.poll(millis, TimeUnit.MILLISECONDS) == null;
    }

    public String nextAnswer() throws InterruptedException {
        String answer = answers.poll(10, TimeUnit.SECONDS);
        if (answer == null) {
            throw new AssertionError("the listener heard nothing");
        }
        return answer;
    }

    @Override
    public void onRegistrationSuccess(int code, String body) {
        // Answers read like "registered 201 {"ok":true}": a word for the callback, then the code
        // and the body or message.
        answers.add("registered " + code + " " + body);
    }

    @Override
    public void onTrackingSuccess(int code, String body) {
        answers.add("tracked " + code + " " + body);
    }

    @Override
    public void onGetInAppSuccess(int code, String body) {
        answers.add("inapp " + code + " " + body);
    }

    @Override
    public void onConnectionError(int code, String message) {
        answers.add("error " + code + " " + message);
    }

    @Override
    public void close() {
        // Zero means the server stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
