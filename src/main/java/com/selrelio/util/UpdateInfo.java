/*
 * Filled by HttpAssist.checkUpdate from the version file's keys and sent as the message object.
 */
package com.selrelio.util;

/**
 * 更新检查的结果：新版本号、更新说明、安装包地址和名称。
 */
public class UpdateInfo {
	public String version;
	public String info;
	public String url;
	public String name;
}
