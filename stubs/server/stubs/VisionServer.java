/*
 * Stand-in for the Cloud Vision service, which can't be reached from here: a plain HTTP server on
 * loopback that answers POST .../images:annotate with one safe-search annotation. Its likelihoods
 * are VERY_UNLIKELY unless a test sets others with answer().
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public class VisionServer {

    private final HttpServer server;
    private volatile String adult = "VERY_UNLIKELY";
    private volatile String violence = "VERY_UNLIKELY";
    private volatile String medical = "VERY_UNLIKELY";

    public VisionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
                while (body.read() >= 0) {
                    // the image itself is not looked at
                }
            }
            boolean annotate = "POST".equals(exchange.getRequestMethod())
                    && exchange.getRequestURI().getPath().endsWith("/images:annotate");
            byte[] answer = (annotate ? "{\"responses\":[{\"safeSearchAnnotation\":{\"adult\":\"" + adult
                    + "\",\"spoof\":\"VERY_UNLIKELY\",\"medical\":\"" + medical + "\",\"violence\":\"" + violence
                    + "\",\"racy\":\"VERY_UNLIKELY\"}}]}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(annotate ? 200 : 404, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The likelihoods of the next answers. */
    public void answer(String adult, String violence, String medical) {
        this.adult = adult;
        this.violence = violence;
        this.medical = medical;
    }

    /** The root URL to give RestrictionImage.rootUrl. */
    public String rootUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
