package com.minobex.blepenlib.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the pen maker's firmware update server: a small working replacement on the JDK's HTTP server,
 * serving on 127.0.0.1 the calls the library makes. Firmware files are plain files in a folder, named
 * PENTYPE_CHANNEL_VERSION.bin (e.g. TD-602_Official_1.7.0.bin).
 * GET /Main/Down and /Main/TestDown (pentype, prrv, version, hversion): JSON with the newest firmware for that
 * pentype and channel when it is newer than version; GET /Firmware/NAME: the file; POST /Main/Logs: the update log.
 * Run alone: java stubs/com/minobex/blepenlib/stubs/UpdateServer.java PORT FOLDER
 */
public class UpdateServer {

    /** the form fields of each update log received */
    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final File folder;

    public UpdateServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Main/Down", this::check);
        server.createContext("/Main/TestDown", this::check);
        server.createContext("/Firmware/", this::download);
        server.createContext("/Main/Logs", this::log);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = fields(exchange.getRequestURI().getRawQuery());
        String prefix = query.get("pentype") + "_" + query.get("prrv") + "_";
        File newest = null;
        String newestVersion = query.get("version");
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith(prefix) && name.endsWith(".bin")) {
                String version = name.substring(prefix.length(), name.length() - 4);
                if (compareVersions(version, newestVersion) > 0) {
                    newest = file;
                    newestVersion = version;
                }
            }
        }
        String json = newest == null ? "{\"State\":\"0\",\"NewFir\":\"1\"}"
                : "{\"State\":\"0\",\"NewFir\":\"0\",\"Data\":{\"Site\":\"" + url() + "/Firmware/" + newest.getName()
                + "\",\"Size\":" + newest.length() + ",\"Version\":\"" + newestVersion + "\"}}";
        answer(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private void download(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/Firmware/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            answer(exchange, 404, new byte[0]);
        } else {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private void log(HttpExchange exchange) throws IOException {
        Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        logs.add(form);
        System.out.println("UpdateServer log: " + form);
        answer(exchange, 200, "{\"State\":\"0\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> fields(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]).getAbsoluteFile());
        System.out.println("UpdateServer on " + server.url() + ", firmware from " + args[1]);
    }
}
