package Azure.InfolabRXM;

import java.util.Enumeration;

import nanoxml.XMLElement;

/**
 * Telnet client whose background thread copies every received byte into a shared text buffer,
 * while the synchronized waitFor and getData scan that buffer for a marker and consume text
 * through it. connect must succeed before anything is read, since only connect starts the reader
 * thread. login then replays an XML script of waitfor and send steps. After that, getData returns
 * the text of each reply delimited by Const.BOC and Const.EOC. The reader wakes waiting callers
 * through notifyData and also appends traffic to a static, size-limited log shared by all
 * instances.
 */
public class D3Communicator implements Runnable {
	private TelnetStream comms;
	private boolean is_connected = false;
	/**
	 * One size serves both the raw byte read and its char copy, so a read of up to 8192 bytes
	 * always fits charBuffer.
	 */
	private int bufSize = 8*1024;
  private byte[] readBuffer = new byte[bufSize];

  private  Thread kicker;
	private boolean finished = false;
	/**
	 * Static, so one log collects traffic from every connection; Broker returns it for
	 * service=log.
	 */
	public static StringBuffer comLog = new StringBuffer();

	public D3Communicator(String addr, int port) {
		comms = new TelnetStream(addr, port);
	}

  /**
   * Received text not yet consumed by waitFor or getData. As a StringBuffer, the reader's appends
   * and the consumers' deletes are each synchronized individually.
   */
  StringBuffer dataWaiting = new StringBuffer();
  char[] charBuffer = new char[bufSize];

  /**
   * Must be synchronized because notify requires this object's monitor; it wakes one thread
   * waiting in waitFor or getData.
   */
  public synchronized void notifyData() { notify(); }

	@Override
	public void run() {
	  int bAvail;
	  int numRead;
		while (!finished) {
			Thread.yield();

			// When nothing is available the thread sleeps 20 ms rather than spinning; otherwise it
			// reads again without sleeping.
			bAvail = comms.available();
	    if (bAvail > 0) {
	      numRead = comms.read(readBuffer);
        if (numRead > 0) {
          for (int i = 0; i < numRead; i++) {
            // Masking with 0xFF maps each byte to the char of the same unsigned value (0 to 255),
            // so the BOC and EOC control characters arrive unchanged.
            charBuffer[i] = (char)(readBuffer[i] & 0xFF);
          }

          dataWaiting.append(charBuffer, 0, numRead);
          notifyData();
			    // Once the log exceeds 16384 chars it is trimmed by the size of the new chunk,
			    // keeping it near that length rather than exactly at it.
			    if (comLog.length() > 16384) comLog.delete(0, numRead);
			    comLog.append(charBuffer, 0, numRead);
        }
      } else {
        try { Thread.sleep(20); } catch (InterruptedException e) { }
	    }
		}

		// On shutdown both the shared log and the pending buffer are emptied.
		comLog.setLength(0);
    dataWaiting.setLength(0);
  }

  public boolean connect() {
    is_connected = comms.connect();

		if (is_connected) {
			Logger.log("[D3Communicator] Socket Connected.");
      kicker = new Thread(this);
      kicker.start();
      Logger.log("[D3Communicator] Communications thread started.");
    }
    return is_connected;
  }

  public boolean disconnect() {
    if (comms.disconnect()) {
      finished = true;
      // The interrupt cuts the 20 ms sleep short, so the loop sees finished promptly.
      kicker.interrupt();
      is_connected = false;
      Logger.log("[D3Communicator] Socket Disconnected.");
      return true;
    } else return false;
  }

  public boolean isConnected() { return is_connected; }

  public String getComLog() { return comLog.toString(); }

  /**
   * Polls the buffer until searchStr appears or timeOut milliseconds pass; each miss waits up to
   * Vars.WF_SLEEP ms or until the reader notifies. On a match, everything up to and including the
   * match is deleted. Example: a buffer of "abc login: " searched for "login:" leaves " ". The
   * clock is checked only after each wait, so the total can exceed timeOut by up to one WF_SLEEP.
   */
  public synchronized boolean waitFor(String searchStr, int timeOut) {
  	long startTime = System.currentTimeMillis();

  	while (System.currentTimeMillis() - startTime < timeOut) {
      String currentBuffer = dataWaiting.toString();
      int sPos = currentBuffer.indexOf(searchStr);
      if (sPos > -1) {
        dataWaiting.delete(0, (sPos+searchStr.length()));
        return true;
      } else {
        try { super.wait(Vars.WF_SLEEP); } catch (Exception e) { e.printStackTrace(); }
      }
    }

    return false;
  }

