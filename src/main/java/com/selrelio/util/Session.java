/*
 * Immutable value object for one conversation a message can be shared or forwarded to. Only the
 * opposite side, the group flag, the port, the alias and the index letter can be read back.
 */
package com.selrelio.util;

/**
 * 分享/转发时可选的会话：自己的账号、对方（联系人或群）、服务器和端口。
 */
public class Session {

	private String my_id;
	private String opposite_id;
	private String server_url;
	/** "true" 为群聊 */
	private String is_group;
	private int p5222;
	private String alias;
	/** 通讯录索引字母 */
	private String startChar;

	public Session(String my_id, String opposite_id, String server_url, String is_group, int p5222) {
		// Sessions built this way have a null alias and a null startChar.
		this(my_id, opposite_id, server_url, is_group, p5222, null, null);
	}

	public Session(String my_id, String opposite_id, String server_url, String is_group, int p5222,
			String alias, String startChar) {
		this.my_id = my_id;
		this.opposite_id = opposite_id;
		this.server_url = server_url;
		this.is_group = is_group;
		this.p5222 = p5222;
		this.alias = alias;
		this.startChar = startChar;
	}

	public String getOpposite_id() {
		return opposite_id;
	}

	public String getIs_group() {
		return is_group;
	}

	public int getP5222() {
		return p5222;
	}

	public String getAlias() {
		return alias;
	}

	public String getStartChar() {
		return startChar;
	}
}
