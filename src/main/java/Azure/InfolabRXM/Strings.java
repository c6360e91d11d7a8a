package Azure.InfolabRXM;

public class Strings {
	private static char[] hexTab = { '0', '1', '2', '3', '4', '5', '6', '7', '8','9', 'a', 'b', 'c', 'd', 'e', 'f' };


	/**
	 * Returns an empty string, not null, when either argument is null.
	 */
	public static String remove_characters(String string, String chars) {
		StringBuffer output = new StringBuffer();
		if ((string != null) && (chars != null)) {
			for (int i = 0; i < string.length(); i++) {
				if (chars.indexOf(string.charAt(i)) == -1) {
					output.append(string.charAt(i));
				}
			}
		}
		return output.toString();
	}
	
	public static void strip_last_comma(StringBuffer sb) {
		if (sb != null) {
			while (sb.length() > 0 && sb.charAt(sb.length()-1) == ',') {
				sb.setLength(sb.length()-1);
			}
		}
	}
	
	public static void remove_characters(StringBuffer string, String chars) {
		if ((string != null) && (chars != null)) {
			for (int i = 0; i < string.length(); i++) {
				if (chars.indexOf(string.charAt(i)) > -1) {
					// i is stepped back after a delete so the character shifted into this slot is
					// checked too.
					string.deleteCharAt(i--);
				}
			}
		}
	}

	public static String strip_whitespace(String str) {
		return(remove_characters(str," \n\t"));
	}
	public static String strip_tabs_and_lines(String str) {
		return(replace(remove_characters(str,"\n\r"),"\t"," "));
	}
	
	public static String strip_tabs_and_trim_lines(String str) {
		if (str != null) {
			String l = "\n\r";
			int i = 0;
			str = replace(str,"\t"," ");
			// Skips leading CR/LF only; spaces, including those made from tabs, are kept.
			for (i = 0; (i < str.length())&&(l.indexOf(str.charAt(i)) != -1);i++)
				;
			str = str.substring(i);
			for (i = str.length()-1; (i >= 0) && (l.indexOf(str.charAt(i)) != -1);i--)
				;
			str = str.substring(0,i+1);
		}
		return str;
	}

	public static String convert_special(String str) {
		str = replace(str,"&lt;","<");
		str = replace(str,"&gt;",">");
		str = replace(str,"&quot;","\"");
		str = replace(str,"&apos;","'");
		// "&amp;" is decoded after the others, so "&amp;lt;" becomes "&lt;" rather than "<".
		str = replace(str,"&amp;","&");
		return replace(str,"&pound;","\u00a3");
	}

	public static int count(String str, char c) {
		int i;
		int n = 0;
		for (i = 0; i < str.length(); i++) {
			if (str.charAt(i) == c) n++;
		}
		return n;
	}

