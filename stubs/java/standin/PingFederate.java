/*
 * Stand-in for the Ping Federate identity provider: an HTTPS server on localhost at
 * PF_PRIMARY_SSL_PORT and, asking for a trusted client certificate, at PF_SECONDARY_SSL_PORT.
 * PF_START_SSO_ENDPOINT asks for a user name of stubs/pingusers.properties and sends the browser
 * back to TargetResource with a fresh REF; REFID_PICKUP_URL answers a REF's user once, as JSON.
 * The key (also the client key and trust store) and its certificate are made by keytool when missing.
 */
package standin;

import com.ralberel.inquira.security.ping.PingConst;
import com.ralberel.inquira.utilities.AuthenticationProperties;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONObject;

/**
 * Both servers share one TLS context, whose key and trust managers come from the same PKCS12
 * store, and the same two handlers, so a reference issued through either port can be picked up on
 * either. The REFS map is the only state the handlers share. start loads the users file, does
 * nothing once it has succeeded, and sets the javax.net.ssl trust store properties for the whole
 * JVM. Pickup removes the reference before answering, so an unknown or already used REF gets an
 * empty JSON object. Credentials in a Basic Authorization header replace the ping.uname and
 * ping.pwd headers.
 */
public class PingFederate {
	private static final String[] ATTRIBUTES = { "subject", "email", "firstname", "lastname", "employeeid" };
	private static final AuthenticationProperties SETTINGS = AuthenticationProperties.get();
	private static final Map<String, String[]> REFS = new ConcurrentHashMap<String, String[]>();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Properties USERS = new Properties();
	private static boolean started;

	/** Makes the key when missing, trusts it in this JVM, and starts both ports. */
	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		try (InputStream in = new FileInputStream("stubs/pingusers.properties")) {
			USERS.load(in);
		}
		String keyFile = SETTINGS.getProperty(PingConst.CLIENT_KEY_FILE_PATH);
		String password = SETTINGS.getProperty(PingConst.CLIENT_KEY_FILE_PASSWORD);
		if (!new File(keyFile).isFile()) {
			new File(keyFile).getAbsoluteFile().getParentFile().mkdirs();
			keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keyFile, "-storepass", password, "-keypass", password);
			keytool("-exportcert", "-rfc", "-alias", "localhost", "-keystore", keyFile, "-storepass", password,
					"-file", SETTINGS.getProperty(PingConst.SERVER_CERTIFICATE_PATH));
		}
		System.setProperty("javax.net.ssl.trustStore", keyFile);
		System.setProperty("javax.net.ssl.trustStorePassword", password);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyFile)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		serve(PingConst.PF_PRIMARY_SSL_PORT, new HttpsConfigurator(ssl));
		serve(PingConst.PF_SECONDARY_SSL_PORT, new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters parameters = getSSLContext().getDefaultSSLParameters();
				parameters.setNeedClientAuth(true);
				params.setSSLParameters(parameters);
			}
		});
		started = true;
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, command, 1, args.length);
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
	}

	private static void serve(String portSetting, HttpsConfigurator configurator) throws IOException {
		int port = Integer.parseInt(SETTINGS.getProperty(portSetting));
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(configurator);
		server.createContext(SETTINGS.getProperty(PingConst.PF_START_SSO_ENDPOINT), PingFederate::startSso);
		server.createContext(SETTINGS.getProperty(PingConst.REFID_PICKUP_URL), PingFederate::pickup);
		server.start();
	}

	/** The sign-in form; a known user goes back to TargetResource with REF appended. */
	private static void startSso(HttpExchange exchange) throws IOException {
		String target = parameter(exchange.getRequestURI().getRawQuery(), "TargetResource");
		// Sign-in here takes only a user name and no password, unlike PingFederate, which
		// authenticates the user before it issues a reference.
		String user = "POST".equals(exchange.getRequestMethod())
				? parameter(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8), "username") : null;
		String[] attributes = user == null ? null : attributes(user);
		if (target == null) {
			respond(exchange, 400, "text/plain", "TargetResource is missing");
		} else if (attributes == null) {
			respond(exchange, user == null ? 200 : 401, "text/html", "<html><body><form method=\"post\" action=\"\">"
					+ "User name <input name=\"username\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>");
		} else {
			String ref = new BigInteger(130, RANDOM).toString(32);
			REFS.put(ref, attributes);
			exchange.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "REF=" + ref);
			respond(exchange, 302, "text/plain", "");
		}
	}

	/** The reference pickup: the REF's user once, after the instance id and credentials check. */
	private static void pickup(HttpExchange exchange) throws IOException {
		Headers headers = exchange.getRequestHeaders();
		String username = headers.getFirst("ping.uname");
		String password = headers.getFirst("ping.pwd");
		String authorization = headers.getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] basic = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			username = basic[0];
			password = basic.length > 1 ? basic[1] : null;
		}
		if (!SETTINGS.getProperty(PingConst.REFID_INSTANCE_ID).equals(headers.getFirst("ping.instanceId"))
				|| !SETTINGS.getProperty(PingConst.REFID_USERNAME).equals(username)
				|| !SETTINGS.getProperty(PingConst.REFID_PASSWORD).equals(password)) {
			respond(exchange, 401, "text/plain", "unauthorized");
			return;
		}
		String ref = parameter(exchange.getRequestURI().getRawQuery(), "REF");
		String[] attributes = ref == null ? null : REFS.remove(ref);
		JSONObject json = new JSONObject();
		for (int i = 0; attributes != null && i < ATTRIBUTES.length; i++) {
			if (!attributes[i].isEmpty()) {
				json.put(ATTRIBUTES[i], attributes[i]);
			}
		}
		respond(exchange, 200, "application/json", json.toJSONString());
	}

	/** subject|email|firstname|lastname|employeeid of a user of the users file, or null. */
	private static String[] attributes(String user) {
		String line = USERS.getProperty(user.trim().toLowerCase());
		return line == null ? null : line.split("\\|", -1);
	}

	private static String parameter(String query, String name) throws IOException {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query == null ? "" : query);
		return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
	}

	private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
