/*
 * Settings screen that opens the account, notice, do-not-disturb, lock, agreement and nickname
 * screens; changes the avatar; clears chat records or resets the client; and checks for, downloads
 * and installs an app update. The current identity, nowEntity, is the logged-in main identity for
 * admin users and otherwise the first stored identity, and it is chosen again on each refresh.
 * Background threads never touch views: they post results to handler2 (icon and cleanup), handler
 * (avatar upload) or mHandler (update and download). onAttach needs a FragmentCallBack host,
 * onCreateView binds the service and builds the views, onResume refreshes them, onActivityResult
 * runs the picture chain through lspBan, and onDestroyView unbinds.
 */
package com.selrelio.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.projectmanager.NetUtil;
import com.example.syim.R;
import com.galrivex.myviews.ChooseDialog;
import com.galrivex.myviews.PopMenu;
import com.selrelio.activity.FragmentCallBack;
import com.selrelio.activity.GuideActivity;
import com.selrelio.activity.LockAct;
import com.selrelio.activity.LoginActivity;
import com.selrelio.activity.MainActivity;
import com.selrelio.activity.MyServerSettingAct;
import com.selrelio.activity.NewMsgNotice;
import com.selrelio.activity.SetLocalPwdAct;
import com.selrelio.activity.SubVisitingCardAct;
import com.selrelio.activity.UserAgreementActivity;
import com.selrelio.app.XXApp;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.HttpAssist;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.L;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;
import com.selrelio.util.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPException;

/**
 * 设置界面
 *
 */
public class SettingszFragment extends Fragment implements View.OnClickListener, IConnectionStatusCallback {
	
	/**
	 * Taken from XXService's static getter in onCreateView and may be null, so most uses check it;
	 * the cleanup, avatar-upload and service-connection paths switch its active user before
	 * acting.
	 */
	public XXService mXxService;
	
	/**
	 * Static so the download thread, installApk and the notice dialog all share one target file;
	 * it is set in onCreateView.
	 */
	public static String default_apk_path;

	/**
	 * On connect this switches the user on the instance fetched in onCreateView, not on the
	 * binder, and only when an identity has been chosen.
	 */
	public ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			if (nowEntity != null) {
				mXxService.changeUser(nowEntity);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};
	
	private CircleImageView cimg_info_icon;
	
	private ImageView im_update_avilable;
	
	private RelativeLayout rel_info_icon;
	private RelativeLayout rel_info_nick;
	private RelativeLayout rel_info_account;
	private RelativeLayout rel_info_news;
	private RelativeLayout rel_info_dnd;
	private RelativeLayout rel_info_baohu;
	private RelativeLayout fs_rl_edition;
	private RelativeLayout rel_info_number;
	private RelativeLayout rel_info_clear;
	private RelativeLayout rel_info_sysclear;
	private RelativeLayout rel_user_agreement;
	
	private TextView txt_info_nick;
	private TextView txt_info_num;
	private String versionName;
	/**
	 * Replaced in initView by the current identity's head image name.
	 */
	private String fileName_now="p1.jpg";
	public View view;
	public static final int NICK = 100;
	public static final int SETING_USERNAME = 3;
	/**
	 * CODE_CLEAR and CODE_RESET equal the item indexes of clear_menu, which ChooseDialog returns
	 * as its request code.
	 */
	private final int CODE_CLEAR = 0;
	private final int CODE_RESET = 1;
	private final int CODE_RESETPIC = 2;
	private File file;
	/**
	 * Request codes for the gallery, camera and crop activities launched from this fragment;
	 * lspBan branches on them.
	 */
	public static final int SETUP_MY_PIC = 8885;
	public static final int SETUP_FOR_CAMERA = 8886;
	public static final int SETUP_FOR_TAILOR = 8887;
	private SelectPicPopupWindow menuWindow;
	private Context mContext;
	/**
	 * Message codes posted by DownloadApkThread to mHandler.
	 */
	private static final int DOWNLOAD_ING = 1;
	private static final int DOWNLOAD_SUCCESS = 2;
	private static final int DOWNLOAD_FAIL = 3;
	private HashMap<String, String> mHashMap;
	private String mSavePath;
	private FragmentCallBack mFragmentCallBack;
	protected String now_id;
	protected IdEntity nowEntity;
	/**
	 * Set by the cancel button and read by the download loop after each chunk; it is reset to
	 * false before every update attempt.
	 */
	private boolean cancelUpdate = false;
	private ProgressBar mUpdateProgressBar;
	private Dialog mDownloadDialog,mCheckUpdateDialog;
	/**
	 * Written by the download thread and read on the main thread when DOWNLOAD_ING arrives.
	 */
	private int progress;
	private final int UPDATE_SERVERNAME = 0;
	private final int CLEAR_CHARMESSAGE = 1;
	private Dialog waitDialog;
	private Dialog mWaitDialog;

	private Drawable userIcon;
	private Bitmap bitmap21;

	private final int SET_HEAD = 2;
	/**
	 * Equals the literal case 3 in handler, which receives the avatar-upload result.
	 */
	private final int MODIFYTHEHEAD = 3;
	/**
	 * OptionListener matches the chosen text against these entries, so their order and wording
	 * decide which action runs.
	 */
	private final String[] head_options = new String[] {"拍照", "从手机相册选择" };
	private PopMenu clear_menu;
	private PopMenu head_menu;
	private static final String IMAGE_FILE_NAME = "haha.jpg";
	/**
	 * Codes used by the avatar popup in itemsOnClick; lspBan treats PICK like SETUP_MY_PIC and
	 * TAKE like SETUP_FOR_CAMERA.
	 */
	private static final int REQUESTCODE_TAKE = 1; 
	private static final int REQUESTCODE_CUTTING = 2;
	private static final int REQUESTCODE_PICK = 0; 
	
