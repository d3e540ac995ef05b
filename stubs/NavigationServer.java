/*
 * A stand-in for the navigation server, which can't be had here: not the real server, only the two
 * replies that WorkCenter asks for. It serves the templates of a folder, named
 * appId_typeId_versionId.vm (UTF-8); the highest versionId of an app and type is its current
 * version. GET /version?appid=&passkey=&typeid= answers that version, GET /content?... the text of
 * that file in GBK. A wrong pass key gets 403, an app and type with no file 404.
 * Run it on its own with: java stubs/NavigationServer.java PORT FOLDER PASSKEY
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NavigationServer {

	/**
	 * Starts the stand-in on 127.0.0.1; port 0 takes a free port, see getAddress().
	 */
	public static HttpServer start(int port, final File folder, final String passKey)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/version", exchange -> {
			File vm = current(exchange, folder, passKey);
			if (vm != null) {
				String name = vm.getName();
				reply(exchange, 200, name.substring(name.lastIndexOf('_') + 1,
						name.length() - ".vm".length()));
			}
		});
		server.createContext("/content", exchange -> {
			File vm = current(exchange, folder, passKey);
			if (vm != null) {
				reply(exchange, 200, new String(Files.readAllBytes(vm.toPath()), "UTF-8"));
			}
		});
		server.start();
		return server;
	}

	/**
	 * The file of the highest version of the asked app and type, or null once an error is sent.
	 */
	private static File current(HttpExchange exchange, File folder, String passKey)
			throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (!passKey.equals(query.get("passkey"))) {
			reply(exchange, 403, "wrong pass key");
			return null;
		}
		String prefix = query.get("appid") + "_" + query.get("typeid") + "_";
		File best = null;
		long bestVersion = -1;
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			String version = name.endsWith(".vm") && name.startsWith(prefix)
					? name.substring(prefix.length(), name.length() - ".vm".length()) : "";
			if (version.matches("\\d{1,18}") && Long.parseLong(version) > bestVersion) {
				best = f;
				bestVersion = Long.parseLong(version);
			}
		}
		if (best == null) {
			reply(exchange, 404, "no template for " + prefix);
		}
		return best;
	}

	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(Charset.forName("GBK"));
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args[2]);
		System.out.println("stand-in navigation server on " + server.getAddress());
	}
}
