package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web servers the app talks to, which cannot be had here: the upload and display
 * servers behind the app's fixed https URLs (served on 127.0.0.1:443 with a certificate for both
 * host names; the test JVM's hosts file and trust store lead the URLs here), and the web service
 * that takes the descriptor and the online data (plain http on a port of its own).
 * It records every post, gunzipped and with its form fields, and answers the display server's
 * post with the files of a folder, which it then serves. Each post is also written to a record
 * folder, one file a post, so that a run in another process reads them.
 * The https side runs in a JVM of its own (launch): inside Robolectric, whose TLS provider comes
 * first, the JDK's https server resets every connection.
 *
 * Usage: java standin.WebStandIn DISPLAY_FOLDER KEYSTORE.p12 PASSWORD RECORD_FOLDER [HTTP_PORT]
 */
public class WebStandIn {

	/** One recorded post. */
	public static class Post {
		public final String host, path, authorization, contentEncoding, body;
		public final Map<String, String> form = new LinkedHashMap<String, String>();

		Post(String host, String path, String authorization, String contentEncoding, String body) {
			this.host = host;
			this.path = path;
			this.authorization = authorization;
			this.contentEncoding = contentEncoding;
			this.body = body;
			if (body.indexOf('=') > 0 && !body.startsWith("{") && !body.startsWith("["))
				for (String pair : body.split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
							kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
		}

		/** Reads a post that record() wrote. */
		public static Post read(File file) throws IOException {
			String[] parts = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n", 5);
			return new Post(parts[0], parts[1], parts[2].isEmpty() ? null : parts[2],
					parts[3].isEmpty() ? null : parts[3], parts[4]);
		}

		@Override
		public String toString() {
			return "POST " + host + path + (authorization != null ? " [" + authorization + "]" : "")
					+ (contentEncoding != null ? " [" + contentEncoding + "]" : "") + " " + body;
		}
	}

	public static final String DISPLAY_HOST = "secure.displays.example";

	private final File displays, records;
	private final List<Post> posts = new ArrayList<Post>();
	private volatile int httpStatus = 200;
	private HttpsServer https;
	private HttpServer http;
	private boolean print;

	/** Records posts in memory and, when records is not null, in that folder. */
	public WebStandIn(File displays, File records) {
		this.displays = displays;
		this.records = records;
	}

	public static void main(String[] args) throws Exception {
		WebStandIn web = new WebStandIn(new File(args[0]), new File(args[3]));
		web.print = true;
		web.startHttps(443, new File(args[1]), args[2].toCharArray());
		if (args.length > 4)
			web.startHttp(Integer.parseInt(args[4]));
		System.out.println("Web stand-in serving https on 127.0.0.1:443" + (args.length > 4 ? " and http on " + web.getHttpPort() : ""));
		if (Boolean.getBoolean("standin.parent")) {
			System.in.transferTo(OutputStream.nullOutputStream()); // ends with the process that launched it
			System.exit(0);
		}
	}

	/**
	 * Starts the https side in a JVM of its own, with the classes of the system property
	 * standin.classes (else this class path), and returns once it serves.
	 */
	public static Process launch(File displays, File keystore, String password, File records) throws Exception {
		String classes = System.getProperty("standin.classes", System.getProperty("java.class.path"));
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes,
				"-Dstandin.parent=true", WebStandIn.class.getName(), displays.getPath(), keystore.getPath(), password, records.getPath())
				.redirectErrorStream(true).start();
		final InputStream out = p.getInputStream();
		StringBuilder line = new StringBuilder();
		for (int c; (c = out.read()) >= 0 && c != '\n';)
			line.append((char) c);
		if (!line.toString().startsWith("Web stand-in serving"))
			throw new IOException("web stand-in did not start: " + line);
		Thread drain = new Thread(() -> {
			try {
				out.transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
				// the stand-in ended
			}
		});
		drain.setDaemon(true);
		drain.start();
		return p;
	}

	/** The posts recorded in a record folder, in order. */
	public static List<Post> readPosts(File records) throws IOException {
		File[] files = records.listFiles((d, n) -> n.endsWith(".post"));
		List<Post> posts = new ArrayList<Post>();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				posts.add(Post.read(f));
		}
		return posts;
	}

	/** The upload and display servers, over https with the key in the keystore. */
	public WebStandIn startHttps(int port, File keystore, char[] password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, password);
		}
		// the JDK's own TLS, also where another provider (Robolectric's Conscrypt) comes first
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::handle);
		https.start();
		return this;
	}

	/** The web service, over plain http; port 0 takes a free one. */
	public WebStandIn startHttp(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
		return this;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** The status the web service answers posts with. */
	public void setHttpStatus(int status) {
		httpStatus = status;
	}

	public synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}

	public void stop() {
		if (https != null)
			https.stop(0);
		if (http != null)
			http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		boolean secure = ex instanceof com.sun.net.httpserver.HttpsExchange;
		if ("GET".equals(ex.getRequestMethod())) {
			File file = new File(displays, path.substring(path.lastIndexOf('/') + 1));
			if (secure && DISPLAY_HOST.equals(host) && file.isFile())
				reply(ex, 200, Files.readAllBytes(file.toPath()));
			else
				reply(ex, 404, new byte[0]);
			return;
		}
		InputStream in = ex.getRequestBody();
		String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
		if ("gzip".equals(encoding))
			in = new GZIPInputStream(in);
		Post post = new Post(host, path, ex.getRequestHeaders().getFirst("Authorization"), encoding,
				new String(in.readAllBytes(), StandardCharsets.UTF_8));
		synchronized (this) {
			posts.add(post);
			if (records != null) {
				File tmp = new File(records, String.format("%06d.tmp", posts.size()));
				Files.write(tmp.toPath(), (post.host + "\n" + post.path + "\n" + (post.authorization == null ? "" : post.authorization)
						+ "\n" + (encoding == null ? "" : encoding) + "\n" + post.body).getBytes(StandardCharsets.UTF_8));
				tmp.renameTo(new File(records, String.format("%06d.post", posts.size())));
			}
		}
		if (print)
			System.out.println(post);
		if (!secure)
			reply(ex, httpStatus, "{}".getBytes(StandardCharsets.UTF_8));
		else if (DISPLAY_HOST.equals(host))
			reply(ex, 200, displayList().getBytes(StandardCharsets.UTF_8));
		else
			reply(ex, 200, "OK".getBytes(StandardCharsets.UTF_8));
	}

	/** The display server's answer: where the files lie and their names. */
	private String displayList() {
		String[] names = displays.list();
		if (names == null)
			names = new String[0];
		Arrays.sort(names);
		StringBuilder files = new StringBuilder();
		for (String name : names)
			files.append(files.length() > 0 ? "," : "").append('"').append(name.replace("\"", "\\\"")).append('"');
		return "{\"URL\":\"https://" + DISPLAY_HOST + "/displays/\",\"files\":[" + files + "]}";
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
