/*
 * Presents a personal settings screen for the current account: it shows the head image, user name
 * and alias, and lets the user change the head image, verify the old password before changing it,
 * open a backup screen, or log out. Head image changes run as a chain of activity results: a menu
 * option starts either the camera or a content picker, both results feed customTailor, which
 * starts a crop activity, and the crop result is saved to disk and handed to the Handler, which
 * uploads it through mXxService and refreshes both image views. The field file carries the camera
 * output path across the camera round trip and is kept in the saved instance state, so it survives
 * recreation of the activity. LockAct.INVOKING_OTHER_APP is set before each external activity is
 * launched and cleared in onResume. Logging out goes through outUser, which updates the stored
 * account records and then chooses which screen to open next.
 */
package com.selrelio.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.myviews.InputDialog;
import com.galrivex.myviews.PopMenu;
import com.selrelio.db.ServerProvider;
import com.selrelio.fragment.SubServerFragment;
import com.selrelio.ui.view.CustomDialog;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.NetUtil;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.io.File;
import java.util.List;

/**
 * @description 个人设置
 */
public class PersonageSettingAct extends BindServiceActivity implements
		View.OnClickListener, InputDialog.OnInputDialogListener {
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: SETUP_MY_PIC
	 * for the picker, SETUP_FOR_CAMERA for the camera, SETUP_FOR_TAILOR for the crop step.
	 */
	public static final int SETUP_MY_PIC = 8885;
	public static final int SETUP_FOR_CAMERA = 8886;
	public static final int SETUP_FOR_TAILOR = 8887;
	private ImageButton show_left_fragment_btn, show_right_fragment_btn;
	private TextView ivTitleName;
	private ImageButton imgbtn_design;
	private TextView text_set_backup;
	private Button ps_btn_logout;
	private ImageView aps_iv_head, av_iv_head;
	private TextView av_tv_alias, av_tv_id;

	private PopMenu head_menu;
	/**
	 * OptionListener compares the selected text against these labels, so index 0 starts the camera
	 * and index 1 the picker.
	 */
	private final String[] head_options = { "拍照", "从手机相册选择" };
	/**
	 * Filled in onCreate once the main-server flag is known; OptionListener maps index 0 to
	 * outUser(0) and index 1 to outUser(1).
	 */
	private String[] exit_options = null;

	private String session_id;

	private RelativeLayout aps_rl_updatehead;
	private RelativeLayout aps_rl_updatepwd;
	private RelativeLayout aps_rl_updatenick;
	private LinearLayout linear_left_btn;
	private Bitmap cropBitmap;
	/**
	 * Target of the camera capture; set by OptionListener, read after the SETUP_FOR_CAMERA result,
	 * and reset to null by the handler once an upload ends.
	 */
	private File file;
	private String exit_title = null;
	/**
	 * Name under which the uploaded head image is saved locally; onResume replaces it with the
	 * entity's head image name.
	 */
	private String fileName_now = "p1.jpg";

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the flag that is set before launching the camera, picker or crop activity, so
		// returning here resets it.
		if (LockAct.INVOKING_OTHER_APP) {
			LockAct.INVOKING_OTHER_APP = false;
		}
		// Both head views are refreshed on every resume, with the default drawable used when no
		// stored head is found for this id and port.
		Drawable d = ImageUtil.getHeadByNamePort(now_id, nowEntity.getP5222());
		if (d != null) {
			aps_iv_head.setBackgroundDrawable(d);
			av_iv_head.setImageBitmap(ImageUtil.drawableToBitmap(d));
		} else {
			aps_iv_head.setImageResource(R.drawable.tx);
			av_iv_head.setImageResource(R.drawable.tx);
		}
		fileName_now = nowEntity.getHeadImageName();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personage_setting);
		initViews();
		initData();
		String flag;
		// A main-server value of 1 selects the "主" wording and any other value selects "副"; the
		// choice is used in the exit option labels and in the title.
		if(nowEntity.getMainServer() == 1)
			flag="主";
		else flag="副";
		exit_options = new String[] { "移除该"+flag+"通讯", "保留该"+flag + "通讯" };
		exit_title = "该操作将退出当前登录的帐号，\n是否保留该"+flag+"通讯？";
		OptionListener listener = new OptionListener();
		// The same OptionListener handles both head-image options.
		head_menu = new PopMenu(this, null, head_options, 20,
				listener);
	}

	/**
	 * The labels are filled only when the launching intent carried extras; the name shown is the
	 * part of now_id before the first "@", e.g. "u1@srv" gives "u1".
	 */
	protected void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			av_tv_id.setText("用户名：" + now_id.split("@")[0]);
			av_tv_alias.setText(nowEntity.getShowName());
		}
	}

	/**
	 * Type 1 logs out on the service, clears the token, and keeps the account record with its
	 * stored password cleared and its state set to 1; any other type deletes the record. The
	 * remaining records then decide which screen opens next.
	 */
	private void outUser(int type) {
		if (type == 1) {
			// A network state of 0 returns before anything is changed, so the account stays logged
			// in.
			if (NetUtil.getNetworkState(this) == 0) {
				T.showShort(this, "当前无网络，不允许执行该操作");
				return;
			}
			PreferenceUtils.setPrefString(this, "password",
					"");
			mXxService.logout();
			boolean token = mXxService.clearToken();
			Log.e("ClearToken", "清除token结果：" + token);
			IdEntityUtil.clearPwdByIdEntity(getContentResolver(), nowEntity);
			IdEntityUtil.changeUserState(getContentResolver(), nowEntity, 1);
		} else {
			IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), nowEntity);
		}
		// The list is read after the update or deletion, so with type 0 it no longer holds the
		// removed account.
		List<IdEntity> list = IdEntityUtil
				.getIdEntityAllIgnoreErr(getContentResolver());
		int ismain = nowEntity.getMainServer();
		// For the main account the server settings screen is finished. If any record remains, the
		// service switches to the first entry of a second query, getIdEntityAll, and the main
		// screen opens; otherwise the main screen is finished and the login screen opens with type
		// 0.
		if (ismain == 1) {
			android.app.Activity activity = MyServerSettingAct.MssAct;
			if (activity != null)
				activity.finish();
			if (list.size() > 0) {
				List<IdEntity> entityAlls = IdEntityUtil
						.getIdEntityAll(getContentResolver());
				if (entityAlls.size() > 0) {
					IdEntity first = entityAlls.get(0);
					if (mXxService != null) {
						mXxService.changeUser(first);
					}
				}
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				if (MainActivity.MA != null) {
					MainActivity.MA.finish();
				}
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		} else {
			// For a secondary account the visiting card screen is finished, and the first entry of
			// the list already loaded is used for the switch.
			android.app.Activity activity = SubVisitingCardAct.SubVCAct;
			if (activity != null)
				activity.finish();
			if (list.size() > 0) {
				IdEntity first = list.get(0);
				if (mXxService != null) {
					mXxService.changeUser(first);
				}
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				if (MainActivity.MA != null) {
					MainActivity.MA.finish();
				}
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", 0);
				startActivity(intent);
			}
		}
		// Reached on every path that passed the network check, so this screen closes after any
		// completed logout or removal.
		this.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the camera output path when the activity is destroyed while the camera is open, so
		// the SETUP_FOR_CAMERA result can still find the photo.
		if (file != null)
			outState.putString("file", file.getAbsolutePath());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// An empty or absent path leaves file unchanged, and any exception while reading it is
		// ignored.
		try {
			String filepath = savedInstanceState.getString("file");
			if (!TextUtils.isEmpty(filepath))
				file = new File(filepath);
		} catch (Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// The picker's Uri goes straight to the crop step; the early return skips
			// super.onActivityResult.
			if (requestCode == SETUP_MY_PIC && resultCode == RESULT_OK) {
				customTailor(data.getData());
				return;
			} else if (requestCode == SETUP_FOR_TAILOR
					&& resultCode == RESULT_OK) {
				try {
					// The crop request asked for return-data, so the 200x200 bitmap arrives in the
					// "data" extra; it is written to face/temp.jpg, and a media scan broadcast
					// registers the new file.
					Bitmap bmap = (Bitmap) data.getParcelableExtra("data");
					String path = ImageUtil.saveImage(bmap,
							ImageUtil.ALBUM_PATH + "face/", "temp.jpg", 100);
					Intent intent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri uri = Uri.fromFile(new File(path));
					intent.setData(uri);
					PersonageSettingAct.this.sendBroadcast(intent);
					// The previous crop bitmap is recycled before the new one is decoded, so only
					// one is held at a time.
					if (cropBitmap != null) {
						cropBitmap.recycle();
						cropBitmap = null;
					}
					cropBitmap = BitmapFactory.decodeFile(path);
					// The upload runs in handler with what 1 and the saved path; a failure while
					// saving posts what 0 with the error text instead.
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
			} else if (requestCode == SETUP_FOR_CAMERA
					&& resultCode == RESULT_OK) {
				// A camera result needs mounted external storage and the file set when the camera
				// was started; otherwise a message is shown and nothing more happens.
				if (!Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED)) {
					T.showShort(this, "SD 卡不可用！");
					return;
				}

				if (file == null) {
					T.showShort(this, "获取拍照数据失败，请重试");
					return;
				}

				final String imagepath = file.getAbsolutePath();
				if (TextUtils.isEmpty(imagepath)) {
					T.showShort(this, "获取拍照数据失败，请重试");
				} else {
					Uri uri = Uri.parse("file://" + imagepath);

					customTailor(uri);
				}
			}
			// Reached after the crop and camera branches and for unmatched codes; exceptions
			// anywhere in this method are only printed.
			super.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resolves the Uri to a file path, first through the helper, then for content Uris through the
	 * MediaStore DATA column and for file Uris from the Uri path, and starts the crop activity on
	 * that file with a 1:1 aspect and 200x200 output. A null Uri does nothing.
	 */
	public void customTailor(Uri uri) {
		if (uri != null) {
			System.out.println(uri.toString());
			String filepath = com.example.projectmanager.NetUtil.getPath(this,
					uri);
			if (filepath == null || filepath.length() == 0) {
				if (uri.getScheme().toString().compareTo("content") == 0) {
					String[] proj = { MediaStore.Images.Media.DATA };
					Cursor actualimagecursor = this.managedQuery(uri, proj,
							null, null, null);
					int actual_image_column_index = actualimagecursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					actualimagecursor.moveToFirst();
					filepath = actualimagecursor
							.getString(actual_image_column_index);
					// A null path from the cursor ends the step here with a message, before any
					// crop starts.
					if (filepath == null) {
						Toast.makeText(this, "获取文件错误", Toast.LENGTH_LONG).show();
						return;
					}
					actualimagecursor.close();
				} else if (uri.getScheme().compareTo("file") == 0) {
					filepath = uri.getPath();
				}
			}
			Uri cropUri = Uri.parse("file://" + filepath);
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(cropUri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1); // 输出是X方向比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 200); // 输出X方向像素
			intent.putExtra("outputY", 200);
			intent.putExtra("return-data", true);
			intent.putExtra("scale", true);// 去黑边
			intent.putExtra("scaleUpIfNeeded", true);// 去黑边
			// Set before leaving the app; onResume clears it on return.
			LockAct.INVOKING_OTHER_APP = true;
			startActivityForResult(intent, SETUP_FOR_TAILOR);
		}
	}

	private void initViews() {
		show_left_fragment_btn = (ImageButton) this
				.findViewById(R.id.show_left_fragment_btn);
		linear_left_btn = (LinearLayout) this.findViewById(R.id.linear_left_btn);
		show_right_fragment_btn = (ImageButton) this
				.findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) this.findViewById(R.id.ivTitleName);
		ivTitleName.setText("个人设置");

		aps_iv_head = (ImageView) findViewById(R.id.aps_iv_head);
		av_iv_head = (ImageView) this.findViewById(R.id.av_iv_head);
		av_tv_alias = (TextView) findViewById(R.id.av_tv_alias);
		av_tv_id = (TextView) this.findViewById(R.id.av_tv_id);

		aps_rl_updatehead = (RelativeLayout) findViewById(R.id.aps_rl_updatehead);
		aps_rl_updatepwd = (RelativeLayout) findViewById(R.id.aps_rl_updatepwd);
		aps_rl_updatenick = (RelativeLayout) findViewById(R.id.aps_rl_updatenick);
		aps_rl_updatenick.setOnClickListener(this);

		ps_btn_logout = (Button) findViewById(R.id.ps_btn_logout);

		text_set_backup = (TextView) this.findViewById(R.id.text_set_backup);
		aps_rl_updatehead.setOnClickListener(this);
		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);

		imgbtn_design = (ImageButton) this.findViewById(R.id.imgbtn_design);
		imgbtn_design.setOnClickListener(this);
		av_iv_head.setOnClickListener(this);
		aps_rl_updatepwd.setOnClickListener(this);
		ps_btn_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The head image and the design button check the login state first, while the head row
		// opens the same menu without that check.
		switch (v.getId()) {
		case R.id.av_iv_head:
		case R.id.imgbtn_design:
			// 判断是否登录
			if (isUnLogined()) {
				Toast.makeText(PersonageSettingAct.this,
						"该帐号已退出，修改头像请重新登录！", Toast.LENGTH_SHORT).show();
			} else {
				showMenu(head_menu);
			}
			break;
		case R.id.linear_left_btn:
		case R.id.show_left_fragment_btn:
			this.finish();
			break;
		case R.id.aps_rl_updatehead:// 头像
			showMenu(head_menu);
			break;
		case R.id.aps_rl_updatepwd:
			InputDialog dialog = new InputDialog(this, 1, "验证原密码", "取消", "确定",
					this, true, "请输入原密码");
			dialog.setInputTypePwd();
			break;
		case R.id.aps_rl_updatenick:
			if (isUnLogined()) {
				Toast.makeText(PersonageSettingAct.this, "该帐号已退出，不允许备份！",
						Toast.LENGTH_SHORT).show();
			} else {
				// The backup code is slash-separated: "SXT/001/2/", then the getServerInfo string,
				// the getKey value, the user part of now_id, and a trailing "/0".
				String owen = now_id;
				String[] tmp = owen.split("@");
				String content = "SXT/001/2/" + getServerInfo() + "/" + getKey()
						+ "/" + tmp[0] + "/0";
				Intent toSbiaIntent = new Intent(this,
						ShowBackupImageAct.class);
				toSbiaIntent.putExtra("code_info", content);
				toSbiaIntent.putExtra("ISMAIN", nowEntity.getMainServer());
				toSbiaIntent.putExtra("UID", owen);
				toSbiaIntent.putExtra("SERVERNAME", getServerName());
				toSbiaIntent.putExtra("TYPE", 0);
				startActivity(toSbiaIntent);
			}
			break;
		case R.id.ps_btn_logout:
			// 判断是否已退出
			if (isUnLogined()) {
				Toast.makeText(PersonageSettingAct.this,
						"该帐号已退出，删除请到服务器设置！", Toast.LENGTH_SHORT).show();
			} else {
				// Confirming calls outUser(1), which keeps the account record and only clears its
				// password; a touch outside does not dismiss the dialog.
				final CustomDialog dd = new CustomDialog.Builder(this)
						.setTitle("退出帐号")
						.setMessage("退出帐号不会清除帐号信息，是否确定退出该帐号？")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										outUser(1);
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				dd.setCanceledOnTouchOutside(false);
				dd.show();

			}
			break;
		}
	}

	private String getKey() {
		return "key";
	}

	/**
	 * Looks up the server row by user name, server URL and p5222 port and returns
	 * url@p5222@p7777@p9090; when not exactly one row matches, the three ports stay null and
	 * appear as "null", e.g. "host@null@null@null".
	 */
	private String getServerInfo() {
		String p5222 = null, p7777 = null, p9090 = null;
		String where = "user_name = ? and server_url = ? and p5222 = "
				+ nowEntity.getP5222();
		String[] whereArgs = { String.valueOf(nowEntity.getName()),
				String.valueOf(nowEntity.getServerUrl()) };
		Cursor cursor = getContentResolver().query(ServerProvider.CONTENT_URI,
				null, where, whereArgs, null);
		if (cursor != null && cursor.getCount() == 1 && cursor.moveToFirst()) {
			p5222 = cursor.getString(cursor.getColumnIndexOrThrow("p5222"));
			p7777 = cursor.getString(cursor.getColumnIndexOrThrow("p7777"));
			p9090 = cursor.getString(cursor.getColumnIndexOrThrow("p9090"));
		}
		cursor.close();
		return nowEntity.getServerUrl() + "@" + p5222 + "@" + p7777 + "@"
				+ p9090;
	}

	private String getServerName() {
		return IdEntityUtil.getServerNameByServerId(getContentResolver(),
				nowEntity.getServerId());
	}

	/**
	 * What 0 reports a failed crop save. What 1 uploads the saved image via changeImage2; on a
	 * non-null drawable it updates both views, saves a copy under fileName_now and updates the
	 * shared userpic cache, keyed by the user part of now_id.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(PersonageSettingAct.this, "修改头像失败!!!",
						Toast.LENGTH_LONG).show();
				file = null;
				break;
			case 1:
				try {
					String path = msg.obj.toString();
					Drawable d = mXxService.changeImage2(new File(path));
					if (d != null) {
						// 初始化背景
						aps_iv_head.setBackgroundDrawable(d);
						Bitmap bitmap = BitmapFactory.decodeFile(msg.obj
								.toString());
						av_iv_head.setImageBitmap(bitmap);
						ImageUtil.saveImage(bitmap, ImageUtil.ALBUM_PATH
								+ "face/", fileName_now, 100);
						if (SubServerFragment.userpic != null) {
							SubServerFragment.userpic.put(now_id.split("@")[0],
									d);
						}
						Toast.makeText(PersonageSettingAct.this, "修改头像成功!!!",
								Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(PersonageSettingAct.this, "修改头像失败!!!",
								Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("way", "上传失败");
					Toast.makeText(PersonageSettingAct.this, "修改头像失败!!!",
							Toast.LENGTH_LONG).show();
				} finally {
					// Cleared whether the upload succeeded or threw, so a later camera result
					// without a new capture is rejected.
					file = null;
				}
				break;
			}
		}
	};

	/**
	 * Dispatches on the option text rather than the id argument, so the labels in head_options and
	 * exit_options must stay distinct.
	 */
	class OptionListener implements PopMenu.OnPopItemListener {

		@Override
		public void onClick(String option, int id) {

			if (option.equals(head_options[0])) {
				Intent toMediaStore = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo goes to DCIM/Camera under external storage, named by
				// ImageUtil.getImageName(1); it is kept in file because the camera is asked to
				// write there.
				File rootFile = new File(Environment
						.getExternalStorageDirectory(), "DCIM/Camera/");
				file = new File(rootFile, ImageUtil.getImageName(1));
				System.out.println(file.getAbsolutePath());
				toMediaStore.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(file));
				LockAct.INVOKING_OTHER_APP = true;
				startActivityForResult(toMediaStore, SETUP_FOR_CAMERA);
			} else if (option.equals(head_options[1])) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// The picker offers only JPEG images that can be opened as streams.
				intent.setType("image/jpeg");
				LockAct.INVOKING_OTHER_APP = true;
				startActivityForResult(intent, SETUP_MY_PIC);
			} else if (option.equals(exit_options[0])) {
				outUser(0);
			} else if (option.equals(exit_options[1])) {
				outUser(1);
			}
		}
	}

	private void showMenu(PopMenu menu) {
		// Shows the menu at the bottom centre of the root layout, and does nothing when the menu
		// is null or already showing.
		if (menu != null && !menu.isShowing()) {
			menu.showAtLocation((View)findViewById(R.id.aps_ll_root),
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	@Override
	public void onLeftClick(int id) {
	}

	/**
	 * Dialog id 1 is the old-password check from the password row. A logged-out account is
	 * rejected first, then the input must equal the stored password exactly before the change
	 * screen opens with the current entity.
	 */
	@Override
	public void onRightClick(int id, String input) {
		if (id == 1) {
			String pwd = IdEntityUtil.getPwdByIdEntity(getContentResolver(),
					nowEntity);
			if (isUnLogined()) {
				Toast.makeText(this, "该帐号已退出，请重新登录再修改密码！",
						Toast.LENGTH_SHORT).show();
			} else if (pwd.equals(input)) {
				Intent toUpdatePwd = new Intent(this,
						ChangeUserPwdAct.class);
				toUpdatePwd.putExtra("now_user", nowEntity);
				startActivity(toUpdatePwd);
			} else {
				Toast.makeText(this, "密码错误！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCancel(int id) {
	}

	/**
	 * 判断是否已登录成功
	 * 
	 * @return true 未成功登录
	 */
	private boolean isUnLogined() {
		// An empty stored password counts as logged out; outUser(1) clears the password, so after
		// a logout this returns true.
		String pwd = IdEntityUtil.getPwdByIdEntity(getContentResolver(),
				nowEntity);
		if (pwd.length() == 0)
			return true;
		return false;
	}

}
