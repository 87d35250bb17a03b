package com.selrelio.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音（通讯录按首字母分组），其他字符原样保留。
 */
public class ChineseSpelling {

	private static ChineseSpelling instance;

	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private ChineseSpelling() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized ChineseSpelling getInstance() {
		if (instance == null)
			instance = new ChineseSpelling();
		return instance;
	}

	/** 每个汉字换成它的（第一个读音的）拼音 */
	public String convert(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
			}
			if (pinyins != null && pinyins.length > 0)
				sb.append(pinyins[0]);
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
