/*
 * Lists file records from FileProvider whose server_url equals the OPENFIRE_SERVERNAME constant.
 * Each row shows the file name, uploader, time and the fid value, plus share, download and delete
 * controls. Which controls show depends on whether the current account owns the file, on
 * f_property and on f_status. Ownership compares the creator with the account preference joined to
 * the server name. Every click reads the row again from the cursor and calls methods on the host,
 * so the Activity passed in must be a FileInfoAct.
 */
package com.selrelio.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.FileInfoAct;
import com.selrelio.db.FileProvider;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.TimeUtil;

public class FileAdapter extends SimpleCursorAdapter {
	/**
	 * DESC applies only to create_time; f_property sorts ascending, and within each f_property
	 * value the newest files come first.
	 */
	private static final String SORT_ORDER = "f_property" + ","
			+ "create_time" + " DESC";
	private static final String SELECT = "server_url" + " = "
			+ "'" +T.OPENFIRE_SERVERNAME+"'";
	/**
	 * Serves as both the query projection and the superclass's from-columns.
	 */
	private static final String[] FROM = new String[] {
			"_id", "fname", "fid", "f_url", "f_property",
			"f_status", "server_url", "create_time", "creator","f_type" };

	private ContentResolver mContentResolver;

    private Activity mContext;
    private LayoutInflater mLayoutInflater;
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";
	/**
	 * Full jid of the signed-in account, compared with each row's creator to decide ownership; an
	 * empty account preference gives "@" plus the server name.
	 */
	String usr = "";
    public FileAdapter(Activity context) {
        super(context, 0, null, FROM, null);

        mContext = context;
        mContentResolver = context.getContentResolver();
        mLayoutInflater = LayoutInflater.from(context);
		usr = PreferenceUtils.getPrefString(mContext, "account",
				"");
		usr = usr + "@" + T.OPENFIRE_SERVERNAME;

    }

    /**
     * Uses the same server_url filter as SELECT. changeCursor closes the old cursor, so references
     * to it become invalid.
     */
    public void requery() {
    	String s_str = "server_url" + " = "
    	+ "'" +T.OPENFIRE_SERVERNAME+"'";

        Cursor cursor = mContentResolver.query(FileProvider.CONTENT_URI,
                FROM, s_str, null, SORT_ORDER);
        getCursor();
        changeCursor(cursor);
    }


