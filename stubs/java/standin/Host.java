/*
 * Stand-in host: starts the database and Ping Federate stand-ins, then Jetty on localhost (HTTP
 * 8080, HTTPS 8443 with the Ping stand-in's key) with the InfoManager and infocenter web
 * applications of stubs/webapp. Run with the JVM flags and -DIM_HOME=stubs: mvn compile exec:exec
 */
package standin;

import com.ralberel.inquira.security.ping.PingConst;
import com.ralberel.inquira.utilities.AuthenticationProperties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.server.ssl.SslSelectChannelConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;

public class Host {
	public static void main(String[] args) throws Exception {
		OracleDatabase.start();
		PingFederate.start();

		AuthenticationProperties settings = AuthenticationProperties.get();
		SslContextFactory ssl = new SslContextFactory(settings.getProperty(PingConst.CLIENT_KEY_FILE_PATH));
		ssl.setKeyStoreType("PKCS12");
		ssl.setKeyStorePassword(settings.getProperty(PingConst.CLIENT_KEY_FILE_PASSWORD));
		SelectChannelConnector http = new SelectChannelConnector();
		SslSelectChannelConnector https = new SslSelectChannelConnector(ssl);
		http.setHost("localhost");
		http.setPort(8080);
		https.setHost("localhost");
		https.setPort(8443);

		ContextHandlerCollection contexts = new ContextHandlerCollection();
		contexts.addHandler(new WebAppContext("stubs/webapp/InfoManager", "/InfoManager"));
		contexts.addHandler(new WebAppContext("stubs/webapp/infocenter", "/infocenter"));
		Server server = new Server();
		server.setConnectors(new Connector[] { http, https });
		server.setHandler(contexts);
		server.start();
	}
}
