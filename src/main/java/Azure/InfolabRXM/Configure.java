package Azure.InfolabRXM;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Standalone Swing window that edits the connection settings. initialize reads the last values
 * from settings.csv as six semicolon-separated fields (ip;port;instances;user;password;fetchTime)
 * and places labels and inputs with absolute bounds. The button handler fills placeholders in
 * template.xml with the current values and backs up rxm_con_set.xml to rxm_con_set.old.xml. It
 * then writes the new file and rewrites settings.csv in the same field order that initialize
 * reads.
 */
public class Configure {

	private JFrame frmSettings;
	private JTextField edIP;
	private JTextField edUser;
	private JTextField edPassword;
	/**
	 * Spinners for instance count, fetch time and port; their values are Integers, written back as
	 * decimal text.
	 */
	JSpinner edInstances;
	JSpinner edFetchTime;
	JSpinner edPort;

	public static void main(String[] args) {
		// The window is built on the event dispatch thread, as Swing components require.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Configure window = new Configure();
					window.frmSettings.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public Configure() {
		initialize();
	}

	private JLabel addLabel(Font font, String text, int x, int y, int w, int h) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		// Right alignment plus the chosen bounds make every label end at x 124 (for example 10+114
		// and 48+76), ten pixels left of the inputs at x 134.
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setBounds(x, y, w, h);
		frmSettings.getContentPane().add(label);
		return label;
	}

	public JTextField addEdit(int x, int y, int w, int h, String text, String tip) {
		JTextField edit = new JTextField();
		edit.setBounds(x, y, w, h);
		frmSettings.getContentPane().add(edit);
		edit.setColumns(10);
		edit.setText(text);
		// Wrapping the tip in html tags makes Swing render it as HTML, which lets the fetch-time
		// tip use the &middot; entity.
		edit.setToolTipText("<html>" + tip + "</html>");
		return edit;
	}

	public JSpinner addSpin(int x, int y, int w, int h, String text, String tip, int min, int max, int step) {
		// Starts from min, is replaced by the parsed text when that is an integer, then is clamped
		// to [min, max], because SpinnerNumberModel rejects an initial value outside its bounds.
		// Example: for the port spinner, empty text gives 0 and 70000 gives 65535; for instances,
		// 0 gives 1.
		int value = min;

		 try {
			 value = Integer.parseInt(text);
		 } catch (Exception e) {}

		 if (value < min) value = min;
		 if (value > max) value = max;

		 SpinnerModel model = new SpinnerNumberModel(value, min, max, step);
		 JSpinner spinner = new JSpinner(model);
		 spinner.setBounds(x, y, w, h);
		 frmSettings.getContentPane().add(spinner);
		 spinner.setToolTipText("<html>" + tip + "</html>");
		 return spinner;
	}

	public JPasswordField addPassword(int x, int y, int w, int h, String text, String tip) {
		JPasswordField field = new JPasswordField();
		field.setBounds(x, y, w, h);
		frmSettings.getContentPane().add(field);
		field.setColumns(10);
		field.setText(text);
		field.setToolTipText("<html>" + tip + "</html>");
		return field;
	}

