/*
 * Wraps a socket as a Telnet client, separating server data from Telnet option negotiation. read
 * pulls raw bytes from the socket, appends them to a pending buffer with inputfeed, and lets
 * negotiate consume that buffer through a state machine that copies plain data to the caller and
 * answers WILL, WONT, DO, DONT and subnegotiation commands directly on the output stream.
 * Negotiation state and the pending buffer persist across read calls, so a command split over two
 * socket reads is still parsed. connect must succeed before read, write or available are used, and
 * it resets the negotiation tables.
 */
package Azure.InfolabRXM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TelnetStream {
	/**
	 * Bytes read from the socket but not yet consumed by negotiate; negotiate replaces it with the
	 * unconsumed tail after each pass.
	 */
	private byte[] tempbuf = new byte[0];
	/**
	 * Current parser state, one of the STATE_ values; it carries over between negotiate calls.
	 */
	private byte neg_state = 0;
	private byte current_sb = 0;

	/* negotiation states */
	private static final byte STATE_DATA = 0;
	private static final byte STATE_IAC = 1;
	private static final byte STATE_IACSB = 2;
	private static final byte STATE_IACWILL = 3;
	private static final byte STATE_IACDO = 4;
	private static final byte STATE_IACWONT = 5;
	private static final byte STATE_IACDONT = 6;
	private static final byte STATE_IACSBIAC = 7;
	private static final byte STATE_IACSBDATA = 8;
	private static final byte STATE_IACSBDATAIAC = 9;

	/* telnet codes */
	protected static final byte IAC = (byte)255;
	protected static final byte EOR = (byte)239;
	protected static final byte WILL = (byte)251;
	protected static final byte WONT = (byte)252;
	protected static final byte DO = (byte)253;
	protected static final byte DONT = (byte)254;
	protected static final byte SB = (byte)250;
	protected static final byte SE = (byte)240;
	protected static final byte TELOPT_BINARY = (byte)0;
	protected static final byte TELOPT_ECHO = (byte)1;
	protected static final byte TELOPT_SGA = (byte)3;
	protected static final byte TELOPT_EOR = (byte)25;
	protected static final byte TELOPT_NAWS = (byte)31;
	protected static final byte TELOPT_TTYPE = (byte)24;
	protected static final byte[] IACWILL = new byte[]{IAC,WILL};
	protected static final byte[] IACWONT = new byte[]{IAC,WONT};
	protected static final byte[] IACDO = new byte[]{IAC,DO};
	protected static final byte[] IACDONT = new byte[]{IAC,DONT};
	protected static final byte[] IACSB = new byte[]{IAC,SB};
	protected static final byte[] IACSE = new byte[]{IAC,SE};
	protected static final byte TELQUAL_IS = (byte)0;
	protected static final byte TELQUAL_SEND = (byte)1;

	/* last negotiation commands sent and received per option */
	private byte[] receivedDX = new byte[256];
	/**
	 * Per-option records of the last command received or sent, indexed by option byte plus 128
	 * because option codes are signed bytes: option 24 lands at 152 and option 255 (byte -1) at
	 * 127. A reply is sent only when it differs from what is recorded, so the same request is not
	 * answered twice.
	 */
	private byte[] receivedWX = new byte[256];
	private byte[] sentDX = new byte[256];
	private byte[] sentWX = new byte[256];

protected InputStream in;
protected OutputStream out;
protected Socket socket;
protected String host;
protected int port = 23;

 	public TelnetStream (String host, int port){
 		this.host = host;
 		this.port = port;
 	}

	public boolean connect(){
 		try {
 			socket = null;
 			socket = new Socket(host, port);
 			in = socket.getInputStream();
 			out = socket.getOutputStream();
 			reset();
 			return true;
 		}
 		catch (Exception e) {
 			Logger.error("[TelnetStream] (connect) Connect to '"+host+"' Failed... "+e.getMessage());
			disconnect();
			return false;
 		}
 	}

 	public boolean disconnect() {
 		try {
 			if (socket != null) {
 				out.flush();
 				out.close();
 				in.close();
 				socket.setSoLinger(false,0);
 				socket.close();
 			}
 		}
 		catch (Exception e) {}
 		return true;
 	}

 	/**
 	 * Returns data bytes with Telnet commands removed. Buffered bytes are parsed first, and the
 	 * socket is read only when negotiate yields nothing. A negotiate result of 0 means a command
 	 * ended the pass early, so parsing repeats until data appears or the buffer is empty (-1). At
 	 * end of stream the socket's negative count is returned; after an IOException it logs and
 	 * returns the last count held.
 	 */
 	public int read(byte[] b) {
 		int n = 0;
 		try {
 			n = negotiate(b);
 			if (n> 0) { return n; }
 			while (n <= 0) {
 				while (true) {
 					n = negotiate(b);
 					if (n > 0) {return n; }
 					if (n < 0) {break; }
 				}
 				n = in.read(b);
 				if (n < 0)
					return n;
				inputfeed(b, n);
				n = negotiate(b);
 			}
 		}
 		catch (IOException e) {
			Logger.error("IOException in TelnetStream.read(). System Message = "+e.getMessage());
 		}
 		return n;
 	}

 	public boolean write(byte[] b){
 		try{
 			out.write(b);
 			return true;
 		}
 		catch (IOException e){
 			System.out.println("IOException in TelnetStream.write(). System Message = "+e.getMessage());
 			return false;
 		}
 	}

 	public int available(){
 		try{
 			return in.available();
 	 	}
 	 	catch (IOException e){
 	 		System.out.println("IOException in TelnetStream.available(). System Message = "+e.getMessage());
 	 		return 0;
 	 	}

 	}
 	/**
 	 * Runs on each connect so records left from an earlier socket cannot suppress replies on a new
 	 * one.
 	 */
 	private void reset(){
 		neg_state = STATE_DATA;
 		int i = 0;
 		while( i < 256 ) {
			sentWX[i] = 0;
			receivedWX[i] = 0;
			sentDX[i] = 0;
			receivedDX[i] = 0;
			i++;
		}
 	}

 	/* answer terminal type requests */

 	private void handle_sb(byte type, byte[] sbdata, int sbcount) throws IOException{
		// Answers IAC SB TTYPE SEND with IAC SB TTYPE IS, a fixed terminal name and IAC SE; other
		// subnegotiations are ignored.
		if(type == TELOPT_TTYPE) {
			if(sbcount>0 && sbdata[0] == TELQUAL_SEND) {
				out.write(IACSB);
				out.write(TELOPT_TTYPE);
				out.write(TELQUAL_IS);
				out.write("RADICALWEB".getBytes());
				out.write(IACSE);
			}
		}
	}

	private int negotiate(byte[] nbuf) throws IOException{
		byte[] sbbuf = new byte[tempbuf.length];
		int count = tempbuf.length;
		byte[] buf = tempbuf;
		byte[] sendbuf = new byte[3];
		int i = 0;
		int j = 0;
		int k = 0;
		boolean dobreak = false;
		byte b = 0;
		// -1 signals an empty pending buffer, distinct from 0, which means bytes were consumed but
		// none were data.
		if(count == 0) return -1;
		while(!dobreak && i < count && j < nbuf.length) {
			b = buf[i++];
			switch(neg_state) {
				case STATE_DATA:
					if(b == IAC) {
						neg_state = STATE_IAC;
						// Stopping at IAC returns the data gathered so far before the command is
						// handled; the next call resumes in STATE_IAC.
						dobreak = true;
					} else {
						nbuf[j++] = b;
					}
					break;
				case STATE_IAC:
					switch(b) {
						case WILL:
							neg_state = STATE_IACWILL;
							break;
						case WONT:
							neg_state = STATE_IACWONT;
							break;
						case DO:
							neg_state = STATE_IACDO;
							break;
						case DONT:
							neg_state = STATE_IACDONT;
							break;
						case SB:
							neg_state = STATE_IACSB;
							k = 0;
							break;
						case EOR:
							dobreak = true;
							neg_state = STATE_DATA;
							break;
						case IAC:
							neg_state = STATE_DATA;
							nbuf[j++] = IAC;
							break;
						default:neg_state = STATE_DATA;
					}
					break;
				case STATE_IACSB:
					switch(b) {
						case IAC:
							neg_state = STATE_IACSBIAC;
							break;
						default:
							current_sb = b;
							k = 0;
							neg_state = STATE_IACSBDATA;
	 						break;
					}
					break;
				case STATE_IACWILL:
					byte reply = DONT;
					switch(b) {
						case TELOPT_BINARY:
						case TELOPT_ECHO:
						case TELOPT_EOR:
						case TELOPT_SGA: reply = DO; break;
					}
					// WILL is accepted with DO for BINARY, ECHO, EOR and SGA and refused with DONT
					// otherwise; a repeated WILL already answered the same way sends nothing.
					if(reply != sentDX[b+128] || WILL != receivedWX[b+128]) {
						sendbuf[0] = IAC;
						sendbuf[1] = reply;
						sendbuf[2] = b;
						out.write(sendbuf);
						sentDX[b+128] = reply;
						receivedWX[b+128] = WILL;
					}
					neg_state = STATE_DATA;
					break;
				case STATE_IACWONT:
					reply = DONT;
					if(reply != sentDX[b+128] || WONT != receivedWX[b+128]) {
						sendbuf[0] = IAC;
						sendbuf[1] = reply;
						sendbuf[2] = b;
						out.write(sendbuf);
						sentDX[b+128] = reply;
						receivedWX[b+128] = WONT;
					}
					neg_state = STATE_DATA;
					break;
				case STATE_IACDO:
					// DO is accepted with WILL for BINARY, ECHO, SGA and terminal type; NAWS and
					// any other option get WONT.
					reply = WONT;
					switch(b){
						case TELOPT_BINARY:
						case TELOPT_ECHO:
						case TELOPT_SGA:
							reply = WILL;
							break;
						case TELOPT_NAWS:
							// Answered here and recorded, so the check below sends no second WONT.
							receivedDX[b+128] = DO;
							out.write(IAC);
							out.write(WONT);
							out.write(TELOPT_NAWS);
							reply = WONT;
							sentWX[b+128] =WONT;
							break;
						case TELOPT_TTYPE: reply = WILL; break;
					}

					if(reply != sentWX[128+b] || DO != receivedDX[128+b]) {
						sendbuf[0] = IAC;
						sendbuf[1] = reply;
						sendbuf[2] = b;
						out.write(sendbuf);
						sentWX[b+128] = reply;
						receivedDX[b+128] = DO;
					}
					neg_state = STATE_DATA;
					break;
				case STATE_IACDONT:
					reply = WONT;
					if(reply != sentWX[b+128] || DONT != receivedDX[b+128]) {
						out.write(IAC);
						out.write(reply);
						out.write(b);
						sentWX[b+128] = reply;
						receivedDX[b+128] = DONT;
					}
					neg_state = STATE_DATA;
					break;
				case STATE_IACSBIAC:
					switch(b) {
						case IAC:
							k = 0;
							current_sb = b;
							neg_state = STATE_IACSBDATA;
							break;
						default:
							neg_state = STATE_DATA;
	 						break;
					}
					break;
				case STATE_IACSBDATAIAC:
					switch(b) {
						case IAC:
							neg_state = STATE_IACSBDATA;
							sbbuf[k++] = IAC;
							break;
						case SE:
							handle_sb(current_sb, sbbuf, k);
							current_sb = 0;
							neg_state = STATE_DATA;
							break;
						case SB:
							handle_sb(current_sb, sbbuf, k);
							neg_state = STATE_IACSB;
							break;
						default:
							neg_state = STATE_DATA;
	 						break;
					}
					break;
				case STATE_IACSBDATA:
					switch(b) {
						case IAC:
							neg_state = STATE_IACSBDATAIAC;
							break;
						default:
							sbbuf[k++] = b;
							break;
					}
					break;
				default: neg_state = STATE_DATA;
			}
		}

		// Keeps only the bytes after the last one consumed; when the loop stops because nbuf is
		// full, the rest waits for the next call.
		byte[] xb = new byte[count - i];
		System.arraycopy(tempbuf, i, xb, 0, count-i);
		tempbuf = xb;
		return j;
	}
	/**
	 * Appends the first len bytes of b after the pending bytes, so a partial command from an
	 * earlier read is completed by the new input.
	 */
	private void inputfeed(byte[] b, int len) {
		byte[] xb = new byte[tempbuf.length + len];
		System.arraycopy(tempbuf, 0, xb, 0, tempbuf.length);
		System.arraycopy(b, 0, xb, tempbuf.length, len);
		tempbuf = xb;
	}
}
