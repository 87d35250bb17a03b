package com.selrelio.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Stores the chat messages of every account, sent and received.
 */
public class ChatProvider extends TableProvider {

	public static final String AUTHORITY = "com.selrelio.imove.provider.Chats";

	public static final String TABLE_NAME = "chats";

	/** The content:// style URL for this table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	public static final class ChatConstants implements BaseColumns {
		private ChatConstants() {
		}

		public static final String DATE = "date";

		public static final String DIRECTION = "from_me";// 1 = 我发出的

		public static final String JID = "jid";// 会话对方（好友或会议室）

		public static final String MESSAGE = "message";

		/**
		 * Despite the column name "read", it holds the DS_* values for both directions.
		 */
		public static final String DELIVERY_STATUS = "read";

		public static final String PACKET_ID = "pid";

		public static final String FILE_TYPE = "file_type";

		public static final String FILE_NAME = "file_name";

		public static final String FILE_SIZE = "file_size";// 语音为秒数

		public static final String FILE_RATE = "file_rate";// 传输进度

		public static final String VOICE_STATUS = "voice_status";// 1 = 已听

		public static final String FROM_JID = "from_jid";// 本地账号 user@server

		public static final String OWNER_JID = "owner_jid";// 实际发送者（群成员）

		public static final String JID_AND_PORT = "jid_and_port";// jid@p5222

		public static final String SERVER_NAME = "server_name";// 服务器地址

		public static final String P5222 = "p5222";

		// 方向
		public static final int INCOMING = 0;

		public static final int OUTGOING = 1;

		// 状态 (read)
		public static final int DS_NEW = 0;// 收到未读 / 发出未送达

		public static final int DS_SENT_OR_READ = 1;// 已读 / 已发送

		public static final int DS_FAILED = 3;// 发送失败
	}

	public ChatProvider() {
		super(AUTHORITY, TABLE_NAME, "CREATE TABLE chats ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "date INTEGER,"
				+ "from_me INTEGER,"
				+ "jid TEXT,"
				+ "message TEXT,"
				+ "read INTEGER DEFAULT 0,"
				+ "pid TEXT,"
				+ "file_type INTEGER DEFAULT 0,"
				+ "file_name TEXT,"
				+ "file_size INTEGER DEFAULT 0,"
				+ "file_rate INTEGER DEFAULT 0,"
				+ "voice_status INTEGER DEFAULT 0,"
				+ "from_jid TEXT,"
				+ "owner_jid TEXT,"
				+ "jid_and_port TEXT,"
				+ "server_name TEXT,"
				+ "p5222 INTEGER);", null, null);
	}

	/**
	 * One message, as XXService.newMessage receives it and stores it.
	 */
	public static class ChatMsg {
		private int direction;
		private String jid;
		private String message;
		private int deliveryStatus;
		private long date;
		private String packetId;
		private String fromJid;
		private String ownerJid;
		private String serverName;
		private int port;
		private int fileType;
		private String fileName;
		private long fileSize;
		private int fileRate;

		/**
		 * @param direction ChatConstants.INCOMING or OUTGOING
		 * @param jid bare jid of the partner or room (room@conference.host)
		 * @param fromJid the local account user@server the row belongs to
		 * @param ownerJid the actual sender (a room member for room messages)
		 * @param serverName the server address
		 * @param port the account's p5222
		 */
		public ChatMsg(int direction, String jid, String message, int deliveryStatus, long date,
				String packetId, String fromJid, String ownerJid, String serverName, int port) {
			this.direction = direction;
			this.jid = jid;
			this.message = message;
			this.deliveryStatus = deliveryStatus;
			this.date = date;
			this.packetId = packetId;
			this.fromJid = fromJid;
			this.ownerJid = ownerJid;
			this.serverName = serverName;
			this.port = port;
		}

		/** a file, voice (size in seconds) or other typed message */
		public void setFile(int fileType, String fileName, long fileSize, int fileRate) {
			this.fileType = fileType;
			this.fileName = fileName;
			this.fileSize = fileSize;
			this.fileRate = fileRate;
		}

		public String getMessage() {
			return message;
		}

		public String getPacketId() {
			return packetId;
		}

		public void setDeliveryStatus(int deliveryStatus) {
			this.deliveryStatus = deliveryStatus;
		}

		/**
		 * fileType, fileSize and fileRate stay 0 and fileName stays null unless setFile was
		 * called.
		 */
		public ContentValues getContentValues() {
			ContentValues values = new ContentValues();
			values.put(ChatConstants.DIRECTION, direction);
			values.put(ChatConstants.JID, jid);
			values.put(ChatConstants.MESSAGE, message);
			values.put(ChatConstants.DELIVERY_STATUS, deliveryStatus);
			values.put(ChatConstants.DATE, date);
			values.put(ChatConstants.PACKET_ID, packetId);
			values.put(ChatConstants.FILE_TYPE, fileType);
			values.put(ChatConstants.FILE_NAME, fileName);
			values.put(ChatConstants.FILE_SIZE, fileSize);
			values.put(ChatConstants.FILE_RATE, fileRate);
			values.put(ChatConstants.FROM_JID, fromJid);
			values.put(ChatConstants.OWNER_JID, ownerJid);
			// Built as jid + "@" + port. For example, "bob@host" with port 5222 gives
			// "bob@host@5222".
			values.put(ChatConstants.JID_AND_PORT, jid + "@" + port);
			values.put(ChatConstants.SERVER_NAME, serverName);
			values.put(ChatConstants.P5222, port);
			return values;
		}

		/** 添加消息至数据库 */
		public static Uri addChatMessageToDB(ContentResolver contentResolver, ChatMsg msg) {
			// Returns the URI that ContentResolver.insert gives for the new row.
			return contentResolver.insert(CONTENT_URI, msg.getContentValues());
		}
	}
}
