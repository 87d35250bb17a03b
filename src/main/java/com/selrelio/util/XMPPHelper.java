/*
 * Chat text helpers that strip the domain from a jid and replace emoticon codes in message text
 * with image spans sized for the screen density.
 */
package com.selrelio.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.selrelio.app.XXApp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XMPPHelper {

	/** 表情文字，如 [呲牙] */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[[^\\[\\]]+\\]");

	/** 账号 id：jid 中 @ 之前的部分，没有 @ 时原样返回 */
	public static String splitJidAndServer(String jid) {
		if (jid == null)
			return null;
		int index = jid.indexOf("@");
		return index < 0 ? jid : jid.substring(0, index);
	}

	/**
	 * 把文字中的表情（XXApp 的表情表中的 [名称]）换成表情图片；small 时用小图（列表里）。
	 */
	public static CharSequence convertNormalStringToSpannableString(Context context, String text,
			boolean small) {
		if (text == null)
			text = "";
		SpannableString spannable = new SpannableString(text);
		XXApp app = XXApp.getInstance();
		Map<String, Integer> faceMap = app != null ? app.getFaceMap() : null;
		// Without the application or its face table, the text is returned with no images.
		if (faceMap == null)
			return spannable;
		float density = context.getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding. At density 1.5, small gives 18*1.5+0.5=27.5, cast
		// to 27, and the large size gives 36.
		int size = (int) ((small ? 18 : 24) * density + 0.5f);
		Matcher matcher = FACE_PATTERN.matcher(text);
		while (matcher.find()) {
			Integer resId = faceMap.get(matcher.group());
			// Bracketed text that is not in the table stays as plain text.
			if (resId == null)
				continue;
			Drawable drawable = context.getResources().getDrawable(resId);
			drawable.setBounds(0, 0, size, size);
			spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(),
					matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}
}
