/*
 * Checks the HTML text helpers and the Base64, hashing and password digest helpers against fixed
 * expected strings.
 */
package biz.lanrevik.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;

import org.junit.Test;

public class HtmlSecurityUtilTest {

	@Test
	public void htmlHelpers() {
		// Each tag becomes a space, so two tags add two spaces: "a<b>c</b>" gives "a c ".
		assertEquals("a c ", HtmlUtil.removeTags("a<b>c</b>"));
		assertEquals("a b", HtmlUtil.removeTags("a&nbsp;b"));
		assertNull(HtmlUtil.removeTags(null));
		// escapeStr encodes only quotes and escapeHTML only angle brackets; both leave ampersands
		// as they are.
		assertEquals("&quot;a&#39; & <b>", HtmlUtil.escapeStr("\"a' & <b>"));
		assertEquals("&lt;b&gt; & \"", HtmlUtil.escapeHTML("<b> & \""));
	}

	@Test
	public void securityHelpers() throws Exception {
		assertEquals("aGVsbG8=", SecurityUtil.encodeBase64("hello"));
		assertEquals("hello", SecurityUtil.decodeBase64(" aGVsbG8= "));
		assertEquals("aGVsbG8=", SecurityUtil.encodeBase64Safe("hello"));
		assertEquals("hello", SecurityUtil.decodeBase64Safe("aGVsbG8="));
		// Text that is not Base64 comes back unchanged.
		assertEquals("not base64!", SecurityUtil.decodeBase64Safe("not base64!"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(SecurityUtil.getMD5Hash("abc".getBytes())));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(SecurityUtil.getSHA1Hash("abc".getBytes())));
		assertArrayEquals(SecurityUtil.getHash(SecurityUtil.HASH_MD5, "ab".getBytes()), SecurityUtil.getMD5Hash("ab".getBytes()));
		StringBuilder digest = new StringBuilder();
		// The expected digest is the MD5 of the user and password joined together, written as each
		// byte's signed decimal value with no separator.
		for (byte b : SecurityUtil.getMD5Hash("userpass".getBytes())) {
			digest.append(b);
		}
		assertEquals(digest.toString(), SecurityUtil.makePasswordDigest("user", "pass"));
	}

	private static String hex(byte[] bytes) {
		// The width of two digits per byte keeps leading zero bytes that BigInteger drops.
		return String.format("%0" + (bytes.length * 2) + "x", new BigInteger(1, bytes));
	}
}
