// Stands in for the maker's support server and crash-report server (ServiceEndpoints' support and crash addresses).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Accepts the form-encoded POSTs of SupportSubmitService ({@code /locale/support}) and ExceptionService
 * ({@code /locale/crash}), keeps each as a new file {@code support-*.txt} or {@code crash-*.txt} (one
 * "field: value" line per form field) and answers 200. Run: {@code java server.SupportServer [port] [directory]}.
 */
public final class SupportServer {
    private final HttpServer server;
    private final File directory;

    public SupportServer(final int port, final File directory) throws IOException {
        this.directory = directory;
        directory.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/locale/support", exchange -> keep("support", exchange));
        server.createContext("/locale/crash", exchange -> keep("crash", exchange));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void keep(final String kind, final HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            final StringBuilder record = new StringBuilder();
            for (final String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                final int split = pair.indexOf('=');
                record.append(URLDecoder.decode(pair.substring(0, Math.max(split, 0)), StandardCharsets.UTF_8)).append(": ")
                        .append(URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8)).append('\n');
            }
            // Written aside, then moved in, so a reader never sees a half-written record.
            final java.nio.file.Path part = Files.write(Files.createTempFile(directory.toPath(), "part-", ".tmp"), record.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(part, part.resolveSibling(part.getFileName().toString().replace("part-", kind + "-").replace(".tmp", ".txt")), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(final String[] args) throws IOException {
        final SupportServer server = new SupportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8917,
                new File(args.length > 1 ? args[1] : "support-server"));
        System.out.println("Support server on port " + server.getPort() + ", keeping messages in " + server.directory.getAbsolutePath());
    }
}
