/*
 * Turns a scanned QR string into a typed record. The constructor drops everything up to the "?" of
 * a download link. It decrypts the rest with the fixed key unless it already starts with "SXT/".
 * It then reads the version, the numeric type, and either a device code and key or a backup
 * private key. parseData must be called afterwards: it reads the type-specific fields from the
 * same decoded string, using the type set by the constructor. The static helpers encrypt or
 * decrypt with the fixed key or "SXT" plus a caller id, and return their input unchanged while
 * ENCRYPTION is false.
 */
package com.galrivex.app.zxing.encoding;

import android.content.Context;
import android.text.TextUtils;

import com.example.projectmanager.Des2;
import com.selrelio.util.IdEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 二维码解析
 * 
 */
public class QRCodeVerify {

	public static boolean ENCRYPTION = true;// 是否开启加密解密

	// 兼容带前缀的二维码。
	public static final boolean COMPATIBILITY = true;

	public static final String PWD_DEFAULT_HEAD = "SXT";

	public static final String QR_PREFIX = "http://qr.example/download/?";

	/**
	 * Marks a plain payload: input starting with it skips decryption, and decrypted output must
	 * start with it to be accepted.
	 */
	private static final String UDID = "SXT/";

	private static final String SXT_QRCODE_PARSEKEY = "QRCODE_PARSE_KEY_PLACEHOLDER";

	public static final int PARSE_ERROR_BYPWD = 5; // 动态密码错误

	public static final int QRCODE_TYPE_ILLEGAL = 0;// 二维码类型：非法二维码

	public static final int QRCODE_TYPE_REGIST = 1;  // 注册

	public static final int QRCODE_TYPE_LOGIN = 2;  // 登录

	public static final int QRCODE_TYPE_BACKUP = 3;  // 备份

	public static final int QRCODE_TYPE_ADMINREGIST = 4;  // 管理员注册

	private String alias;
	private Context mContext;

	private List<IdEntity> users;
	private List<String> deviceCodes;
	private List<String> keys;
	private List<String> passWords;
	private List<String> userNames;  // 用于备份和登录，这个要配合pwd(passWords)，isMainServer 使用
	private List<Boolean> isMainServers;  // 用于备份和登录
	private String invitationCode; // 用于注册的邀请码。
	private String version;  // 协议号
	private String mData; // 解码以后的二维码信息
	private int type;  // 二维码类型
	private String privatekey; // 用于备份的临时私钥
	private String from_id;

	public QRCodeVerify(Context context, String info) {
		try {
			mContext = context;
			// Leaves mData null as well, so a later parseData finds nothing to split and sets no
			// fields.
			if (TextUtils.isEmpty(info)) {
				type = QRCODE_TYPE_ILLEGAL;
				return;
			}
			if (COMPATIBILITY) {
				if (info.contains("/download/?")) {
					int index = info.indexOf("?");
					info = info.substring(index + 1);
				}
			}
			if (info.startsWith(UDID)) {
				mData = info;
			} else {
				mData = QECodeParseWithSXT(info);
			}

			// A null decrypt result, too few fields or a non-numeric type all land in the catch as
			// an illegal code. Example: "SXT/1/2/devA/keyB" gives version "1", type 2 (login),
			// deviceCodes ["devA"] and keys ["keyB"]; infos[0] is "SXT" itself.
			if (mData.startsWith(UDID)) {
				String[] infos = mData.split("/");
				deviceCodes = new ArrayList<String>();
				keys = new ArrayList<String>();
				version = infos[1];
				type = Integer.valueOf(infos[2].trim());
				// For backup, field 3 is the key for the encrypted tail, and both lists stay empty
				// until parseData fills them.
				if (type == QRCODE_TYPE_BACKUP) { // 备份
					privatekey = infos[3];
				} else {
					deviceCodes.add(infos[3]);
					keys.add(infos[4]);
				}
			} else {
				type = QRCODE_TYPE_ILLEGAL;
			}
		} catch (Exception e) {
			type = QRCODE_TYPE_ILLEGAL;
		}
	}

	/**
	 * QRCODE_TYPE_BACKUP 下可以解密
	 */
	public String getPrivatekey() {
		return privatekey;
	}
	
