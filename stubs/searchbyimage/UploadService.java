package searchbyimage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the search-by-image upload service, which can't be reached here: answers the upload
 * with a redirect page linking to a results address computed from the encoded_image part's bytes.
 */
public class UploadService {

	/** Starts the service on a free local port and returns its upload address. */
	public static String start() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/searchbyimage/upload", UploadService::answer);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/searchbyimage/upload";
	}

	/** The results address that an upload of image to host links to. */
	public static String link(String host, byte[] image) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
			return "http://" + host + "/search?image=" + String.format("%064x", new BigInteger(1, digest));
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		byte[] image = encodedImage(exchange);
		String body = "";
		int status = 400;
		if(image.length > 0) {
			String link = link(exchange.getRequestHeaders().getFirst("Host"), image);
			exchange.getResponseHeaders().set("Location", link);
			body = "<a href=\"" + link + "\">results</a>";
			status = 302;
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		try(OutputStream stream = exchange.getResponseBody()) {
			stream.write(out);
		}
	}

	/** The content of the form's encoded_image part, or no bytes when there is none. */
	private static byte[] encodedImage(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		// ISO-8859-1 maps each byte to one char, so the image's bytes come back unchanged.
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if(boundary.find()) {
			for(String part : form.split(Pattern.quote("--" + boundary.group(1)))) {
				int content = part.indexOf("\r\n\r\n");
				if(content > 0 && part.substring(0, content).contains("name=\"encoded_image\"")) {
					return part.substring(content + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				}
			}
		}
		return new byte[0];
	}
}
