package com.example.projectmanager;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 二维码/备份码内容的 DES 加解密（DES/ECB/PKCS5Padding，密钥取前 8 个字节），密文用 Base64 文本表示。
 */
public class Des2 {

	private static SecretKey key(String password) throws Exception {
		return SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(password.getBytes("UTF-8")));
	}

	/**
	 * 加密，返回密文的 Base64 文本（Base64.DEFAULT：每 76 个字符换行，结尾带换行符）。
	 */
	public static byte[] desCrypto(byte[] data, String password) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key(password));
		return Base64.encode(cipher.doFinal(data), Base64.DEFAULT);
	}

	/**
	 * 解密 Base64 文本，密钥在前；不是用这个密钥加密的内容返回 null。
	 */
	public static String decodeValueDes(String password, String base64) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(password));
			return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
