/*
 * Describes one account on one server: user name, password, server address, three port numbers and
 * status flags. Its getters build keys from these fields in a fixed "name@server@port" form, and
 * getNickName(ContentResolver) looks the nickname up through ServerProvider. The Parcelable
 * methods carry every field between components, including fields without accessors. Fields a
 * constructor does not take stay null or 0.
 */
package com.selrelio.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selrelio.db.ServerProvider;

public class IdEntity implements Parcelable {

	private String name;
	private String pwd;
	private String server_url;
	private String serverName;
	private int main_running;
	private int main_server;
	private int status;
	private String nickName;

	/**
	 * connect_token, server_id and date have no accessors here; they are only copied through the
	 * Parcel.
	 */
	private String connect_token;
	private String server_id;
	private String date;
	private String key;
	
	public void SetServerName(String servewName) {
		this.serverName = servewName;
	}
	public String getServerName() {
		return serverName;
	}
	public int getP5222() {
		return p5222;
	}
	public int getP7777() {
		return p7777;
	}
	public int getP9090() {
		return p9090;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	private int p5222;
	private int p7777;
	private int p9090;

	public String getName() {
		return name;
	}

	public String getPwd() {
		return pwd;
	}
	
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	
	public String getServerUrl() {
		return server_url;
	}

	/**
	 * Joins name and server_url with "@". String.valueOf and append turn null into the text
	 * "null", so an entity with no server gives e.g. "u@null".
	 */
	public String getNameServer() {
		return new StringBuilder(String.valueOf(name)).append("@")
				.append(server_url).toString();
	}
	public String getHeadImageName() {
		return new StringBuilder(String.valueOf(getNameServer())).append("@")
				.append(this.getP5222()).append(".jpg").toString();
	}
	public String getServerId() {
		// A p5222 of 0 means the constructor used set no port. It is only reported on stdout, and
		// "h@0" is still returned.
		if(this.p5222==0){
			System.out.println("获取ServerId的时候，这个对象的p5222为：0，请检查！");
		}
		return new StringBuilder(String.valueOf(server_url)).append("@").append(this.p5222).toString();
	}

	/**
	 * Builds the getServerId key prefixed with the name, e.g. "u@h@5222".
	 */
	public String getNameServerPort() {
		return new StringBuilder(String.valueOf(name)).append("@")
				.append(server_url).append("@").append(p5222)
				.toString();
	}

	public int getMain_running() {
		return main_running;
	}

	public int getMainServer() {
		return main_server;
	}
	
	public int getStatus() {
		return status;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * Queries ServerProvider for the first row matching name, server_url and p5222 and returns its
	 * nick_name. It returns "" when there is no cursor or no row, and it leaves the nickName field
	 * unchanged.
	 */
	public String getNickName(ContentResolver mContentResolver) {
		String nickName = "";
		String selection = "user_name = ? and server_url = ? and p5222 = ?";
		Cursor cursor = mContentResolver.query(ServerProvider.CONTENT_URI, new String[] {
				"nick_name"
		}, selection, new String[] { name, server_url, new StringBuilder(String.valueOf(p5222)).toString() }, null);
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				nickName = cursor.getString(cursor.getColumnIndexOrThrow("nick_name"));
			}
			cursor.close();
		}
		return nickName;
	}

	/**
	 * Reads only the nickName field, not the database. A null or empty nickname falls back to
	 * name.
	 */
	public String getShowName() {
		return !TextUtils.isEmpty(nickName) ? nickName : name;
	}

	public IdEntity(String name, String pwd, String serverUrl, String key) {
		this.name = name;
		this.pwd = pwd;
		this.server_url = serverUrl;
		this.key = key;
	}
	public IdEntity(){
		
	}
	public IdEntity(String name, String pwd, String serverUrl) {
		this.name = name;
		this.pwd = pwd;
		this.server_url = serverUrl;
	};
	
	public IdEntity(String name, String pwd, String serverUrl, int main,
			int main_running) {
		this.name = name;
		this.pwd = pwd;
		this.server_url = serverUrl;
		this.main_server = main;
		this.main_running = main_running;
	}

	public IdEntity(String name, String pwd, String serverUrl, int main,
			int main_running, int p5222, int p7777, int p9090) {
		this.name = name;
		this.pwd = pwd;
		this.server_url = serverUrl;
		this.main_server = main;
		this.main_running = main_running;
		this.p5222 = p5222;
		this.p7777 = p7777;
		this.p9090 = p9090;
	}

	public IdEntity(String name, String pwd, String serverUrl, int main,
			int main_running, int status, int p5222, int p7777,
			int p9090, String serverName) {
		this.name = name;
		this.pwd = pwd;
		this.server_url = serverUrl;
		this.main_server = main;
		this.main_running = main_running;
		this.status = status;
		this.p5222 = p5222;
		this.p7777 = p7777;
		this.p9090 = p9090;
		this.serverName = serverName;
	}
	
	/**
	 * Leaves pwd, the main flags, status and the other two ports at null or 0. This is enough for
	 * getServerId and getNameServerPort.
	 */
	public IdEntity(String name, String server, int p5222) {
		this.name = name;
		this.server_url = server;
		this.p5222 = p5222;
	}
	
	public IdEntity(String name, String server, int main, int running, int status) {
		this.name = name;
		this.server_url = server;
		this.main_server = main;
		this.main_running = running;
		this.status = status;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes nine strings, then six ints. The Parcel constructor must read them in this same
		// order.
		dest.writeString(this.name);
		dest.writeString(this.pwd);
		dest.writeString(this.server_url);
		dest.writeString(this.serverName);
		dest.writeString(this.connect_token);
		dest.writeString(this.server_id);
		dest.writeString(this.date);
		dest.writeString(this.key);
		dest.writeString(this.nickName);
		dest.writeInt(this.main_running);
		dest.writeInt(this.main_server);
		dest.writeInt(this.status);
		dest.writeInt(this.p5222);
		dest.writeInt(this.p7777);
		dest.writeInt(this.p9090);
	}


	public static final Creator<IdEntity> CREATOR = new Creator<IdEntity>() {

		@Override
		public IdEntity[] newArray(int size) {
			return new IdEntity[size];
		}

		@Override
		public IdEntity createFromParcel(Parcel source) {
			return new IdEntity(source);
		}
	};

	private IdEntity(Parcel source) {
		this.name = source.readString();
		this.pwd = source.readString();
		this.server_url = source.readString();
		this.serverName = source.readString();
		this.connect_token = source.readString();
		this.server_id = source.readString();
		this.date = source.readString();
		this.key = source.readString();
		this.nickName = source.readString();
		this.main_running = source.readInt();
		this.main_server = source.readInt();
		this.status = source.readInt();
		this.p5222 = source.readInt();
		this.p7777 = source.readInt();
		this.p9090 = source.readInt();
	}
	
}
