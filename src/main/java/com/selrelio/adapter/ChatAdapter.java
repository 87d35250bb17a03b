/*
 * Binds chat-message rows from a cursor to list items and handles the actions a row offers.
 * getView reads one row's columns, then inflates or reuses a left or right layout whose
 * ChatViewHolder is cached on the view. It fills the holder through bindViewData and attaches
 * listeners for resending, downloading, opening files, forwarding, copying, deleting and
 * recalling. Voice playback goes through handler_playvoice and the shared MediaPlayer mMP, and
 * OverlayThread ends the bubble animation and drops audio focus after the clip's length. The
 * adapter tracks one popup in popupWindow and one animation in anim, and setPage with the paging
 * fields limits which rows are drawn.
 */
package com.selrelio.adapter;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.LockAct;
import com.selrelio.activity.ShareSelectedServerAct;
import com.selrelio.cash.AsyncImageLoader;
import com.selrelio.db.ChatProvider;
import com.selrelio.service.XXService;
import com.selrelio.ui.xlistview.MsgListView;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.L;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 消息适配器
 */
@TargetApi(11)
public class ChatAdapter extends SimpleCursorAdapter {

	public static final String TAG = "ChatAdapter"; // 标签
	/**
	 * Prefix removed from a voice file's path before it is handed to playvoice; computed once,
	 * when the class loads, from external storage.
	 */
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().toString() + "/"; // 根目录

	/**
	 * Delay in milliseconds before an incoming unread row is marked read from getView.
	 */
	private static final int DELAY_NEWMSG = 100; // 延迟消息

	private Context mContext;
	/**
	 * Bubble animation now running, if any; starting another voice stops it and rewinds it to its
	 * first frame, so only the newest one animates.
	 */
	AnimationDrawable anim;
	private AudioManager mAm;
	/**
	 * Player created with the adapter. The play handler releases and replaces it, and the stop
	 * handler leaves it null, so each reader checks for null. The completion listener is set only
	 * on this first instance.
	 */
	MediaPlayer mMP = new MediaPlayer();
	/**
	 * The list searched by tag when a thumbnail finishes loading; setListView must run before any
	 * image callback fires, since the callback reads it without a null check.
	 */
	public MsgListView getListView() {
		return msgListView;
	}

	public void setListView(MsgListView listView) {
		this.msgListView = listView;
	}

	private MsgListView msgListView;
	/**
	 * When true, paging is off and getView renders every position.
	 */
	private boolean freeMove = false;
	private LayoutInflater mInflater;
	/**
	 * Set by setGroup; turns on sender names, per-member avatar lookup and long-press @ on other
	 * members' avatars.
	 */
	private boolean isGroup = false;
	/**
	 * Own account, built as the account preference plus "@" plus the entity's server URL; it keys
	 * the lookup of the own avatar.
	 */
	String usr = null;

	/**
	 * Port from entity.getP5222(), passed with each avatar lookup in this class.
	 */
	int port = 0;

	/**
	 * Connection service, possibly null. When null, resend taps do nothing, and the retry-prompt
	 * and picture branches of getView treat the packet as one the service does not contain.
	 */
	private XXService mXxService;
	private Map<String, Drawable> userpic = null;
	private Drawable mineHread = null;
	/**
	 * Conversation entity supplying the server URL used for group avatars.
	 */
	private IdEntity nowEntity;
	/**
	 * Page being shown, counted in blocks of 20 rows from the newest end of the cursor; read by
	 * the first check in getView.
	 */
	private int nowPage = 1;
	/**
	 * Page count computed by setPage from the cursor size.
	 */
	private int maxPage = 1;

	/**
	 * Shared blank view handed back for rows outside the current page.
	 */
	private View view;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * The one popup the adapter tracks; each dismiss path sets it to null so later checks see none
	 * open.
	 */
	private PopupWindow popupWindow;

	public void setService(XXService mXxService) {
		this.mXxService = mXxService;
	}

	/**
	 * A quarter of the display width and height, set in the constructor; 800 and 600 hold only
	 * until then. They are the target thumbnail heights for wide and tall pictures respectively.
	 */
	private int screenWidth = 800;
	private int screenHeight = 600;

	/**
	 * Bare user name to nickname, consulted in bindViewData; setmNickNameMap stores the caller's
	 * map itself in place of this one.
	 */
	private Map<String, String> mNickNameMap = new LinkedHashMap<String, String>();

	public void setmNickNameMap(Map<String, String> mNickNameMap) {
		this.mNickNameMap = mNickNameMap;
	}

	/**
	 * The context must be a ChatActivity: the window manager is read through that cast here, and
	 * later clicks call activity methods through the same cast. Layout 0 and no target ids leave
	 * all binding to getView.
	 */
	public ChatAdapter(Context context, Cursor cursor, String[] from, IdEntity entity) {
		super(context, 0, cursor, from, null);
		mContext = context;
		mAm = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mMP.setOnCompletionListener(mCompletionListener);
		WindowManager wm = ((ChatActivity) context).getWindowManager();
		// Example: a 1080x1920 display gives screenWidth 270 and screenHeight 480.
		screenWidth = wm.getDefaultDisplay().getWidth() / 4;
		screenHeight = wm.getDefaultDisplay().getHeight() / 4;

		view = new View(context);
		mInflater = LayoutInflater.from(context);
		this.nowEntity = entity;
		Resources r = mContext.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.pic_cor_left);
		asyncImageLoader = new AsyncImageLoader(bitmap, mContext);
		userpic = new HashMap<String, Drawable>();

		// 获得自己头像文件
		usr = PreferenceUtils.getPrefString(mContext, "account", "") + "@" + entity.getServerUrl();
		port = entity.getP5222();

		// The own avatar is looked up once here by usr and port; when none is found the tx3
		// drawable is used for all own rows.
		mineHread = ImageUtil.getHeadByNamePort(usr, port);

		if (mineHread == null) {
			mineHread = ImageUtil.bitmap2Drawable(BitmapFactory.decodeResource(r, R.drawable.tx3));
		}
		// Timer task and handler that end a voice bubble's animation after the clip length; the
		// handler belongs to the thread building the adapter.
		overlayThread = new OverlayThread();
		handler_letter = new Handler();

