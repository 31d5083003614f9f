package local.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stand-in routing, named by -Djava.protocol.handler.pkgs=local: opens each https URL as http on
 * 127.0.0.1 at the ad server stand-in's port (the adserver.port property it sets).
 */
public class Handler extends URLStreamHandler {

	protected URLConnection openConnection(URL url) throws IOException {
		return new URL("http", "127.0.0.1", Integer.getInteger("adserver.port"), url.getFile()).openConnection();
	}

}
