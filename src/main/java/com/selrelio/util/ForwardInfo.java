/*
 * Holds one item to share or forward (text, picture, file or webpage) and carries it between
 * Android components as a Parcelable. The constructors fill the content fields and the type, and
 * setTarget adds the recipient afterwards. writeToParcel and the private Parcel constructor must
 * keep the same field order for the item to survive the trip.
 */
package com.selrelio.util;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ForwardInfo implements Parcelable {

	/**
	 * Key strings that this class declares but never reads itself.
	 */
	public static final String ZHUANFAXINXI = "forwardInfo";
	public static final String FORWARDINFO = "SHSY_FORWARDINFO";

	public static final String TITLE = "SHSY_TITLE";
	public static final String CONTENT = "SHSY_CONTENT";
	public static final String ICON = "SHSY_ICON";
	public static final String URI = "SHSY_URI";
	public static final String FORWARD_TYPE = "FORWARD_TYPE";
	/**
	 * Values for the type field. ForwardInfoUtil.send acts only on TYPE_TEXT, TYPE_PICTURE and
	 * TYPE_FILE.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PICTURE = 1;
	public static final int TYPE_FILE = 2;
	public static final int TYPE_WEBPAGE = 3;
	
	private String title;
	private String content;
	private String icon;
	private Uri uri;
	private int type;
	private String to;
	private String target;
	
	public String getTarget() {
		// When target is null or empty, falls back to the part of to before the first "@", so
		// "u@h/r" gives "u". In that case to must be non-null.
		return TextUtils.isEmpty(target)?to.split("@")[0]:target;
	}

	public String getTo() {
		return to;
	}

	public void setTarget(String to,String target) {
		this.to = to;
		this.target = target;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getIcon() {
		return icon;
	}

	public int getType() {
		return type;
	}
	public ForwardInfo(String content) {
		this.content = content;
		this.type = TYPE_TEXT;
	}

	public ForwardInfo(int type, String icon) {
		// Calling icon.toString() makes a null icon throw NullPointerException here.
		this.icon = icon.toString();
		this.type = type;
	}

	public ForwardInfo(int type, String content, String icon) {
		this.content = content;
		this.icon = icon;
		this.type = type;
	}

	public ForwardInfo(int type, String title, String content, String icon,
			Uri uri) {
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.type = type;
		this.uri = uri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The uri travels as its string form, with null kept as null, and is rebuilt with
		// Uri.parse on read.
		dest.writeInt(this.type);
		dest.writeString(this.uri == null ? null : this.uri.toString());
		dest.writeString(this.to);
		dest.writeString(this.target);
		dest.writeString(this.title);
		dest.writeString(this.content);
		dest.writeString(this.icon);
	}

	public static final Creator<ForwardInfo> CREATOR = new Creator<ForwardInfo>() {

		@Override
		public ForwardInfo[] newArray(int size) {
			return new ForwardInfo[size];
		}

		@Override
		public ForwardInfo createFromParcel(Parcel source) {
			return new ForwardInfo(source);
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them. Changing one side alone
	 * would shift every later value.
	 */
	private ForwardInfo(Parcel source) {
		this.type = source.readInt();
		String uritemp = source.readString();
		this.uri = uritemp == null ? null : Uri.parse(uritemp);
		this.to = source.readString();
		this.target = source.readString();
		this.title = source.readString();
		this.content = source.readString();
		this.icon = source.readString();
	}

	@Override
	public String toString() {
		return "ForwardInfo [type=" + type + ", to=" + to + ", target=" + target + ", title=" + title + ", content=" + content
				+ ", icon=" + icon + ", uri=" + uri + "]";
	}
}
