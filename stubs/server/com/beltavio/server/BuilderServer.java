// Stand-in for the app builder's server, which can't be had here: a small HTTP server on this
// machine that answers every path the app calls, from what it is sent and the data its starter
// gives it (promo texts and users per app id). It logs each request it answers.
package com.beltavio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class BuilderServer {

	public final Map<String, String> promos = new ConcurrentHashMap<>();
	public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	public final Set<String> devices = ConcurrentHashMap.newKeySet();
	public final List<String> emails = new CopyOnWriteArrayList<>();
	public final List<String> tokens = new CopyOnWriteArrayList<>();
	public final Set<String> logins = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public BuilderServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String app = path[path.length - 1];
		String answer = "{}";
		int status = 200;
		switch (path[0]) {
		case "register_device":
			devices.add(form.get("device_id"));
			break;
		case "mailing_list":
			emails.add(form.get("email"));
			break;
		case "promo_popup":
			answer = "{\"message\": " + JSONObject.quote(promos.getOrDefault(app, "")) + "}";
			break;
		case "facebook":
			tokens.add(form.get("token"));
			answer = "{\"user_profile\": {\"id\": " + tokens.size() + ", \"token\": " + JSONObject.quote(form.get("token")) + "}}";
			break;
		case "login":
			String password = users.getOrDefault(app, Map.of()).get(form.get("username"));
			boolean accepted = password != null && password.equals(form.get("password"));
			if (accepted)
				logins.add(app + "/" + form.get("device_id"));
			answer = "{\"success\": " + accepted + "}";
			break;
		case "logout":
			logins.remove(app + "/" + form.get("device_id"));
			break;
		default:
			status = 404;
		}
		System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form + " -> " + status + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
