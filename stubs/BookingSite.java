// A stand-in for the booking site, not the real one: it answers the two POSTs of
// SpaCrawler.crawl() on loopback, computed from a schedule file with one slot a line,
// "2022-05-02 10:00 3" (date, time, open spots). Run: java stubs/BookingSite.java SCHEDULE PORT

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class BookingSite {

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]), Integer.parseInt(args[1]));
		System.out.println("booking site on port " + args[1]);
	}

	public static HttpServer start(Path schedule, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// the times request carries no party size: the site keeps the one of the calendar request
		int[] qty = { 1 };
		server.createContext("/schedule.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] pair = field.split("=", 2);
				form.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
						pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
			}
			boolean calendar = exchange.getRequestURI().getQuery().contains("action=showCalendar");
			if (calendar)
				qty[0] = Integer.parseInt(form.get("options[qty]"));

			StringBuilder page = new StringBuilder();
			String lastDate = "";
			List<String> slots = Files.readAllLines(schedule);
			slots.sort(null);
			for (String line : slots) {
				String[] slot = line.trim().split("\\s+");
				if (slot.length < 3 || Integer.parseInt(slot[2]) < qty[0])
					continue;
				if (calendar && slot[0].startsWith(form.get("month").substring(0, 8)) && !slot[0].equals(lastDate))
					page.append("<td class='scheduleday  activeday' day='" + slot[0] + "'>" + slot[0] + "</td>\n");
				else if (!calendar && slot[0].equals(form.get("date")))
					page.append("<input type='radio' data-readable-date=\"" + slot[0] + "\" value=\"" + slot[0] + " "
							+ slot[1] + "\">" + slot[1] + "<br />\n");
				lastDate = slot[0];
			}
			byte[] body = page.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
