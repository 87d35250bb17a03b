/*
 * Checks IllegalCharUtil's input rules with sample strings that must pass or fail, one rule group
 * per test.
 */
package com.selrelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The input rules of the nickname, server name and password screens. */
public class IllegalCharUtilTest {

	@Test
	public void namesTakeChineseLettersAndDigitsOnly() {
		assertTrue(IllegalCharUtil.textChineseAndEnglishAndNumber("张三Abc123"));
		// Each failing sample is passed as the assertion message, so a failure names it; the empty
		// string is refused, and so is a full-width exclamation mark.
		for (String bad : new String[] { "", "a_b", "a b", "a@b", "a/b", "张三！" }) {
			assertFalse(bad, IllegalCharUtil.textChineseAndEnglishAndNumber(bad));
		}
	}

	@Test
	public void separatorsAnywhereAndReservedStartsAreRefused() {
		assertTrue(IllegalCharUtil.textContainStr("ab"));
		assertFalse(IllegalCharUtil.textContainStr("a_b"));
		assertTrue(IllegalCharUtil.textStartWithStr("朋友"));
		assertFalse(IllegalCharUtil.textStartWithStr("新的朋友2"));
	}

	@Test
	public void passwordsTakeLettersAndDigitsOnly() {
		assertTrue(IllegalCharUtil.textEnglishAndNumber("Pass123"));
		assertFalse(IllegalCharUtil.textEnglishAndNumber("密码123"));
		assertFalse(IllegalCharUtil.textEnglishAndNumber("pass word"));
	}

	@Test
	public void userNameLengthCountsChineseTwice() {
		// Trace: "a" and "b" count one each and "中" counts two, giving 4.
		assertEquals(4, IllegalCharUtil.getUserNameLength("ab中"));
		// Eight Chinese characters weigh 16 and pass, while nine weigh 18 and fail; a single
		// letter, weighing 1, is also too short.
		assertTrue(IllegalCharUtil.textUserNameLength("八个汉字八个汉字"));
		assertFalse(IllegalCharUtil.textUserNameLength("九个汉字九个汉字九"));
		assertFalse(IllegalCharUtil.textUserNameLength("a"));
	}
}
