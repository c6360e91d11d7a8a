/*
 * Checks that TelnetStream answers the option requests on its own: WILL ECHO gets DO, DO
 * TERMINAL-TYPE gets WILL, and the terminal-type send request gets IS with its name. read returns
 * only the data bytes that follow.
 */
package Azure.InfolabRXM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TelnetStreamTest {
	private static final byte IAC = (byte)255, WILL = (byte)251, DO = (byte)253, SB = (byte)250, SE = (byte)240;

	@Test
	public void answersOptionRequestsAndPassesData() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			TelnetStream telnet = new TelnetStream("127.0.0.1", server.getLocalPort());
			telnet.connect();
			try (Socket s = server.accept()) {
				s.getOutputStream().write(new byte[] {IAC, WILL, 1, IAC, DO, 24, IAC, SB, 24, 1, IAC, SE, 'o', 'k'});

				byte[] buf = new byte[64];
				assertEquals("ok", new String(buf, 0, telnet.read(buf)));

				// 22 bytes: two 3-byte answers, IAC SB 24 IS, the 10-letter name, and IAC SE.
				byte[] reply = new byte[22];
				new DataInputStream(s.getInputStream()).readFully(reply);
				assertArrayEquals(new byte[] {IAC, DO, 1, IAC, WILL, 24, IAC, SB, 24, 0,
						'R', 'A', 'D', 'I', 'C', 'A', 'L', 'W', 'E', 'B', IAC, SE}, reply);
			}
			telnet.disconnect();
		}
	}
}
