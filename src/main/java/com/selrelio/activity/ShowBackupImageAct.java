/*
 * Builds and shows a backup QR code, either for one account or for a batch transfer, from the
 * extras in the launching Intent. onCreate reads the extras, initViews binds the widgets and
 * chooses the hint text, and initData encrypts the content, prefixes it with a download link,
 * renders it to a PNG and stores a text copy under a derived name. onClick then works from the
 * fields that initData filled. It uses backContent for copying and text sharing, code_bm for
 * saving an annotated image to the camera folder, and file for sharing the plain PNG.
 */
package com.selrelio.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.EncodingHandler;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.util.FileUtil;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.ImageUtil;
import com.selrelio.util.T;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowBackupImageAct extends LockAct implements View.OnClickListener
{
	private TextView ivTitleName;
	private Button btn_send_img;
	private LinearLayout linear_left_btn;
	private ImageButton show_left_fragment_btn, show_right_fragment_btn;
	private ImageView sbi_iv_image;
	private Button sbi_btn_save, sbi_btn_copycode, sbi_btn_sendcode;
	private TextView other_method, sbi_tv_tishi1, sbi_tv_tishi2, tv_backServSet;
	private TextView backName, tv_backupOK, tv_time, tv_content;// 底部的
	private Bitmap code_bm;
	private File file;
	/**
	 * A missing TYPE extra gives -1, which matches neither constant below, so the hint text is
	 * empty and the save button does nothing.
	 */
	private int type = 0;// 0表示备份单个用户，1表示批量转移
	public static final int TYPE_BUCKUP_SINGLE = 0;
	public static final int TYPE_BUCKUP_ALL = 1;
	private String uid = null;
	private String serverName = null;
	private String isMain = "";
	private String content;// 备份内容，解析二维码得到的数据需要的字符串
	private String backContent;// 地址+备份内容，显示在底部

	public static final String TYPE = "TYPE";
	public static final String UID = "UID";
	public static final String SERVERNAME = "SERVERNAME";
	public static final String ISMAIN = "ISMAIN";
	public static final String SHOW_CONTENT = "code_info";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_backup_image);
		Intent intent = getIntent();
		uid = intent.getStringExtra(UID);
		serverName = intent.getStringExtra(SERVERNAME);
		content = intent.getStringExtra(SHOW_CONTENT);
		type = intent.getIntExtra(TYPE, -1);
		// Any value other than 1, including a missing extra, selects the secondary label.
		if (intent.getIntExtra(ISMAIN, -1) == 1)
		{
			isMain = "主";
		} else
		{
			isMain = "副";
		}
		// The extras must be read first because initViews reads type and uid. initViews must run
		// before initData, which writes into the views it looks up.
		initViews();
		initData();
	}

	private void initData()
	{
		// On empty content, backContent, file and code_bm stay null. Copy then does nothing, text
		// send shows an error toast, image send does nothing, and save stays disabled.
		if (TextUtils.isEmpty(content))
		{
			T.showShort(this, "无法生成二维码！");
		} else
		{
			// 生成二维码时，需要把生成后的文字加上http链接
			String info = QRCodeVerify.EncryptionWithSXT(content);
			backContent = "http://downloads.example/download/?" + info;
			// 二维码图片：显示、保存、发送
			file = new File(new File(FileUtil.getQRCodeSavePath()), "backup.png");
			// On success the bitmap is decoded back from the written 500x500 file, and only then
			// is saving enabled. On failure file is cleared so the image-share button does
			// nothing.
			if (EncodingHandler.createQRImage(backContent, 500, 500, null, file.getAbsolutePath()))
			{
				code_bm = BitmapFactory.decodeFile(file.getAbsolutePath());
				sbi_iv_image.setImageBitmap(code_bm);
				sbi_btn_save.setEnabled(true);
			} else
			{
				file = null;
			}
			String textCodeName = null;
			/**
			 * *******************解析二维码内容**********************
			 */ 
			QRCodeVerify qv = new QRCodeVerify(this, content);
			qv.parseData();
			// The name passed to saveTextCode uses hyphens in the time, while the time shown at
			// the bottom uses a colon.
			DateFormat FileNameSDF = new SimpleDateFormat("yy-MM-dd HH-mm");
			String date = FileNameSDF.format(new Date());
			if (qv != null)
			{
				if (type == TYPE_BUCKUP_ALL)
				{
					textCodeName = "批量备份_" + date;
				} else
				{
					// A single backup uses the first user name and the first device code. The code
					// must split on "@" into exactly four parts. For example, {"a","5222","b","c"}
					// gives the lookup key "a@5222". Any other part count leaves textCodeName
					// null, and a non-numeric port throws out of onCreate.
					String userName = qv.getUserNames().get(0);
					String[] deviceinfo = qv.getDeviceCodes().get(0).split("@");
					if (deviceinfo.length == 4)
					{
						String serverUrl = deviceinfo[0];
						int port = Integer.valueOf(deviceinfo[1]);
						// This local shadows the serverName field, so the Intent's server name is
						// left unchanged and is still used when saving the image.
						String serverName = IdEntityUtil.getServerNameByServerId(getContentResolver(), serverUrl + "@"
								+ port);
						textCodeName = "帐号," + userName + "_" + date + " 服务器," + serverName;
					}
				}
			}
			// A null name here means only the single-account path failed to build one; a batch
			// backup always gets a name.
			if (textCodeName != null)
			{
				FileUtil.saveTextCode(textCodeName, backContent);
				tv_backupOK.setText("已完成备份");
				backName.setText("备份名称：整体备份");
				tv_content.setText(backContent);
				SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
				tv_time.setText(sdf.format(new Date()));
			} else
			{
				// tv_content is left untouched on this path, and any QR image rendered above stays
				// on screen.
				tv_backupOK.setText("备份文字码失败");
				backName.setText("");
				tv_time.setText("");
				Log.e("Backup", "备份文字码失败");
			}
		}
	}

	/**
	 * Starts with save and other_method disabled; initData enables only the save button, and only
	 * after a successful render.
	 */
	private void initViews()
	{
		tv_time = (TextView) findViewById(R.id.tv_time);
		backName = (TextView) findViewById(R.id.backName);
		tv_backupOK = (TextView) findViewById(R.id.tv_backupOK);
		tv_content = (TextView) findViewById(R.id.tv_content);
		sbi_btn_copycode = (Button) findViewById(R.id.sbi_btn_copycode);
		sbi_btn_copycode.setOnClickListener(this);
		sbi_btn_sendcode = (Button) findViewById(R.id.sbi_btn_sendcode);
		sbi_btn_sendcode.setOnClickListener(this);

		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);

		show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText("备份帐号");
		// The acm_tv_backupList view acts as a "done" label, and onClick closes the screen for it
		// just as for the back buttons.
		tv_backServSet = (TextView) findViewById(R.id.acm_tv_backupList);

		sbi_tv_tishi1 = (TextView) findViewById(R.id.sbi_tv_tishi1);
		sbi_tv_tishi2 = (TextView) findViewById(R.id.sbi_tv_tishi2);
		sbi_btn_save = (Button) findViewById(R.id.sbi_btn_save);

		other_method = (TextView) findViewById(R.id.other_method);
		other_method.setText(Html.fromHtml("<u>其他方式...</u>"));

		sbi_btn_save.setEnabled(false);
		other_method.setEnabled(false);
		sbi_iv_image = (ImageView) findViewById(R.id.sbi_iv_image);
		btn_send_img = (Button) findViewById(R.id.btn_send_img);
		btn_send_img.setOnClickListener(this);

		tv_backServSet.setText("完   成");
		tv_backServSet.setVisibility(View.VISIBLE);

		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);
		sbi_btn_save.setOnClickListener(this);
		tv_backServSet.setOnClickListener(this);
		other_method.setOnClickListener(this);

		if (type == TYPE_BUCKUP_SINGLE)
		{
			// Only the part before the first "@" is shown, so "alice@host" displays "alice"; a
			// null uid shows an empty name.
			sbi_tv_tishi1.setText("这是账号 " + (uid != null ? uid.split("@")[0] : "") + " 的备份，请妥善保存。");
		} else if (type == TYPE_BUCKUP_ALL)
		{
			sbi_tv_tishi1.setText("以上为备份/转移用二维码，请妥善保管。");
		} else
		{
			sbi_tv_tishi1.setText("");
		}
	}

	@Override
	public void onClick(View v)
	{
		// The two back controls and the done label all just finish the activity.
		switch (v.getId())
		{
		case R.id.linear_left_btn:
		case R.id.show_left_fragment_btn:
		case R.id.acm_tv_backupList:
			finish();
			break;
		case R.id.sbi_btn_copycode:
			if (backContent != null)
			{
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// 将文本内容放到系统剪贴板里。
				cm.setText(backContent);
				Toast.makeText(ShowBackupImageAct.this, "复制成功", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.sbi_btn_sendcode:
			if (backContent != null)
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, backContent);
				startActivity(Intent.createChooser(shareIntent, "请选择"));
			} else
			{
				Toast.makeText(ShowBackupImageAct.this, "备份异常，不能发送", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.sbi_btn_save:
			// Saving needs both an external storage path and a decoded code_bm. Without code_bm
			// the click ends silently.
			String sd_path = FileUtil.getExternalStoragePath();
			if (sd_path != null)
			{
				if (code_bm != null)
				{
					try
					{
						Bitmap temp = null;
						// An unknown type leaves the switch with no file written and no message.
						if (type == TYPE_BUCKUP_SINGLE)
						{
							temp = EncodingHandler.addBackupDescribe(ShowBackupImageAct.this, code_bm, uid != null ? uid
									.split("@")[0] : "", serverName);
						} else if (type == TYPE_BUCKUP_ALL)
						{
							temp = EncodingHandler.addBackupDescribe(ShowBackupImageAct.this, code_bm);
						} else
						{
							break;
						}
						// 文件夹
						File sd = new File(sd_path);
						// The file is named by ImageUtil.getImageName(0) under DCIM/Camera. If
						// opening the stream throws, for example because the folder is absent, the
						// catch below reports it as low storage.
						File codeFile = new File(new File(sd, "DCIM/Camera/"), ImageUtil.getImageName(0));
						boolean b = temp.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(codeFile));
						if (b)
						{
							String path = codeFile.getAbsolutePath();
							T.showLong(ShowBackupImageAct.this, "保存到本地成功！保存地址为：" + path);
							ImageUtil.sendScannerFileBroadcast(ShowBackupImageAct.this, path);
						} else
						{
							T.showLong(ShowBackupImageAct.this, "保存到本地失败！");
						}
					} catch (Exception e)
					{
						T.showLong(ShowBackupImageAct.this, "SD卡内存不足，保存失败！");
					}
				}
			} else
			{
				T.showLong(ShowBackupImageAct.this, "SD卡不可用！");
			}
			break;
		case R.id.btn_send_img:
			if (file != null)
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				Uri uri = Uri.fromFile(file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(shareIntent, "请选择"));
			}
			break;
		default:
			break;
		}

	}
}
