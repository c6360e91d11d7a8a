package Azure.InfolabRXM;

/**
 * Control characters that frame each reply. getData ends a reply at EOC and returns only the text
 * after BOC.
 */
public class Const {
	public static final char BOC = (char)25; // marks the start of the reply data
  public static final char EOC = (char)26; // marks the end of the reply data
}
