package Azure.InfolabRXM;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileOps {

	/**
	 * Returns the file's text, or an empty string when it cannot be read.
	 */
	public static String readTextFileNoError(String fileName) {
		try {
			// Bytes are decoded with the platform default charset, the same one writeToFile
			// encodes with.
			return new String(Files.readAllBytes(Paths.get(fileName)));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * A failed write is only logged; the caller gets no error.
	 */
	public static void writeToFile(String fileName, String text) {
		try {
			Files.write(Paths.get(fileName), text.getBytes());
		} catch (IOException e) {
			Logger.error("[FileOps] Could not write " + fileName + ". System message was :.: " + e.getMessage());
		}
	}
}
