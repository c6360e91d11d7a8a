/*
 * Swing panel that paints background.jpg, loaded through the default toolkit, at its top-left
 * corner at natural size.
 */
package Azure.InfolabRXM;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JPanel;

class BackgroundPanel extends JPanel {

  Image img;

  public BackgroundPanel() {
    img = Toolkit.getDefaultToolkit().createImage("background.jpg");
  }

  public void paint(Graphics g) {
    g.drawImage(img, 0, 0, this);
  }
}
