/*
 * Two replies arrive in a single write: "first" with EOC, then "band", then "second" between BOC
 * and EOC. getData must end each reply at its EOC and drop the text before the next BOC, without
 * losing what it read ahead.
 */
package Azure.InfolabRXM;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class D3CommunicatorTest {

	@Test
	public void replyEndsAtItsEndMarkAndTheNextKeepsItsBeginMark() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			D3Communicator link = new D3Communicator("127.0.0.1", server.getLocalPort());
			link.connect();
			try (Socket s = server.accept()) {
				s.getOutputStream().write(("first" + Const.EOC + "band" + Const.BOC + "second" + Const.EOC).getBytes());
				assertEquals("first", link.getData(3000));
				assertEquals("second", link.getData(3000));
			}
			link.disconnect();
		}
	}
}