	/**
	 * Fields are read by fixed position after the common header SXT/version/type/field3/field4. A
	 * missing field throws, and the exception is caught without a trace, so fields set before the
	 * failure stay set.
	 */
	public void parseData() {

		String info = mData;
		try {
			String[] infos = info.split("/");
			switch (type) {
			// Register: fields 5 to 7 are the invitation code, the alias and the sender id.
			case QRCODE_TYPE_REGIST:
				invitationCode = infos[5];
				alias = infos[6];
				from_id = infos[7];
				break;
			// Login: field 5 is the user name, and field 6 equal to "1" marks the main server.
			case QRCODE_TYPE_LOGIN:
				userNames = new ArrayList<String>();
				userNames.add(infos[5]);
				isMainServers = new ArrayList<Boolean>();
				isMainServers.add("1".equals(infos[6]));
				break;
			case QRCODE_TYPE_ADMINREGIST:
				invitationCode = infos[5];
				break;
			case QRCODE_TYPE_BACKUP:
				// Finds the index of the fourth "/" so the whole tail, slashes included, is
				// decrypted in one piece. Example: "SXT/1/3/pk/CIPHER" stops at index 10, giving
				// "CIPHER". With fewer than four slashes, substring gets length+1, throws, and
				// lands in the catch.
				int backup = 0;
				int i = 0;
				// 获取备份信息的索引
				while (i < info.length()) {
					if ('/' == info.charAt(i)) {
						backup++;
					}
					if (backup == 4) {
						break;
					}
					i++;
				}

				String backupInfo = info.substring(i + 1);
				 // The key is "SXT" plus the private key from field 3, the same rule
				 // EncryptionWithCustom uses.
				 backupInfo = QECodeParseWithCustom(backupInfo, privatekey);
				
				String[] userinfos = backupInfo.split("/");
				userNames = new ArrayList<String>();// 用户id
				passWords = new ArrayList<String>(); // 登录密码
				isMainServers = new ArrayList<Boolean>(); // 是否为主服务器  1代表true，其他代表false
				
				// Each account is five fields: device code, key, user name, password, main-server
				// flag. Example: "d/k/u/p/1" adds one entry to each list, with flag true. A count
				// that is not a multiple of five leaves all five lists as they were.
				if (userinfos.length % 5 == 0) {
					for (i = 0; i < userinfos.length; i++) {
						switch (i % 5) {
						case 0:
							deviceCodes.add(userinfos[i]);
							break;
						case 1:
							keys.add(userinfos[i]);
							break;
						case 2:
							userNames.add(userinfos[i]);
							break;
						case 3:
							passWords.add(userinfos[i]);
							break;
						case 4:
							isMainServers.add("1".equals(userinfos[i]));
							break;
						}
					}
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 使用默认密钥加密
	 * 
	 * @param info
	 * @return
	 */
	public static String EncryptionWithSXT(String info) {
		// The cipher bytes become a String in the platform charset; any failure returns null.
		String result = null;
		if (ENCRYPTION) {
			try {
				byte[] data = info.getBytes();
				byte[] encryptData = Des2.desCrypto(data, SXT_QRCODE_PARSEKEY);
				result = new String(encryptData);
				// 去掉结尾的回车
				result = result.substring(0, result.length() - 1);
			} catch (Exception e) {
			}
		} else {
			result = info;
		}
		return result;
	}

	/**
	 * 使用自定义密钥加密
	 * 
	 * @param info
	 * @param uid
	 * @return
	 */
	public static String EncryptionWithCustom(String info, String uid) {
		// Same as EncryptionWithSXT, but the key is "SXT" plus uid, so QECodeParseWithCustom with
		// the same uid reverses it.
		String result = null;
		if (ENCRYPTION) {
			try {
				byte[] data = info.getBytes();
				byte[] encryptData = Des2
						.desCrypto(data, PWD_DEFAULT_HEAD + uid);
				result = new String(encryptData);
				// 去掉结尾的回车
				result = result.substring(0, result.length() - 1);
			} catch (Exception e) {
			}
		} else {
			result = info;
		}
		return result;
	}

	/**
	 * 使用默认密钥解密
	 * 
	 * @param info
	 * @return
	 */
	public static String QECodeParseWithSXT(String info) {
		String result;
		if (ENCRYPTION) {
			result = Des2.decodeValueDes(SXT_QRCODE_PARSEKEY, info);
		} else {
			result = info;
		}
		return result;
	}

	/**
	 * 使用自定义密钥解密
	 * 
	 * @param info
	 * @param uid
	 * @return
	 */
	public static String QECodeParseWithCustom(String info, String uid) {
		String result;
		if (ENCRYPTION) {
			result = Des2.decodeValueDes(PWD_DEFAULT_HEAD + uid, info);
		} else {
			result = info;
		}
		return result;
	}

	public String getFrom_id() {
		return from_id;
	}

	public String getmData() {
		return mData;
	}

	public Context getmContext() {
		return mContext;
	}

	public int getType() {
		return type;
	}

	public String getVersion() {
		return version;
	}

	public List<String> getDeviceCodes() {
		return deviceCodes;
	}

	public List<String> getKeys() {
		return keys;
	}

	public String getInvitationCode() {
		return invitationCode;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Flags line up by index with getUserNames.
	 */
	public List<Boolean> isMainServer() {
		return isMainServers;
	}

	public List<String> getUserNames() {
		return userNames;
	}

	public List<String> getPassWords() {
		return passWords;
	}
	
	public List<IdEntity> getUsers() {
		return users;
	}
}
