/*
 * Shows a settings screen with the user's own avatar, a grid of room members, a button that clears
 * local data and a button that uploads a new avatar. Binding to XXService follows window focus. On
 * each connect the service connection logs in if needed, loads the user's image, rebuilds
 * user_array from the room's members, appends the "邀请" entry and hands the downloaded pictures to
 * ImageAdapter. Picking an image returns through onActivityResult, which shrinks it, shows it and
 * writes it to ALBUM_PATH/face/ on a background thread; the save button then sends that file to
 * the service. mWithJabberID is read from the intent data in onCreate, and binding, the member
 * query and the invite and kick actions all depend on it.
 */
package com.selrelio.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.NetUtil;
import com.selrelio.adapter.CreateRoomAdapter;
import com.selrelio.adapter.MyLetterListView;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.WorkProvider;
import com.selrelio.fragment.BookFragment;
import com.selrelio.gifface.R;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.XMPPHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class UserSetupActivity extends LockAct implements OnClickListener,
        IConnectionStatusCallback {


	/**
	 * Request codes for startActivityForResult; only SETUP_MY_PIC is handled in onActivityResult,
	 * and any other code is passed to the superclass.
	 */
	public final static int CAMERA_RESULT = 8888;
	public final static int SETUP_MY_PIC = 8885;
	/**
	 * Set once a picked image has been decoded and shown; until then the save button only shows a
	 * toast.
	 */
	private boolean selectImage = false;
	/**
	 * Avatar file name under ALBUM_PATH/face/; once the service connects it becomes the bare user
	 * name plus .jpg, e.g. alice@host gives alice.jpg.
	 */
	private String fileName_now = "p1.jpg";
	/**
	 * Read from the is_admin column of the first matching roster row in onCreate; stays 0 when no
	 * row matches.
	 */
	int isAdmin = 0;
	ImageAdapter mImageAdapter = null;
	/**
	 * Decides whether grid cells show their delete icon; getView reads it each time it binds a
	 * cell.
	 */
	boolean startEdit = false;


	/**
	 * Caches the views of one grid cell so a recycled cell can skip findViewById; buildHolder
	 * leaves isHeadView unassigned.
	 */
	private static class GroupHeadViewHolder {
		TextView username;
		ImageView headpicView;
		ImageView isHeadView;
		ImageView deleteUserView;
	}

	private Button savePic;
	public final static int RESULT_CAPTURE_RECORDER_SOUND = 8887;
	public final static int REQUEST_CODE_TAKE_VIDEO = 8889;
	public final static int FILE_RESULT = 1300;
 
	/**
	 * Orders rows by startchat, then by my_jid ascending.
	 */
	private static final String SORT_ORDER = "startchat,my_jid ASC";
	
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class
	.getName() + ".username";

	private ListView mListView;

	private CreateRoomAdapter mNewFriendAdapter;
	private LinearLayout root_layout;
 
	private XXService mXxService;

	/**
	 * Both paths are built once, when the class loads, from the external storage directory;
	 * avatars go under face/ and downloads under download/.
	 */
	private static final String ALBUM_PATH = Environment
			.getExternalStorageDirectory() + "/imoveim/";
	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().toString() + "/";

	/**
	 * Holds the latest picked avatar and is shared by onActivityResult and the save thread.
	 */
	private Bitmap bitmap21;

	Uri  cameraVideoURI = null; 
	
	private String filepath = "";

	private static final String[] PROJECTION_FROM = new String[] {
			"_id", "date",
			"from_me", "jid",
			"message",
			"read",
			"pid",
			"file_rate",
			"file_type"};

	/**
	 * Columns for the roster query in onCreate, where only is_admin is read.
	 */
	private static final String[] ROSTER_QUERY = new String[] { "_id",
		"jid", "alias", "status_mode", "status_message",
		"Subscription", "startchat", "is_admin"};

	DateFormat sdfall = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private ContentResolver mContentResolver;
	private String mWithJabberID = null;
	private String login = null;

	ListAdapter adapter = null;

	/**
	 * Runs each time binding succeeds, which happens on every gain of window focus, so the member
	 * list is rebuilt from scratch each time.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();

			mXxService.registerConnectionStatusCallback(UserSetupActivity.this);

			// Logs in with the stored account, password and server preferences, each defaulting to
			// an empty string.
			if (!mXxService.isAuthenticated()) {
				String usr = PreferenceUtils.getPrefString(
						UserSetupActivity.this,
						"account", "");
				String password = PreferenceUtils.getPrefString(
						UserSetupActivity.this,
						"password", "");
				String server = PreferenceUtils.getPrefString(
						UserSetupActivity.this,
						"server", "");
				mXxService.Login(usr, password, server);
			}
			
		  String userName = mXxService.getNowUser();
		  userName = userName.split("@")[0];
		  
		  Drawable d = mXxService.getUserImage(userName);
		  if(d != null)
		  {
			  mImageView.setImageDrawable(d);
		  }
		  fileName_now = userName +".jpg"; 
 
			if (mXxService == null || mImageAdapter == null)
				return;
			
			// Clearing first keeps repeated binds from duplicating members.
			user_array.clear();
	  	  // 创建管理器
		    MultiUserChat mu = mXxService.getRoomConnect
				(mWithJabberID.split("@")[0],"");
			// Adds each member's JID with the server part dropped; an exception while fetching is
			// swallowed, so the list keeps whatever was added before the failure.
			try {
				Collection<Affiliate> memberList = mu.getMembers();
				if(memberList != null)
				{
					Iterator<Affiliate> itor = memberList.iterator();
					while(itor.hasNext()){
						Affiliate a = itor.next();
						user_array.add(a.getJid().split("@")[0]);
					}   
				}
			}catch(Exception ex){}
			
		    try {
				// When any moderator list comes back, the edit button is shown and the room's work
				// row, matched by the name before @, gets is_admin set to 1.
				Collection<Occupant> moderatorList =  mu.getModerators();
		   	if(moderatorList != null)
		    	{ 
		    		ContentValues cv = new ContentValues();
					cv.put("is_admin",1);
					edit_bt.setVisibility(View.VISIBLE);
					Uri rowuri = Uri.parse("content://com.selrelio.imove.provider.Work/work");
					mContentResolver.update(rowuri, cv, "alias = ? ",
							new String[]{mWithJabberID.split("@")[0]});
				}
		    }catch(Exception ex){}
			// The invite entry always goes last, so it is the final grid cell; getView and the
			// click handlers recognise it by this exact text.
			user_array.add("邀请");
		    // Storing the pictures calls notifyDataSetChanged, which redraws the grid from the
		    // rebuilt user_array.
		    mImageAdapter.SetupImageList(mXxService.getDownloadUserPic());
		}

		public void onServiceDisconnected(ComponentName arg0) {
			mXxService.unRegisterConnectionStatusCallback();
			mXxService = null;
		}

	};
 
	private Integer[] mThumbIds = { R.drawable.f_static_000,
			R.drawable.f_static_001, R.drawable.f_static_020,
			com.example.syim.R.drawable.recent_add };

	Handler handler_letter;
	BookFragment.OverlayThread  overlayThread;

	private ImageView mImageView;

	private MyLetterListView letterlistViewForFriend = null;
	HashMap<String, Integer> alphaIndex = new HashMap<String, Integer>();

	List<String> user_array = new ArrayList<String>();

	/**
	 * Unbinding a connection that is not bound throws IllegalArgumentException; it is caught and
	 * logged because focus changes can call this without a matching bind.
	 */
	private void unbindXMPPService() {
		try {
			unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}

	/**
	 * The chat JID goes to the service as intent data; BIND_AUTO_CREATE creates the service if it
	 * is not running.
	 */
	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		Uri chatURI = Uri.parse(mWithJabberID);
		mServiceIntent.setData(chatURI);
		bindService(mServiceIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);

	}
 
	Button edit_bt;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
   
        // The intent must carry data, since getDataString is used directly; lowercasing gives
        // later splits on @ and provider lookups one consistent case.
        mWithJabberID = getIntent().getDataString().toLowerCase();

        setContentView(com.example.syim.R.layout.user_setting);
		
        mContentResolver = this.getContentResolver(); 
        // Finds the room's row by alias, which is the JID before @.
        Cursor cursor = mContentResolver.query(WorkProvider.CONTENT_URI, ROSTER_QUERY, "alias = ? ", new String[]{mWithJabberID.split("@")[0]}, SORT_ORDER);

		if (cursor.moveToFirst()) {
			isAdmin = cursor.getInt(cursor.getColumnIndex("is_admin")); 
			cursor.close();
		}
		 
        GridView gridView = (GridView) findViewById(com.example.syim.R.id.head_pic_list);
        mImageAdapter = new ImageAdapter(this);

		gridView.setAdapter(mImageAdapter);
        
        LinearLayout linear_left_btn = (LinearLayout) findViewById(com.example.syim.R.id.linear_left_btn);
        // Gives the caller RESULT_OK with the extra return=ok, then closes.
        linear_left_btn.setOnClickListener(new OnClickListener() {
        	 @Override
 			public void onClick(View arg0) {
        		 Intent intent = new Intent();
        	     intent.putExtra("return", "ok");
        	     setResult(RESULT_OK, intent);
        	     finish();
 			}
         	});
        TextView ivTitleName = (TextView) findViewById(com.example.syim.R.id.ivTitleName);
        ivTitleName.setText("我的信息");

        mImageView  = (ImageView) findViewById(com.example.syim.R.id.my_pic_iv);
        // Opens a content picker limited to JPEG images; the choice comes back to onActivityResult
        // under SETUP_MY_PIC.
        mImageView.setOnClickListener(new OnClickListener() {
         	 public void onClick(View arg0) {
      	  		Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                openAlbumIntent.addCategory(Intent.CATEGORY_OPENABLE);
                openAlbumIntent.setType("image/jpeg");
                startActivityForResult(openAlbumIntent, SETUP_MY_PIC);
	  } });
        Button clearDataBtn = (Button) findViewById(com.example.syim.R.id.clear_data);
        clearDataBtn.setOnClickListener(new OnClickListener() {
      	 public void onClick(View arg0) {
      		  NetUtil netUtile = new NetUtil();
      		 // Deletes the files in ALBUM_PATH and in its download folder, passing a different
      		 // flag for each, then deletes all chat provider rows.
      		 netUtile.delAllFile(	ALBUM_PATH,  false);
      		netUtile.delAllFile(	ALBUM_PATH+"download/",  true);
      		mContentResolver.delete(
      			ChatProvider.CONTENT_URI, null, new String[] {});
      		 Toast.makeText(UserSetupActivity.this, "全部数据清除!!!",
				   Toast.LENGTH_LONG).show();

	  } });
        // Stays hidden until an image has been picked; onActivityResult and the save thread make
        // it visible.
        savePic = (Button) findViewById(com.example.syim.R.id.save_my_pic);
        savePic.setVisibility(View.GONE);
        savePic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Uploads the file under ALBUM_PATH/face/ named by fileName_now. A null drawable
				// from the service shows the failure toast, and an exception is only logged.
				if(selectImage == true)
				{
					savePic.setVisibility(View.GONE);
					try
					{
						Drawable d = mXxService.changeImage2(new
								File(ALBUM_PATH+"face/"+fileName_now));
						if(d != null)
						{  
							mImageView.setImageDrawable(d);
							 Toast.makeText(UserSetupActivity.this, "修改头像成功!!!",
											Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(UserSetupActivity.this, "修改头像是吧!!!",
									   Toast.LENGTH_LONG).show();
							}
					}catch(Exception ex)
					{
						Log.e("way","上传是吧"); 
					} 
				}else
				{
					 Toast.makeText(UserSetupActivity.this, "先选择头像!!!",
							   Toast.LENGTH_LONG).show();
				}	
			} 
		});
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void addFriend(String jid) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds here only while the window still has focus; on a loss of focus
		// onWindowFocusChanged has already unbound.
		if (hasWindowFocus()) {
			unbindXMPPService();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Binding follows focus, so every regain binds again and reruns onServiceConnected.
		if (hasFocus) {
			bindXMPPService();
		} else {
			unbindXMPPService();
		}
	}

	/**
	 * These IConnectionStatusCallback methods do nothing on this screen.
	 */
	public void connectionStatusChanged(int connectedState, String reason) {

	}

	public void sendfileStatusChanged(int option, String filepath,String pid, int rate) {

	}

	@Override
	public void downloadPic(String result) { 

	}

	public void onClick(View arg0) {
		
	}


	/**
	 * Listeners are attached once per inflated cell. Each one climbs two parents to the cell root
	 * and reads the name text there, so it acts on whichever user the recycled cell now shows.
	 */
	private GroupHeadViewHolder buildHolder(View convertView) {
		GroupHeadViewHolder holder = new GroupHeadViewHolder();

		holder.username = (TextView) convertView
				.findViewById(com.example.syim.R.id.group_user_name);
		
		holder.headpicView = (ImageView) convertView.findViewById(com.example.syim.R.id.group_user_image);

		holder.deleteUserView = (ImageView) convertView
				.findViewById(com.example.syim.R.id.delete_user_iv);
		holder.deleteUserView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView u = (TextView) ((View) v.getParent().getParent())
						.findViewById(com.example.syim.R.id.group_user_name);
				String username = u.getText().toString();
				// Removes the name from user_array, asks the service to kick that user from the
				// room identified by mWithJabberID, then redraws; the invite entry cannot be
				// removed.
				if(username != null&&!username.equals("邀请"))
				{
					user_array.remove(username);
					mXxService.kickUserFromRoom(new String[]{username},"不知道",mWithJabberID, 0);

					mImageAdapter.notifyDataSetChanged();
				}
			}
		});

		holder.headpicView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				TextView u = (TextView) ((View) v.getParent().getParent())
						.findViewById(com.example.syim.R.id.group_user_name);
				String username = u.getText().toString();
				// Only the invite entry reacts: it opens CreateRoomActivity with the room JID as
				// data and the JID without its server part as the user name extra.
				if(username != null&&username.equals("邀请"))
				{
					Uri userNameUri = Uri.parse(mWithJabberID);
					Intent toChatIntent = new Intent
					(UserSetupActivity.this,CreateRoomActivity.class);
					toChatIntent.setData(userNameUri);
					toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
							XMPPHelper.splitJidAndServer(mWithJabberID));
					startActivity(toChatIntent);
				} 
			}
		});
		return holder;
	}

	/**
	 * Rows come straight from the activity's user_array, so any change to that list needs
	 * notifyDataSetChanged before the grid shows it.
	 */
	private class ImageAdapter extends BaseAdapter {

		private Context mContext;

		private Map<String, Drawable> userpic = null;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public void SetupImageList(Map<String, Drawable> faceList) {
			userpic = faceList;
			notifyDataSetChanged();
		}
 

		public int getCount() {
			return user_array.size();
		}

		public Object getItem(int position) {
			return user_array.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			GroupHeadViewHolder mGroupHeadViewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						com.example.syim.R.layout.group_user_item, null);
				mGroupHeadViewHolder = buildHolder(convertView);
				convertView.setTag(mGroupHeadViewHolder);

			} else {
				mGroupHeadViewHolder = (GroupHeadViewHolder) convertView
						.getTag();
			}

			// Sets delete icon visibility on every bind, because a recycled cell keeps its last
			// visibility.
			if (startEdit) {
				mGroupHeadViewHolder.deleteUserView.setVisibility(View.VISIBLE);
			} else {
				mGroupHeadViewHolder.deleteUserView.setVisibility(View.GONE);
			}
			String user_name = (String) getItem(position);
			mGroupHeadViewHolder.username.setText(user_name);
			// Recycled views keep their last image, so every cell gets an explicit image here.
			if (user_name != null && user_name.equals("邀请")) {
				mGroupHeadViewHolder.headpicView
						.setImageResource(com.example.syim.R.drawable.yaoqing);
			} else {
				mGroupHeadViewHolder.headpicView
						.setImageResource(com.example.syim.R.drawable.system_image_2x);
			}
			return convertView;
		}
	}

	private File mPhotoFile;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {

			// Only a successful avatar pick is handled here; all other results go to the
			// superclass.
			if (requestCode == SETUP_MY_PIC
					&& resultCode == RESULT_OK) {
				savePic.setVisibility(View.VISIBLE);
				Uri uri = data.getData();

				ContentResolver cr = this.getContentResolver();
				try {
					// Recycles the bitmap from an earlier pick before decoding the new one.
					if (bitmap21 != null) {
						bitmap21.recycle();
						bitmap21 = null;
					}
					bitmap21 = BitmapFactory.decodeStream(cr
							.openInputStream(uri));
					int width = bitmap21.getWidth();
					int height = bitmap21.getHeight();
					int newWidth = 200;
					int newHeight = 200;

					// Only images with a side over 200 are resized. For example, 400x300 uses
					// scaleHeight 200/300, crops 300x300 from the top left and ends at 200x200,
					// while 150x120 stays unchanged.
					if (width > newWidth || height > newHeight) {

						Matrix matrix = new Matrix();


						float scaleWidth = ((float) newWidth) / width;
						float scaleHeight = ((float) newHeight) / height;
						// crop a square of the shorter side and scale it by that side
						float scaleTotal = width > height ? scaleHeight
								: scaleWidth;
						int oldwidth = width > height ? height : width;
						matrix.setScale(scaleTotal, scaleTotal);
						bitmap21 = Bitmap.createBitmap(bitmap21, 0, 0, oldwidth,
								oldwidth, matrix, true);
					}

					mImageView.setImageBitmap(bitmap21);
					selectImage = true;
					
					// The file is written on a separate thread, and that thread shows the save
					// button again once the write succeeds.
					new Thread(saveMyPicRunnable).start();

				} catch (FileNotFoundException e) {
					Log.e("Exception", e.getMessage(), e);
				} catch (Exception e) {

					Log.e("Exception", e.getMessage(), e);
				}

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Runnable saveMyPicRunnable = new Runnable() {
		public void run() {
			try {
				saveFile(bitmap21, fileName_now);
				savePic.setVisibility(View.VISIBLE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Creates ALBUM_PATH if it is missing, deletes any earlier file with the same name under
	 * face/, then writes the bitmap as JPEG at quality 80.
	 */
	public void saveFile(Bitmap bm, String fileName) throws IOException {
		File dirFile = new File(ALBUM_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(ALBUM_PATH + "face/" + fileName);
		if (myCaptureFile.exists()) {
			myCaptureFile.delete();
		}
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
	}

 

}
