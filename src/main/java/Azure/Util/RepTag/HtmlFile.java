package Azure.Util.RepTag;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An HTML page with tags to fill. A parameter set is text of "name=value" lines; each fills the
 * tag %%name of the page.
 */
public class HtmlFile {

	public static String NewHtmlFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)));
	}

	public static String CreateParameters() {
		return "";
	}

	public static String BuildHtmlFile(String htm, String par) {
		for (String line : par.split("\n")) {
			int eq = line.indexOf('=');
			// Lines without '=' or starting with it are skipped. "a=b=c" fills every %%a with
			// "b=c", including the start of %%ab.
			if (eq > 0) htm = htm.replace("%%" + line.substring(0, eq), line.substring(eq + 1));
		}
		return htm;
	}
}
