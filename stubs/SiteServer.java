/*
 * Stand-in for the lecture site's server pages that the app calls, /lecture.asp and /question.asp
 * (the real site can't be had here). It answers a POSTed form from a data file, one tag a line,
 * as WizSafeParser reads it. Start: java stubs/SiteServer.java PORT [DATAFILE] (default stubs/site.txt);
 * the app reaches it through http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiteServer {

	public static HttpServer start(int port, String dataFile) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String path = exchange.getRequestURI().getPath();
			String answer = path.equals("/lecture.asp") ? lecture(rows, form)
					: path.equals("/question.asp") ? question(rows, form) : null;
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	// lecture<TAB>courseID<TAB>lectureID[<TAB>vedioPath]: 0 with the video, 1 without one, 2 where none matches
	static String lecture(List<String[]> rows, Map<String, String> form) {
		for (String[] row : rows)
			if (row[0].equals("lecture") && row[1].equals(form.get("courseID")) && row[2].equals(form.get("lectureID")))
				return row.length > 3 ? "<RESULT_CD>0</RESULT_CD>\n<vedioPath>" + row[3] + "</vedioPath>\n" : "<RESULT_CD>1</RESULT_CD>\n";
		return "<RESULT_CD>2</RESULT_CD>\n";
	}

	// question<TAB>userIDX<TAB>teacherCTG<TAB>number<TAB>QuestionTitle: the first one above checkIDX, else 0
	static String question(List<String[]> rows, Map<String, String> form) {
		String check = form.getOrDefault("checkIDX", "");
		int checkIDX = check.isEmpty() ? 0 : Integer.parseInt(check);
		for (String[] row : rows)
			if (row[0].equals("question") && row[1].equals(form.get("userIDX")) && row[2].equals(form.get("teacherCTG"))
					&& Integer.parseInt(row[3]) > checkIDX)
				return "<RESULT_CD>1</RESULT_CD>\n<checkIDX>" + row[3] + "</checkIDX>\n<QuestionTitle>" + row[4] + "</QuestionTitle>\n";
		return "<RESULT_CD>0</RESULT_CD>\n";
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/site.txt");
		System.out.println("SiteServer on 127.0.0.1:" + args[0]);
	}
}
