/*
 * Stand-in for the weather web service, which can't be had here: a small HTTP server on this
 * machine that answers the current-weather requests of the app's WeatherHttpClient from
 * cities.tsv beside it. Run it from the project's folder with
 * `java stubs/weather/WeatherServer.java [port]` (default 8089, 0 for any free port; it prints
 * its address) and point the app at it with the system property
 * weather.url=http://localhost:PORT/data/2.5/weather.
 *
 * GET ?q=City[,country] finds a city by name, case-insensitive; a country, when given, picks
 * among cities of that name. GET ?lat=..&lon=.. answers the nearest city. An unknown city
 * answers 404 {"cod":"404","message":"city not found"}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer
{
	private static final List<String[]> cities = new ArrayList<>();

	public static void main(String[] args) throws IOException
	{
		Path data = Path.of(System.getProperty("cities", "stubs/weather/cities.tsv"));
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8))
			if (!line.startsWith("#") && !line.isBlank())
				cities.add(line.split("\t"));

		HttpServer server = HttpServer.create(
				new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8089), 0);
		server.createContext("/", WeatherServer::answer);
		server.start();
		System.out.println("weather.url=http://localhost:" + server.getAddress().getPort() + "/data/2.5/weather");
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String[] city = null;
		if (query.containsKey("q")) {
			String[] parts = query.get("q").split(",");
			String country = parts.length > 1 ? parts[1].trim() : "";
			for (String[] c : cities)
				if (c[0].equalsIgnoreCase(parts[0].trim()) && (city == null || c[1].equalsIgnoreCase(country)))
					city = c;
		}
		else if (query.containsKey("lat") && query.containsKey("lon")) {
			double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
			double best = Double.MAX_VALUE;
			for (String[] c : cities) {
				double dLat = Double.parseDouble(c[2]) - lat;
				// Degrees of longitude shrink toward the poles; the wrap at 180 is taken into account.
				double dLon = Math.abs(Double.parseDouble(c[3]) - lon);
				dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
				if (dLat * dLat + dLon * dLon < best) {
					best = dLat * dLat + dLon * dLon;
					city = c;
				}
			}
		}
		if (city == null)
			send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
		else
			send(exchange, 200, String.format(Locale.ROOT,
					"{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],"
							+ "\"main\":{\"temp\":%s,\"temp_min\":%s,\"temp_max\":%s},\"wind\":{\"speed\":%s},"
							+ "\"clouds\":{\"all\":%s},\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},"
							+ "\"name\":\"%s\",\"cod\":200}",
					city[3], city[2], city[4], city[5], city[6], city[7], city[8], city[9], city[10], city[1],
					todayAt(city[11]), todayAt(city[11]) + Math.floorMod(todayAt(city[12]) - todayAt(city[11]), 86400),
					city[0]));
	}

	/** Epoch seconds of a UTC time of today. */
	private static long todayAt(String time)
	{
		return LocalDate.now(ZoneOffset.UTC).atTime(LocalTime.parse(time)).toEpochSecond(ZoneOffset.UTC);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