    @Override
    public Object getItem(int position)
    {
    	return super.getItem(position);
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
		long dateMilliseconds = cursor.getLong(cursor
				.getColumnIndex("create_time"));
		String date = TimeUtil.getChatTime(dateMilliseconds);
		String creator = cursor.getString(cursor
				.getColumnIndex("creator"));
		final String fname = cursor.getString(cursor
				.getColumnIndex("fname"));
		// The label named unReadView displays the fid column value.
		final String fsize = cursor.getString(cursor
				.getColumnIndex("fid"));
		String fproperty = cursor.getString(cursor
				.getColumnIndex("f_property"));
		String fstatus = cursor.getString(cursor
				.getColumnIndex("f_status"));
		String fid = cursor.getString(cursor
				.getColumnIndex("fid"));
		String ftype = cursor.getString(cursor
				.getColumnIndex("f_type"));
        int file_type = 1;

        FileViewHolder viewHolder;
        // A fresh row is inflated unless the view carries a tag under key R.drawable.image_loading
        // plus create_time cast to int; the cast keeps only the low 32 bits of the millisecond
        // time.
        if ((convertView == null) || (convertView.getTag(R.drawable.image_loading + (int)dateMilliseconds) == null)
        ) {
            convertView = mLayoutInflater.inflate(R.layout.file_listview_item, parent, false);
            viewHolder = buildHolder(convertView,fid,ftype);
            // View.setTag(int, Object) throws IllegalArgumentException when the key is not an
            // application resource id, so a failure here is logged along with the time.
            try{
                convertView.setTag((int)dateMilliseconds,viewHolder);
            }catch(Exception e)
            {
            	Log.e("recentchatAdapter", "tag:"+dateMilliseconds);
            	e.printStackTrace();
            }
            convertView.setTag(R.string.app_name,  R.drawable.image_loading + (int)dateMilliseconds);
        } else {
            // The holder is read back under the same truncated-time key it was stored with.
            viewHolder = (FileViewHolder) convertView
                    .getTag((int)dateMilliseconds);

        }
		// The label text doubles as the share state: "分享" (share) sends property 0 and switches to
		// "取消\n分享" (cancel share), which sends 1. With no network (state 0) only a toast is shown.
		viewHolder.sharefileTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NetUtil.getNetworkState(mContext) == 0) {
					((FileInfoAct) mContext).toast("无网络连接……");

				} else {
					Cursor cursor = getCursor();
					cursor.moveToPosition(position);
					String fid = cursor.getString(cursor
							.getColumnIndex("fid"));
					String ftype = cursor.getString(cursor
							.getColumnIndex("f_type"));
					String nowText = ((TextView) v).getText().toString();
					if (nowText.equals("分享")) {
						((TextView) v).setText("取消\n分享");
						((FileInfoAct) mContext).changFileProperty(fid, 0);
					} else if (nowText.equals("取消\n分享")) {
						((TextView) v).setText("分享");
						((FileInfoAct) mContext).changFileProperty(fid, 1);
					}
				}

			}
		});
		viewHolder.jidView.setText(fname);
		// Shows only the part of the creator before "@".
		viewHolder.msgView.setText("上传者：" + creator.split("@")[0]);
		viewHolder.dataView.setText(date);
		viewHolder.unReadView.setText(fsize);
		// Only the file's own creator sees the server delete button.
		if((creator!=null) && creator.equals(usr))
		{
			viewHolder.deleteBtn.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.deleteBtn.setVisibility(View.GONE);
		}

		// f_property "0" is the shared state: the owner sees the cancel-share label, and other
		// users have the share control hidden. Otherwise the owner gets a gray "share" label and
		// other users get an empty red one.
		if ((fproperty != null) && fproperty.equals("0")) {
			if (creator.equals(usr)) {
				viewHolder.sharefileTV.setText("取消\n分享");
				viewHolder.unReadView.setVisibility(View.GONE);
			} else {
				viewHolder.sharefileTV.setBackgroundColor(Color.WHITE);
				viewHolder.sharefileTV.setText("");
				viewHolder.sharefileTV.setVisibility(View.GONE);
				viewHolder.unReadView.setVisibility(View.GONE);
			}
		} else {
			if (creator.equals(usr)) {
				viewHolder.sharefileTV.setBackgroundColor(Color.GRAY);
				viewHolder.sharefileTV.setText("分享");
				viewHolder.unReadView.setVisibility(View.GONE);
			} else {
				viewHolder.sharefileTV.setBackgroundColor(Color.RED);
				viewHolder.sharefileTV.setText("");
			}
		}

		// f_status "1" offers "下载" (download); any other value offers "删除本地" (delete local copy).
		if ((fstatus != null) && fstatus.equals("1")) {
			viewHolder.downloadfileTV.setVisibility(View.VISIBLE);
			viewHolder.downloadfileTV.setText("下载");
			viewHolder.downloadfileTV.setBackgroundColor(Color.YELLOW);

			viewHolder.downloadfileTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (NetUtil.getNetworkState(mContext) == 0) {
						((FileInfoAct) mContext).toast("无网络连接……");

					} else {
						Cursor cursor = getCursor();
						cursor.moveToPosition(position);
						String fid = cursor.getString(cursor
								.getColumnIndex("fid"));
						String lid = cursor
								.getString(cursor
										.getColumnIndex("server_url"));
						String ftype = cursor.getString(cursor
								.getColumnIndex("f_type"));
						String nowText = ((TextView) v).getText().toString();
						if (nowText.equals("下载")) {
							FileInfoAct fa = (FileInfoAct) mContext;
							// Only one download runs at a time; while the host reports one in
							// progress the click just shows a toast, otherwise the label becomes
							// "downloading" and the download starts.
							if (fa.getDownloading()) {
								fa.toast("有文件正在下载，请稍后……");
							} else {
								((TextView) v).setText("正在\n下载");
								fa.downloadFile(fid, ftype, lid);
							}
						} else if (nowText.equals("删除")) {
						}
					}

				}
			});
		} else {
			viewHolder.downloadfileTV.setBackgroundColor(Color.RED);
			viewHolder.downloadfileTV.setVisibility(View.VISIBLE);
			viewHolder.downloadfileTV.setText("删除本地");
			viewHolder.downloadfileTV
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The row is reread at click time and its fid, f_type and server_url
							// are passed to deleteLocalFile.
							Cursor cursor = getCursor();
							cursor.moveToPosition(position);
							String fid = cursor.getString(cursor
									.getColumnIndex("fid"));
							String lid = cursor
									.getString(cursor
											.getColumnIndex("server_url"));
							String ftype = cursor.getString(cursor
									.getColumnIndex("f_type"));
							String nowText = ((TextView) v).getText()
									.toString();
							((TextView) v).setText("取消\n分享");
								FileInfoAct m = (FileInfoAct) mContext;
								m.deleteLocalFile(fid, ftype, lid);
						}
					});
		}
		 ImageView imageView = viewHolder.imageView;
		 // file_type is set to 1 earlier in getView, so this switch takes case 1 and shows
		 // R.drawable.w.
		 switch(file_type){
		 case 1:	imageView.setImageResource(R.drawable.w);
		 				
		 				break;
		 case 2:	imageView.setImageResource(R.drawable.tx);
		 				
		 				break;
		 case 3:	imageView.setImageResource(R.drawable.tx);
		 				
	 					break;
		 case 4:	imageView.setImageResource(R.drawable.tx);
	 					
	 					break;
		 case 5:	imageView.setImageResource(R.drawable.tx);
	 					
	 					break;
		 case 6:	imageView.setImageResource(R.drawable.tx);
		 				
		 				break;
		 case 7:	imageView.setImageResource(R.drawable.tx);
		 				
		 				break;
		 case 8:	imageView.setImageResource(R.drawable.tx);
		 				
	 					break;
		 case 9:	imageView.setImageResource(R.drawable.tx);
	 					
	 					break;
		 case 10:	imageView.setImageResource(R.drawable.tx);
	 					
	 					break;
		 case 11:	imageView.setImageResource(R.drawable.tx);
	 				
	 					break;
		 }
        return convertView;
    }

    /**
     * The delete listener is bound once per inflated row, and the jid argument is the row's fid at
     * inflation time, which is passed to doDeleteServerFile.
     */
    private FileViewHolder buildHolder(View convertView, final String jid,final String type) {
        FileViewHolder holder = new FileViewHolder();
        holder.jidView = (TextView) convertView.findViewById(R.id.recent_list_item_name);
        holder.dataView = (TextView) convertView.findViewById(R.id.recent_list_item_time);
        holder.msgView = (TextView) convertView.findViewById(R.id.recent_list_item_msg);
        holder.unReadView = (TextView) convertView.findViewById(R.id.unreadmsg);
        holder.deleteBtn = (Button) convertView.findViewById(R.id.recent_del_btn);
        holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
        holder.serverView = (TextView) convertView.findViewById(R.id.serverinfo);

		holder.sharefileTV = (TextView) convertView.findViewById(R.id.sharefile);
		holder.downloadfileTV = (TextView) convertView.findViewById(R.id.downloadfile);

		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FileInfoAct m = (FileInfoAct) mContext;
				m.doDeleteServerFile(jid);
			}
		});
        return holder;
    }

    /**
     * Removes the single FileProvider record whose _id matches FID.
     */
    void removeFile(String FID) {
    	mContentResolver.delete(FileProvider.CONTENT_URI, "_id" + " = ?",
                new String[] { FID });
    }
    void removeChatHistoryDialog(final String JID, String userName) {
        new CustomDialog.Builder(mContext)
                .setTitle(R.string.deleteChatHistory_title)
                .setMessage(
                        mContext.getString(R.string.deleteChatHistory_text,
                                userName, JID))
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).create().show();
    }

    public class FileViewHolder{

        TextView jidView;
        TextView msgView;
        TextView dataView;
        TextView typeView;
        Button deleteBtn;
        TextView serverBackView;
        TextView unReadView;
        TextView serverView;
        ImageView imageView;
		TextView sharefileTV;
		TextView downloadfileTV;

    }
    
	public class MyViewHolder extends ViewHolder {

		public MyViewHolder() {

		}

		String from_id;
		String jid;
	}

}
