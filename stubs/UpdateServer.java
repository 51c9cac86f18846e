// Stand-in for the vendor's update server, for runs and tests on this machine; not the vendor's code.
// It answers the updater's version query, GET /app/updates/win_updater_log.php?version=<version>,
// with one line: the URL of a hotfix jar when its folder holds <folder>/<version>/torberel.jar,
// else NO_UPDATE; and it serves that jar at the URL it answered, /hotfixes/<version>/torberel.jar
// on the host the query was sent to. Reached through Java's proxy settings, it reads the absolute
// URL of each request. Run: java stubs/UpdateServer.java <port> <folder>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {
	private static final String VERSION_QUERY = "/app/updates/win_updater_log.php";
	private static final String HOTFIX_PATH = "/hotfixes/";
	private static final String JAR_NAME = "torberel.jar";

	private static File folder = null;

	// ==========================================================================
	// ==========================================================================
	public static void main(String[] args) throws IOException {
		folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", UpdateServer::answer);
		server.start();
		System.out.println("UpdateServer: serving " + folder.getAbsolutePath() + " on port " + args[0]);
	} // endmethod main

	// ==========================================================================
	// ==========================================================================
	private static void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;

		if (path.equals(VERSION_QUERY) && query != null && query.startsWith("version=")) {
			String version = query.substring("version=".length());
			String reply = "NO_UPDATE";
			if (new File(new File(folder, version), JAR_NAME).isFile())
				reply = "http://" + exchange.getRequestHeaders().getFirst("Host") + HOTFIX_PATH + version + "/" + JAR_NAME;
			body = reply.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith(HOTFIX_PATH) && path.endsWith("/" + JAR_NAME)) {
			File jar = new File(folder, path.substring(HOTFIX_PATH.length()));
			if (jar.isFile())
				body = Files.readAllBytes(jar.toPath());
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	} // endmethod answer
}
