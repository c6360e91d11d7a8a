/*
 * Forwards servlet GET and POST requests unchanged to a shared LineManager, logging which kind
 * arrived. setLineManager must be called before either process method, since the field starts
 * null; the Broker passed to the constructor is not kept.
 */
package Azure.InfolabRXM;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebClient {
	private LineManager theLineManager = null;

	public WebClient(Broker parent) {
	}

	public void setLineManager(LineManager lineManager){
		theLineManager = lineManager;
	}

	public LineManager getLineManager() {
		return theLineManager;
	}

	public void processGetRequest(HttpServletRequest req, HttpServletResponse resp) {
		Logger.log("[WebClient] Processing Get Request.");
		theLineManager.processRequest(req,resp);
	}

	public void processPostRequest(HttpServletRequest req, HttpServletResponse resp) {
		Logger.log("[WebClient] Processing Post Request.");
		theLineManager.processRequest(req,resp);
	}
}
