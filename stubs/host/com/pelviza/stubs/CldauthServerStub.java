package com.pelviza.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the cloud-auth server (JSON-RPC over a websocket), which is outside this project:
 * on 127.0.0.1 it answers client.register with a new uuid, acknowledges every other request with
 * an empty result and records each request it gets.
 */
public class CldauthServerStub extends WebSocketServer {

    public record Received(String method, String params) {
    }

    public final List<Received> received = new CopyOnWriteArrayList<>();
    /** The uuid of the last client.register answer. */
    public volatile String lastUuid;

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    public CldauthServerStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a server on port and returns once it listens. */
    public static CldauthServerStub launch(int port) throws InterruptedException {
        CldauthServerStub server = new CldauthServerStub(port);
        server.start();
        if (!server.started.await(5, TimeUnit.SECONDS) || server.failure != null) {
            throw new IllegalStateException("cannot listen on " + port, server.failure);
        }
        return server;
    }

    /** The first request of that method received within ms, or null. */
    public Received await(String method, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            for (Received r : received) if (r.method().equals(method)) return r;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject request = JsonParser.parseString(message).getAsJsonObject();
        JsonElement id = request.get("id"), method = request.get("method"), params = request.get("params");
        String name = method == null ? "" : method.getAsString();
        received.add(new Received(name, params == null ? null : params.toString()));
        JsonObject result = new JsonObject();
        if (name.equals("client.register")) {
            lastUuid = UUID.randomUUID().toString();
            result.addProperty("uuid", lastUuid);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", id);
        reply.add("result", result);
        conn.send(reply.toString());
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
