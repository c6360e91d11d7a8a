/*
 * Servlet entry point that either answers a few built-in services (log dump, status page, PNG
 * charts) or hands the request to a per-session WebClient. The first getClient call sets up
 * logging, builds the shared LineManager from the connection-set file under WEB-INF, and starts a
 * background thread. That thread calls LineManager.balance every Vars.LB_SLICE milliseconds until
 * destroy sets the static finished flag. WebClients live in a map keyed by session id. A binding
 * listener stored in the session removes the entry when the session ends or the attribute is
 * removed.
 */
package Azure.InfolabRXM;

import Azure.Util.RepTag.HtmlFile;

import iesc.BarChartApplet;
import iesc.CatLineChartApplet;
import iesc.PieChartApplet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class Broker extends HttpServlet implements Runnable {

	private static final long serialVersionUID = 1;
	// clients keyed by session id
	private  ConcurrentHashMap Clients = new ConcurrentHashMap(16, 16);
	private static LineManager lineMan;
	/**
	 * Set only by destroy. The balancer loop checks it once per slice, so the thread exits up to
	 * Vars.LB_SLICE milliseconds after destroy.
	 */
	private static boolean finished;
	private static String debug_log;
	private static String root_dir;
	private static String con_set;
	private static Date timeUp;
	private static final String title = "InfolabRXM", version = "1.03";
	private Thread balancer;
	/**
	 * False until the first getClient call performs the one-time setup; it is read and written
	 * only inside the synchronized getClient.
	 */
	private boolean inited;
	private String verbose;

	public void init(ServletConfig config) throws ServletException {
    // con_set names the connection-set file and log_file the debug log, both resolved under
    // WEB-INF in getClient; verbose logging is enabled only when verbose is exactly "true".
    con_set = config.getInitParameter("con_set");
    debug_log = config.getInitParameter("log_file");
    verbose = config.getInitParameter("verbose");
    root_dir = config.getServletContext().getRealPath("").replace("\\", "/");
	}

	// run method for the balancer, called when creating a new balancer...
	public void run() {
		// InterruptedException is swallowed, so an interrupt only cuts one sleep short; the loop
		// stops solely through the finished flag.
		while (!finished) {
			try {
				Thread.sleep(Vars.LB_SLICE);
				lineMan.balance();
			} catch (InterruptedException e) {
			}
		}
	}

	// get a WebClient Object for the current session,
	// will allocate one if one does not already exist...
	public synchronized WebClient getClient(HttpServletRequest req) {
		HttpSession theSession = req.getSession();

		// Runs once. root_dir is taken again from the session's context, with backslashes turned
		// into slashes so the WEB-INF paths built below use a single separator.
		if (!inited) { // do this stuff when we know the file system has been created
			ServletContext context = theSession.getServletContext();
			root_dir = context.getRealPath("");
			root_dir = root_dir.replace("\\", "/");

			if (debug_log != null) {
				Logger.init(root_dir + "/WEB-INF/" + debug_log,	(verbose != null && verbose.equals("true")));
			}

			timeUp = new Date();
			Logger.addToLog(" ");
			Logger.addToLog(title+" "+version+" Initialized - "+timeUp);
			Logger.addToLog("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
			Logger.addToLog("con_set       = "+con_set);
			Logger.addToLog("root path     = "+root_dir);
			Logger.addToLog("=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=");
			Logger.addToLog(" ");

			// The line manager must exist before the balancer starts, because run calls
			// lineMan.balance on every slice.
			lineMan = new LineManager(root_dir+"/WEB-INF/"+con_set);
			balancer = new Thread(this);
			balancer.start();
			inited = true;
		}

		WebClient theClient;

		// A new session gets a fresh WebClient registered under its id; an existing session looks
		// up its client in the map instead.
		if (theSession.isNew()) {
			Logger.log("[" + title + "] New Client.");

			theClient = new WebClient(this);
			Clients.put(theSession.getId(), theClient);
			// dropped again when the session ends
			theSession.setAttribute(title, new HttpSessionBindingListener() {
				public void valueBound(HttpSessionBindingEvent ev) { }
				public void valueUnbound(HttpSessionBindingEvent ev) { Clients.remove(theSession.getId()); }
			});

			// Every client shares the single LineManager built during setup.
			theClient.setLineManager(lineMan);
		} else {
			theClient = (WebClient) Clients.get(theSession.getId());
		}

		return theClient;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		try {
			String service = req.getParameter("service");
			Enumeration peNames;
			peNames = req.getParameterNames();

			// Only a request that has parameters including service goes to the built-in services.
			// Requests with no parameters, or with parameters but no service, both go to the
			// session's WebClient.
			if (peNames.hasMoreElements()) {
				if (service != null) {
					// see if we are requesting a service from the server..
					if (service.equals("log")) {
						// The log service returns the static communicator log shared by all
						// connections, HTML-escaped by replyText.
						replyText(D3Communicator.comLog.toString(), resp);
					} else if (service.equals("status")) {
						welcomePage(resp);
					} else if (service.toLowerCase().equals("barchart")) {
						// The PNG content type is set before returnChart writes the image body.
						resp.setContentType("image/png");
						new BarChartApplet().returnChart(req, resp);
					} else if (service.toLowerCase().equals("catlinechart")) {
						resp.setContentType("image/png");
						new CatLineChartApplet().returnChart(req, resp);
					} else if (service.toLowerCase().equals("piechart")) {
						resp.setContentType("image/png");
						new PieChartApplet().returnChart(req, resp);
					} else {
						// unknown service: reply with an empty string...
						replyText("", resp);
					}
				}	else {
					getClient(req).processGetRequest(req, resp);
				}
			} else {  // standard reply...		
				getClient(req).processGetRequest(req, resp);
			}
		} catch (Exception e) {
			// Any failure, including IO errors from the chart classes or the client, reaches the
			// container wrapped as a ServletException.
			throw new ServletException(e);
		}
	}

	/**
	 * POST is handled exactly like GET, so the service parameter may come from either the query
	 * string or a form body.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException { doGet(req, resp); }

	private void replyText(String what, HttpServletResponse resp) {
		try {
		  resp.setContentType("text/html");
		  PrintWriter out = resp.getWriter();

		  out.write("<html>\n");
		  out.write("   <head>\n");
		  out.write("   </head>\n");
		  out.write("   <body style=\"font-family:tahoma;font-size:14px;font-weight:bold;color:navy\">\n");
		  out.write("      <pre>\n");
		  // Ampersands are escaped first; escaping them after the angle brackets would turn &lt;
		  // into &amp;lt;. Example: a<b&c becomes a&lt;b&amp;c.
		  out.write("      "+what.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+'\n');
		  out.write("      </pre>\n");
		  out.write("   </body>\n");
		  out.write("</html>\n");

		  out.close();
		} catch (IOException e) {
		  // Write failures are only logged; nothing further is sent to the client.
		  returnError(e);
		}
	}

	// status page built from rxm_status.html
	private void welcomePage(HttpServletResponse resp) {
		try {
			resp.setContentType("text/html");

			PrintWriter out = resp.getWriter();

			// The status template is read from the web application root, not WEB-INF. It is passed
			// with the HtmlFile parameter string to BuildHtmlFile, whose result becomes the
			// response body.
			String htm = HtmlFile.NewHtmlFile(root_dir+"/rxm_status.html");
			String par = HtmlFile.CreateParameters();
			String fi  = HtmlFile.BuildHtmlFile(htm, par);

			out.write(fi);

			out.close();
		} catch (IOException e) {
		  returnError(e);
		}
	}

	private static void returnError(Exception e) {
		Logger.error("[" + title + "] ERROR: Unable to return data to client. Message = "+ e.getMessage());
	}

	public void destroy() {
		// Only raises the stop flag; the balancer thread is not joined, so it may still make one
		// more balance call.
		finished = true;
		Logger.log("destroy");
	}
}
