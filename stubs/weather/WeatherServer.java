/*
 * Stand-in for the weather service the apps call (the YQL weather feed, which no longer exists).
 * It reads the coordinates out of the query text, picks the nearest place in places.csv and answers
 * with that place's weather in the feed's JSON shape; a query with no coordinates gets no results.
 * Run from the repo's root: java stubs/weather/WeatherServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {

    private static final Pattern COORDINATES = Pattern.compile("text=\"\\((-?[\\d.]+),(-?[\\d.]+)\\)\"");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    private final List<String[]> places = new ArrayList<>();
    private final HttpServer server;

    public WeatherServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/public/yql", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new WeatherServer(Integer.parseInt(args[0]), Path.of("stubs/weather/places.csv"));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        Matcher coordinates = COORDINATES.matcher(query == null ? "" : query);
        String body = coordinates.find()
                ? feed(nearest(Double.parseDouble(coordinates.group(1)), Double.parseDouble(coordinates.group(2))))
                : "{\"query\":{\"count\":0,\"results\":null}}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] nearest(double lat, double lng) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] place : places) {
            double dLat = Double.parseDouble(place[1]) - lat;
            double dLng = (Double.parseDouble(place[2]) - lng) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static String feed(String[] place) {
        StringBuilder forecast = new StringBuilder();
        LocalDate day = LocalDate.now();
        for (int i = 11; i < place.length; i++, day = day.plusDays(1)) {
            String[] f = place[i].split("/");
            forecast.append(i > 11 ? "," : "").append(String.format(
                    "{\"date\":\"%s\",\"code\":\"%s\",\"low\":\"%s\",\"high\":\"%s\"}", DATE.format(day), f[0], f[1], f[2]));
        }
        return String.format("{\"query\":{\"count\":1,\"results\":{\"channel\":{"
                        + "\"location\":{\"city\":\"%s\"},"
                        + "\"item\":{\"condition\":{\"temp\":\"%s\",\"code\":\"%s\"},\"forecast\":[%s]},"
                        + "\"astronomy\":{\"sunrise\":\"%s\",\"sunset\":\"%s\"},"
                        + "\"atmosphere\":{\"humidity\":\"%s\",\"pressure\":\"%s\"},"
                        + "\"wind\":{\"direction\":\"%s\",\"speed\":\"%s\"},"
                        + "\"units\":{\"speed\":\"mph\",\"pressure\":\"in\"}}}}}",
                place[0], place[3], place[4], forecast, place[9], place[10], place[5], place[6], place[7], place[8]);
    }
}
