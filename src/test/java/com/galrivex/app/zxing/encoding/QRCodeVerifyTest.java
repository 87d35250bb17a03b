package com.galrivex.app.zxing.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.projectmanager.Des2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * Codes as the app builds them (InputNickNameAct's invitation, IdEntityUtil's and PersonageSettingAct's
 * login backup, each behind the link its screen puts in front), read back by QRCodeVerify.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeVerifyTest {

	/**
	 * The getters read what parseData found, so it has to run first.
	 */
	private static QRCodeVerify read(String code) {
		QRCodeVerify qv = new QRCodeVerify(RuntimeEnvironment.getApplication(), code);
		qv.parseData();
		return qv;
	}

	@Test
	public void invitationCodeFromInputNickNameAct() {
		// InputNickNameAct.getQRcodeStr: start_str + server info + "/key/" + regCode + "/" + alias + "/" + from
		String info = "SXT/001/1/chat.host@5222@7777@9090/key/R3g-C0de/小王/alice";
		String code = QRCodeVerify.EncryptionWithSXT(info);
		// The encrypted code must not carry the plain sender name.
		assertTrue("no plain text in the code", !code.contains("alice"));

		// CopyInviteCodeAct puts its share link in front
		QRCodeVerify qv = read("http://sh.chat-host.example/download/?" + code);
		assertEquals(QRCodeVerify.QRCODE_TYPE_REGIST, qv.getType());
		assertEquals("R3g-C0de", qv.getInvitationCode());
		assertEquals("小王", qv.getAlias());
		assertEquals("alice", qv.getFrom_id());
		assertEquals(Arrays.asList("chat.host@5222@7777@9090"), qv.getDeviceCodes());
	}

	@Test
	public void loginBackupFromIdEntityUtil() {
		// IdEntityUtil.automaticBackupLoginUser: type "02", main server flag 1, download link in front
		String info = "SXT/001/02/chat.host@5222@7777@9090/key/alice/1";
		QRCodeVerify qv = read("http://download.example/download/?" + QRCodeVerify.EncryptionWithSXT(info));
		assertEquals(QRCodeVerify.QRCODE_TYPE_LOGIN, qv.getType());
		assertEquals(Arrays.asList("alice"), qv.getUserNames());
		assertEquals(Arrays.asList(true), qv.isMainServer());

		// PersonageSettingAct's copy (ShowBackupImageAct's text code): not the main server
		qv = read("http://downloads.example/download/?"
				+ QRCodeVerify.EncryptionWithSXT("SXT/001/2/chat.host@5222@7777@9090/key/bob/0"));
		// Type "2" reads as login, as "02" does.
		assertEquals(QRCodeVerify.QRCODE_TYPE_LOGIN, qv.getType());
		assertEquals(Arrays.asList("bob"), qv.getUserNames());
		assertEquals(Arrays.asList(false), qv.isMainServer());
	}

	@Test
	public void badCodesAreIllegal() throws Exception {
		String info = "SXT/001/02/chat.host@5222@7777@9090/key/alice/1";
		// not a code at all, an empty one, a code under another key, a cut code, a code that is no SXT text
		String otherKey = new String(Des2.desCrypto(info.getBytes(), "ANOTHER_KEY_123")).trim();
		String good = QRCodeVerify.EncryptionWithSXT(info);
		// otherKey is the same text encrypted by Des2 under a different key, trimmed and put
		// behind the same prefix. The cut code drops its last 6 characters. The last one is
		// properly encrypted but does not start with SXT.
		for (String bad : new String[] { "hello world", "", QRCodeVerify.QR_PREFIX + otherKey,
				good.substring(0, good.length() - 6), QRCodeVerify.EncryptionWithSXT("ABC/001/1/x/key") }) {
			// The bad input is the message, so a failure names it.
			assertEquals(bad, QRCodeVerify.QRCODE_TYPE_ILLEGAL, read(bad).getType());
		}
	}
}