	private void initialize() {
		String settings = FileOps.readTextFileNoError("settings.csv");

		// An empty read becomes seven blank fields. The spaces keep String.split from dropping
		// trailing empty fields, so items[0] through items[5] exist and every control starts blank
		// or at its minimum.
		if (settings.equals("")) settings = " ; ; ; ; ; ; ";

		String[] items = settings.split(";");

		for (int i = 0; i < items.length; i++) {
			// Trimming removes that padding, so a text field shows empty text and addSpin falls
			// back to its minimum.
			items[i] = items[i].trim();
		}

		// vertical position of the current row of controls
		int y;

		/***************************************** Construct Items *************************************************/

		Font tFont = new Font("Tahoma", Font.PLAIN, 11);

		frmSettings = new JFrame();
		frmSettings.setResizable(false);
		frmSettings.setFont(tFont);
		frmSettings.setIconImage(Toolkit.getDefaultToolkit().getImage("config.dta"));
		frmSettings.setTitle("IES Mobile Configuration");
		frmSettings.setBounds(100, 100, 450, 205);
		frmSettings.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// With a null layout every component is placed by setBounds; the frame is not resizable,
		// so the 450 by 205 size must hold them all.
		frmSettings.getContentPane().setLayout(null);

		/***************************************** Labels *************************************************/

		y = 13;
		// Labels start 3 pixels below the inputs (13 against 10) and step by the same 24 and 30
		// pixel increments, so each label lines up with its control.
		addLabel(tFont, "IP Address:", 10, y, 114, 14);
		y+= 24;
		addLabel(tFont, "Port:", 23, y, 101, 14);
		y+= 30;
		addLabel(tFont, "Instances:", 48, y, 76, 14);
		y+= 24;
		addLabel(tFont, "Fetch Time:", 23, y, 101, 14);
		y+= 30;
		addLabel(tFont, "Logon User:", 28, y, 96, 14);
		y+= 24;
		addLabel(tFont, "Logon Password:", 18, y, 106, 14);

		/***************************************** Edit Boxes *************************************************/

		y = 10;
		edIP = addEdit(134, y, 220, 20, items[0], "The IP address of the IES Mobile server");
		y += 24;
		edPort = addSpin(134, y, 80, 20, items[1], "The port on which connections will be made to your IES Mobile server.", 0, 65535, 1);
		y += 30;
		edInstances = addSpin(134, y, 80, 20, items[2], "The maximum number of concurrent connections.", 1, 256, 1);
		y += 24;
		// Fetch time is read from items[5] although it is shown fourth, because settings.csv
		// stores it last; user and password are items[3] and items[4].
		edFetchTime = addSpin(134, y, 80, 20, items[5], "Time in milliseconds allocated to a request " +
				"(Web Portal -> Server), if a request spans more than this time " +
				"it will be timed out. &middot; range: 2500 - 655360 " + " &middot;", 2500, 655360, 100);
		y += 30;
		edUser = addEdit(134, y, 120, 20, items[3], "The username to log on with.");
		y += 24;
		edPassword = addPassword(134, y, 120, 20, items[4], "The password to log on with.");

		/***************************************** Buttons *************************************************/

		JButton btnUpdateSettings = new JButton("Update Settings");
		btnUpdateSettings.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ev) {

					String ip = edIP.getText();
					String port     = edPort.getValue().toString();
					String instances = edInstances.getValue().toString();
					String user     = edUser.getText();
					String password = edPassword.getText();
					String fetchTime = edFetchTime.getValue().toString();

					// read in the template xml settings file from the working directory..
					String tmp = FileOps.readTextFileNoError("template.xml");
					// Each %% placeholder in the template is substituted with the field value
					// through Strings.replace; spinner values arrive as decimal strings such as 23
					// or 2500.
					tmp = Strings.replace(tmp, "%%ip", ip);
					tmp = Strings.replace(tmp, "%%port", port);
					tmp = Strings.replace(tmp, "%%instances", instances);
					tmp = Strings.replace(tmp, "%%username", user);
					tmp = Strings.replace(tmp, "%%password", password);
					tmp = Strings.replace(tmp, "%%fetch", fetchTime);

					// read out the existing settings file to a backup..
					String old = FileOps.readTextFileNoError("rxm_con_set.xml");
					FileOps.writeToFile("rxm_con_set.old.xml", old);
					// The backup is written before the live file is overwritten, so the previous
					// configuration survives in rxm_con_set.old.xml; each save replaces that
					// backup.
					FileOps.writeToFile("rxm_con_set.xml", tmp);
					// The field order here must match the indices initialize reads: 0 ip, 1 port,
					// 2 instances, 3 user, 4 password, 5 fetch time.
					FileOps.writeToFile("settings.csv", ip + ";" + port + ";" + instances + ";" + user + ";" + password + ";" + fetchTime);
					JOptionPane.showMessageDialog(null, "Configuration Updated.", "IES Mobile", JOptionPane.INFORMATION_MESSAGE);
				}
			}
	);

	// After the increments y is 142 (10+24+30+24+30+24), so the button's top at 138 sits on the
	// password row, to the right of the field.
	btnUpdateSettings.setBounds(298, y-4, 126, 23);
	frmSettings.getContentPane().add(btnUpdateSettings);
	}
}
