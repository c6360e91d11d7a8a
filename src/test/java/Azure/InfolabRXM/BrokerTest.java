/*
 * Runs the broker end to end over HTTP against a socket server that answers like the database. One
 * Jetty and one socket server are started for the whole class, so the log, the sessions and the
 * server connection carry over from one test to the next. The tests use request and text to send
 * GETs or POSTs to the /rxm context and read the answer.
 */
package Azure.InfolabRXM;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The web app as its web.xml joins it, in Jetty under a context path, with a connection set that
 * points at a small server of the test's own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the status test must come before any client
public class BrokerTest {
	private static Server jetty;
	private static ServerSocket d3;
	private static Path webapp;
	private static WebAppContext context;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 takes a free port; the same port is written into the connection set below.
		d3 = new ServerSocket(0);
		// serveD3 accepts only the first connection, which matches instances="1" in the connection
		// set.
		new Thread(BrokerTest::serveD3).start();

		// The basedir system property must name the project root, or the copies below find no
		// source files.
		Path src = Paths.get(System.getProperty("basedir"), "src/main/webapp");
		webapp = Files.createTempDirectory("rxm");
		Files.createDirectory(webapp.resolve("WEB-INF"));
		Files.copy(src.resolve("WEB-INF/web.xml"), webapp.resolve("WEB-INF/web.xml"));
		Files.copy(src.resolve("rxm_status.html"), webapp.resolve("rxm_status.html"));
		// The script waits up to 3000 ms for "hello", which serveD3 sends as soon as it accepts.
		Files.write(webapp.resolve("WEB-INF/rxm_con_set.xml"), ("<connections><server address=\"127.0.0.1\" port=\""
				+ d3.getLocalPort() + "\" instances=\"1\"><script><waitfor data=\"hello\" timeout=\"3000\"/></script></server></connections>").getBytes());

		// Port 0 again; request reads the real port back from the first connector.
		jetty = new Server(0);
		// The context is kept so the last test can reach the session handler and the servlet.
		jetty.setHandler(context = new WebAppContext(webapp.toString(), "/rxm"));
		jetty.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.stop();
		// If serveD3 is still in accept, closing the listening socket makes accept throw, and the
		// empty catch ends the thread.
		d3.close();
	}

	// Greets, then answers each request with out-of-band text and the request framed by BOC and EOC.
	private static void serveD3() {
		try (Socket s = d3.accept()) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write("hello".getBytes());
			StringBuilder req = new StringBuilder();
			int c;
			// Reads one byte at a time, so a request is complete only once its last two characters
			// are "?\r".
			while ((c = in.read()) >= 0) {
				req.append((char)c);
				if (req.toString().endsWith("?\r")) {
					// Text before BOC lets the tests check that it stays out of the page but
					// reaches the log. ISO_8859_1 makes "é" one byte. For "SID=x&n=1?\r", the
					// reply is "out of band </xmp>", BOC, "réponse:SID=x&n=1", and EOC.
					out.write(("out of band </xmp>" + Const.BOC + "réponse:" + req.substring(0, req.length() - 2) + Const.EOC).getBytes(ISO_8859_1));
					req.setLength(0);
				}
			}
		} catch (Exception e) {
		}
	}

	private static HttpURLConnection request(String query, String post) throws Exception {
		URL url = new URL("http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/rxm/" + query);
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
		if (post != null) {
			// Setting doOutput and writing a body turns the request into a POST; with a null post
			// it stays a GET.
			con.setDoOutput(true);
			con.getOutputStream().write(post.getBytes());
		}
		return con;
	}

	private static String text(String query, String post) throws Exception {
		// The page is decoded as UTF-8, so the matches on "réponse" pass only if the broker
		// re-encodes the ISO-8859-1 reply as UTF-8.
		return new String(request(query, post).getInputStream().readAllBytes(), UTF_8);
	}

	@Test
	public void aStatusPageAsFirstRequest() throws Exception {
		// Named with "a" so that, in name order, it runs before any request reaches the server.
		assertTrue(text("?service=status", null).contains("InfolabRXM is running."));
	}

	@Test
	public void chartsArePngImages() throws Exception {
		for (String chart : new String[] {"barchart", "catlinechart", "piechart"}) {
			HttpURLConnection con = request("?service=" + chart + "&title=T&labels=a,b,c&values=1,2.5,3", null);
			assertEquals("image/png", con.getContentType());
			assertNotNull(chart, ImageIO.read(new ByteArrayInputStream(con.getInputStream().readAllBytes())));
		}
		// With no labels or values, getParameter returns null and split throws inside returnChart,
		// which must come back as status 500.
		assertEquals(500, request("?service=barchart&title=T", null).getResponseCode());
	}

	@Test
	public void unknownServiceReturnsEmptyPage() throws Exception {
		// Pins the exact whitespace of the empty pre block an unknown service gets.
		assertTrue(text("?service=nothing", null).contains("<pre>\n      \n      </pre>"));
	}

	@Test
	public void portalRequestReturnsFramedPageAndIsLogged() throws Exception {
		String page = text("?q=a+b%3F%26c", null);
		// The broker must put SID first and re-encode the parameters: "+" becomes "%20", while the
		// escaped "?" and "&" stay escaped, in lower-case hex.
		assertTrue(page, page.matches("réponse:SID=\\w+&q=a%20b%3f%26c"));
		// An empty path with a POST body is also passed on, in the same form.
		assertTrue(text("", "n=1").matches("réponse:SID=\\w+&n=1"));

		// The log page shows the raw reply, out-of-band text included, with "<" and ">"
		// HTML-escaped.
		assertTrue(text("?service=log", null).contains("out of band &lt;/xmp&gt;" + Const.BOC + "réponse:SID="));
		// The log file records the request as sent, with its "?\r" ending.
		assertTrue(new String(Files.readAllBytes(webapp.resolve("WEB-INF/rxm_log.txt"))).contains("&n=1?\r"));

		// a client goes with its session
		Field clients = Broker.class.getDeclaredField("Clients");
		clients.setAccessible(true);
		// Broker's private Clients map is reached through Jetty's wrapper around the servlet named
		// "Broker".
		Map<?, ?> byId = (Map<?, ?>)clients.get(((ServletHolder.Wrapper)context.getServletHandler().getServlet("Broker").getServlet()).getWrapped());
		// "réponse:SID=" is 12 characters long, so the substring is the GET's session id, up to
		// the first "&".
		context.getSessionHandler().invalidate(page.substring(12, page.indexOf('&')));
		assertEquals(1, byId.size()); // the POST's session is left
	}
}
