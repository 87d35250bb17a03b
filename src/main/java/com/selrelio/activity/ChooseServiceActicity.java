/*
 * Lets the user choose how to reach a server: scan a QR code, type an invite code, use the public
 * server, or open the backup list. onCreate reads intent extras that set the screen's mode, starts
 * the core service if needed, and reroutes the user. On the first launch it goes to the guide
 * screen. Later, with no mode extras and at least one stored identity, it goes straight to
 * MainActivity. Each option starts a child activity for a result, and onActivityResult either
 * returns the code to the caller or sends it on to LoginActivity. The choice depends on whether
 * getCallingActivity() is null.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.db.ServerProvider;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntityUtil;

import java.io.File;
import java.util.List;

public class ChooseServiceActicity extends LockAct implements
		View.OnClickListener {

	/**
	 * Extra key read from child results and written into the intents this screen returns or
	 * forwards.
	 */
	public static final String RESULT = "result";
	public static final int SCANQR = 0;
	/**
	 * Used two ways: as the request code for the backup list, and as the result code when a
	 * scanned or typed code is passed back.
	 */
	public static final int INPUTCODE = 1;
	/**
	 * Result code that toPublicVersion returns with the fixed public-server extras.
	 */
	public static final int PUBLICVERSION = 2;
	/**
	 * The scanner and invite-code screens share this request code, so one case in onActivityResult
	 * handles both.
	 */
	private final int SCANNER_REQUEST_CODE = 2748;

	/**
	 * A non-null value, like any of the three mode extras below, stops the automatic jump to
	 * MainActivity in onCreate.
	 */
	private String DEF;
	private RelativeLayout relative_scan, relative_input_inviting_code,
			relative_public;
	/**
	 * Combined with the bindnewserver extra, this changes the tip text and adds a confirmation
	 * dialog before scanning.
	 */
	private boolean isMain;
	private String extraFromRegisteSer;
	private String extraFromNewServ;
	private String extraFromSet;
	private TextView acm_tv_backupList, tv_information_tip;
	private SoundPool sp;// 声明一个SoundPool
	private int music;// 定义一个整型用load（）；来设置suondID
	private SharedPreferences preferences;

	// 收到消息时播放按键音
	private Handler musicHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sp.play(music, 1, 1, 0, 0, 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_method);
		sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
		music = sp.load(this, R.raw.btn, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级
		// The extras are read before initViews because showTips, called from there, compares them.
		DEF = this.getIntent().getStringExtra("default");
		extraFromSet = this.getIntent().getStringExtra("bindnewserver");
		extraFromNewServ = this.getIntent().getStringExtra("extraFromNewServ");
		extraFromRegisteSer = this.getIntent().getStringExtra(
				"extraFromRegisteSer");
		isMain = this.getIntent().getBooleanExtra("isMain", false);
		// Order matters: initViews binds the views, and addListeners then attaches click handlers
		// to those fields.
		initTitle(this);
		initViews();
		addListeners();

		// The check matches the class name com.selrelio.service.XXService, but the start request goes
		// by the action string, so both have to name the same service or it is started on every
		// launch.
		if (!hasServiceRunning("com.selrelio.service.XXService")) {
			Intent service = new Intent();
			service.setAction("android.intent.action.syim.CoreService");
			startService(service);
		}
        // The stored counter is 0 only on the first launch.
        preferences=getSharedPreferences("count",MODE_WORLD_READABLE);
        int count = preferences.getInt("count", 0);
        if(count == 0){
            Intent intent =new Intent();
            intent.setClass(getApplicationContext(), GuideActivity.class);
            startActivity(intent);

            // finish() only schedules teardown, so the counter is still written below.
            this.finish();
            SharedPreferences.Editor editor = preferences.edit();
            // Stores 1, so the guide screen is shown only once.
            editor.putInt("count", ++count);
            editor.commit();
            }
        else{
        	// Only when no mode extra is present, and then only if at least one identity is
        	// stored, does the screen skip itself and open MainActivity.
        	if (DEF == null && extraFromSet == null && extraFromNewServ==null && extraFromRegisteSer==null) {
				if (IdEntityUtil.getIdEntityAll(getContentResolver()).size() != 0) {
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), MainActivity.class);
					startActivity(intent);
					this.finish();
	            }
			}
           
           }
	}

	/**
	 * Matches the exact class name against every running service the system reports; the loop
	 * returns false when none matches.
	 */
	private boolean hasServiceRunning(String servicename) {
		ActivityManager manager = (ActivityManager) getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (servicename.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Each option row and its inner image and texts share one listener, so a tap on any part
	 * reaches the same case in onClick.
	 */
	private void initViews() {
		acm_tv_backupList = (TextView) findViewById(R.id.acm_tv_backupList);
		acm_tv_backupList.setVisibility(View.VISIBLE);
		relative_scan = (RelativeLayout) findViewById(R.id.relative_scan);
		tv_information_tip = (TextView) findViewById(R.id.tv_information_tips);
		relative_scan.setSoundEffectsEnabled(true);// 设置点击按钮时的声音
		relative_input_inviting_code = (RelativeLayout) findViewById(R.id.relative_input_inviting_code);
		// Called only after relative_input_inviting_code and tv_information_tip are bound, because
		// it changes them; it may hide acm_tv_backupList, which was just made visible.
		showTips();
		relative_input_inviting_code.setSoundEffectsEnabled(true);// 设置点击按钮时的声音

		relative_public = (RelativeLayout) findViewById(R.id.relative_public);
		relative_public.setSoundEffectsEnabled(true);// 设置点击按钮时的声音
		
		TextView text_scan_des = (TextView) findViewById(R.id.text_scan_des);
		TextView text_scan = (TextView) findViewById(R.id.text_scan);
		ImageView imageview_scan = (ImageView) findViewById(R.id.imageview_scan);
		text_scan_des.setOnClickListener(this);
		text_scan.setOnClickListener(this);
		imageview_scan.setOnClickListener(this);
		
		ImageView imageview_input_inviting_code = (ImageView) findViewById(R.id.imageview_input_inviting_code);
		TextView text_input_inviting_code = (TextView) findViewById(R.id.text_input_inviting_code);
		TextView text_input_inviting_code_des = (TextView) findViewById(R.id.text_input_inviting_code_des);
		imageview_input_inviting_code.setOnClickListener(this);
		text_input_inviting_code.setOnClickListener(this);
		text_input_inviting_code_des.setOnClickListener(this);
		
		ImageView imageview_public = (ImageView) findViewById(R.id.imageview_public);
		TextView text_public = (TextView) findViewById(R.id.text_public);
		TextView text_public_des = (TextView) findViewById(R.id.text_public_des);
		imageview_public.setOnClickListener(this);
		text_public.setOnClickListener(this);
		text_public_des.setOnClickListener(this);
	
	}

	/**
	 * Three modes. Binding from settings or registration hides the invite-code row and the backup
	 * link and asks for a scan; from the main screen it also warns that a server is already bound.
	 * The new-server mode hides only the backup link. Any other case shows the default text.
	 */
	private void showTips() {
		if ("bindnewserver".equals(extraFromSet)
				|| "extraFromRegisteSer".equals(extraFromRegisteSer)) {
			relative_input_inviting_code.setVisibility(View.GONE);
			acm_tv_backupList.setVisibility(View.GONE);
			tv_information_tip.setText("请扫描私信通终端上的二维码进行绑定");
			if ("bindnewserver".equals(extraFromSet) && isMain) {
				tv_information_tip.setText("当前已绑定服务器，如需绑定新设备，请扫描新设备的服务器登陆码");
			}
		}else if ("extraFromNewServ".equals(extraFromNewServ)) {
			acm_tv_backupList.setVisibility(View.GONE);
			tv_information_tip.setText("通过以下方式加入好友的服务器");
		}else {
			tv_information_tip.setText("通过以下方式登录服务器，或加入好友的服务器");
		}
	}

	private void addListeners() {
		acm_tv_backupList.setOnClickListener(this);
		relative_public.setOnClickListener(this);
		relative_scan.setOnClickListener(this);
		relative_input_inviting_code.setOnClickListener(this);
	}

	private void initTitle(Activity act) {
		ImageButton show_right_fragment_btn = (ImageButton) this
				.findViewById(R.id.show_right_fragment_btn); // 右侧弹出按钮
		ImageButton show_left_fragment_btn = (ImageButton) this
				.findViewById(R.id.show_left_fragment_btn); // 左侧弹出按钮
		TextView ivTitleName = (TextView) this.findViewById(R.id.ivTitleName);
		// 左上角
		LinearLayout linear_left_btn = (LinearLayout) this
				.findViewById(R.id.linear_left_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		// Both title controls return result 15 with an empty intent and close the screen.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				ChooseServiceActicity.this.setResult(15, intent);
				finish();
			}

		};
		show_left_fragment_btn.setOnClickListener(listener);
		linear_left_btn.setOnClickListener(listener);
		ivTitleName.setText("私信通");
	}

	/**
	 * Checks the permission for this process's pid and the uid found by getUid.
	 */
	private boolean hasPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), getUid()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Looks for the running process whose name equals the app's process name and returns its uid,
	 * or 0 if the list has no match.
	 */
	private int getUid() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ApplicationInfo appinfo = getApplicationInfo();
		List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo runningProcess : run) {
			if (runningProcess.processName != null
					&& runningProcess.processName.equals(appinfo.processName)) {
				return runningProcess.uid;
			}
		}
		return 0;
	}

	/**
	 * Four view ids lead to each option. The backup-list link plays no sound and uses INPUTCODE as
	 * its request code.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relative_scan:
		case R.id.imageview_scan:
		case R.id.text_scan:
		case R.id.text_scan_des:
			sp.play(music, 1, 1, 0, 0, 1);// 播放音乐
			// In bind mode opened from the main screen, the user must confirm replacing the
			// current server before the scanner opens.
			if ("bindnewserver".equals(extraFromSet) && isMain) {
				tipsForUser();
			} else {
				toScanQr();
			}
			break;
		case R.id.relative_input_inviting_code:
		case R.id.imageview_input_inviting_code:
		case R.id.text_input_inviting_code:
		case R.id.text_input_inviting_code_des:
			sp.play(music, 1, 1, 0, 0, 1);// 播放音乐
			Intent intent_intput = new Intent(ChooseServiceActicity.this,
					InputQrCodeAct.class);
			startActivityForResult(intent_intput, SCANNER_REQUEST_CODE);
			break;
		case R.id.relative_public:
		case R.id.imageview_public:
		case R.id.text_public:
		case R.id.text_public_des:
			sp.play(music, 1, 1, 0, 0, 1);// 播放音乐
			toPublicVersion();
			break;
		case R.id.acm_tv_backupList:
			Intent intent = new Intent(this, BackupListAct.class);
			startActivityForResult(intent, INPUTCODE);
			break;
		default:
			break;
		}
	}
	
	private void tipsForUser() {
		// Not cancelable, so only the two buttons close it, and only the positive button goes on
		// to scan.
		new AlertDialog.Builder(this)
				.setTitle("提示")
				.setMessage("绑定新服务器后，将在本机清除当前服务器信息，并替换为新的服务器")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						toScanQr();
					}
				}).setCancelable(false).create().show();// 创建对话框并显示

	}

	private void toScanQr() {
		// Both permission results are only logged; the scanner is started either way.
		boolean ha = hasPermission(this, "android.permission.CAMERA");
		int per = this.checkCallingOrSelfPermission("android.permission.CAMERA");
		Log.e("CAMERA", "permission:" + per + "," + ha);
		Intent intent_scanner = new Intent(ChooseServiceActicity.this,
				MipcaActivityCapture.class);
		intent_scanner.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Passes the new-server marker on so the scanner knows which mode it serves.
		if ("extraFromNewServ".equals(extraFromNewServ)) {
			intent_scanner.putExtra("extraFromNewServ", "extraFromNewServ");
		}
		startActivityForResult(intent_scanner, SCANNER_REQUEST_CODE);
	}

	/**
	 * This activity does not start the public server itself. It returns fixed connection extras
	 * (server id and ports 5222, 7777, 9090) to the caller under result code PUBLICVERSION, or
	 * hands them to LoginActivity when no caller waits for a result.
	 */
	private void toPublicVersion() {
		Intent intent_public = new Intent();
		intent_public.putExtra("type", 3);
		intent_public.putExtra("user_name", "");
		intent_public.putExtra("server_id", "openfire.chat-host.example");
		intent_public.putExtra("main_server", 1);
		intent_public.putExtra("p5222", 5222);
		intent_public.putExtra("p7777", 7777);
		intent_public.putExtra("p9090", 9090);
		if (getCallingActivity() == null)
			startActivity(intent_public.setClass(this, LoginActivity.class));
		this.setResult(PUBLICVERSION, intent_public);
		this.finish();
	}

	/**
	 * super.onBackPressed() finishes this screen first. Then the number of servers with a
	 * non-empty password decides the target: zero sends the user to the launcher, otherwise
	 * MainActivity opens.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Cursor msgcursor = getContentResolver().query(
				ServerProvider.CONTENT_URI, new String[] { "count(server_id)" },
				"user_password<>''", null, null);
		// A count query always yields one row, so moveToFirst and getInt(0) read the total.
		msgcursor.moveToFirst();
		int count = msgcursor.getInt(0);
		msgcursor.close();
		if (count == 0) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			Intent main = new Intent(this, MainActivity.class);
			startActivity(main);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Three result codes are handled: RESULT_OK only for SCANNER_REQUEST_CODE, -2 from the
		// scanner, and 839658 carrying a file path; all others are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case SCANNER_REQUEST_CODE:
				// A successful scan or invite code is passed on to the caller with result code
				// INPUTCODE (1) rather than RESULT_OK, so the caller must tell it apart from
				// PUBLICVERSION (2) and 15 from the back button.
				// With no caller waiting, LoginActivity gets the code and this screen stays below
				// it, as under a typed code, for a code LoginActivity refuses.
				String result = data.getExtras().getString(RESULT);
				Intent intent = new Intent();
				intent.putExtra(RESULT, result);
				if (getCallingActivity() == null) {
					startActivity(intent.setClass(this, LoginActivity.class).putExtra("type", 1));
					break;
				}
				setResult(INPUTCODE, intent);
				finish();
				break;
			default:
				break;
			}
		} else if (resultCode == -2) {
			// Only the value "no_camera_permission" shows the toast; any other value is ignored.
			String noCameraPermission = data.getExtras().getString(RESULT);
			if ("no_camera_permission".equals(noCameraPermission)) {
				Toast.makeText(this, "相机权限已被禁用", Toast.LENGTH_SHORT).show();
			}

		} else if (resultCode == 839658) {
			// The chosen file's content becomes the code sent to LoginActivity as type 1; if the
			// file is missing, an empty result is sent instead.
			String path = data.getStringExtra("CLICK_FILE_PATH");
			File file = new File(path);
			if (file.exists()) {
				String result2 = FileUtil.readSDFile(file);
				Intent resultIntent = new Intent(ChooseServiceActicity.this,
						LoginActivity.class);
				resultIntent.putExtra("type", 1);
				resultIntent.putExtra("result", result2);
				startActivity(resultIntent);
			} else {
				Intent resultIntent = new Intent(ChooseServiceActicity.this,
						LoginActivity.class);
				resultIntent.putExtra("type", 1);
				resultIntent.putExtra("result", "");
				startActivity(resultIntent);
			}
		}
	}
}