	/**
	 * Mirrors the stored "is_update" flag; when true, the version row shows the saved update
	 * instead of querying the server again.
	 */
	private boolean updateCheck;

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_setting_sz, null);
		mXxService=XXService.getXXService();
		// List.get(0) throws on an empty list, so a non-admin user needs at least one stored
		// identity here.
		if(IdEntityUtil.isAdminUser(this.getActivity().getContentResolver())){
			nowEntity = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
		}
		else{
			nowEntity = IdEntityUtil.getIdEntityAll(getActivity().getContentResolver()).get(0);
		}
		mContext = getActivity();
		bindXMPPService();
		// The download thread accepts this path only if it lies inside its own save directory.
		default_apk_path = Environment.getExternalStorageDirectory() + "/imoveim/download/com.selrelio.syim.apk";

		initView();
		return view;
	}
	
	/**
	 * The service is bound only when now_id is set; now_id becomes the intent's data URI, and
	 * BIND_AUTO_CREATE starts the service if it is not running.
	 */
	protected void bindXMPPService() {
		if (now_id != null) {
			Intent mServiceIntent = new Intent(this.getActivity(), XXService.class);
			Uri chatURI = Uri.parse(now_id);
			mServiceIntent.setData(chatURI);
			this.getActivity().bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * The host must implement FragmentCallBack, because the reset path gets the service from it;
	 * any other host fails here with a ClassCastException.
	 */
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		try {
			mFragmentCallBack = (FragmentCallBack) activity;
			
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}
	
	/**
	 * Looks up the rows, shows the avatar and version, registers this fragment as the click
	 * listener, builds both pop-up menus, and sets the update badge from the stored flag.
	 */
	private void initView() {
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText("设置");
		
		mCheckUpdateDialog = DialogUtil.getDialog(getActivity(), "正在检查更新!");
		mCheckUpdateDialog.setCanceledOnTouchOutside(false);
		
		rel_info_icon = (RelativeLayout) view.findViewById(R.id.rel_info_icon);
		rel_info_nick =(RelativeLayout) view.findViewById(R.id.rel_info_user);
		rel_info_account = (RelativeLayout) view.findViewById(R.id.rel_info_account);
		rel_info_news = (RelativeLayout) view.findViewById(R.id.rel_info_news);
		rel_info_dnd = (RelativeLayout) view.findViewById(R.id.rel_info_dnd);
		rel_info_baohu= (RelativeLayout) view.findViewById(R.id.rel_info_baohu);
		// This and rel_info_number resolve the same view, so the click listener is attached
		// through fs_rl_edition while onClick matches it by the id rel_info_number.
		fs_rl_edition = (RelativeLayout) view.findViewById(R.id.rel_info_number);
		rel_info_clear = (RelativeLayout) view.findViewById(R.id.rel_info_clear);
		rel_info_sysclear = (RelativeLayout) view.findViewById(R.id.rel_info_sysclear);
		rel_user_agreement = (RelativeLayout)view.findViewById(R.id.rel_user_agreement);
		im_update_avilable = (ImageView) view.findViewById(R.id.im_update_avilable);
		
		// These lookups repeat earlier ones and return the same views.
		rel_info_baohu= (RelativeLayout) view.findViewById(R.id.rel_info_baohu);
		rel_info_number = (RelativeLayout) view.findViewById(R.id.rel_info_number);
		rel_info_clear = (RelativeLayout) view.findViewById(R.id.rel_info_clear);
		rel_info_sysclear = (RelativeLayout) view.findViewById(R.id.rel_info_sysclear);
		
		cimg_info_icon = (CircleImageView) view.findViewById(R.id.cimg_info_icon);
		
		showUserIcon();
		
		txt_info_nick = (TextView) view.findViewById(R.id.txt_user);
		txt_info_num = (TextView) view.findViewById(R.id.txt_info_num);
		PackageManager packageManager = getActivity().getPackageManager();
		try {
			// If the package is not found, versionName keeps its previous value, which is null on
			// first creation.
			PackageInfo packageInfo = packageManager.getPackageInfo("com.example.syim",0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		txt_info_num.setText(versionName);
		
		rel_info_icon.setOnClickListener(this);
		rel_info_nick.setOnClickListener(this);
		rel_info_account.setOnClickListener(this);
		rel_info_news.setOnClickListener(this);
		rel_info_dnd.setOnClickListener(this);
		rel_info_baohu.setOnClickListener(this);
		fs_rl_edition.setOnClickListener(this);
		rel_info_clear.setOnClickListener(this);
		rel_info_sysclear.setOnClickListener(this);
		rel_user_agreement.setOnClickListener(this);

		OptionListener listener = new OptionListener();
		head_menu = new PopMenu(getActivity(), null, head_options, 20, listener);
		
		CleanOptionListener cleanStyleListener = new CleanOptionListener();
		// Item 0 clears the chat records and item 1 resets the client; each index becomes the
		// ChooseDialog request code handled in chooseDialogListener.
		clear_menu = new PopMenu(getActivity(), "请确认清空方式", 
				new String[]{"清空聊天记录","完全重置客户端"}, 1, cleanStyleListener);
		// One color per item, in the same order as the labels.
		clear_menu.setColors(new String[]{"#157EFB","#FB1515"});
		cimg_info_icon.setOnClickListener(this);
		// Throws if no identity was found above.
		fileName_now = nowEntity.getHeadImageName();
		//系统更新
		isNeedUpdate();
		if (updateCheck)
			im_update_avilable.setVisibility(View.VISIBLE);
		else
			im_update_avilable.setVisibility(View.GONE);
	}
	
	private List<IdEntity> list;
	
	/**
	 * Picks the identity again, then loads its avatar from its name server and port on a worker
	 * thread. The finally block always posts what=2, so handler2 runs even when loading fails; in
	 * that case userIcon keeps its old value, and the default drawable is shown only if it is
	 * still null.
	 */
	private void showUserIcon() {
		if(IdEntityUtil.isAdminUser(this.getActivity().getContentResolver())){
			nowEntity = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
		}else{
			list = IdEntityUtil.getIdEntityAll(getActivity().getContentResolver());
			nowEntity = list.get(0);
		}
		if (nowEntity != null) {
			new Thread() {
				@Override
				public void run() {
					Message msg = handler2.obtainMessage();
					msg.what = 2;
					try{
						userIcon = ImageUtil.getHeadByNamePort(nowEntity.getNameServer(), nowEntity.getP5222());
						msg.obj =userIcon;
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						handler2.sendMessage(msg);
					}
				}
			}.start();
		}
		
	}
	
	/**
	 * Main-thread receiver for worker results: 0 is a server rename, 1 is a chat cleanup, and 2
	 * shows the loaded avatar.
	 */
	private Handler handler2 = new Handler() {
		
		public void handleMessage(Message msg) {
			boolean c = false;
			switch (msg.what) {
				case 0:
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					// arg1 equal to 1 means success; for a rename, obj holds the new server name,
					// which is saved to the database and then to the in-memory identity.
					c = (msg.arg1 == 1) ? true : false;
					if (c) {	
						String input = msg.obj.toString();
						IdEntityUtil.updateServerName(
								getActivity().getContentResolver(),
								nowEntity.getServerId(), input);
						nowEntity.SetServerName(input);
					} else {
						Toast.makeText(getActivity(), "修改失败！",Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					c = (msg.arg1 == 1) ? true : false;
					if (c) {	
						Toast.makeText( getActivity(),"清理成功", Toast.LENGTH_SHORT).show();								
					} else {
						Toast.makeText(getActivity(), "清理失败",Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					if (userIcon != null) {
						cimg_info_icon.setImageDrawable(userIcon);
					}else{
						cimg_info_icon.setImageResource(R.drawable.tx3);
					}
					break;
			}
		};
	};

	

	/**
	 * Chooses the identity again and saves whether a local device identity exists in
	 * XXApp.isServerSignIn. Without one, the nickname and system-cleanup rows are hidden. With
	 * one, the nickname is filled in only when the identity is the main server (getMainServer() ==
	 * 1).
	 */
	private void isShowNickName() {
		if(IdEntityUtil.isAdminUser(this.getActivity().getContentResolver())){
			nowEntity = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
		}else{
			
			List<IdEntity> identitys = IdEntityUtil.getIdEntityAll(getActivity().getContentResolver());
			nowEntity = identitys.get(0);
		}
		XXApp.isServerSignIn = IdEntityUtil.hasMyDevice(getActivity().getContentResolver());
		Log.i("SettingszFragment","has main:" + XXApp.isServerSignIn);
		if(XXApp.isServerSignIn!=true){
			rel_info_nick.setVisibility(View.GONE);
			rel_info_sysclear.setVisibility(View.GONE);
		}else{
			rel_info_nick.setVisibility(View.VISIBLE);
			rel_info_sysclear.setVisibility(View.VISIBLE);

			if(nowEntity!=null){
				if(nowEntity.getMainServer()==1){
					String nickName = nowEntity.getNickName(getActivity().getContentResolver());
					txt_info_nick.setText(nickName);
				}
			}
		}

	}

	/**
	 * Runs again each time the screen returns, for example from the nickname or server screens, so
	 * name and avatar changes made there appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isShowNickName();
		 //在此刷新用户的头像显示
		showUserIcon();
	} 

	private boolean isUnLogined() {
		return false;
	}

	private ContentResolver getContentResolver() {
		return null;
	}
	
	/**
	 * Copies the stored "is_update" preference, which defaults to false.
	 */
	private void isNeedUpdate(){
		if (PreferenceUtils.getPrefBoolean(getActivity(), "is_update", false))
			updateCheck = true;
		else
			updateCheck = false;
	}

	
	/**
	 * The menu is not opened a second time while it is showing; it is anchored at the bottom
	 * center of the activity_info view.
	 */
	private void showMenu(PopMenu menu) {
		if (menu != null && !menu.isShowing()) {
			menu.showAtLocation((View)view.findViewById(R.id.activity_info),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); 
		}
	}	
	/**
	 * Handles the avatar menu built from head_options by matching the chosen text.
	 */
	class OptionListener implements PopMenu.OnPopItemListener{
		@Override
		
		public void onClick(String option, int id) {
			if(option.equals(head_options[0])){
				
				
				Intent toMediaStore = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
			    // The camera writes to EXTRA_OUTPUT, so the target is kept in the field file;
			    // lspBan reads it when the result comes back.
			    File rootFile = new File(
				        Environment.getExternalStorageDirectory(),
				        "DCIM/Camera/");
			    file = new File(rootFile,ImageUtil.getImageName(1));
			    System.out.println(file.getAbsolutePath());
				toMediaStore.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(file));
				// Set before handing control to another app; the flag belongs to LockAct.
				LockAct.INVOKING_OTHER_APP = true;
				startActivityForResult(toMediaStore, SETUP_FOR_CAMERA);
			}
			else if(option.equals(head_options[1])){
				
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// Only JPEG content is offered; the result comes back as SETUP_MY_PIC.
				intent.setType("image/jpeg");
				LockAct.INVOKING_OTHER_APP = true;
				startActivityForResult(intent, SETUP_MY_PIC);

			}
			
		}
		
	}
	
	/**
	 * Chooses the warning text from the item index and passes the same index to ChooseDialog as
	 * its request code.
	 */
	class CleanOptionListener implements PopMenu.OnPopItemListener{
		@Override
		public void onClick(String option, int id) {
			String msg = null;
			if(id == 0){
				msg = "确定清除本机所有聊天记录吗？\n本操作不可恢复？";
			}else if(id == 1){
				msg = "警告：本操作将清除所有私信通帐号及聊天记录，本操作不可恢复!\n确定完全重置客户端吗？";
			}else if(id == 2){
				msg = "该操作将重新下载全部头像！是否执行？";
			}
			new ChooseDialog(getActivity(), id, "警告", msg, 
					"取消", "确定", chooseDialogListener, true);
		}
	}
	
	/**
	 * Only the confirm (right) button acts; the left button and cancel do nothing.
	 */
	ChooseDialog.OnChooseDialogListener chooseDialogListener = new ChooseDialog.OnChooseDialogListener() {
		
		@Override
		public void onRightClick(int requestCode) {
			switch (requestCode) {
			case CODE_CLEAR:
				IdEntityUtil.clearRecordAll(getActivity().getContentResolver());
				// Writes a fixed value to lasttimestamp.txt after the records are cleared.
				T.writeSDFile("lasttimestamp.txt", "1438851568953");
				T.showLong(getActivity(), "清空成功");
				break;
			case CODE_RESET:
				// The album directories are deleted whether or not the reset succeeded. Logout,
				// the message and the move to GuideActivity happen only when resetInfoAll returns
				// true.
				boolean b = IdEntityUtil.resetInfoAll(getActivity());
				NetUtil netUtile = new NetUtil();
				netUtile.delAllFile(XXApp.ALBUM_PATH, false);
				netUtile.delAllFile(XXApp.ALBUM_PATH+"download/", true);
				if(b){
					
					// The service comes from the host via FragmentCallBack, not from mXxService.
					XXService service=mFragmentCallBack.getService();
					if(service!=null){
						service.logout();
					}
					
					T.writeSDFile("lasttimestamp.txt", "1438851568953");
					T.showLong(getActivity(), "重置成功");
					Intent intent = new Intent(getActivity(),
							GuideActivity.class);
					intent.putExtra("default", "default");
					startActivity(intent);
					// Finishing the host stops the user from going back to a screen whose account
					// data was just removed.
					getActivity().finish();
				}
				break;
			default:
				break;

			}
		}
		
		@Override
		public void onLeftClick(int requestCode) {
		}
		
		@Override
		public void onCancel(int requestCode) {
			
		}
	};

	@Override
	public void onClick(View v) {
		// Only the nickname branch uses this intent; the other branches build their own.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.cimg_info_icon:
				// Tapping the avatar opens SelectPicPopupWindow, whose buttons are handled by
				// itemsOnClick.
				menuWindow = new SelectPicPopupWindow(mContext,itemsOnClick);
				menuWindow.showAtLocation((View) view.findViewById(R.id.activity_info),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
			case R.id.rel_info_user:
				// Always uses the logged-in main identity, and switches the static service
				// instance to it before the editor opens; the result returns as SETING_USERNAME.
				IdEntity entity2 = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
				if(entity2!=null){
					if (XXService.mXxService != null) {
						
						XXService.mXxService.changeUser(entity2);
					}
					intent.putExtra("key", "nick");
			        intent.putExtra("value",txt_info_nick.getText().toString());
					intent.setClass(mContext, UserName.class);
					intent.putExtra("now_user", entity2);
					startActivityForResult(intent, SETING_USERNAME);
				}
				break;
			case R.id.rel_info_account:
				Intent serversetIntent=new Intent(mContext,MyServerSettingAct.class);
				IdEntity identity;
				// Uses the same identity rule as onCreateView.
				if(IdEntityUtil.isAdminUser(this.getActivity().getContentResolver())){
					identity = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
				}else{
					List<IdEntity> identitys = IdEntityUtil.getIdEntityAll(getActivity().getContentResolver());
					identity = identitys.get(0);
				}
				serversetIntent.putExtra("now_user", identity);
				startActivity(serversetIntent);
				break;
				
			case R.id.rel_info_news:
				Intent newsintent=new Intent(getActivity(),NewMsgNotice.class);
				startActivity(newsintent);
				break;
			case R.id.rel_info_dnd://消息免打扰
				Log.i("TEXT", "消息免打扰");
				Intent remindIntent=new Intent(getActivity(),RemindActivity.class);
				IdEntity entity;
				if(IdEntityUtil.isAdminUser(this.getActivity().getContentResolver())){
					entity = IdEntityUtil.getLoginedMainIdEntity(getActivity().getContentResolver());
				}else{
					List<IdEntity> identitys = IdEntityUtil.getIdEntityAll(getActivity().getContentResolver());
					entity = identitys.get(0);
				}
				remindIntent.putExtra("now_user", entity);
				startActivity(remindIntent);
				break;	
			case R.id.rel_info_baohu://锁屏
				
				Intent toScreenLocSet = new Intent(mContext,SetLocalPwdAct.class);
				startActivity(toScreenLocSet);
				break;
			case R.id.rel_info_number://检测更新
				// With a stored update this shows the notice; otherwise it queries the server.
				checkOutVersion();
				break;
			
			case R.id.rel_user_agreement://显示用户使用协议
				Intent userAgreementitent=new Intent(getActivity(),UserAgreementActivity.class);
				startActivity(userAgreementitent);
				break;
			case R.id.rel_info_clear:
				showClearMethodDialog();
				break;
			default:
				break;
            // A case placed after default in a switch is still matched by its value, so this row
            // is still handled.
            case R.id.rel_info_sysclear://系统清理
				cleanLocalData();
				break;
			}
	}

	/**
	 * After confirmation, a worker switches the service to nowEntity and clears its chat messages;
	 * handler2 case 1 then closes the wait dialog and reports the result.
	 */
	private void cleanLocalData() {
		CustomDialog dialog = new CustomDialog.Builder(
				getActivity()).setTitle("警告")
				.setMessage("此操作将：\n 1.删除当前服务器缓存\n 2.删除加入至该服务器的客户端上的聊天记录")
				.setPositiveButton("确定清空",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								waitDialog = DialogUtil.getDialog(getActivity(), "正在清理聊天记录");
								waitDialog.setCancelable(true);
								waitDialog.show();
								new Thread() {
									@Override
									public void run() {
										boolean b = false;
										Message msg = handler2.obtainMessage();
										msg.what = 1;
										try {
											if (mXxService != null) {
												mXxService.changeUser(nowEntity);
												b = mXxService.clearChatMessage();
											} else {
												msg.arg1 = 0;
											}
										} catch (Exception e) {
											e.printStackTrace();
										} finally {
											// arg1 is set from b, so a null service or an
											// exception both report failure as 0.
											msg.arg1 = (b == false) ? 0 : 1;
											handler2.sendMessage(msg);
										}
									}
								}.start();
							}

						})
				.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	//下载apk
		private void downloadApk(){
			new DownloadApkThread().start();
		}
		
		/**
		 * 安装apk
		 */
	   private void installApk(){
	   	// Does nothing if the file is missing. Otherwise it opens the package installer on the
	   	// file URI and then kills this process right away.
	   	File apk =new File(default_apk_path);//新建File类
	   	if(apk.exists()){
	   		Intent intent = new Intent(Intent.ACTION_VIEW);
	   		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   	     intent.setDataAndType(Uri.parse("file://" + apk.toString()),
	   	      "application/vnd.android.package-archive");
	   	      getActivity().startActivity(intent);
	   	      android.os.Process.killProcess(android.os.Process.myPid());
	   	  }
	   }
		
		/**
		 * 下载apk
		 * 
		 */
		private class DownloadApkThread extends Thread {
			@SuppressWarnings("resource")
			@Override
			public void run() {
				try {
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						String sdPadth = Environment.getExternalStorageDirectory() + "/imoveim";
						mSavePath=sdPadth + "/download";
						URL url = new URL(mHashMap.get("url").toString());
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						int fileSize = conn.getContentLength();
						InputStream inStream = conn.getInputStream();
						File file = new File(mSavePath);
						if (!file.exists())
							file.mkdir();
						File apkFile = new File(default_apk_path);
						String saveDir = file.getCanonicalPath() + File.separator;
						// Rejects a target outside the save directory; the IOException goes to the
						// catch block, which deletes the file and reports DOWNLOAD_FAIL.
						if (!apkFile.getCanonicalPath().startsWith(saveDir)) {
							throw new IOException("Invalid apk file name");
						}
						FileOutputStream fos = new FileOutputStream(apkFile);
						int count = 0;
						boolean completed = false;
						byte[] b = new byte[1024];
						// Reads in 1024-byte chunks until read returns 0 or less, which posts
						// DOWNLOAD_SUCCESS. Example: 512000 of 1024000 bytes gives progress 50.
						// When the length is unknown, getContentLength gives -1 and progress turns
						// negative. The final -1 read is also added to count.
						do {
							int numRead = inStream.read(b);
							count += numRead;
							progress = (int) (((float) count / fileSize) * 100);
							mHandler.sendEmptyMessage(DOWNLOAD_ING);
							if (numRead <= 0) {
								completed = true;
								mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
								break;
							}
							fos.write(b, 0, numRead);
						} while (!cancelUpdate);
						fos.close();
						// The loop also ends when cancelUpdate is set; completed then stays false
						// and the partial file is deleted.
						if (!completed) {
							apkFile.delete();
						}
					}
				} catch (Exception e) {
					new File(default_apk_path).delete();
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);

				} finally {
					// Runs on every exit path, so the progress dialog closes after success, cancel
					// or failure.
					mDownloadDialog.dismiss();
				}
			}
		}

	/**
	 * Handles download progress, and also handles HttpAssist.checkUpdate replies as the literal
	 * codes 8886, 8887 and 8888.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_ING:
				mUpdateProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_SUCCESS:
				installApk();
				break;
			case DOWNLOAD_FAIL:
				Toast.makeText(getActivity(), "文件下载失败！", Toast.LENGTH_LONG).show();
				break;
			case 8886://检查更新失败
				dismiss();
				T.showShort(getActivity(), "检查更新失败，请重试");
				break;
			case 8887://已是最新版本
				dismiss();
				T.showShort(getActivity(), "当前已是最新版本");
				PreferenceUtils.setPrefBoolean(getActivity(), "is_update", false);
				PreferenceUtils.setPrefString(getActivity(), "update_info", "");
				break;
			case 8888: {//有新版本
				dismiss();
				UpdateInfo updateinfo = (UpdateInfo) msg.obj;
				// Saves the update details and sets updateCheck, so the performClick below goes
				// through checkOutVersion's stored branch and opens the notice dialog.
				PreferenceUtils.setPrefBoolean(getActivity(), "is_update", true);
				PreferenceUtils.setPrefString(getActivity(), "update_info", updateinfo.info);
				PreferenceUtils.setPrefString(getActivity(), "update_url", updateinfo.url);
				PreferenceUtils.setPrefString(getActivity(), "update_name", updateinfo.name);
				PreferenceUtils.setPrefString(getActivity(), "update_version", updateinfo.version);
				updateCheck = true;
				fs_rl_edition.performClick();
				break;}
			default:
				break;
			}
		}
	};

	private void dismiss() {
		if (mCheckUpdateDialog != null && mCheckUpdateDialog.isShowing()) 
			mCheckUpdateDialog.dismiss();
	}
	
	/**
	 * With a stored update, rebuilds mHashMap from preferences (missing values become empty
	 * strings) and shows the notice. Otherwise it starts a server check, but only when the check
	 * dialog is not already showing, so repeated taps do not start checks in parallel.
	 */
	private void checkOutVersion() {
		if (updateCheck) {
			mHashMap = new HashMap<String, String>();
			String name=PreferenceUtils.getPrefString(getActivity(), "update_name","");
			String url=PreferenceUtils.getPrefString(getActivity(), "update_url", "");
			String info=PreferenceUtils.getPrefString(getActivity(), "update_info","");
			String version=PreferenceUtils.getPrefString(getActivity(), "update_version","");
			mHashMap.put("name", name);
			mHashMap.put("url", url);
			mHashMap.put("info", info);
			mHashMap.put("version", version);
			showNoticeDialog();	
		} else {
			if(mCheckUpdateDialog!=null&&!mCheckUpdateDialog.isShowing()){
				mCheckUpdateDialog.show();
				HttpAssist.checkUpdate(getActivity(), mHandler);
			}
		}
	}
	
	private void showClearMethodDialog(){
		showMenu(clear_menu);
	}
	
	/**
	 * The title shows the stored version and the message shows the stored change text; the dialog
	 * can only be closed with its buttons.
	 */
	private void showNoticeDialog() {
		// 构造对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = builder
				.setTitle("软件更新-" + mHashMap.get("version"))
				.setMessage(
						"软件有新版本，要更新吗？\n本次更新内容:\n"
								+ mHashMap.get("info") )
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					/**
					 * 确定按钮点击事件
					 */
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = false;
						File defapk=new File(default_apk_path); 
				        // An existing file larger than 1 MiB (1048576 bytes) is installed without
				        // downloading. For example, an 800 KB file is downloaded again.
				        if(defapk.exists()&&defapk.length()>1024*1024){
				        	installApk();
				        }
				        else{
				        	showDownloadDialog();
				        }	
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					/**
					 * 取消按钮点击事件
					 */
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	//显示更新款
		private void showDownloadDialog(){
			// The progress bar is created before the thread starts, so DOWNLOAD_ING always has a
			// target; cancel sets the flag, and the loop stops after its current chunk.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("正在更新");
			View v=LayoutInflater.from(getActivity()).inflate(R.layout.update_progress,null);
			mUpdateProgressBar=(ProgressBar)v.findViewById(R.id.update_progressBar);
			mDownloadDialog=builder.setView(v)
							.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									cancelUpdate = true;
								}
							}).create();
			mDownloadDialog.setCancelable(false);
			mDownloadDialog.setCanceledOnTouchOutside(false);
			mDownloadDialog.show();
			downloadApk();
			
		}
		
	/**
	 * Turns the picked URI into a file path: NetUtil.getPath first, then the MediaStore DATA
	 * column for content URIs, then the raw path for file URIs. It then asks the system cropper
	 * for a 1:1, 200x200 image returned as the "data" extra. A null URI does nothing.
	 */
	public void customTailor(Uri uri){
		if(uri != null){
			System.out.println(uri.toString());
			String filepath = NetUtil.getPath(getActivity(), uri);
			if (filepath == null || filepath.length() == 0) {
				if (uri.getScheme().toString().compareTo("content") == 0) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = getActivity().managedQuery(uri, proj,
							null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					filepath = actualimagecursor
							.getString(actual_image_column_index);
					if (filepath == null) {
						Toast.makeText(getActivity(), "获取文件错误", Toast.LENGTH_LONG).show();
						return;
					}
					actualimagecursor.close();
				} else if (uri.getScheme().compareTo("file") == 0) {
					filepath = uri.getPath();
				}
			}
			Uri uri1 = Uri.parse("file://" + filepath);
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(uri1, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);// 宽高的比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			
			LockAct.INVOKING_OTHER_APP = true;
			startActivityForResult(intent, SETUP_FOR_TAILOR);
		}
	}

	/**
	 * Type 1 logs out but keeps the identity; it needs a network connection and clears the saved
	 * password, the token and the identity's password. Any other type deletes the identity. The
	 * app then switches to the first remaining identity and opens MainActivity, or, if none
	 * remain, closes MainActivity and opens LoginActivity.
	 */
	private void outUser(final int type){
		if(type == 1){
			int nstate = NetUtil.getNetworkState(getActivity());
			if (nstate==0) {
				T.showShort(getActivity(),"当前无网络，不允许执行该操作");
				return;
			}				
			PreferenceUtils.setPrefString(getActivity(), "password", "");
			mXxService.logout();
			
			boolean wasCleared = mXxService.clearToken();
			Log.e("ClearToken", "清除token结果：" + wasCleared);

			IdEntityUtil.clearPwdByIdEntity(getActivity().getContentResolver(), nowEntity);			
			IdEntityUtil.changeUserState(getActivity().getContentResolver(), nowEntity, 1);
		}else{
			IdEntityUtil.deleteInfoByIdEntity(getActivity().getContentResolver(), nowEntity);
		}
		List<IdEntity> list = IdEntityUtil.getIdEntityAllIgnoreErr(getActivity().getContentResolver());
		int ismain = nowEntity.getMainServer();
		IdEntity first = null;
		Intent intent;
		if(ismain == 1){
			if (MyServerSettingAct.MssAct != null) {
				MyServerSettingAct.MssAct.finish();
			}
				//判断还有无其他服务器，若有，切换MainActivity中的id内容；若无，则跳转到Login界面
			if (list.size() > 0) {
				// For a main-server identity the replacement is taken from getIdEntityAll, while
				// the existence check above uses the list that ignores errors.
				List<IdEntity> entityAlls =IdEntityUtil.getIdEntityAll(getActivity().getContentResolver());
				if(entityAlls.size()>0){
					first =entityAlls.get(0);
					if (mXxService != null) {
						mXxService.changeUser(first);
					}
				}
				intent = new Intent(getActivity(),MainActivity.class);
				startActivity(intent);
			} else {
				if(MainActivity.MA!=null){
						MainActivity.MA.finish();
				}
				intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		}else{
			if (SubVisitingCardAct.SubVCAct != null) {
				SubVisitingCardAct.SubVCAct.finish();
			}
				//判断还有无其他服务器，若有，切换MainActivity中的id内容；若无，则跳转到Login界面
			if (list.size() > 0) {
				first = list.get(0);
				if (mXxService != null) {
					
					mXxService.changeUser(first);
					}
				intent = new Intent(getActivity(),MainActivity.class);
				startActivity(intent);
			} else {
				if(MainActivity.MA!=null){
						MainActivity.MA.finish();
				}
				intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		lspBan(requestCode, resultCode, data);
	}
	
	/**
	 * Main-thread receiver for the avatar chain: 0 reports a failure, 1 starts the upload of a
	 * saved image path, and 3 shows the upload result.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(getActivity(),
						"修改头像失败!!!", Toast.LENGTH_LONG).show();
				file = null;
				break;
			case 1:
				String path = msg.obj.toString();
				modifyTheHead(path);
				break;
			case 3: {
				if (mWaitDialog != null && mWaitDialog.isShowing())
					mWaitDialog.dismiss();

				// arg1 counts all identities, including those skipped for an empty password or
				// non-zero status, and arg2 counts the uploads that succeeded. For example, 3 and
				// 2 shows the new image and reports one failure out of three, 0 successes reports
				// failure, and 0 identities shows nothing.
				int task = msg.arg1;
				int count = msg.arg2;

				String Path = msg.obj.toString();
				if (task != 0) {
					if (task == count) {
						Bitmap bitmap = BitmapFactory.decodeFile(Path);
						cimg_info_icon.setImageBitmap(bitmap);
						T.showShort(getActivity(), "修改成功");
					} else {
						if (count == 0) {
							T.showShort(getActivity(), "修改失败");
						} else {
							Bitmap bitmap = BitmapFactory.decodeFile(Path);
							cimg_info_icon.setImageBitmap(bitmap);
							T.showShort(getActivity(),
									"共 " + task + "个服务器，失败" + (task - count) + " 个");
						}
					}
				}
				break;}

			}
		};
		
	};
	/**
	 * For each identity with a password and status 0, a worker switches the service to it, waits 3
	 * s, and uploads the image. Five identities therefore take at least 15 s. Each success is
	 * saved locally under the identity's head image name and cached in SubServerFragment.userpic.
	 * The finally block always posts the counts.
	 */
	private void modifyTheHead(final String path) {
		mWaitDialog = DialogUtil.getDialog(getActivity(), "正在修改头像");
		mWaitDialog.show();
		new Thread() {
			public void run() {
				int count = 0;
				List<IdEntity> list = IdEntityUtil.getIdEntityAll(getActivity()
						.getContentResolver());
				try {
					if (list != null) {
						if (mXxService != null) {
							for (IdEntity entity : list) {
								if (!TextUtils.isEmpty(entity.getPwd())
										&& entity.getStatus() == 0) {
									try {
										mXxService.changeUser(entity);
										Thread.sleep(3000);
										Drawable D = mXxService.changeImage2(
												new File(path),
												entity.getName());
										Log.d("SettingSzFragment", "D="+D + ",entity="+entity.getName());
										if (D != null) {
											count++;
											Bitmap bitmap = BitmapFactory
													.decodeFile(path);
											String fileName = entity.getHeadImageName();
											ImageUtil.saveImage(bitmap, ImageUtil.ALBUM_PATH +"face/", fileName, 100);
											if (SubServerFragment.userpic != null) {
												SubServerFragment.userpic.put(entity.getName(), D);
											}
										}

									} catch (XMPPException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Message msg = handler.obtainMessage();
					msg.what = MODIFYTHEHEAD;
					msg.arg1 = (list != null) ? list.size() : 0;
					msg.arg2 = count;
					msg.obj = path;
					handler.sendMessage(msg);
				}
			}
		}.start();
		
	} 
	
	/**
	 * Gallery results go to the cropper, crop results are saved and uploaded, camera results go to
	 * the cropper, and nickname results update the label. super.onActivityResult runs only when no
	 * branch returned early.
	 */
	private void lspBan(int requestCode, int resultCode, Intent data){
		if ((requestCode == SETUP_MY_PIC
				|| requestCode == REQUESTCODE_PICK)
				&& resultCode == Activity.RESULT_OK) { // 用户自己选择的图片
			try {
				customTailor(data.getData());
			} catch (Exception err) {
				err.printStackTrace();
			}
			return;
		}
		if (requestCode == SETUP_FOR_TAILOR && resultCode == Activity.RESULT_OK){
					try {
						// The cropper returns its bitmap in the "data" extra because customTailor
						// asks for return-data.
						Bitmap bmap = data.getParcelableExtra("data");
						
						String path = ImageUtil.saveImage(bmap, ImageUtil.ALBUM_PATH +"face/", "temp.jpg", 100);
					    // The media scanner broadcast lets gallery apps see the saved temp.jpg.
					    Intent intenttt = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");  
					    Uri uritt = Uri.fromFile(new File(path)); 
					    intenttt.setData(uritt); 
					    getActivity().sendBroadcast(intenttt);
					    // The previous decoded bitmap is recycled before it is replaced.
					    if(bitmap21 != null){
					    	bitmap21.recycle();
					    	bitmap21 = null;
					    }
					    bitmap21 = BitmapFactory
								.decodeFile(path);
					    Message msg = handler.obtainMessage();
						msg.what = 1;
						msg.obj = path;
						handler.sendMessage(msg);
					} catch (Exception e) {
						try {
							Log.e("Exception", e.getMessage(), e);
							Message msg = handler.obtainMessage();
							msg.what = 0;
							msg.obj = e.toString();
							handler.sendMessage(msg);
						} catch (Exception e2) {
							e2.printStackTrace();
							return;
						}
					}
		}else {
			try {
				if ((requestCode == SETUP_FOR_CAMERA ||
						requestCode == REQUESTCODE_TAKE)
						&& resultCode == Activity.RESULT_OK) {
					if (!Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						T.showShort(getActivity(), "SD 卡不可用！");
						return;
					}
					// file is set only by the camera launchers; it is null when the fragment did
					// not start the capture, or after a failed upload clears it.
					if(file == null){
						T.showShort(getActivity(),"获取拍照数据失败，请重试");
						return;
					}
					String imagepath = file.getAbsolutePath();
					if (TextUtils.isEmpty(imagepath)) {
						T.showShort(getActivity(),"获取拍照数据失败，请重试");
					} else {
						// 由于Intent在缓存图片时只能识别Uri，故需要对图片路径进行处理
						Uri uri = Uri.parse("file://" + imagepath); // 此处要加上file://
						customTailor(uri);
					}
				}else if (requestCode == SETING_USERNAME) {
					// The nickname editor signals success with resultCode equal to SETING_USERNAME
					// (3), not RESULT_OK.
					if(resultCode == SETING_USERNAME && data != null){
						String name = data.getStringExtra("name");
						txt_info_nick.setText(name);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		try {
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the system cropper for a 1:1, 300x300 image returned as the "data" extra, with request
	 * code 2.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, 2);
	}

	/**
	 * Does nothing when the result has no extras.
	 */
	private void setPicToView(Intent picdata) {
		Bundle extras = picdata.getExtras();
		if (extras != null) {
			alreadyGetPic(extras);
		}
	}
	
	/**
	 * Same steps as the crop branch in lspBan: save as temp.jpg, trigger a media scan, and post
	 * the path so handler starts the upload.
	 */
	private void alreadyGetPic(Bundle extras) {
		Bitmap photo = extras.getParcelable("data");
		BitmapDrawable drawable = new BitmapDrawable(null, photo);
		
		String path = ImageUtil.saveImage(photo, ImageUtil.ALBUM_PATH +"face/", "temp.jpg", 100);
	    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");  
	    Uri uri = Uri.fromFile(new File(path)); 
	    intent.setData(uri); 
	    getActivity().sendBroadcast(intent);
	    Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = path;
		handler.sendMessage(msg);
	}
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The popup closes before either app is launched.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.takePhotoBtn:// 拍照
				Intent toMediaStore = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
			    File rootFile = new File(
				        Environment.getExternalStorageDirectory(),
				        "DCIM/Camera/");
			    file = new File(rootFile,ImageUtil.getImageName(1));
				toMediaStore.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(file));
				// Uses REQUESTCODE_TAKE, which lspBan handles like SETUP_FOR_CAMERA.
				startActivityForResult(toMediaStore, REQUESTCODE_TAKE);
				break;
			case R.id.pickPhotoBtn: // 自己选择
				Intent intent = new Intent(
						"android.intent.action.PICK", null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, REQUESTCODE_PICK);
				break;
			default:
				break;
			}

		}

	};


	/**
	 * The IConnectionStatusCallback methods take no action in this fragment.
	 */
	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		
	}

	@Override
	public void sendfileStatusChanged(int operateType, String fileName,
			String packetId, int value) {
		
	}

	@Override
	public void downloadPic(String result) {
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbindXMPPService();
	}
	
	/**
	 * unbindService throws IllegalArgumentException when nothing is bound, for example when now_id
	 * was null and bindXMPPService skipped the bind; the exception is only logged.
	 */
	protected void unbindXMPPService() {
		try {
			this.getActivity().unbindService(mServiceConnection);
		} catch (IllegalArgumentException e) {
			L.e("Service wasn't bound!");
		}
	}
	
}
