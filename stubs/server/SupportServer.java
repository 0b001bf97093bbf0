// Stands in for the maker's support, crash-report and configuration servers (ServiceEndpoints' addresses).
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
 * "field: value" line per form field) and answers 200. GET {@code /locale/configuration.zip} answers the configuration
 * file that ships beside this class, zipped as the app's ConfigurationService downloads it (unsigned: the app keeps
 * only a configuration signed by the certificates it knows). Run:
 * {@code java server.SupportServer [port] [directory] [configuration.xml]}.
 */
public final class SupportServer {
    private final HttpServer server;
    private final File directory;
    private File configuration = new File("stubs/server/configuration.xml");

    public SupportServer(final int port, final File directory) throws IOException {
        this.directory = directory;
        directory.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/locale/support", exchange -> keep("support", exchange));
        server.createContext("/locale/crash", exchange -> keep("crash", exchange));
        server.createContext("/locale/configuration.zip", this::configuration);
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

    private void configuration(final HttpExchange exchange) throws IOException {
        final java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("configuration.xml"));
            out.write(Files.readAllBytes(configuration.toPath()));
        }
        exchange.sendResponseHeaders(200, zip.size());
        exchange.getResponseBody().write(zip.toByteArray());
        exchange.close();
    }

    public static void main(final String[] args) throws IOException {
        final SupportServer server = new SupportServer(args.length > 0 ? Integer.parseInt(args[0]) : 8917,
                new File(args.length > 1 ? args[1] : "support-server"));
        if (args.length > 2) {
            server.configuration = new File(args[2]);
        }
        System.out.println("Support server on port " + server.getPort() + ", keeping messages in " + server.directory.getAbsolutePath());
    }
}
