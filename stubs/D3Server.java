// Stand-in for the D3 database server, which can't be had here: a small telnet server on this
// machine that does what the broker expects of that server. It negotiates the terminal type,
// takes a user and password login, and answers each request "SID=...&name=value...?\r" with a
// page of the decoded SID, names and values framed by BOC (25) and EOC (26); "quit?\r" ends
// the connection.
// Start: java stubs/D3Server.java [port] [user] [password]   (defaults: 2323 rxm rxm)

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class D3Server {
	static final int IAC = 255, WILL = 251, DO = 253, SB = 250, SE = 240, ECHO = 1, SGA = 3, TTYPE = 24, SEND = 1;
	static final char BOC = (char)25, EOC = (char)26;
	static String user, password;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
		user = args.length > 1 ? args[1] : "rxm";
		password = args.length > 2 ? args[2] : "rxm";
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("D3 stand-in listening on port " + port);
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		}
	}

	static void serve(Socket s) {
		try (s) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			out.write(new byte[]{(byte)IAC, (byte)WILL, ECHO, (byte)IAC, (byte)WILL, SGA, (byte)IAC, (byte)DO, TTYPE,
					(byte)IAC, (byte)SB, TTYPE, SEND, (byte)IAC, (byte)SE});
			write(out, "login: ");
			String u = readLine(in);
			write(out, "\r\npassword: ");
			if (!u.equals(user) || !readLine(in).equals(password)) {
				System.out.println("login refused for '" + u + "'");
				write(out, "\r\nlogin incorrect\r\n");
				return;
			}
			System.out.println("logged in: " + u);
			write(out, "\r\nready\r\n");
			StringBuilder req = new StringBuilder();
			int c;
			while ((c = read(in)) >= 0) {
				req.append((char)c);
				if (req.toString().endsWith("?\r")) {
					String r = req.substring(0, req.length() - 2);
					req.setLength(0);
					System.out.println("request: " + r);
					if (r.equals("quit")) break;
					write(out, BOC + page(r) + EOC);
				}
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		}
	}

	static String page(String request) {
		StringBuilder p = new StringBuilder("<html><body><h3>D3 stand-in</h3><table>\r\n");
		for (String pair : request.split("&")) {
			String[] nv = pair.split("=", 2);
			p.append("<tr><td>").append(decode(nv[0])).append("</td><td>").append(nv.length > 1 ? decode(nv[1]) : "").append("</td></tr>\r\n");
		}
		return p.append("</table></body></html>").toString();
	}

	// The broker's URL encoding keeps '+' as it is, so it must not be read as a space.
	static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.ISO_8859_1).replace("&", "&amp;").replace("<", "&lt;");
	}

	// A line as a terminal takes it: backspace deletes, return ends it, line feeds and NULs are dropped.
	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = read(in)) >= 0 && c != '\r') {
			if ((c == 8 || c == 127) && line.length() > 0) line.setLength(line.length() - 1);
			else if (c >= 32 && c != 127) line.append((char)c);
		}
		return line.toString();
	}

	// Next data byte, reading past the client's telnet replies; prints the terminal type it reports.
	static int read(InputStream in) throws IOException {
		int c;
		while ((c = in.read()) == IAC) {
			int cmd = in.read();
			if (cmd == IAC) return IAC;
			if (cmd == SB) {
				StringBuilder sb = new StringBuilder();
				int b;
				while ((b = in.read()) >= 0 && b != IAC) sb.append((char)b);
				in.read(); // SE
				if (sb.length() > 1 && sb.charAt(0) == TTYPE) System.out.println("terminal type: " + sb.substring(2));
			} else if (cmd >= WILL) {
				in.read(); // the option
			}
		}
		return c;
	}

	static void write(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
