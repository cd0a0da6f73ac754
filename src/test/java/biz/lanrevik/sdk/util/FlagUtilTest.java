/*
 * Checks FlagUtil on strings of '0' and '1', where the character at index i holds flag i. It also
 * covers SQL LIKE masks built from such strings and objects that expose their flags through
 * IFlags.
 */
package biz.lanrevik.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.lanrevik.sdk.util.interfaces.IFlags;

import org.junit.Test;

public class FlagUtilTest {

	static class Flagged implements IFlags {
		String flags;

		public String getFlags() {
			return flags;
		}

		public void setFlags(String flags) {
			this.flags = flags;
		}
	}

	@Test
	public void readsAndWritesFlagStrings() {
		assertTrue(FlagUtil.getFlagValue("0100", 1));
		assertFalse(FlagUtil.getFlagValue("0100", -1));
		assertFalse(FlagUtil.getFlagValue("0100", 9));
		assertTrue(FlagUtil.getFlagValue("0100", -9));
		// Setting past the end pads with '0': "01" with index 4 becomes "01001". A null string
		// starts from empty, giving "001".
		assertEquals("01001", FlagUtil.setFlagValue("01", 4, true));
		assertEquals("0100", FlagUtil.setFlagValue("0000", 1, true));
		assertEquals("001", FlagUtil.setFlagValue((String) null, 2, true));
		// An argument of 3 gives four characters, for indices 0 to 3.
		assertEquals("0000", FlagUtil.createFlags(3));
		assertTrue(FlagUtil.allFalse("000"));
		assertFalse(FlagUtil.allFalse("010"));
		assertTrue(FlagUtil.allFalse(null));
	}

	@Test
	public void buildsSqlMasks() {
		String mask = FlagUtil.getSqlFlagValue(null, 2, true);
		// Unset positions become '_', and a trailing '%' matches anything after index 2. The later
		// call fills position 0 of the same mask.
		assertEquals("__1%", mask);
		assertEquals("0_1%", FlagUtil.getSqlFlagValue(mask, 0, false));
	}

	@Test
	public void togglesFlagsOnAnObject() {
		Flagged vo = new Flagged();
		// flags starts as null, so the first toggle builds "001".
		FlagUtil.toggleFlagValue(vo, 2);
		assertEquals("001", vo.flags);
		assertTrue(FlagUtil.isOneTrue(vo, 0, 2));
		FlagUtil.toggleFlagValue(vo, 2);
		assertEquals("000", vo.flags);
		assertFalse(FlagUtil.isOneTrue(vo, 0, 2));
		assertTrue(FlagUtil.isOneTrue(vo, -1));
		assertFalse(FlagUtil.isOneTrue(null, -1));
		assertFalse(FlagUtil.getFlagValue((IFlags) null, -1));
	}
}
