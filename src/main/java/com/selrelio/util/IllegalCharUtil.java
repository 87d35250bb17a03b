/*
 * Validates user-entered names: banned characters, reserved prefixes, allowed character sets
 * checked with regular expressions, and a weighted length where each CJK ideograph counts twice.
 * The two lists are filled once in the static initializer and only read afterwards.
 */
package com.selrelio.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IllegalCharUtil {
	
	private static List<String> containIllegalArray = new ArrayList<String>();
	private static List<String> startIllegalArray = new ArrayList<String>();
	
	static {
		containIllegalArray.add("_");
		containIllegalArray.add("/");
		containIllegalArray.add("@");
		
		startIllegalArray.add("新的朋友");
		startIllegalArray.add("会议室");
	}
	
	/**
	 * True unless the string contains "_", "/" or "@".
	 */
	public static boolean textContainStr(String str) {
		for(String s : containIllegalArray) {
			if(str.contains(s)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True unless the string starts with a reserved name of startIllegalArray. A null str throws.
	 */
	public static boolean textStartWithStr(String str) {
		boolean result = true;
		for(String s : startIllegalArray) {
			if(str.startsWith(s)) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * 只能输入汉字、英文、数字并且不能包含下划线(_)
	 */
	public static boolean textChineseAndEnglishAndNumber(String content) {
		String regex = "^[a-zA-Z0-9\u4e00-\u9fa5]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher match = pattern.matcher(content);
		return match.matches();
	}
	
	/**
	 * 只能输入汉字、小写英文、数字
	 */
	public static boolean textChineseAndLowerEnglishAndNumber(String content) {
		String regex = "^[a-z0-9\u4e00-\u9fa5]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher match = pattern.matcher(content);
		return match.matches();
	}
	
	/**
	 * 只能输入英文、数字
	 */
	public static boolean textEnglishAndNumber(String content) {
		String regex = "^[a-zA-Z0-9]+$";
		Pattern pattern = Pattern.compile(regex);
		Matcher match = pattern.matcher(content);
		return match.matches();
	}
	
	/**
	 * Returns true at the first ASCII letter A to Z. Null or empty input gives false, and
	 * uppercase letters outside ASCII are never matched.
	 */
	public static boolean isContainUpCase(String str) {
		boolean result = false;
		if(!TextUtils.isEmpty(str)) {
			for (int i = 0; i < str.length(); i++) {
				String s = new StringBuilder(String.valueOf(str.charAt(i))).toString();
				String regex = "^[A-Z]+$";
				Pattern pattern = Pattern.compile(regex);
				Matcher match = pattern.matcher(s);
				if(match.matches()) {
					return true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Lowercase ASCII letters and digits count 1, CJK ideographs count 2, and any other char,
	 * uppercase included, counts 1. For example "ab张" gives 1+1+2 = 4, and null or empty gives 0.
	 */
	public static int getUserNameLength(String name) {
		int len = 0;
		if(!TextUtils.isEmpty(name)) {
			String regexHZ = "^[\u4e00-\u9fa5]+$";
			String regex = "^[a-z0-9]+$";
			for (int i = 0; i < name.length(); i++) {
				String s = new StringBuilder(String.valueOf(name.charAt(i))).toString();
				Pattern pattern = Pattern.compile(regex);
				Matcher match = pattern.matcher(s);
				if(match.matches()) {
					len ++;
					continue;
				}
				else {
					Pattern patternHZ = Pattern.compile(regexHZ);
					Matcher matchHZ = patternHZ.matcher(s);
					if(matchHZ.matches()) {
						len += 2;
						continue;
					}
				}
				len ++;
			}
		}
		return len;
	}
	
	public static boolean textUserNameLength(String name) {
		boolean result = false;
		if(!TextUtils.isEmpty(name)) {
			int len = getUserNameLength(name);
			// Accepts weighted lengths from 2 to 16 inclusive, so eight CJK ideographs (16) pass
			// but nine (18) fail.
			result = len >= 2 && len <=16;
		}
		return result;
			
	}
}
