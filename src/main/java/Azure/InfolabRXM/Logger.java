/*
 * Appends diagnostic text to an optional log file set by init; until init supplies a path, file
 * writes are skipped. log writes only when verbose is on, while error beeps, writes the message to
 * the file and echoes it to standard output. Each write opens and closes the file in append mode.
 */
package Azure.InfolabRXM;

import java.awt.Toolkit;
import java.io.FileWriter;
import java.io.IOException;

public class Logger {
	private static String lfPath =null;
	private static boolean verbose;

	public static void init(String lfp,boolean v) {
		lfPath = lfp;
		verbose = v;
	}
	public static void addToLog(String s) {
		if (s == null) return;
		if (lfPath != null) {
			try {
				FileWriter lf = new FileWriter(lfPath,true);
				lf.write(s+"\r\n");
				lf.close();
			}
			catch (IOException e) {
				System.out.println("Could not append to logfile.\r\n"+e.getMessage());
			}
		}
	}

	public static void log(String s) {
		if(verbose){
			Logger.addToLog(s);
		}
	}

	public static void logc(char s) {
		if (lfPath != null) {
			try {
				FileWriter lf = new FileWriter(lfPath,true);
				lf.write(s);
				lf.close();
			}
			catch (IOException e) {
				System.out.println("Could not append to logfile.\r\n"+e.getMessage());
			}
		}
	}

	public static void error(String s) {
		// The beep sounds even when s is null, since the null check comes after it.
		Toolkit.getDefaultToolkit().beep();
		if (s == null) return;
		addToLog(s);
		System.out.println(s);
	}
}
