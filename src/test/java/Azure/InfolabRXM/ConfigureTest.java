/*
 * Prepares the files Configure works on in the current folder, fills its fields, then clicks the
 * last component of the frame's content pane as the update button. It then waits for a showing
 * dialog and checks the backup of the old connection set, settings.csv and the new set. Last, a
 * second Configure must show the saved values.
 */
package Azure.InfolabRXM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Runs in the test's working folder (target/work), with the shipped template copied there. Needs
 * a display.
 */
public class ConfigureTest {

	/**
	 * Reads a declared field of Configure by reflection, whatever its access.
	 */
	private static Object field(Configure c, String name) throws Exception {
		Field f = Configure.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(c);
	}

	@Test
	public void updateSettingsWritesFilesThatTheNextStartShows() throws Exception {
		Files.copy(Paths.get(System.getProperty("basedir"), "src/main/webapp/WEB-INF/template.xml"), Paths.get("template.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		// With no settings.csv left over, the second Configure can only show values this run
		// wrote.
		Files.deleteIfExists(Paths.get("settings.csv"));
		// This text must come back unchanged from rxm_con_set.old.xml.
		Files.write(Paths.get("rxm_con_set.xml"), "old set".getBytes());

		// A one-element array lets the lambdas on the event thread hand the window back.
		Configure[] window = new Configure[1];
		SwingUtilities.invokeAndWait(() -> {
			window[0] = new Configure();
			window[0].edPort.setValue(2424);
			window[0].edInstances.setValue(3);
			window[0].edFetchTime.setValue(5000);
		});
		((JTextField)field(window[0], "edIP")).setText("127.0.0.1");
		((JTextField)field(window[0], "edUser")).setText("alice");
		((JTextField)field(window[0], "edPassword")).setText("secret");
		JFrame frame = (JFrame)field(window[0], "frmSettings");
		JButton update = (JButton)frame.getContentPane().getComponent(frame.getContentPane().getComponentCount() - 1);
		// invokeLater lets this thread go on to poll for the dialog while the click runs.
		SwingUtilities.invokeLater(update::doClick);

		JDialog done = null;
		// Polls up to 100 times at 100 ms, about 10 s in all; if no dialog shows, done stays null
		// and the next assert throws.
		for (int i = 0; i < 100 && done == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) done = (JDialog)w;
			}
		}
		assertEquals("IES Mobile", done.getTitle());
		SwingUtilities.invokeAndWait(done::dispose);

		assertEquals("old set", FileOps.readTextFileNoError("rxm_con_set.old.xml"));
		// The fields are joined by ";" in this order: address, port, instances, user, password,
		// fetch time.
		assertEquals("127.0.0.1;2424;3;alice;secret;5000", FileOps.readTextFileNoError("settings.csv"));
		String set = FileOps.readTextFileNoError("rxm_con_set.xml");
		assertTrue(set, set.contains("fetchTime=\"5000\"") && set.contains("address=\"127.0.0.1\" port=\"2424\" instances=\"3\"")
				&& set.contains("data=\"alice\"") && set.contains("data=\"secret\""));

		SwingUtilities.invokeAndWait(() -> window[0] = new Configure());
		assertEquals("127.0.0.1", ((JTextField)field(window[0], "edIP")).getText());
		assertEquals(2424, window[0].edPort.getValue());
		assertEquals("secret", ((JTextField)field(window[0], "edPassword")).getText());
	}
}
