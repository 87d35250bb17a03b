/*
 * Checks the ServerProvider table of accounts through the content resolver. An insert with an
 * existing server_id (server and port) replaces that account's row while the remind flag set on it
 * survives. An insert lacking a required column is rejected with an IllegalArgumentException
 * naming the column.
 */
package com.selrelio.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The servers table the login and server screens keep their accounts in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerProviderTest {

	/**
	 * Builds a row with every column the provider requires. server_id joins server and port with
	 * '@', for example chat.host@5222, and that key decides which row a later insert replaces.
	 */
	private static ContentValues account(String user, String server, int p5222) {
		ContentValues v = new ContentValues();
		v.put("server_id", server + "@" + p5222);
		v.put("server_url", server);
		v.put("p5222", p5222);
		v.put("p7777", 7777);
		v.put("p9090", 9090);
		v.put("main_server", 1);
		v.put("main_running", 1);
		v.put("connect_token", "");
		v.put("date", System.currentTimeMillis());
		v.put("user_name", user);
		v.put("user_password", "pw");
		return v;
	}

	@Test
	public void loggingInAgainReplacesTheRowAndKeepsNoDisturb() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		cr.insert(ServerProvider.CONTENT_URI, account("alice", "chat.host", 5222));
		cr.insert(ServerProvider.CONTENT_URI, account("carol", "chat.host", 5223));
		// Remind is set only for port 5222, so the 5223 row shows the flag stays per port.
		ServerProvider.setRemindByRoster(cr, "chat.host", 5222, true);

		// Same server_id as the first row: the checks below find a single row with the new user
		// name and the remind flag still set.
		cr.insert(ServerProvider.CONTENT_URI, account("alice2", "chat.host", 5222));

		Cursor c = cr.query(ServerProvider.CONTENT_URI, new String[] { "user_name" }, "server_id = ?",
				new String[] { "chat.host@5222" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("alice2", c.getString(0));
		c.close();
		assertTrue(ServerProvider.getRemindByRoster(cr, "chat.host", 5222));
		assertFalse(ServerProvider.getRemindByRoster(cr, "chat.host", 5223));
	}

	@Test
	public void rowWithoutEveryColumnIsRefused() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues v = account("alice", "chat.host", 5222);
		// Removing any one column makes the insert fail; the message names the missing column.
		v.remove("user_password");
		try {
			cr.insert(ServerProvider.CONTENT_URI, v);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Missing column: user_password", e.getMessage());
		}
	}
}