	/**
	 * Works on the deLimit output, then keeps only codes 32..127.
	 */
	public static String clean(String str) {
		byte b;
		str = deLimit(str);
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			b = (byte)str.charAt(i);
			if (b >= 32 && b <= 127) {
				tmp.append((char)b);
			}
		}
		return tmp.toString();
	}
	/* traxBuf - Table of translated byte values
		Pick field values contain value and sub-value marks, so they can neither be
		embedded directly within an XML parameter attribute value nor within a
		quoted script string.

		Each byte (0..255) is therefore mapped to a string: NUL becomes a space,
		quotes are escaped, line-feed codes 10 and 13 become "\n" escapes and
		angle brackets become entities.  Everything else maps to itself.
		*/

	private static String[] traxBuf = new String[256];
	static {
        // Starts with identity for all 256 codes, then overrides the special ones below.
        for (int l = 255; l >= 0;l--) {
        	traxBuf[l] = String.valueOf((char)l);
        }
        traxBuf[0] = " ";
		traxBuf[39] = "\\'";
		traxBuf[34] = "\\\"";
		traxBuf[13] = "\\n";
		traxBuf[10] = "\\n";
		traxBuf[60] = "&lt;";
		traxBuf[62] = "&gt;";
  	}

	/**
	 * Splits the text at its line marks; each line is run through deLimit.
	 */
	public static String wrapDeLimitAndBreak(String str) {
		int l = str.length();
		String cline = "";
		StringBuffer out = new StringBuffer();
		boolean haswhite = false;
		boolean hasblack = false;
		int lastpos = 0;
		for (int n=0;n<l;n++) {
			switch (str.charAt(n)) {
			case '\0' :		// NULL
			case '\t' :		// TAB
			case ' ' :		// Space
					haswhite = true;
					break;
			case '\n' :
			case '\r' :
					// A line holding only whitespace becomes a paragraph break.
					if (haswhite && !hasblack) {
						cline = "<br><br>";
					}
					else {
						cline = deLimit(str.substring(lastpos,n));
					}
					lastpos = n+1;
					haswhite = false;
					hasblack = false;
					out.append(cline+" ");
					break;
			default :
				hasblack = true;
			}
		}
		out.append(deLimit(str.substring(lastpos)));
		return doBreak(out.toString());
	}

	public static String deLimit(String str) {
		int l = str.length();
		StringBuffer sb = new StringBuffer(l*2);
		// Only the low byte of each char is used, so a char above 255 maps through its low 8 bits.
		for (int n=0;n<l;n++) sb.append(traxBuf[((byte)str.charAt(n)) & 0xFF]);
		return sb.toString();
	}

	public static String deLimitAndBreak(String str) {
		return doBreak(deLimit(str));
	}

	public static String doBreak(String str) {
		StringBuffer splitter = new StringBuffer(str);
		// Breaks the text every 1024 characters. The step adds 4 for the inserted "\"+\n\"", so
		// each piece holds 1024 original characters.
		for (int n = 1024;n<splitter.length();n+=(1024+4))
			splitter.insert(n,"\"+\n\"");
		return splitter.toString();
	}

	/* linedText - Remove line returns (with exceptions) ...
		On way in we replace single quotes and double quotes with escaped versions.
		Line marks are then replaced with candidate break points: <br> tags after
		a line mark or sentence punctuation, spaces otherwise.  Multiple spaces are
		not resolved and nothing is trimmed.
	*/
	public static String linedText(String str, byte lb) {
		byte b;
		str = replace(str,"\"","\\\"");
		str = replace(str,"'","\\'");
		StringBuffer tmp = new StringBuffer();
		// Starts as a letter, so a leading line mark becomes a space, not <br>.
		byte lastone = 'a';
		for (int i = 0; i < str.length(); i++) {
			b = (byte)str.charAt(i);
			if (b == lb) {
				if ( lastone == lb ||
					 lastone == '.' ||
					 lastone == '?' ||
					 lastone == ';' ||
					 lastone == ')' ||
					 lastone == ':' ) {
 					tmp.append("<br>");
 				}
				else {
					tmp.append(' ');
				}
				lastone = b;
			}
			else if (b >= 32 && b <= 127) {
				tmp.append(((char)b));
				// Spaces do not update lastone, so "end. " followed by a line mark still yields
				// <br>.
				if (b != 32){ lastone = b;}
			}
		}
		return tmp.toString();
	}

	public static String URLEncode(String str) {
		byte b;
		StringBuffer tmp = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			b = (byte)str.charAt(i);
			// Keeps printable ASCII except %&=?. Space, controls and high bytes become %xx, e.g. '
			// ' gives "%20".
			if (b >= 33 && b <= 127 && "%&=?".indexOf(b) == -1) {
				tmp.append((char)b);
			}
			else {
				tmp.append('%');
				tmp.append(hexTab[(b & 0xFF)/16]);
				tmp.append(hexTab[(b & 0xFF)%16]);
			}
		}
		return tmp.toString();
	}

	public static String lPad(String str,char pad,int len) {
		str = (str == null) ? "" : str;
		while(str.length() < len) {
			str = pad+str;
		}
		return str;
	}

	public static String replace(String str, String strFind, String strReplace) {
		String returnStr = str;
	      int start = returnStr.indexOf(strFind);
	      while (start >= 0) {
		 	returnStr = returnStr.substring(0,start) + strReplace +
	 					returnStr.substring(start+strFind.length(),returnStr.length());
	         		// The search resumes past the inserted text, so a replacement containing
	         		// strFind does not loop.
	         		start = returnStr.indexOf(strFind,start+strReplace.length());
	      }
	      return returnStr;
	}

	public static String strip_end_commas(String str) {
		if ((str != null) && (str.length() > 0)) {
			if (str.startsWith(",")) {
				str = str.substring(1);
			}
			if ((str.length() > 0) && (str.charAt(str.length()-1) == ',')) str = str.substring(0,str.length()-1);
		}
		return(str);
	}

	/**
	 * Removes at most one whitespace character from each end.
	 */
	public static String trim(String str) {
		String whites = " \t\0\r\n";
		if (str != null) {
            if ((str.length() > 0) && (whites.indexOf(str.charAt(0)) != -1)) str = str.substring(1);
            if ((str.length() > 0) && (whites.indexOf(str.charAt(str.length()-1)) != -1)) str = str.substring(0,str.length()-1);
        }
        return(str);
    }

    public static String stripFromEnd(String sstr, String which) {
		if (sstr != null) {
			StringBuffer str = new StringBuffer(sstr);
			while ((str.length() > 0) && (which.indexOf(str.charAt(str.length()-1)) > -1)) {
				str.deleteCharAt(str.length()-1);
			}
			return(str.toString());
		}
		else {
			return(null);
		}
    }
}
