/*
 * Stand-in for the Google Calendar events endpoint that GoogleCalendarUtil reads public holidays
 * from, which can't be reached here. It listens on 127.0.0.1 and answers
 * GET /calendar/v3/calendars/<lang>.<country>#holiday@group.v.calendar.google.com/events
 * from a few fixed-date holidays per country, expanded over the years of [timeMin, timeMax).
 *
 * Run: java stubs/calendar/calendarstub/HolidayCalendarServer.java [port]
 */
package calendarstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HolidayCalendarServer {
	public static final String PATH = "/calendar/v3/calendars/";

	/** country part of the calendar id: month, day, name of each holiday */
	private static final Map<String, Object[][]> CALENDARS = new HashMap<>();

	static {
		CALENDARS.put("usa", new Object[][] {
				{1, 1, "New Year's Day"}, {6, 19, "Juneteenth"}, {7, 4, "Independence Day"},
				{11, 11, "Veterans Day"}, {12, 25, "Christmas Day"}});
		CALENDARS.put("japanese", new Object[][] {
				{1, 1, "New Year's Day"}, {2, 11, "National Foundation Day"}, {4, 29, "Showa Day"},
				{5, 3, "Constitution Memorial Day"}, {5, 5, "Children's Day"}, {11, 3, "Culture Day"}});
		CALENDARS.put("china", new Object[][] {
				{1, 1, "New Year's Day"}, {5, 1, "Labour Day"}, {10, 1, "National Day"},
				{10, 2, "National Day Holiday"}, {10, 3, "National Day Holiday"}});
		CALENDARS.put("taiwan", new Object[][] {
				{1, 1, "Founding Day"}, {2, 28, "Peace Memorial Day"}, {4, 4, "Children's Day"},
				{10, 10, "National Day"}});
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("holiday calendar stand-in: http://127.0.0.1:"
				+ server.getAddress().getPort() + PATH);
	}

	/** Starts the server on 127.0.0.1; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, HolidayCalendarServer::handle);
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String calendarId = path.substring(PATH.length());
			int dot = calendarId.indexOf('.');
			int hash = calendarId.indexOf('#');
			Object[][] holidays = dot >= 0 && hash > dot && calendarId.endsWith("/events")
					? CALENDARS.get(calendarId.substring(dot + 1, hash)) : null;
			String key = query.get("key");
			if (key == null || key.isEmpty()) {
				send(exchange, 400, error(400, "Missing API key"));
			} else if (holidays == null) {
				send(exchange, 404, error(404, "Not Found"));
			} else {
				send(exchange, 200, events(calendarId.substring(dot + 1, hash), holidays, query));
			}
		} catch (RuntimeException e) {
			send(exchange, 400, error(400, "Bad Request"));
		}
	}

	private static String events(String country, Object[][] holidays, Map<String, String> query) {
		// Both bounds are required here, and a missing one ends as a 400 Bad Request. Only their
		// date part is used. The Google Calendar API treats timeMin and timeMax as optional RFC
		// 3339 timestamps and honours the time of day.
		String timeMin = query.get("timeMin").substring(0, 10);
		String timeMax = query.get("timeMax").substring(0, 10);
		// Results past maxResults are simply dropped, and pageToken is ignored. The real API
		// instead returns a nextPageToken for the rest.
		int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 250;
		List<String> items = new ArrayList<>();
		for (int year = Integer.parseInt(timeMin.substring(0, 4));
				year <= Integer.parseInt(timeMax.substring(0, 4)); year++) {
			for (Object[] holiday : holidays) {
				String date = String.format("%04d-%02d-%02d", year, holiday[0], holiday[1]);
				if (date.compareTo(timeMin) >= 0 && date.compareTo(timeMax) < 0) {
					items.add(date + "{\"id\":\"" + country + date.replace("-", "")
							+ "\",\"start\":{\"date\":\"" + date + "\"},\"summary\":" + quote((String) holiday[2]) + "}");
				}
			}
		}
		// Items are always sorted by date, whatever orderBy or singleEvents the request carries.
		// The real API only guarantees this ordering when orderBy asks for it.
		items.sort(null);
		StringBuilder json = new StringBuilder("{\"items\":[");
		for (int i = 0; i < items.size() && i < maxResults; i++) {
			json.append(i > 0 ? "," : "").append(items.get(i).substring(10));
		}
		return json.append("]}").toString();
	}

	private static String error(int code, String message) {
		return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(message) + "}}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
