package com.brimeria.student.peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The object-storage server the upload talks to, on 127.0.0.1: it holds the buckets it is given
 * and stores each uploaded object (PUT /bucket/key, the path style the SDK uses for an IP endpoint)
 * under its bucket and key, answering with the ETag (MD5) of the stored bytes and a request id, or
 * with an error document for a bucket it does not hold.
 */
public class OssServer {
    private final HttpServer server;
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();

    public OssServer(String... bucketNames) throws IOException {
        for (String bucket : bucketNames) buckets.put(bucket, new ConcurrentHashMap<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public byte[] object(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No request signature is checked; OSS refuses unsigned requests to a private bucket with 403.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, byte[]> objects = buckets.get(path[0]);
        if (objects == null) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.", requestId, path[0]);
        } else if (!exchange.getRequestMethod().equals("PUT") || path.length < 2 || path[1].isEmpty()) {
            error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId, path[0]);
        } else {
            objects.put(path[1], body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String requestId, String bucket)
            throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n  <BucketName>" + bucket
                + "</BucketName>\n</Error>\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
