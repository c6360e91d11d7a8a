/*
 * Holds one connection slot to a server at a fixed address and port, connecting and running a
 * login script on demand and relaying HTTP requests through a D3Communicator. processRequest marks
 * the line busy, connects if inactive, sends the request parameters and writes the reply back as
 * HTML. balance is called separately to wake a disabled line or drop an idle connection. A failed
 * connect or login disables the line until the next balance call.
 */
package Azure.InfolabRXM;

import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nanoxml.XMLElement;

class ServerLine {
	private int port_num;
	private String ip_address;
	private XMLElement login_script;	// The login script for the server.
	private boolean active;
	private boolean busy;
	private boolean enabled = true;
	private D3Communicator serverLink;
	private long logintime;
	private long lastprocess;

	public ServerLine(int port, String ip, XMLElement script) {
		port_num = port;
		ip_address = ip;
		login_script = script;
	}
	
	public boolean isBusy() {
		return busy;
	}
	public boolean isActive() {
		return active;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * A disabled line is only re-enabled here, not reconnected; the next processRequest does the
	 * connect. An idle active line is quit and disconnected once more than 60000 ms have passed
	 * since the last request finished.
	 */
	public void balance() {
		if (!enabled ) {
			Logger.log("[ServerLine] (balance) Waking up.");
			enabled = true;
		}
		else {
			if (!busy && active) {
				if (System.currentTimeMillis()-lastprocess > 60000) {
					Logger.log("[ServerLine] (balance) Disconnecting.");

					serverLink.send("quit?\r");
					serverLink.disconnect();
					active = false;
				}
				
			}
		}
	}

	public boolean processRequest(HttpServletRequest req, HttpServletResponse resp) {
		boolean processed = false;
		busy = true;
		if (!active) {
			long starttime = System.currentTimeMillis();
			// Get a new link and connect to the server
			serverLink = new D3Communicator(ip_address,port_num);
			serverLink.connect();
			if (serverLink.isConnected()) {
				if (serverLink.login(login_script)) {
					Logger.log("[ServerLine] (processRequest). Succesfully logged into server at IP address "+ip_address+" port "+port_num+".");
					active = true;
				}
				else {
					enabled = false;
				}
			}
			else {
				enabled = false;
			}
			if (!enabled) {
				Logger.error("[ServerLine] (processRequest). Could not log in at "+ip_address+":"+port_num+". Going to sleep.");
			}
			logintime = System.currentTimeMillis()-starttime;
		}
		if (enabled && active) {
			StringBuffer reqString = new StringBuffer();
			Enumeration e = req.getParameterNames();
			// Builds SID=<session id>&name=value&... with names and values passed through
			// Strings.URLEncode; the & after the session id is added only when parameters follow,
			// so a request with none sends just SID=...?\r.
			reqString.append("SID=" +req.getSession().getId()+ ((e.hasMoreElements()) ? "&" : ""));
			while(e.hasMoreElements()) {
				String paramName = (String)e.nextElement();
				String paramValue = Strings.URLEncode(req.getParameter(paramName));
				reqString.append(Strings.URLEncode(paramName));
				reqString.append('=');
				reqString.append(paramValue);
				if (e.hasMoreElements()) {
					reqString.append('&');
				}
			}
			reqString.append("?\r");
			Logger.log("***** Sending GET req to server :");
			Logger.log(reqString.toString());
			serverLink.send(reqString.toString());
			String retData = serverLink.getData(Vars.FT_TIME);
			Logger.log("***** Server returned :");
			Logger.log(retData);
			try {
				resp.setContentType("text/html");
				PrintWriter out = resp.getWriter();
				out.write(retData);
				out.flush();
				out.close();
			}
			catch (Exception ie) {
				Logger.error("[LineManager] Unable to return data to client. IO Error message : "+ie.getMessage());
			}
			processed = true;
		}
		busy = false;
		lastprocess = System.currentTimeMillis();
		return processed;
	}
}
