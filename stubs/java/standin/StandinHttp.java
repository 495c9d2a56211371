/*
 * Stand-in plumbing shared by PlacesServer and FusionTablesServer (the stand-ins for the Google
 * Places web API and the Fusion Tables API): a minimal HTTP/1.1 server on 127.0.0.1, one request
 * per connection. It is hand-rolled on a ServerSocket because the JDK's com.sun.net.httpserver
 * answers 400 to a request line holding a raw '|', and the app sends "types=a|b" unencoded.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

/**
 * The constructor binds to loopback and runs acceptLoop on a daemon pool thread, which hands each
 * accepted socket to serve on another pool thread. serve reads the request line and headers, takes
 * a Content-Length or chunked body, and merges the query parameters with any form body, with body
 * values winning on equal keys. It then calls the handler, turning an IllegalArgumentException
 * into 400 and any other exception into 500, and writes the reply before closing the socket. stop
 * closes the server socket, which ends acceptLoop, and shuts the pool down.
 */
public class StandinHttp {

    /** A parsed request: method, decoded path, and decoded query (plus form-body) parameters. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> params;
        Request(String method, String path, Map<String, String> params) {
            this.method = method; this.path = path; this.params = params;
        }
        public String param(String name) { return params.get(name); }
    }

    public static final class Reply {
        final int status; final String type; final byte[] body;
        public Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        public static Reply json(int status, String json) {
            return new Reply(status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler { Reply handle(Request request) throws Exception; }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-http"); t.setDaemon(true); return t;
    });
    private final Handler handler;

    public StandinHttp(int port, Handler handler) throws IOException {
        this.handler = handler;
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        pool.execute(this::acceptLoop);
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        try { socket.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException | RejectedExecutionException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            c.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            if (line.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                int i = h.indexOf(':');
                if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) body = readChunks(in);
            Reply reply;
            try {
                String target = line[1];
                int q = target.indexOf('?');
                Map<String, String> params = new LinkedHashMap<>();
                if (q >= 0) parseForm(target.substring(q + 1), params);
                if (headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded"))
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                String path = URLDecoder.decode(q >= 0 ? target.substring(0, q) : target, "UTF-8");
                reply = handler.handle(new Request(line[0], path, params));
            } catch (IllegalArgumentException e) {   // malformed %-escape
                reply = Reply.json(400, "{\"error\":\"bad request\"}");
            } catch (Exception e) {
                reply = Reply.json(500, "{\"error\":\"" + e.toString().replace("\"", "'") + "\"}");
            }
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + " " + reason(reply.status) + "\r\n"
                    + "Content-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(line[0])) out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
            // A broken or malformed connection is dropped.
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            default: return status < 400 ? "OK" : "Error";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) if (b != '\r') sb.append((char) b);
        return sb.toString();
    }

    private static byte[] readChunks(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in))
            out.write(in.readNBytes(n));
        while (!readLine(in).isEmpty()) { }                       // trailers
        return out.toByteArray();
    }

    static void parseForm(String form, Map<String, String> into) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = e < 0 ? pair : pair.substring(0, e), v = e < 0 ? "" : pair.substring(e + 1);
            // '|' and other raw characters pass through; %XX and '+' are decoded.
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }
}
