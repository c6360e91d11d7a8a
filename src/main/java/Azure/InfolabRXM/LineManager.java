/*
 * Builds the pool of ServerLine connections from the connection-set XML and hands each web request
 * to the first enabled line that is free and accepts it. Before any line is created, the
 * constructor copies optional timing attributes of the root tag into the global Vars settings.
 * Broker calls balance from its balancer thread while processRequest serves clients, so both walk
 * the same vector.
 */
package Azure.InfolabRXM;

import java.io.FileReader;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nanoxml.XMLElement;

public class LineManager {
	private Vector serverLines = new Vector(); // vector of 'ServerLine's

	public LineManager(String ConFile) {
		int sidx = 0;

		boolean err = false;
		XMLElement connections = new XMLElement();

		// Any exception during reading or parsing, including a non-numeric attribute, is logged
		// below; lines added before it stay in the pool.
		try (FileReader reader = new FileReader(ConFile)) {
			connections.parseFromReader(reader);

			if (connections.getName().equals("connections")) {
				String s;
				s = (String)connections.getAttribute("loadBalanceSlice");
				// These root attributes override the Vars defaults globally, for example
				// loadBalanceSlice for the balancer sleep and waitforSleep for waitFor polling.
				if (s != null) Vars.LB_SLICE = Integer.parseInt(s);

				s = (String)connections.getAttribute("fetchTime");
				if (s != null) Vars.FT_TIME = Integer.parseInt(s);

				s = (String)connections.getAttribute("requestSleep");
				if (s != null) Vars.PR_SLEEP = Integer.parseInt(s);

				s = (String)connections.getAttribute("waitforSleep");
				if (s != null) Vars.WF_SLEEP = Integer.parseInt(s);

				Enumeration servers = connections.enumerateChildren();

				while (servers.hasMoreElements()) {
					XMLElement server = (XMLElement)servers.nextElement();
					if (server.getName().equals("server")) {
						// sidx counts server tags from 1 and only appears in log messages.
						sidx++;
						String address = (String)server.getAttribute("address");

						if (address == null) {
							Logger.error("[LineManager] 'address' attribute of server tag (" + sidx + ") missing, localhost (127.0.0.1) assumed.");
							address = "127.0.0.1";
						}

						String port = (String)server.getAttribute("port");
						if (port == null) {
							Logger.error("[LineManager] 'port' attribute of server tag (" + sidx + ") missing, standard Telnet port 23 assumed.");
							port = "23";
						}

						String instances = (String)server.getAttribute("instances");
						if (instances == null) {
							Logger.error("[LineManager] 'instances' attribute of server tag (" + sidx + ") missing, 1 instance assumed.");
							instances = "1";
						}

						ServerLine sl;
						XMLElement script =  new XMLElement();

						// A single child becomes the login script; with none, or with two or more,
						// the empty element created above is passed instead.
						if (server.countChildren() > 0) {
							if (server.countChildren() == 1) {
								script = (XMLElement)server.enumerateChildren().nextElement();
              } else {
								Logger.error("[LineManager] Only 1 script alllowed per server tag. Extra entries ignored.");
							}
            } else {
						  Logger.error("[LineManager] No 'script' tag for server tag (" + sidx + ") No login will be performed for those connections.");
						}

						int inum = Integer.parseInt(instances);
						int pnum = Integer.parseInt(port);

						// Each server tag yields that many identical lines sharing one address,
						// port and script element; instances 3 on port 23 gives three lines to the
						// same host.
						for (int sline = 0; sline < inum; sline++) {
							sl = new ServerLine(pnum, address, script);
							serverLines.add(sl);
						}
					}	else {
					  Logger.error("[LineManager] '" + server.getName() + "' tag not valid within 'connecctions' tag. ('server' is expected there).");
					  err = true;
					}
				}
			} else {
				Logger.error("[LineManager] missing 'connections' tag in connection set.");
				err = true;
			}

			if (err) Logger.error("[LineManager] Connection Info Errors, No connections will be established...");
	  } catch (Exception e) {
	    Logger.error("[LineManager] Cannot access connection set data store (XML). System message was :.: " + e.getMessage());
	  }
	}


	/**
	 * Synchronized, so requests are dispatched one at a time; the wait below releases the monitor
	 * while all lines are busy. If a free line returns false, the sweep repeats at once without
	 * sleeping. The loop ends when a line handles the request or when the pool is empty.
	 */
	public synchronized void processRequest(HttpServletRequest req, HttpServletResponse resp) {
		boolean requestProcessed = false;

		do {
			// stays TRUE if no enabled line was free during the next loop....
			boolean allBusy = true;
			for (int i = 0; i < serverLines.size(); i++) {
				ServerLine tl = (ServerLine)serverLines.get(i);
				if (tl.isEnabled()) {
					if (!tl.isBusy()) {
						allBusy = false;
						requestProcessed = tl.processRequest(req, resp);
						if (requestProcessed) break;
					}
				}
			}

			// Also taken when no line is enabled, so the thread retries every Vars.PR_SLEEP
			// milliseconds until notified or the time passes.
			if (allBusy) { // if all connections busy, then wait a while to try to cure the problem.
			  try { super.wait(Vars.PR_SLEEP); } catch (Exception e) { }
      }
		} while (!requestProcessed && serverLines.size() > 0); // no lines: nothing can answer
	}

	/**
	 * Forwards the balancer's periodic call to every line in order; it does not take the monitor
	 * that processRequest holds.
	 */
	public void balance() {
		for (int i = 0; i < serverLines.size(); i++) {
			ServerLine tl = (ServerLine)serverLines.get(i);
			tl.balance();
		}
	}
}
