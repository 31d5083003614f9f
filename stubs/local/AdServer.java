package local;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ad server, ad page, config and stats hosts on 127.0.0.1: the ad list answers with
 * the folder's inventory.json cut to cnt ads, stats with 200, any other path with the folder's file
 * of its last name, or 404. Keeps each request (path, query, posted body) in order.
 */
public class AdServer {

	public final List requests = Collections.synchronizedList(new ArrayList());
	private HttpServer server;

	public AdServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
				String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
				requests.add(exchange.getRequestURI() + (body.equals("") ? "" : " " + body));
				File file = new File(folder, path.substring(path.lastIndexOf("/") + 1));
				byte answer[] = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				try {
					if (path.endsWith("/stats.aspx"))
						answer = new byte[0];
					if (path.endsWith("/offerWallApi.aspx"))
						answer = inventory(new File(folder, "inventory.json"), query.replaceAll(".*\\bcnt=(\\d+).*", "$1"));
				} catch (Exception e) {
					answer = null;
				}
				exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
				if (answer != null)
					exchange.getResponseBody().write(answer);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("adserver.port", "" + server.getAddress().getPort());
	}

	private static byte[] inventory(File file, String count) throws Exception {
		JSONArray all = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getJSONArray("apps"), some = new JSONArray();
		for (int i = 0; i < all.length() && i < Integer.parseInt(count); i++)
			some.put(all.get(i));
		return new JSONObject().put("apps", some).toString().getBytes("UTF-8");
	}

	public void stop() {
		server.stop(0);
	}

}