		// Universal Image Loader options: stub, empty and error drawables, memory and disk
		// caching, EXIF orientation, exact scaling and RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public void setFreeMove(boolean freeMove) {
		this.freeMove = freeMove;
	}

	public void SetupImageList(Map<String, Drawable> faceList) {
		this.userpic = faceList;
	}

	public void setPage(int page) {
		// Rounds the row count up to whole pages of 20: 45 rows give (45 + 19) / 20 = 3. The count
		// is read only here, so call it again after the cursor changes.
		maxPage = (this.getCount() + 20 - 1) / 20;
		nowPage = page;
	}

	public int getNowPage() {
		return nowPage;
	}

	public int getMaxPage() {
		return maxPage;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Unless paging is off, rows older than the newest nowPage * 20 get the blank view.
		// Example: 45 rows on page 1 leave 45 - 20 = 25, so positions 0 to 24 are blank and 25 to
		// 44 are drawn; on page 3 the difference is negative and all rows are drawn.
		if (!freeMove && getCount() - nowPage * 20 > 0
				&& position < getCount() - nowPage * 20) {
			return view;
		}

		// Stays 0 for the first row, so its minute bucket is 0 and its time header shows unless
		// the message falls in the epoch's first minute.
		long dateMilliseconds_pre = 0;
		Cursor cursor = this.getCursor();
		// 1.取出上一条消息的时间
		if (position > 0) {
			// The shared cursor is moved to the previous row first; the move back to this row
			// before the column reads is required, since every later read uses the cursor's
			// position.
			cursor.moveToPosition(position - 1);
			dateMilliseconds_pre = cursor.getLong(cursor.getColumnIndex("date"));
		}
		// 2.将游标移至当前要处理的消息
		cursor.moveToPosition(position);
		// 获取文件大小
		final long file_size = cursor.getLong(cursor.getColumnIndex("file_size"));
		// 获取时间
		final long dateMilliseconds = cursor.getLong(cursor.getColumnIndex("date"));
		// Transfer progress code: 1 to 94 shows progress, 100 is done, 200 to 202 mean failure and
		// open the resend tap.
		final int _rate = cursor.getInt(cursor.getColumnIndex("file_rate"));
		final int file_type = cursor.getInt(cursor.getColumnIndex("file_type"));
		final String mfileName = cursor.getString(cursor.getColumnIndex("file_name"));
		final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		cursor.getInt(cursor.getColumnIndex("read"));
		String date = TimeUtil.getChatTime(dateMilliseconds); // 获取时间
		String message = cursor.getString(cursor.getColumnIndex("message")); // 获取消息内容
		final String from_jid = cursor.getString(cursor.getColumnIndex("owner_jid"));
		// 1 marks an own message; it picks the right-hand layout and the holder key.
		int come = cursor.getInt(cursor.getColumnIndex("from_me"));
		final boolean from_me = come == 1 ? true : false;
		final String jid = cursor.getString(cursor.getColumnIndex("jid"));
		// Delivery state from the read column: 0 is pending for own rows and unread for incoming
		// ones, 1 shows the cloud icon, 3 the warning and also opens resend.
		int delivery_status = cursor.getInt(cursor.getColumnIndex("read"));
		int voice_status = cursor.getInt(cursor.getColumnIndex("voice_status")); // 获取Voice消息状态
		
		// Both times are cut to whole minutes, and a row hides its time header when it shares the
		// previous row's minute. Example: 125000 ms and 179999 ms both give 2, so the later row
		// hides its time.
		long p = dateMilliseconds_pre / (60 * 1000);
		long p2 = dateMilliseconds / (60 * 1000);

		// Recall notices use their own layout, inflated fresh each time and returned without a
		// holder tag; when that view comes back for reuse, the tag check finds nothing and a
		// message layout is inflated again.
		if (file_type == 183) {// 是撤消消息,时间显示单独处理
			convertView = mInflater.inflate(R.layout.chat_item_cancel, parent, false);
			TextView tm = (TextView) convertView.findViewById(R.id.datetime);
			tm.setText(date);
			if (p == p2) {
				tm.setVisibility(View.GONE);
			} else {
				tm.setVisibility(View.VISIBLE);
			}
			TextView cm = (TextView) convertView.findViewById(R.id.cancelMessage);
			cm.setText(message);
			return convertView;
		}
		final ChatViewHolder holderRef;
		final ChatEntity entity;

		// holder按消息方向分别缓存在convertView的tag中
		if (convertView == null || convertView.getTag(2130837899 + come) == null) {
			// 1.1 填充item布局的view
			if (come == 1) {
				// Holders are stored under a key that differs by the value of come, so a recycled
				// view of the other direction has no holder under this key and is replaced by a
				// fresh inflate of the right layout.
				convertView = mInflater.inflate(R.layout.chat_item_right, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_left, null);
			}

			// 1.2 把view中的各个组件取出来，并放在holder中
			holderRef = buildHolder(convertView);

			// 1.3 把holder设置为convertView的tag，这样以后可以直接取出来用
			convertView.setTag(2130837899 + come, holderRef);
			// The key in use is also stored on the view under R.string.app_name.
			convertView.setTag(R.string.app_name, 2130837899 + come);
		} else {
			// 2. 从convertView中取出holder
			holderRef = (ChatViewHolder) convertView.getTag(2130837899 + come);
		}

		// Refreshed on every bind because the holder may have served another row before.
		holderRef._id = _id;

		if (p == p2) {
			holderRef.time.setVisibility(View.GONE);
		} else {
			holderRef.time.setVisibility(View.VISIBLE);
		}

		// 4.0 通知消息设置为已读状态
		if (!from_me && delivery_status == 0) {
			// Incoming unread rows are marked read 100 ms later; until the cursor refreshes, each
			// redraw posts the same write again, which sets the same value.
			markAsReadDelayed(_id, DELAY_NEWMSG);
		}
		entity = new ChatEntity();
		// Text and file info both start as the message body; the picture and file branches below
		// replace file info with the file_name column.
		entity.setFilename(message);
		entity.setFileinfo(message);

		if (come == 1) {
			entity.setComeMsg(true);
		} else {
			entity.setComeMsg(false);
		}
		entity.setFile_size(file_size);
		// pack_id is the _id column as text and is used by resend; pack_id2 is the pid column and
		// is used for downloads, recall and voice state.
		String pack_id = cursor.getString(cursor.getColumnIndex("_id"));
		String pack_id2 = cursor.getString(cursor.getColumnIndex("pid"));
		if ("Ef07P-164".equals(pack_id2)) {
			Log.i("dd", "find");
		}
		entity.setPacketid(pack_id2);

		// 4.1 设置item内各组件所显示的数据
		bindViewData(holderRef, date, from_me, jid, message, delivery_status, _rate, file_type, file_size, from_jid, voice_status);

		// 自己发出且尚未送达的消息显示加载状态
		if (from_me && delivery_status == 0) {
			// Applied after bindViewData, so a pending own message shows the loading icon over
			// whatever status icon that method chose.
			holderRef.statusImageView.setImageResource(R.drawable.load_2x);
			holderRef.statusImageView.setVisibility(View.VISIBLE);
		}
		// 重发实现
		holderRef.statusImageView.setOnClickListener(null);
		// The listener is cleared just above because a recycled holder still carries the previous
		// row's resend handler. Resend opens for failed transfers (rate 200 to 202) or own
		// messages in delivery state 3.
		if (_rate == 200 || _rate == 201 || _rate == 202 || (from_me && delivery_status == 3)) { // 文件发送失败，允许重发
			holderRef.statusImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					if (mXxService != null) {
						if (!mXxService.isAuthenticated()) {
							T.showShort(mContext, "服务器连接失败，请稍后再试");
						} else {
							Log.e(TAG, "____重发文件类型:" + file_type);
							if (file_type == 0 || file_type == 1) {
								// Text and voice rows, types 0 and 1, are sent again through the
								// service by row id.
								mXxService.sendOfflineMessagesByID(pack_id);
							} else { // 重发文件/图片
								final String SEND_OFFLINE_PROJECTION[] = new String[] { "_id", "jid", "message", "from_jid", "date",
										"pid", "file_type", "file_name" };
								final String SEND_OFFLINE_SELECTION_ID = "from_me = 1 AND _id = ?";

								// Files and pictures: the own row with this _id is read back, and
								// each match is handed to the activity's sendOfflineFile with the
								// sender, target jid and file name.
								Cursor cursor = mContext.getContentResolver().query(ChatProvider.CONTENT_URI, SEND_OFFLINE_PROJECTION, SEND_OFFLINE_SELECTION_ID, new String[] { pack_id }, null);

								final int _ID_COL = cursor.getColumnIndexOrThrow("_id");
								final int JID_COL = cursor.getColumnIndexOrThrow("jid");
								final int MSG_COL = cursor.getColumnIndexOrThrow("message");
								final int DATE_COL = cursor.getColumnIndexOrThrow("date");
								final int FILETYPE_COL = cursor.getColumnIndexOrThrow("file_type");
								final int FILENAME_COL = cursor.getColumnIndexOrThrow("file_name");
								final int FROM_COL = cursor.getColumnIndexOrThrow("from_jid");
								final int PACKETID_COL = cursor.getColumnIndexOrThrow("pid");

								ContentValues mark_sent = new ContentValues();
								mark_sent.put("read", 1);

								String toJID;
								String message;
								String offline_fileName;
								String userName;
								int _id;

								while (cursor.moveToNext()) {

									toJID = cursor.getString(JID_COL);
									message = cursor.getString(MSG_COL);
									offline_fileName = cursor.getString(FILENAME_COL);
									userName = cursor.getString(FROM_COL);
									_id = cursor.getInt(_ID_COL);

									((ChatActivity) mContext).sendOfflineFile(userName, toJID, offline_fileName);
								}
							}
							// After the row is queued again, the original row is deleted by the
							// outer _id on both branches.
							mContext.getContentResolver().delete(ChatProvider.CONTENT_URI, "_id = ?", new String[] { _id + "" });
						}
					}
				}
			});
		}// 重发实现结束

		Log.e(TAG, "消息类型：" + file_type + "," + message);
		// Download-range types (99 to 182, and 300) whose packet the service does not contain get
		// a retry prompt: type 102 shows the downloading picture, others a generic file icon and
		// retry text. Rows with an empty file_name keep what bindViewData set.
		if (((file_type >= 99 && file_type < 183) || file_type == 300)
				&& (mXxService == null || !mXxService.contains(pack_id2))) { // 文件未下载

			String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
			if (fileName != null && fileName.length() != 0) {
				String filepath = fileName;

				Log.e("filepath", "_____filepath=" + filepath);
				entity.setFileinfo(filepath);

				Log.e("tst", "______fileName:" + fileName);

				if (file_type == 102) {
					holderRef.picView.setImageResource(R.drawable.downloading);
					holderRef.content.setVisibility(View.GONE);
					holderRef.fileTypeView.setVisibility(View.GONE);
					holderRef.picView.setVisibility(View.VISIBLE);
				} else {
					holderRef.fileTypeView.setImageResource(R.drawable.other);
					holderRef.content.setText("下载失败，点击重新下载...");
					holderRef.picView.setVisibility(View.GONE);
					holderRef.content.setVisibility(View.VISIBLE);
					holderRef.fileTypeView.setVisibility(View.VISIBLE);
				}

			}
		}
		// Picture types 2, 80, 102 and 300 show a thumbnail loaded by tag, unless the service
		// contains the packet; all other types hide the picture view and show the bubble.
		if (file_type == 2 || file_type == 80 || file_type == 102 || file_type == 300) {
			// 2.默认显示本地图片的处理事件（如果是别人发的，bind时会处理下载事件）
			if (mXxService == null || !mXxService.contains(pack_id2)) {
				// 图片(view的Tag为文件路径;id)
				String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				String filepath = fileName;
				entity.setFileinfo(filepath);

				// 非表情的图片，会话界面显示缩略图
				Long picName = new Long(System.currentTimeMillis());
				String tempie = picName.toString();
				// The tag is the file path, ';' and the row id, e.g. "/x/a.jpg;42". The load
				// callback finds the view by this tag, so a view recycled to another row no longer
				// matches and the late image is dropped with a log.
				tempie = filepath + ";" + _id;
				holderRef.picView.setTag(tempie);
				holderRef.picView.setVisibility(View.VISIBLE);
				holderRef.ry.setVisibility(View.GONE);
				holderRef.content.setText("");
				// loadDrawable returns a cached drawable at once, or null and delivers the image
				// to this callback later.
				Drawable cachedImage = asyncImageLoader.loadDrawable(tempie, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String thisFileName) {

						ImageView imageViewByTag = (ImageView) msgListView.findViewWithTag(thisFileName);
						if (imageViewByTag != null) {
							int imgWidth = imageDrawable.getIntrinsicWidth();
							int imgHeight = imageDrawable.getIntrinsicHeight();
							ViewGroup.LayoutParams params = imageViewByTag.getLayoutParams();
							Log.e("ddddd", screenHeight + " " + screenWidth);
							// Aspect ratio is kept: wide pictures are fitted to height
							// screenWidth, tall ones to screenHeight, and width is scaled by the
							// same factor. With 270 and 480: 800x600 becomes 270 high by 360 wide;
							// 600x900 becomes 480 high by 320 wide.
							if (imgWidth >= imgHeight) {
								float scala = (float) imgHeight / screenWidth;
								params.height = screenWidth;
								params.width = (int) (imgWidth / scala);
							} else {
								float scala = (float) imgHeight / screenHeight;
								params.height = screenHeight;
								params.width = (int) (imgWidth / scala);
							}
							imageViewByTag.setLayoutParams(params);
							imageViewByTag.setImageDrawable(imageDrawable);
						} else {
							Log.e("not find", "is null:" + thisFileName);
						}
					}
				});

				// Cache hit: the same sizing as in the callback, applied at once.
				if (cachedImage != null) {
					int imgWidth = cachedImage.getIntrinsicWidth();
					int imgHeight = cachedImage.getIntrinsicHeight();
					ViewGroup.LayoutParams params = holderRef.picView.getLayoutParams();
					Log.e("ddddd", screenHeight + " " + screenWidth);
					if (imgWidth >= imgHeight) {
						float scala = (float) imgHeight / screenWidth;
						params.height = screenWidth;
						params.width = (int) (imgWidth / scala);
					} else {
						float scala = (float) imgHeight / screenHeight;
						params.height = screenHeight;
						params.width = (int) (imgWidth / scala);
					}
					holderRef.picView.setLayoutParams(params);
					holderRef.picView.setBackgroundDrawable(null);
					holderRef.picView.setImageDrawable(null);
					holderRef.picView.setImageDrawable(cachedImage);
				} else {
					holderRef.picView.setBackgroundDrawable(null);
					// No cached image yet: type 102 shows the downloading picture until the
					// callback arrives.
					if (file_type == 102) {

						holderRef.picView.setImageResource(R.drawable.downloading);
					}
				}
			}
		} else {
			// Other types above 2 take the path from file_name, so taps open the file; types 0 and
			// 1 keep the message text as their path.
			if (file_type > 2) {
				String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
				entity.setFileinfo(fileName);
			}
			holderRef.picView.setVisibility(View.GONE);
			holderRef.ry.setVisibility(View.VISIBLE);
		}

		// 设置头像
		if (from_me) {
			// Own rows always use the avatar loaded in the constructor.
			holderRef.avatar.setImageDrawable(mineHread);
		} else {
			// In groups the sender's avatar is found by from_jid plus the server URL; one-to-one
			// chats use the row's jid. tx3 is the fallback in both cases.
			if (isGroup) {
				// 获得别人头像文件
				Drawable d = ImageUtil.getHeadByNamePort(from_jid + "@" + nowEntity.getServerUrl(), port);

				if (d != null) {
					holderRef.avatar.setImageDrawable(d);
				} else {
					holderRef.avatar.setImageResource(R.drawable.tx3);
				}
			} else {
				// 获得别人头像文件
				Drawable d = ImageUtil.getHeadByNamePort(jid, port);

				if (d != null) {
					holderRef.avatar.setImageDrawable(d);
				} else {
					holderRef.avatar.setImageResource(R.drawable.tx3);
				}
			}
		}

		// 长按群成员头像时@该成员
		if (from_me) {
			// Long-pressing one's own avatar is consumed and does nothing.
			holderRef.avatar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		} else {

			holderRef.avatar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// In a group, long-pressing another member's avatar asks the activity to @
					// that member; the isAted check keeps the same member from being added twice.
					if (isGroup && !from_me) {

						String to = from_jid;
						boolean isAted = ((ChatActivity) mContext).isAted(to);
						if (!isAted) {
							((ChatActivity) mContext).setAt(to);
						}

					}
					return true;
				}
			});

		}

		// A tap first lets fileNotDownload start a download; only when it returns false and the
		// path has an image extension is the picture opened in an outside viewer, after which the
		// activity's rememberPostion is called.
		holderRef.picView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isNotDownLoad = fileNotDownload(file_type, mfileName, entity, holderRef, pack_id2, jid);
				if (!isNotDownLoad) {

					String real_path = entity.getFileinfo();
					String real_path_u = real_path.toLowerCase();
					String pack_id = entity.getPacketid();
					Intent intent;
					if (real_path_u.contains(".png") || real_path_u.contains(".jpg") || real_path_u.contains(".bmp") || real_path_u.contains(".gif")) {
						real_path = entity.getFileinfo();
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromFile(new File(real_path));
						intent.setDataAndType(uri, "image/*");
						// LockAct.INVOKING_OTHER_APP is set to true before each launch of an
						// outside app from this class.
						LockAct.INVOKING_OTHER_APP = true;
						mContext.startActivity(intent);
						((ChatActivity) mContext).rememberPostion("");
					}
				}
			}
		});
		holderRef.picView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press opens a full-screen transparent popup with forward, delete and, for
				// own messages, recall.
				View popupWindow_view = mInflater.inflate(R.layout.activity_popupwindow_left, null, false);
				popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
				ColorDrawable dw = new ColorDrawable(0x00000000);
				popupWindow.setBackgroundDrawable(dw);
				popupWindow.update();
				// 4.事件
				// 4.1转发
				Button forward = (Button) popupWindow_view.findViewById(R.id.forward);
				forward.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String real_path = entity.getFileinfo();
						Log.e("entity", "_______" + entity.toString());
						String real_path_u = real_path.toLowerCase();
						Log.e("real_path_u", "______" + real_path_u);

						Intent intent = null;
						// Only image paths are forwarded from here, as a file (FORWARD_TYPE 1)
						// with the path in SHSY_ICON; other paths only log and leave the popup
						// open.
						if (real_path_u.contains(".png") || real_path_u.contains(".jpg") || real_path_u.contains(".bmp") || real_path_u.contains(".gif")) {
							intent = new Intent(mContext, ShareSelectedServerAct.class);
							intent.putExtra("SHIM_FORWARD", 1);
							intent.putExtra("FORWARD_TYPE", 1); // 1代表转发内容以文件形式发出
							intent.putExtra("SHSY_ICON", real_path);
							mContext.startActivity(intent);

							// 记得关闭PopupWindow
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
								popupWindow = null;
							}

						} else {

							Log.e("ChatAdapter", "其他图片类型");
						}
					}
				});
				// 4.2撤销（或删除）
				Button delete = (Button) popupWindow_view.findViewById(R.id.save);
				// Packet id taken now for the recall button.
				final String packetId = entity.getPacketid();
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ChatActivity) mContext).deleteLocalMessage(_id);
						// 记得关闭PopupWindow
						closePop();

					}
				});
				boolean from_me = come == 1 ? true : false;

				// Recall is offered only for own messages while the activity's getIsDeleted
				// returns false; otherwise the button is hidden.
				final boolean deleted = ((ChatActivity) mContext).getIsDeleted();
				if (from_me && !deleted) {
					Button cbutton = (Button) popupWindow_view.findViewById(R.id.cancelcontent);
					cbutton.setVisibility(View.VISIBLE);
					cbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							canelMsg(packetId);
						}
					});

				} else {
					Button cbutton = (Button) popupWindow_view.findViewById(R.id.cancelcontent);
					cbutton.setVisibility(View.GONE);
				}

				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

				// Touches reaching the popup's root view dismiss it; returning false leaves the
				// event unconsumed.
				popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View touchedView, MotionEvent event) {
						// 记得关闭PopupWindow
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow = null;
						}
						return false;
					}
				});
				// Consuming the long press keeps a click from following it.
				return true;

			}
		});
		// Bubble, icon and text taps all run fileNotDownload first; only when it returns false
		// does click open or play the file.
		holderRef.ry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isNotDownLoad = fileNotDownload(file_type, mfileName, entity, holderRef, pack_id2, jid);
				if (!isNotDownLoad) {
					click(v, entity, holderRef);
				}
			}
		});
		holderRef.fileTypeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isNotDownLoad = fileNotDownload(file_type, mfileName, entity, holderRef, pack_id2, jid);

				if (!isNotDownLoad) {
					click(v, entity, holderRef);
				}
			}
		});
		holderRef.content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				boolean isNotDownLoad = fileNotDownload(file_type, mfileName, entity, holderRef, pack_id2, jid);
				// While a download is pending or being started, the tap only logs.
				if (isNotDownLoad) {
					Log.e("real_path_u", "________" + file_type + "___" + mfileName);
				} else {

					Intent intent;
					// 1.1能打开就打开，不能打开就用其他应用打开
					String real_path = entity.getFileinfo();
					String real_path_u = real_path.toLowerCase();
					Log.e("real_path_u", "________" + real_path_u);

					String pack_id = entity.getPacketid();

					// click opens or plays the file according to its path's extension.
					click(v, entity, holderRef);
					if (v == null) {
						// 语音
						if (real_path_u.contains(".amr")) {
							// 设置聊天内容呈现背景
							if (entity.isComeMsg()) {
								v.setBackgroundResource(R.drawable.play_voice_right);
							} else {
								v.setBackgroundResource(R.drawable.play_voice_left);
							}
							// 播放其它音频时，必须将其他图片的动画效果停掉
							if (anim != null) {
								anim.stop();
								anim.selectDrawable(0);
							}
							anim = (AnimationDrawable) v.getBackground();
							anim.start();
							handler_letter.removeCallbacks(overlayThread);
							long time = entity.getFile_size();
							handler_letter.postDelayed(overlayThread, time * 1000L);

							real_path = entity.getFileinfo();
							real_path = real_path.replace(ROOT_PATH, "【  听听 】");

							playvoice(entity.getPacketid(), real_path);
						}
						// 图片
						else if (real_path_u.contains(".png") || real_path_u.contains(".jpg") || real_path_u.contains(".bmp") || real_path_u.contains(".gif")) {
							real_path = entity.getFileinfo();
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "image/*");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						}
						// doc文件
						else if (real_path_u.contains(".doc") || real_path_u.contains(".docx")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "application/msword");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						}
						// excel表格
						else if (real_path_u.contains(".xls") || real_path_u.contains(".xlsx")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "application/vnd.ms-excel");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						} // mp3音频文件
						else if (real_path_u.contains(".mp3") || real_path_u.contains(".wav")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("oneshot", 0);
							intent.putExtra("configchange", 0);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "audio/*");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						} // mp4视频
						else if (real_path_u.contains(".mp4") || real_path_u.contains(".3gp")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("oneshot", 0);
							intent.putExtra("configchange", 0);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "video/*");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						} // txt文本打开
						else if (real_path_u.contains(".txt")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "text/plain");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						} else if (real_path_u.contains(".pdf")) {
							intent = new Intent(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Uri uri = Uri.fromFile(new File(real_path));
							intent.setDataAndType(uri, "application/pdf");
							LockAct.INVOKING_OTHER_APP = true;
							mContext.startActivity(intent);
						}
					}
				}

			}
		});

		// Same popup as for pictures with a copy button added; forward sends the file info as text
		// (FORWARD_TYPE 0), and recall also needs a non-null packet id.
		holderRef.content.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				View popupWindow_view = mInflater.inflate(R.layout.activity_popupwindow_left, null, false);
				popupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
				ColorDrawable dw = new ColorDrawable(0x00000000);
				popupWindow.setBackgroundDrawable(dw);
				// The popup declares that it needs no input method.
				popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
				popupWindow.update();
				// 4.事件
				// 4.1转发
				Button forward = (Button) popupWindow_view.findViewById(R.id.forward);
				forward.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String content = entity.getFileinfo();
						Log.e("ChatAdapter", "______content=" + content);

						Intent intent = new Intent(mContext, ShareSelectedServerAct.class);
						intent.putExtra("SHIM_FORWARD", 1);
						intent.putExtra("FORWARD_TYPE", 0); // 0代表转发内容以文本形式发出
						intent.putExtra("SHSY_CONTENT", content);
						mContext.startActivity(intent);
						// 记得关闭PopupWindow
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				});
				// 4.2复制
				Button button = (Button) popupWindow_view.findViewById(R.id.copycontent);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 添加到剪切板
						ClipboardManager cmb;
						String content = entity.getFileinfo();
						// Below API 11 the text ClipboardManager is used; from 11 the content one.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							// version < 11,使用老API
							cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
							cmb.setText(content);
						} else {
							// version >= 11,使用新API
							android.content.ClipboardManager c = (android.content.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
							c.setText(content);
						}

						// 记得关闭PopupWindow
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				});
				// 4.3撤销（或删除）
				// delete
				Button delete = (Button) popupWindow_view.findViewById(R.id.save);
				final String packetId = entity.getPacketid();
				delete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((ChatActivity) mContext).deleteLocalMessage(_id);

						// 记得关闭PopupWindow
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow = null;
						}
					}
				});
				boolean from_me = come == 1 ? true : false;

				final boolean deleted = ((ChatActivity) mContext).getIsDeleted();
				if (from_me && packetId != null && !deleted) {
					Button cbutton = (Button) popupWindow_view.findViewById(R.id.cancelcontent);
					cbutton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							canelMsg(packetId);
						}
					});

				} else {
					Button cbutton = (Button) popupWindow_view.findViewById(R.id.cancelcontent);
					cbutton.setVisibility(View.GONE);
				}
				popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
				// The dismiss listener is attached only to this popup.
				popupWindow.setOnDismissListener(new PopupDismissListener());
				popupWindow_view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View touchedView, MotionEvent event) {
						// 记得关闭PopupWindow
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();
							popupWindow = null;
						}
						return false;
					}
				});
				return true;
			}

		});
		// 针对离线文本图片消息filetype为300时的状态处理
		if (file_type == 300 && T.isOfflineFile(message)) {

			// For type 300 rows that T.isOfflineFile accepts, the value from T.isPicOrFile picks
			// the placeholder: 0 the downloading picture, 1 the generic file picture; other values
			// leave it as set above. This runs last, so it overrides the thumbnail step.
			int ftype = T.isPicOrFile(message);
			// 离线图片
			if (ftype == 0) {
				holderRef.picView.setBackgroundDrawable(null);
				holderRef.picView.setImageResource(R.drawable.downloading);
				// 离线其他文件
			} else if (ftype == 1) {
				holderRef.picView.setBackgroundDrawable(null);
				holderRef.picView.setImageResource(R.drawable.file_other);
			}
		}
		return convertView;
	}

	// 处理文件重新下载
	private boolean fileNotDownload(int file_type, String mfileName, ChatEntity entity, ChatViewHolder holderRef, String pack_id, String jid) {
		// Returns true when the tap belongs to the download path: any type from 99 to 182 or 300,
		// whether the name is empty, a download starts, or the service is not authenticated. It
		// returns false for other types and when parsing throws, letting the caller try to open
		// the file.
		try {
			// 文件类型指定，重新下载到物理存储
			if (((file_type >= 99 && file_type < 183) || file_type == 300)) {

				String fileNameTemp = mfileName;
				// An empty or null name takes the tap and does nothing.
				if (fileNameTemp == null || fileNameTemp.length() == 0) {
					return true;
				}

				String fileName = ""; // 只要文件名称就行,不包括后缀名
				String filepath = fileNameTemp;
				entity.setFileinfo(filepath);
				String ftype = "";
				// Offline descriptors carry three labels; the name is the text after ':' and
				// before the first '.', within the first comma part. Example:
				// "离线文件名称:report.pdf,文件类型:pdf" gives ftype ".pdf" and fileName "report". A parse
				// error is printed and leaves whatever was set.
				if (fileNameTemp.contains("离线文件") && fileNameTemp.contains("文件名称") && fileNameTemp.contains("文件类型")) {
					try {
						fileName = fileNameTemp.split(",")[0];
						ftype = "." + fileName.substring(fileName.lastIndexOf(".") + 1);
						fileName = fileName.split("\\.")[0];
						fileName = fileName.split(":")[1];
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Plain names split on dots: "photo.jpg" gives ".jpg" and "photo"; a name with
					// no dot throws here and the method returns false.
					ftype = "." + fileNameTemp.split("\\.")[1];
					fileName = fileNameTemp.split("\\.")[0];

				}

				// Only an authenticated service starts the download; type 102 swaps in the pic2
				// background, others show downloading text. The jid is passed in two argument
				// positions.
				if (mXxService != null && mXxService.isAuthenticated()) {
					if (file_type == 102) {
						holderRef.picView.setImageDrawable(null);
						holderRef.picView.setBackgroundDrawable(null);
						holderRef.picView.setBackgroundResource(R.drawable.pic2);
					} else {
						holderRef.content.setText("正在下载中……");
					}
					Log.e("Chatadapter", "______fileNameTemp=" + fileName + "_ftype=_");
					mXxService.dowloadFile(fileName, ftype, pack_id, jid, jid, file_type);
				}
				return true;
			}
		} catch (Exception e) {
			Log.e("ChatAdapter", "异常：" + e.toString());
		}
		return false;
	}

	// 处理popup关闭
	private void closePop() {
		// Shared by recall and delete to close the tracked popup and forget it.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	// 处理消息的撤销
	private void canelMsg(String packetId) {
		// Network state 0 fails the recall at once and closes the popup.
		if (NetUtil.getNetworkState(mContext) == 0) {
			Toast.makeText(mContext, "网络异常，消息撤回失败", Toast.LENGTH_SHORT).show();
			closePop();
		} else {
			// 进一步处理消息的撤销
			if (!TextUtils.isEmpty(packetId)) {

				long now = System.currentTimeMillis();

				String where = "pid = ? ";

				String[] selectionArgs = { packetId };
				// Recall is allowed within 120 s of the stored date: a row dated 1000000 recalled
				// at 1121000 is 121000 ms old and refused. If no row has this pid, the recall is
				// sent anyway.
				Cursor query = mContext.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "_id", "date" }, where, selectionArgs, null);
				if (query.moveToNext()) {
					long date = query.getLong(query.getColumnIndexOrThrow("date"));

					if ((now - date) > 120 * 1000) {
						Toast.makeText(mContext, "超过两分钟不能再撤销", Toast.LENGTH_SHORT).show();
						closePop();
						return;
					}
				}

				((ChatActivity) mContext).sendCancelMessage(packetId);
				closePop();
			} else {
				// An empty packet id shows a failure toast.
				Toast.makeText(mContext, "撤销失败", Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * The choice is made by substring of the lower-cased path, and the first match wins, so ".amr"
	 * is tested first and ".doc" also catches ".docx", as ".xls" does ".xlsx". Paths with none of
	 * these extensions do nothing.
	 */
	private void click(View v, ChatEntity entity, ChatViewHolder holderRef) {
		String real_path;
		String real_path_u;
		Intent intent;
		// 1.1能打开就打开，不能打开就用其他应用打开
		String pack_id = entity.getPacketid();
		real_path = entity.getFileinfo();
		real_path_u = real_path.toLowerCase();

		// 做语音聊天
		if (real_path_u.contains(".amr")) { // 对录制的文件进行收听
			// 设置聊天内容呈现背景
			if (entity.isComeMsg()) {
				// The icon's background becomes the playing animation; which one follows
				// isComeMsg, set from come in getView.
				holderRef.fileTypeView.setBackgroundResource(R.drawable.play_voice_right); // 自己发送
			} else {
				holderRef.fileTypeView.setBackgroundResource(R.drawable.play_voice_left); // 他人发送
			}
			// The previous bubble stops and rewinds to its first frame.
			if (anim != null) {
				anim.stop();
				anim.selectDrawable(0);
			}
			anim = (AnimationDrawable) holderRef.fileTypeView.getBackground();
			anim.start();
			// Only one end-of-voice timer is pending: the old one is removed, and the new one
			// fires after file_size seconds, e.g. 7 gives 7000 ms.
			handler_letter.removeCallbacks(overlayThread);
			long time = entity.getFile_size();
			handler_letter.postDelayed(overlayThread, time * 1000); // 秒

			real_path = entity.getFileinfo();
			// ROOT_PATH is replaced in the path before it goes to playvoice, whose handler
			// prefixes FileUtil.AMR_PATH to find the file.
			real_path = real_path.replace(ROOT_PATH, "【  听听 】");
			playvoice(entity.getPacketid(), real_path);
		} else if (real_path_u.contains(".png") || real_path_u.contains(".jpg") || real_path_u.contains(".bmp") || real_path_u.contains(".gif")) { // 打开图片
			real_path = entity.getFileinfo();
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "image/*");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} // doc文件
		else if (real_path_u.contains(".doc") || real_path_u.contains(".docx")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "application/msword");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} // excel表格
		else if (real_path_u.contains(".xls") || real_path_u.contains(".xlsx")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "application/vnd.ms-excel");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} // mp3音频文件
		else if (real_path_u.contains(".mp3") || real_path_u.contains(".wav")) {
			// Audio and video launch without FLAG_ACTIVITY_NEW_TASK, unlike the other viewers
			// here, and add oneshot and configchange extras.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("oneshot", 0);
			intent.putExtra("configchange", 0);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "audio/*");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} // mp4视频
		else if (real_path_u.contains(".mp4") || real_path_u.contains(".3gp")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("oneshot", 0);
			intent.putExtra("configchange", 0);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "video/*");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} // txt文本打开
		else if (real_path_u.contains(".txt")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "text/plain");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		} else if (real_path_u.contains(".pdf")) {
			intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Uri uri = Uri.fromFile(new File(real_path));
			intent.setDataAndType(uri, "application/pdf");
			LockAct.INVOKING_OTHER_APP = true;
			mContext.startActivity(intent);
		}
	}

	/**
	 * Fills text, sender name, time, status icon, progress bar and file-type icon. getView calls
	 * it before its own status, picture and offline steps, so those can override what is set here.
	 */
	private void bindViewData(ChatViewHolder holder, String date, boolean from_me, String from, String message, int delivery_status, int rate, int file_type, long file_size, String from_jid,
			int voice_status) {
		if (from_me) { // 自己发的消息是否显示头像由配置界面配置
			// The show_my_head preference defaults to true.
			if (!PreferenceUtils.getPrefBoolean(mContext, "show_my_head", true)) {
				holder.avatar.setVisibility(View.GONE);
			}
		}
		// 存储的jid带有@后的服务器部分，显示时去掉
		if (null != from_jid) {
			// "alice@host" becomes "alice", the key into the nickname map.
			from_jid = from_jid.split("@")[0];
		}

		// 添加对于昵称的应用
		String showNickName = mNickNameMap.get(from_jid);
		if (null != showNickName) {
			// Names longer than 8 characters keep only their first 8.
			if (showNickName.length() > 8) {
				showNickName = showNickName.substring(0, 8);
			}
			holder.othername.setText(showNickName);
		} else {
			// Without a nickname the bare name is shown, cut to 8 characters.
			String s = from_jid;
			if (from_jid.length() > 8) {
				s = from_jid.substring(0, 8);
			}
			holder.othername.setText(s);
		}
		// Names are shown only in group chats, for both directions.
		if (from_me) {
			if (isGroup) {
				holder.othername.setVisibility(View.VISIBLE);
			} else {
				holder.othername.setVisibility(View.GONE);
			}
		} else {
			if (isGroup) {
				holder.othername.setVisibility(View.VISIBLE);
			} else {
				holder.othername.setVisibility(View.GONE);
			}
		}
		holder.from_me = from_me;
		// The message is turned into a spannable through XMPPHelper before display.
		holder.content.setText(XMPPHelper.convertNormalStringToSpannableString(mContext, message, false));
		holder.time.setText(date);

		// 4.这些全部是，发进度，发失败和发成功的效果图显示
		if (rate > 0 && rate < 95) {
			// Rates 1 to 94 show the bar at that value with the in-progress icon. Rates 0 and 95
			// to 99, like any other value outside these ranges, fall to the delivery-status
			// branch.
			holder.linePB.setVisibility(View.VISIBLE);
			holder.linePB.setProgress(rate);
			holder.statusImageView.setImageResource(R.drawable.f_static_080);
			holder.statusImageView.setVisibility(View.VISIBLE);
		} else if (rate == 100) {
			holder.linePB.setVisibility(View.GONE);
			holder.statusImageView.setVisibility(View.GONE);
		}
		// 发送失败时，也显示图，处理发送图片，文件消息发送了一半断网重连后
		else if (rate == 200 || rate == 201 || rate == 202) {
			holder.linePB.setVisibility(View.GONE);
			holder.statusImageView.setImageResource(R.drawable.sendfail); // 发送失败
			holder.statusImageView.setVisibility(View.VISIBLE);
		} else {
			holder.linePB.setVisibility(View.GONE);
			// For own messages, 1 shows the cloud icon and 3 the warning; anything else hides the
			// status icon, and getView then shows the loading icon for 0.
			if (from_me && delivery_status == 1) {
				holder.statusImageView.setVisibility(View.VISIBLE);
				holder.statusImageView.setImageResource(R.drawable.cloud_2x);
			} else if (from_me && delivery_status == 3) {
				holder.statusImageView.setVisibility(View.VISIBLE);
				holder.statusImageView.setImageResource(R.drawable.net_warning); // 发送失败
			} else {
				holder.statusImageView.setVisibility(View.GONE);
			}

		}
		// 5.文件类型判定 - 背景效果选择
		holder.fileTypeView.setBackgroundResource(R.drawable.kb);

		// 别人发的非语音消息不显示语音未读标记
		if (!from_me && file_type != 1) {
			// Incoming non-voice rows hide the unheard mark; incoming voice rows set it from
			// voice_status below.
			holder.voice_status.setVisibility(View.GONE);
		}
		// Types not listed, such as 2 and the download range, keep the visibility the recycled
		// view had or that getView sets after this call.
		switch (file_type) {
		case 0:
			holder.fileTypeView.setVisibility(View.GONE);
			holder.ry.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 1:
			if (from_me) {// 自己
				holder.fileTypeView.setBackgroundResource(R.drawable.voice_right_4);
			} else {// 别人
				holder.fileTypeView.setBackgroundResource(R.drawable.voice_left_4);

				if (voice_status == 0)
				// 语音未听
				{
					holder.voice_status.setVisibility(View.VISIBLE);
				} else
				// 语音已听
				{
					holder.voice_status.setVisibility(View.GONE);
				}
			}
			holder.fileTypeView.setVisibility(View.VISIBLE);
			// Voice bubbles show file_size as seconds followed by a double quote, e.g. 7 gives 7".
			holder.content.setText((int) (file_size + 0.5) + "\"");
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.fileTypeView.setBackgroundResource(R.drawable.yy2);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 300:
			// 针对离线的部分样式
			if (file_type == 300 && T.isOfflineFile(message)) {
				holder.content.setVisibility(View.GONE);
				holder.ry.setVisibility(View.GONE);
				holder.fileTypeView.setVisibility(View.GONE);
				holder.picView.setVisibility(View.VISIBLE);
			}
			break;
		case 4:
			holder.fileTypeView.setBackgroundResource(R.drawable.sp2);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 5:
			holder.fileTypeView.setBackgroundResource(R.drawable.other);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 6:
			holder.fileTypeView.setBackgroundResource(R.drawable.x);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 7:
			holder.fileTypeView.setBackgroundResource(R.drawable.w);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 8:
			holder.fileTypeView.setBackgroundResource(R.drawable.other);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 9:
			holder.fileTypeView.setBackgroundResource(R.drawable.other);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 10:
			holder.fileTypeView.setBackgroundResource(R.drawable.txt);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		case 11:
			holder.fileTypeView.setBackgroundResource(R.drawable.other);
			holder.fileTypeView.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);
			break;
		}

	}

	// 兼容文件分类功能
	private ChatViewHolder buildHolder(View convertView) {
		// Looks up each child of the row layout once, so binds reuse the views without searching.
		ChatViewHolder holder = new ChatViewHolder();

		holder.content = (TextView) convertView.findViewById(R.id.textView2);
		holder.time = (TextView) convertView.findViewById(R.id.datetime);
		holder.avatar = (ImageView) convertView.findViewById(R.id.icon);
		holder.linePB = (ProgressBar) convertView.findViewById(R.id.progressBar1);

		holder.fileTypeView = (ImageView) convertView.findViewById(R.id.filetype_image); // 点击响应播放

		holder.statusImageView = (ImageView) convertView.findViewById(R.id.send_status_iv);

		holder.picView = (ImageView) convertView.findViewById(R.id.pic_image); // 显示本地缩略图
		holder.voice_status = (ImageView) convertView.findViewById(R.id.voice_status); // 语音消息提醒
		holder.ry = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
		holder.othername = (TextView) convertView.findViewById(R.id.othername); // 获取昵称
		return holder;
	}

	// 兼容文件分类功能(结束)
	private static class ChatViewHolder {
		/**
		 * Views of one row layout, reused across binds; from_me and _id record the row last bound.
		 */
		TextView content;
		TextView time;
		ImageView avatar;
		ProgressBar linePB;
		ImageView statusImageView;
		ImageView fileTypeView;
		ImageView picView;
		ImageView voice_status;
		RelativeLayout ry;
		TextView othername;
		boolean from_me = false;
		int _id;
	}

	/**
	 * Read on each bind, so it affects rows drawn after the call.
	 */
	public void setGroup(boolean isGrou) {
		this.isGroup = isGrou;
	}

	/**
	 * Posted on handler_letter after a voice's length: rewinds the bubble animation to its first
	 * frame and gives up audio focus. It does not stop mMP.
	 */
	public class OverlayThread implements Runnable {
		@Override
		public void run() {
			if (anim != null) {
				anim.stop();
				anim.selectDrawable(0);
			}
			mAm.abandonAudioFocus(afChangeListener);
		}
	}

	OverlayThread overlayThread;
	Handler handler_letter;

	/**
	 * Attached only to the player made with the adapter; it prints a line and does nothing else.
	 */
	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			System.out.println("大大");
		}
	};

	/**
	 * 延迟标记消息为已读
	 */
	private void markAsReadDelayed(final int id, final int delay) {
		// The Handler is bound to the calling thread's looper, the main thread when called from
		// getView.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				markAsRead(id);
			}
		}, delay);
	}

	/**
	 * Looks for rows whose pid equals packetId and logs a match; no data or view changes. It moves
	 * the adapter's cursor, which getView repositions before each read.
	 */
	public void changeTranslateProcess(String packetId, int rate) {

		Cursor cursor = getCursor();
		cursor.moveToFirst();
		while (cursor.moveToNext()) {
			String _packetId = cursor.getString(cursor.getColumnIndex("pid"));
			if (_packetId.equals(packetId)) {
				Log.e("sendfile process", "find and change rate:" + rate);
			}
		}
	}

	/**
	 * Marks all rows with this pid as heard (voice_status 1) before asking the play handler to
	 * play msg, so the unheard mark is gone on the next bind.
	 */
	public void playvoice(String packet, String msg) {

		ContentValues values = new ContentValues();
		values.put("voice_status", 1);
		String where = "pid = ?";
		String[] selectionArgs = { packet };
		int update = mContext.getContentResolver().update(ChatProvider.CONTENT_URI, values, where, selectionArgs);
		Log.d(TAG, "将" + update + "条语音消息设为已读");
		// 语音设置已读后再进行
		Message msg1 = new Message();
		msg1.what = 2; // 播放
		Bundle b = new Bundle();// 存放数据
		b.putString("text1", msg);
		msg1.setData(b);
		handler_playvoice.sendMessage(msg1);
	}

	/**
	 * Sends message 1 to the play handler, which stops and releases the player.
	 */
	public void stopplayvoice(String msg) {
		Message msg1 = new Message();
		msg1.what = 1; // 停止
		Bundle b = new Bundle();// 存放数据
		b.putString("text1", msg);
		msg1.setData(b);
		handler_playvoice.sendMessage(msg1);
	}

	/**
	 * 标记消息为已读
	 */
	private void markAsRead(int id) {
		// Updates the single row addressed by id under the chats provider URI, setting read to 1.
		Uri rowuri = Uri.parse("content://com.selrelio.imove.provider.Chats/chats/" + id);
		L.d("markAsRead: " + rowuri);
		ContentValues values = new ContentValues();
		values.put("read", 1);
		mContext.getContentResolver().update(rowuri, values, null, null);
	}

	private void markAllAsRead(String withJid, String jid) {
		String where = "jid='" + usr + "' and p5222 = " + port;
		ContentValues values = new ContentValues();
		values.put("read", 1);
		String[] selectionArgs = { withJid, jid };
	}

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {

			// Transient loss pauses and permanent loss stops the player; regaining focus only
			// logs, so a paused clip is not resumed here.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
				// Pause playback
				if (mMP != null && mMP.isPlaying()) {
					mMP.pause();
				}
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT");

			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				System.out.println("AUDIOFOCUS_GAIN");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				if (mMP != null && mMP.isPlaying()) {
					mMP.stop();
				}
				System.out.println("AUDIOFOCUS_LOSS");
			}

		}
	};

	/**
	 * Runs on the thread that created the adapter. Message 1 stops, releases and nulls the player
	 * and drops focus; message 2 requests transient focus on the music stream and plays
	 * FileUtil.AMR_PATH plus the text1 extra when that file exists.
	 */
	private Handler handler_playvoice = new Handler() {

		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message m) {
			try {

				switch (m.what) {
				case 1: // 停止播放
					if (mMP != null) {
						mMP.reset();
						mMP.release();
						// After a stop, mMP stays null until the next play creates a player.
						mMP = null;
						if (anim != null) {
							anim.stop();
						}
					}
					mAm.abandonAudioFocus(afChangeListener);
					break;

				case 2: // 播放
					// Nothing plays unless focus is granted.
					int result = mAm.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
						System.out.println("获取音乐流音频焦点成功");
						Bundle bd = m.getData();
						String msg = bd.getString("text1");
						Log.e("play", msg + " " + new Date());
						// A missing file plays nothing but keeps the focus just granted until
						// OverlayThread or a stop gives it up.
						File voicefile = new File(FileUtil.AMR_PATH + msg);
						if (voicefile.exists()) {
							// Any previous player is released before a new one is created, so only
							// one plays at a time. reset, unlike stop, also takes the never-prepared
							// player made with the adapter. MediaPlayer.create returns null on
							// failure, and start then throws, which is caught.
							if (mMP != null) {
								mMP.reset();
								mMP.release();
								mMP = null;
							}

							mMP = MediaPlayer.create(mContext, Uri.parse(FileUtil.AMR_PATH + msg));
							try {
								mMP.start();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
					break;
				}
			} catch (Exception e) {
				Log.e("play voice error", e.toString());
				e.printStackTrace();
			}
		}
	};

	DisplayImageOptions options;

}
