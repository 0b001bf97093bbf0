// Stands in for the Google Places web service (autocomplete, details, search) that LocaleHelper calls.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Answers {@code GET /maps/api/place/{autocomplete,details,search}/json} from the few places below, in the JSON the
 * app parses: autocomplete matches {@code input} and search matches {@code name} against the start of a word of a
 * place's name or address; details looks a place up by the {@code reference} that autocomplete gave. Nothing
 * matching gives status ZERO_RESULTS. Run: {@code java server.PlacesServer [port]}.
 */
public final class PlacesServer {
    /** Reference, name, address, latitude, longitude. */
    private static final String[][] PLACES = {
            { "p1", "Boston Common", "139 Tremont St, Boston, MA", "42.355", "-71.0656" },
            { "p2", "Fenway Park", "4 Jersey St, Boston, MA", "42.3467", "-71.0972" },
            { "p3", "Harvard Square", "Massachusetts Ave, Cambridge, MA", "42.3733", "-71.1189" },
            { "p4", "Central Park", "New York, NY", "40.7829", "-73.9654" },
            { "p5", "Golden Gate Park", "San Francisco, CA", "37.7694", "-122.4862" },
    };

    private final HttpServer server;

    public PlacesServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/maps/api/place/", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(final HttpExchange exchange) throws IOException {
        final Map<String, String> query = new HashMap<>();
        for (final String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            final int split = pair.indexOf('=');
            if (split > 0) {
                query.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        final String service = exchange.getRequestURI().getPath().substring("/maps/api/place/".length()).replace("/json", "");
        // Only input, name and reference are read; the key and other parameters that Google's
        // service uses are ignored, so a request without a key still gets results here.
        final String text = "details".equals(service) ? null : query.get("autocomplete".equals(service) ? "input" : "name");
        final StringBuilder found = new StringBuilder();
        for (final String[] place : PLACES) {
            if (null == text ? place[0].equals(query.get("reference")) : matches(place, text)) {
                // Predictions and results here carry only these fields, fewer than Google's
                // service returns (it adds, among others, types).
                found.append(found.length() > 0 ? "," : "").append("autocomplete".equals(service)
                        ? String.format("{\"description\":\"%s, %s\",\"reference\":\"%s\"}", place[1], place[2], place[0])
                        : String.format("{\"name\":\"%s\",\"%s\":\"%s\",\"geometry\":{\"location\":{\"lat\":%s,\"lng\":%s}}}",
                                place[1], "details".equals(service) ? "formatted_address" : "vicinity", place[2], place[3], place[4]));
            }
        }
        final String status = found.length() > 0 ? "OK" : "ZERO_RESULTS";
        final String body = "autocomplete".equals(service) ? "{\"status\":\"" + status + "\",\"predictions\":[" + found + "]}"
                : "details".equals(service) ? "{\"status\":\"" + status + "\",\"html_attributions\":[]" + (found.length() > 0 ? ",\"result\":" + found : "") + "}"
                : "search".equals(service) ? "{\"status\":\"" + status + "\",\"html_attributions\":[],\"results\":[" + found + "]}" : null;
        final byte[] bytes = null == body ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(null == body ? 404 : 200, null == body ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean matches(final String[] place, final String text) {
        final String wanted = text.trim().toLowerCase(Locale.US);
        final String words = " " + (place[1] + " " + place[2]).toLowerCase(Locale.US).replace(",", " ");
        return !wanted.isEmpty() && words.contains(" " + wanted);
    }

    public static void main(final String[] args) throws IOException {
        final PlacesServer server = new PlacesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8918);
        System.out.println("Places server on port " + server.getPort());
    }
}
