/*
 * Escapes < and >, and keeps the blank middle line as a second <br>.
 */
package Azure.InfolabRXM;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {

	@Test
	public void wrapDeLimitAndBreakKeepsEachLine() {
		assertEquals("a &lt;b&gt; <br><br> c", Strings.wrapDeLimitAndBreak("a <b>\n \nc"));
	}
}
