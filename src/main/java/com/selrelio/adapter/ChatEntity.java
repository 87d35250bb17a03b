/*
 * Plain holder for one chat row or search hit, filled through setters and read back by the screens
 * that list messages or people.
 */
package com.selrelio.adapter;

import com.example.syim.R;

/**
 * 一条会话或一个搜索结果：聊天界面按它处理点击、转发和撤销，找人界面用它列出用户
 */
public class ChatEntity {
	private String name;
	private String content;
	private String chatTime;
	/** 聊天中为自己发出的消息；找人结果中为还不是好友 */
	private boolean comeMsg;
	/**
	 * There is no setter, so getUserImage always returns this default avatar.
	 */
	private int userImage = R.drawable.tx;
	private String filename;
	/** 文本内容，或文件、语音的路径 */
	private String fileinfo;
	/** 文件大小，语音为秒数 */
	private long file_size;
	/**
	 * No equals or hashCode is defined, so two entries with the same packetid are still different
	 * objects to collections.
	 */
	private String packetid;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setChatTime(String chatTime) {
		this.chatTime = chatTime;
	}

	public boolean isComeMsg() {
		return comeMsg;
	}

	public void setComeMsg(boolean comeMsg) {
		this.comeMsg = comeMsg;
	}

	public int getUserImage() {
		return userImage;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFileinfo() {
		return fileinfo;
	}

	public void setFileinfo(String fileinfo) {
		this.fileinfo = fileinfo;
	}

	public long getFile_size() {
		return file_size;
	}

	public void setFile_size(long file_size) {
		this.file_size = file_size;
	}

	public String getPacketid() {
		return packetid;
	}

	public void setPacketid(String packetid) {
		this.packetid = packetid;
	}

	/**
	 * Leaves out content, chatTime and filename, so two entries that differ only in those fields
	 * print the same.
	 */
	@Override
	public String toString() {
		return "ChatEntity [name=" + name + ", fileinfo=" + fileinfo + ", comeMsg=" + comeMsg
				+ ", file_size=" + file_size + ", packetid=" + packetid + "]";
	}
}
