package com.selrelio.util;

/**
 * 服务器端口的默认值。
 */
public class PreferenceConstants {

	/** XMPP 客户端端口 */
	public static final int DEFAULT_PORT_INT = 5222;

	/** 服务器网页（插件）端口 */
	public static final int DEFAULT_WEBPORT_INT = 9090;

	/** 当前使用的网页端口，FileInfoAct 打开时按账号改写 */
	public static String DEFAULT_WEB_PORT = String.valueOf(DEFAULT_WEBPORT_INT);
}