  /**
   * Steps run in document order. waitfor blocks until its data appears (timeout in ms, default
   * 3000). send writes text, or count backspace or carriage-return characters (count defaults to
   * 1). A waitfor timeout or an unknown child tag ends with false, while a send with an unknown
   * type is logged and skipped. A non-numeric timeout or count makes Integer.parseInt throw out of
   * this method.
   */
  public boolean login(XMLElement script) {
		Logger.log("[D3Communicator] Logging In.");

		if (script.getName().equals("script")) {
      Enumeration scitems = script.enumerateChildren();
      while (scitems.hasMoreElements()) {
        XMLElement scline = (XMLElement)scitems.nextElement();
        if (scline.getName().equals("waitfor")) {
          String data = (String)scline.getAttribute("data");
          String time = (String)scline.getAttribute("timeout");

					if (data == null) {
						Logger.error("[D3Communicator] Login script 'waitfor' tag missing data attribute, ignoring tag.");
						continue;
					}
					
					if (time == null) {
            Logger.error("[D3Communicator] Login script 'waitfor' tag missing timeout attribute, assuming 3 seconds.");
            time = "3000";
          }

          Logger.log("[D3Communicator] (Connection Script) waitfor (" + data + ") " + time);

          if (!waitFor(data, Integer.parseInt(time))) {
            Logger.error("[D3Communicator] Timed out on 'waitfor' login clause - login failed.");
            return false;
          }
        } else if (scline.getName().equals("send")) {
          String type = (String)scline.getAttribute("type");

          if (type == null) {
						Logger.error("[D3Communicator] Login script 'send' tag missing type attribute, assuming 'text'.");
						type = "text";
					}

          if (type.equals("text")) {
            String data = (String)scline.getAttribute("data");
            if (data == null) {
							Logger.error("[D3Communicator] Login script 'send' tag missing data attribute, ignoring tag.");
							continue;
						}

						Logger.log("[D3Communicator] (Connection Script) Send (" + data + ") ");
						send(data);
					} else if (type.equals("backspace")) {
            String count = (String)scline.getAttribute("count");
            if (count == null) count = "1";

						Logger.log("[D3Communicator] (Connection Script) send (" + count + " * " + type +")");
            for (int n=0; n < Integer.parseInt(count); n++) {
              send(String.valueOf('\b'));
            }
          } else if (type.equals("return")) {
            String count = (String)scline.getAttribute("count");
            if (count == null) count = "1";

						Logger.log("[D3Communicator] (Connection Script) send (" + count + " * " + type +")");
            for (int n=0; n < Integer.parseInt(count); n++) {
              send(String.valueOf('\r'));
            }
					} else {
						Logger.error("[D3Communicator] Login script 'send' tag invalid type attribute (" + type + "), not sending anything.");
					}
				} else {
					Logger.error("[D3Communicator] Login script subtag invalid, behaviour undefined.");
					return false;
				}
      }
			return true;
    } else {
			Logger.error("[D3Communicator] Login script tag invalid, skipping login step.");
			return false;
		}
  }

  /**
   * String.getBytes uses the platform default charset; any exception from the write is printed and
   * reported as false.
   */
  public boolean send(String s) {
    try {
      return comms.write(s.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Waits for Const.EOC and returns the text before it, with NUL characters turned into spaces.
   * The buffer is deleted through the EOC, so the next call starts at the next reply. If that text
   * contains Const.BOC, everything up to and including the first BOC is logged as out-of-band and
   * only the rest is returned. Example: for buffered xBy followed by EOC, where B is BOC, "xB" is
   * logged and "y" returned. On timeout the result is empty and the buffer is untouched.
   */
  public synchronized String getData(int timeOut) {
    int eocPos;
    StringBuffer ret = new StringBuffer();
    long startTime = System.currentTimeMillis();

    while (true) {
      String curStr = dataWaiting.toString();
      if ((eocPos = curStr.indexOf(Const.EOC)) >= 0) {
        ret.append(curStr.substring(0, eocPos).replace('\0',' '));
        dataWaiting.delete(0, (eocPos+1));

        int bocPos = ret.indexOf(String.valueOf(Const.BOC));
        if (bocPos >= 0) { // out of band data in this stream...
          Logger.log("[D3Communicator] Begin Out-Of-Band Data.");
          Logger.log(ret.substring(0, (bocPos+1)));
          Logger.log("[D3Communicator] End Out-Of-Band Data.");
          return ret.substring(bocPos+1);
        } else {
          return ret.toString();
        }
      } else {
        // The wait covers the time remaining but at least 1 ms, because wait(0) would block until
        // notified with no time limit.
        try { super.wait(Math.max(1, timeOut - (System.currentTimeMillis() - startTime))); } catch (InterruptedException e) { }
      }

      if (System.currentTimeMillis() - startTime >= timeOut) break;
    }

    return ret.toString();
  }

}
