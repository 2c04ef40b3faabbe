// Stands in for the game's update server: lists the chapters (<version>.apk files) of a folder and serves them.
package com.galtenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GET /chapters?page=P&size=S answers a JSON array of {version, url, md5, size, force}, newest
 * (highest version) first, page P (from 1) of S chapters; S == -1 gives them all. GET /apk/NAME
 * answers the file NAME of the folder. Every answer is read from the folder at request time.
 */
public class UpdateServer {

	private final File folder;
	private HttpServer server;
	private String base;

	public UpdateServer(File folder) {
		this.folder = folder;
	}

	/** Binds 127.0.0.1 on a free port and returns the base URL, e.g. http://127.0.0.1:PORT. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/chapters", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					send(exchange, 200, listChapters(exchange.getRequestURI().getQuery()).getBytes("UTF-8"));
				} catch (Exception e) {
					send(exchange, 500, e.toString().getBytes("UTF-8"));
				}
			}
		});
		server.createContext("/apk/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
				if (!file.isFile()) {
					send(exchange, 404, new byte[0]);
					return;
				}
				exchange.sendResponseHeaders(200, file.length());
				OutputStream out = exchange.getResponseBody();
				InputStream in = new FileInputStream(file);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1)
						out.write(buffer, 0, n);
				} finally {
					in.close();
					out.close();
				}
			}
		});
		server.start();
		return base;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private String listChapters(String query) throws Exception {
		int page = 1;
		int size = -1;
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2 && kv[0].equals("page"))
					page = Integer.parseInt(kv[1]);
				else if (kv.length == 2 && kv[0].equals("size"))
					size = Integer.parseInt(kv[1]);
			}
		}
		List<String> versions = new ArrayList<String>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".apk"))
					versions.add(f.getName().substring(0, f.getName().length() - 4));
			}
		}
		Collections.sort(versions, new Comparator<String>() {
			public int compare(String a, String b) {
				try {
					return Long.compare(Long.parseLong(b), Long.parseLong(a));
				} catch (NumberFormatException e) {
					return b.compareTo(a);
				}
			}
		});
		int from = size < 0 ? 0 : Math.min((page - 1) * size, versions.size());
		int to = size < 0 ? versions.size() : Math.min(from + size, versions.size());
		JSONArray array = new JSONArray();
		for (String version : versions.subList(from, to)) {
			File apk = new File(folder, version + ".apk");
			JSONObject chapter = new JSONObject();
			chapter.put("version", version);
			chapter.put("url", base + "/apk/" + apk.getName());
			chapter.put("md5", md5(apk));
			chapter.put("size", apk.length());
			chapter.put("force", new File(folder, version + ".force").exists() ? "1" : "0");
			array.put(chapter);
		}
		return array.toString();
	}

	private static String md5(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				digest.update(buffer, 0, n);
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest())
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
