/*
 * The silent socket never sends "login:", so the 200 ms waitfor times out, processRequest returns
 * false and the line stays disabled until balance enables it again.
 */
package Azure.InfolabRXM;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import nanoxml.XMLElement;

public class ServerLineTest {

	@Test
	public void failedLoginDisablesLineUntilBalance() throws Exception {
		XMLElement script = new XMLElement();
		script.parseString("<script><waitfor data=\"login:\" timeout=\"200\"/></script>");

		try (ServerSocket silent = new ServerSocket(0)) {
			ServerLine line = new ServerLine(silent.getLocalPort(), "127.0.0.1", script);
			assertFalse(line.processRequest(null, null));
			assertFalse(line.isEnabled());
			line.balance();
			assertTrue(line.isEnabled());
		}
	}

	/**
	 * If the manager waits for a line that never comes, the timeout fails the test after 5 s.
	 */
	@Test(timeout = 5000)
	public void managerWithoutLinesReturns() {
		new LineManager("missing.xml").processRequest(null, null);
	}
}
