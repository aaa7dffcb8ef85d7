/*
 * Stand-in for Aliyun OSS, for local runs and tests only. It answers, path-style (/{bucket}/{key}), the requests
 * that aliyun-sdk-oss sends for OssApiClient's calls: get and set a bucket's ACL, create a bucket, and put, get
 * and delete objects. Buckets, their ACL and objects are kept in memory. It checks no signatures.
 * Start: java stubs/OssStub.java 9000
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

public class OssStub {
    private static final byte[] NONE = new byte[0];
    private final Map<String, String> acls = new HashMap<>();
    private final Map<String, Map<String, byte[]>> buckets = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("OSS stand-in on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new OssStub()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        // Only a query of exactly acl marks a subresource; other queries, such as a multipart part
        // number, fall through to plain bucket or object handling, unlike OSS.
        String request = exchange.getRequestMethod() + (key.isEmpty() ? " bucket" : " object")
                + ("acl".equals(exchange.getRequestURI().getQuery()) ? "?acl" : "");
        Map<String, byte[]> objects = buckets.get(bucket);
        if (request.equals("PUT bucket")) {
            buckets.putIfAbsent(bucket, new HashMap<>());
            String acl = exchange.getRequestHeaders().getFirst("x-oss-acl");
            acls.putIfAbsent(bucket, acl == null ? "private" : acl);
            send(exchange, 200, NONE);
        } else if (objects == null) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
        } else if (request.equals("PUT bucket?acl")) {
            acls.put(bucket, exchange.getRequestHeaders().getFirst("x-oss-acl"));
            send(exchange, 200, NONE);
        } else if (request.equals("GET bucket?acl")) {
            send(exchange, 200, ("<AccessControlPolicy><Owner><ID>" + bucket + "</ID><DisplayName>" + bucket
                    + "</DisplayName></Owner><AccessControlList><Grant>" + acls.get(bucket)
                    + "</Grant></AccessControlList></AccessControlPolicy>").getBytes(StandardCharsets.UTF_8));
        } else if (request.equals("PUT object")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            objects.put(key, body);
            exchange.getResponseHeaders().add("ETag", etag(body));
            send(exchange, 200, NONE);
        } else if (request.equals("GET object") && objects.containsKey(key)) {
            byte[] body = objects.get(key);
            exchange.getResponseHeaders().add("ETag", etag(body));
            // Objects always come back as application/octet-stream, without the headers sent at
            // upload, unlike OSS, which returns the stored Content-Type and metadata.
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            send(exchange, 200, body);
        } else if (request.equals("GET object")) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
        } else if (request.equals("DELETE object")) {
            objects.remove(key);
            send(exchange, 204, NONE);
        } else {
            // Other calls, such as listing objects or deleting a bucket, get this error here,
            // though OSS serves them.
            error(exchange, 405, "MethodNotAllowed", "The stand-in does not answer " + request + ".");
        }
    }

    private static String etag(byte[] body) {
        try {
            return '"' + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(body)) + '"';
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        send(exchange, status, ("<Error><Code>" + code + "</Code><Message>" + message + "</Message><RequestId>"
                + UUID.randomUUID() + "</RequestId><HostId>localhost</HostId></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
