/*
 * STAND-IN: the channel's backend server can't be had here. This is a small working replacement
 * of it, an HTTP server on 127.0.0.1 that answers every request the app makes from the data set in
 * stubs/backend-data.json, by the request's parameters. It keeps the statistics and the uploads it
 * receives, so that a run can read them back.
 */
package it.valvomex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
	private static final String[] PROGRAM_FIELDS = { "id", "titolo", "sottotitolo", "id_video2", "videosource",
			"topic", "fileFoto", "anteprima", "fonte", "priorita" };

	private final HttpServer server;
	private final JsonObject data;
	private final File folder;
	/** Each statistics POST received, its form fields in order. */
	public final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<>());
	/** Each upload received, by the name it was sent under. */
	public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

	/** Starts the server on a free port of 127.0.0.1, serving the data set in folder. */
	public BackendStub(File folder) throws IOException {
		this.folder = folder;
		try (Reader r = Files.newBufferedReader(new File(folder, "backend-data.json").toPath())) {
			data = new Gson().fromJson(r, JsonObject.class);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			if (path.equals("/services.php"))
				services(ex, q, base);
			else if (path.equals("/https_check.php"))
				reply(ex, 200, "text/plain", "ok");
			else if (path.equals("/link_flusso.php"))
				liveLink(ex, q, base);
			else if (path.equals("/statistics.php") && ex.getRequestMethod().equals("POST")) {
				statistics.add(parseForm(new String(body, StandardCharsets.ISO_8859_1)));
				reply(ex, 200, "text/plain", "ok");
			} else if (path.equals("/upload.php") && ex.getRequestMethod().equals("POST") && q.containsKey("name")) {
				uploads.put(q.get("name"), body);
				reply(ex, 200, "text/plain", "ok");
			} else if (path.startsWith("/images/") && isProgramImage(path.substring(8)))
				reply(ex, 200, "image/png", Files.readAllBytes(new File(folder, "images/placeholder.png").toPath()));
			else
				reply(ex, 404, "text/plain", "not found");
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void services(HttpExchange ex, Map<String, String> q, String base) throws IOException {
		String method = q.getOrDefault("method", "");
		if (method.equals("jsonMapper.getCategories")) {
			JsonObject answer = new JsonObject();
			answer.add("content", data.getAsJsonArray("categories"));
			reply(ex, 200, "application/json", answer.toString());
		} else if (method.equals("jsonMapper.getTvPrograms") && q.containsKey("category")) {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement p : data.getAsJsonArray("programs"))
				if (p.getAsJsonObject().get("category").getAsString().equals(q.get("category")))
					rows.add(p.getAsJsonObject());
			if (rows.isEmpty())
				reply(ex, 404, "text/plain", "no such category");
			else
				reply(ex, 200, "application/json", table("tvPrograms", PROGRAM_FIELDS, rows).toString());
		} else if (method.equals("jsonMapper.getVideos") && q.containsKey("program") && q.containsKey("fromDate")) {
			LocalDate from = LocalDate.parse(q.get("fromDate"));
			List<JsonObject> rows = new ArrayList<>();
			for (JsonElement v : data.getAsJsonArray("videos")) {
				JsonObject video = v.getAsJsonObject();
				LocalDate date = LocalDate.now().minusDays(video.get("daysAgo").getAsLong());
				if (video.get("program").getAsString().equals(q.get("program")) && !date.isBefore(from)) {
					JsonObject row = new JsonObject();
					row.addProperty("titolo", video.get("titolo").getAsString());
					row.addProperty("data", date.toString());
					row.addProperty("url", base + "/video/" + video.get("file").getAsString());
					rows.add(row);
				}
			}
			reply(ex, 200, "application/json", table("videos", new String[] { "titolo", "data", "url" }, rows).toString());
		} else if (method.equals("jsonMapper.getTvSchedule") && data.getAsJsonObject("schedule").has(q.get("channel"))) {
			JsonArray days = data.getAsJsonObject("schedule").getAsJsonArray(q.get("channel"));
			int day = Integer.parseInt(q.getOrDefault("day", "0"));
			List<JsonObject> rows = new ArrayList<>();
			if (day >= 0 && day < days.size())
				for (JsonElement e : days.get(day).getAsJsonArray())
					rows.add(e.getAsJsonObject());
			reply(ex, 200, "application/json", table("tvSchedule", new String[] { "titolo", "descrizione", "ora" }, rows).toString());
		} else
			reply(ex, 404, "text/plain", "unknown method");
	}

	/** The stream for the device: the first whose minimum API level the device reaches. */
	private void liveLink(HttpExchange ex, Map<String, String> q, String base) throws IOException {
		int api = Integer.parseInt(q.get("api_level"));
		for (JsonElement s : data.getAsJsonArray("live")) {
			JsonObject stream = s.getAsJsonObject();
			if (api >= stream.get("minApi").getAsInt()) {
				String link = base + stream.get("path").getAsString() + "?device=" + q.get("model").replace(' ', '+');
				reply(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Data>"
						+ "<SimpleData datakey=\"use_plugin\">" + stream.get("usePlugin").getAsBoolean() + "</SimpleData>"
						+ "<SimpleData datakey=\"link_flusso\">" + link.replace("&", "&amp;") + "</SimpleData></Data>");
				return;
			}
		}
		reply(ex, 404, "text/plain", "no stream for this device");
	}

	private boolean isProgramImage(String name) {
		for (JsonElement p : data.getAsJsonArray("programs"))
			if (p.getAsJsonObject().get("fileFoto").getAsString().equals(name))
				return true;
		return false;
	}

	/** A table as TDDataParser reads JSON: datakey, header (name, typeInList) and content rows. */
	private JsonObject table(String datakey, String[] fields, List<JsonObject> rows) {
		JsonObject t = new JsonObject();
		t.addProperty("datakey", datakey);
		JsonArray header = new JsonArray();
		for (String f : fields) {
			JsonObject h = new JsonObject();
			h.addProperty("name", f);
			if (f.equals("titolo") && datakey.equals("tvPrograms"))
				h.addProperty("typeInList", "titleField");
			if (f.equals("fileFoto"))
				h.addProperty("typeInList", "imageField");
			header.add(h);
		}
		t.add("header", header);
		JsonArray content = new JsonArray();
		for (JsonObject row : rows) {
			JsonArray cells = new JsonArray();
			for (String f : fields)
				cells.add(new JsonPrimitive(row.has(f) ? row.get(f).getAsString() : ""));
			content.add(cells);
		}
		t.add("content", content);
		return t;
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> map = new LinkedHashMap<>();
		if (form == null || form.isEmpty())
			return map;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
