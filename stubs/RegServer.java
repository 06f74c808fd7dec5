/*
 * Stand-in for the registration server at R.string.reg_add: java stubs/RegServer.java
 * Checks the POSTed deviceid (nine Base64 fields joined by "|", the last the MD5 hex of all before
 * it) and prints the decoded fields: 200 for a good payload, 400 for a wrong field count or checksum.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

public class RegServer {
    static final String[] NAMES = {"regid", "options", "email", "version", "device id", "device name", "os", "language"};

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/register", RegServer::register);
        server.start();
        System.out.println("registration stand-in on http://localhost:18080/register");
    }

    static void register(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = URLDecoder.decode(form.replaceFirst("^deviceid=", ""), StandardCharsets.UTF_8);
        String[] fields = data.split("\\|", -1);
        String answer;
        int status = 400;
        if (fields.length != 9) {
            answer = "expected 9 fields, got " + fields.length;
        } else if (!md5(data.substring(0, data.lastIndexOf('|') + 1)).equals(decode(fields[8]))) {
            answer = "checksum mismatch";
        } else {
            StringBuilder out = new StringBuilder("registered");
            for (int i = 0; i < NAMES.length; i++) {
                out.append("\n  ").append(NAMES[i]).append(": ").append(decode(fields[i]));
            }
            answer = out.toString();
            status = 200;
        }
        System.out.println(status + " " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static String decode(String field) {
        return new String(Base64.getMimeDecoder().decode(field), StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
