/*
 * Signs in, registers an account or restores a backup through XXService, which is bound at
 * creation. The input comes from the launching extras or from ChooseServiceActicity's result; both
 * paths go through fromServer or fromCode, which set server, ports and mode and then call
 * showMode. submit checks the input, saves the current server settings, replaces any other account
 * on that server and port, and asks the service to register or log in. The service reports back
 * through connectionStatusChanged, which either calls loginSuccess or undoes the row and settings
 * changes, and the waiting flag ties each tap to one reported outcome.
 */
package com.selrelio.activity;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.PreferenceConstants;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

import java.util.List;

/**
 * 登录/注册：extra "type" 1 带 "result"（邀请码、登录码、备份码的文字），3 带服务器
 * （user_name, server_id, main_server, p5222, p7777, p9090）；其他情况先打开 ChooseServiceActicity
 * 选择方式，它的结果再回到这里。成功后保存服务器记录和账号设置，打开 MainActivity。
 */
public class LoginActivity extends LockAct implements View.OnClickListener, IConnectionStatusCallback {
	/**
	 * Request code for ChooseServiceActicity; onActivityResult ignores results for any other code.
	 */
	private static final int CHOOSE_SERVICE = 1;
	/**
	 * MODE_BACKUP hides the account field, and the password field then takes the backup lock.
	 */
	private static final int MODE_LOGIN = 0, MODE_REGIST = 1, MODE_BACKUP = 2;

	private TextView ivTitleName, al_tv_server;
	private EditText al_et_account, al_et_pwd, al_et_pwd_again;
	private Button al_btn_login;
	private Dialog mLoginDialog;
	private XXService mXxService;

	private int mode = MODE_LOGIN;
	private String server, account, pwd, regCode, nickName, fromId;
	/**
	 * Filled from a device code or from server extras; each default stays when an extra is
	 * missing.
	 */
	private int p5222 = PreferenceConstants.DEFAULT_PORT_INT, p7777 = 7777, p9090 = PreferenceConstants.DEFAULT_WEBPORT_INT;
	/**
	 * 1 for a main-server account, 0 otherwise; entity() and addBarInfo store it in both
	 * main-server fields.
	 */
	private int main;
	private boolean isAdmin;
	/**
	 * Parsed backup code, set only for MODE_BACKUP; read by showMode, submit and restore.
	 */
	private QRCodeVerify backup;
	// True from a tap on the button until the service reports the outcome.
	private boolean waiting;
	// The server row was added by this attempt (and goes again if it fails).
	private boolean added;
	// The account this one replaces on its server and port, put back when the attempt fails.
	private IdEntity replaced;
	// The server settings before this attempt, put back when it fails.
	private String oldServer;
	private int oldPort, oldWebPort;

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			// Registering makes the service's status reports arrive at connectionStatusChanged.
			mXxService.registerConnectionStatusCallback(LoginActivity.this);
		}

		public void onServiceDisconnected(ComponentName name) {
			// With the field null, submit asks the user to try again later.
			mXxService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		al_tv_server = (TextView) findViewById(R.id.al_tv_server);
		al_et_account = (EditText) findViewById(R.id.al_et_account);
		al_et_pwd = (EditText) findViewById(R.id.al_et_pwd);
		al_et_pwd_again = (EditText) findViewById(R.id.al_et_pwd_again);
		al_btn_login = (Button) findViewById(R.id.al_btn_login);
		al_btn_login.setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
		// The LOGIN action tells the service that a failed attempt is reported here and not retried.
		bindService(new Intent(this, XXService.class).setAction("com.selrelio.action.LOGIN"),
				mServiceConnection, BIND_AUTO_CREATE);

		Intent intent = getIntent();
		int type = intent.getIntExtra("type", 0);
		String result = intent.getStringExtra("result");
		// Type 3 is checked first; type 1 without "result" falls through to choose().
		if (type == 3) {
			fromServer(intent);
		} else if (type == 1 && result != null) {
			fromCode(result);
		} else {
			choose();
		}
	}

	/** Nothing to log in with yet: the user picks a way first. */
	private void choose() {
		Intent choose = new Intent(this, ChooseServiceActicity.class);
		choose.putExtra("default", "default");
		startActivityForResult(choose, CHOOSE_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another screen may have taken the service's only callback while this one waited.
		if (mXxService != null) {
			mXxService.registerConnectionStatusCallback(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoginDialog != null && mLoginDialog.isShowing()) {
			mLoginDialog.dismiss();
		}
		unbindService(mServiceConnection);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CHOOSE_SERVICE) {
			return;
		}
		if (resultCode == ChooseServiceActicity.INPUTCODE && data != null) {
			// INPUTCODE carries the code text under RESULT, and PUBLICVERSION carries the same
			// server extras as type 3.
			fromCode(data.getStringExtra(ChooseServiceActicity.RESULT));
		} else if (resultCode == ChooseServiceActicity.PUBLICVERSION && data != null) {
			fromServer(data);
		} else {
			// Cancelling the choice, or any other result, closes this screen as well.
			finish();
		}
	}

	/** 已知服务器（副通讯重新登录、公共服务器） */
	private void fromServer(Intent intent) {
		server = intent.getStringExtra("server_id");
		main = intent.getIntExtra("main_server", 0);
		p5222 = intent.getIntExtra("p5222", p5222);
		p7777 = intent.getIntExtra("p7777", p7777);
		p9090 = intent.getIntExtra("p9090", p9090);
		// A non-empty user_name makes the account field read-only (see showMode).
		showMode(MODE_LOGIN, intent.getStringExtra("user_name"));
	}

	private void fromCode(String code) {
		QRCodeVerify qv = new QRCodeVerify(this, code);
		qv.parseData();
		int type = qv.getType();
		// A backup code with no user names is not accepted here and ends in the unrecognised
		// branch.
		if (type == QRCodeVerify.QRCODE_TYPE_BACKUP && qv.getUserNames() != null && qv.getUserNames().size() > 0) {
			backup = qv;
			showMode(MODE_BACKUP, null);
		} else if (type == QRCodeVerify.QRCODE_TYPE_REGIST && setDevice(qv.getDeviceCodes().get(0))) {
			regCode = qv.getInvitationCode();
			nickName = qv.getAlias();
			fromId = qv.getFrom_id();
			showMode(MODE_REGIST, nickName);
		} else if (type == QRCodeVerify.QRCODE_TYPE_ADMINREGIST && setDevice(qv.getDeviceCodes().get(0))) {
			regCode = qv.getInvitationCode();
			isAdmin = true;
			// An admin binding always counts as a main-server account.
			main = 1;
			showMode(MODE_REGIST, null);
		} else if (type == QRCodeVerify.QRCODE_TYPE_LOGIN && setDevice(qv.getDeviceCodes().get(0))) {
			// A login code uses entry 0 for both the main flag and the user name.
			main = qv.isMainServer().get(0) ? 1 : 0;
			showMode(MODE_LOGIN, qv.getUserNames().get(0));
		} else {
			T.showLong(this, "无法识别的私信通二维码");
			// a code the server choice handed back: the choice again
			if (getIntent().getIntExtra("type", 0) == 1)
				finish();
			else
				choose();
		}
	}

	/** 设备码：服务器@xmpp端口@文件端口@web端口 */
	private boolean setDevice(String device) {
		// Example: "h@5222@7777@9090" gives server "h" and ports 5222, 7777 and 9090, while
		// "h@5222" has two parts and returns false; server is set only after all three ports
		// parse.
		String[] d = device.split("@");
		if (d.length != 4) {
			return false;
		}
		try {
			p5222 = Integer.parseInt(d[1]);
			p7777 = Integer.parseInt(d[2]);
			p9090 = Integer.parseInt(d[3]);
		} catch (NumberFormatException e) {
			return false;
		}
		server = d[0];
		return true;
	}

	private void showMode(int mode, String name) {
		this.mode = mode;
		al_et_account.setText(name);
		// The field stays editable when no name is given, or while registering, where the name is
		// only a prefill.
		al_et_account.setEnabled(TextUtils.isEmpty(name) || mode == MODE_REGIST);
		al_et_pwd_again.setVisibility(mode == MODE_REGIST ? View.VISIBLE : View.GONE);
		if (mode == MODE_BACKUP) {
			ivTitleName.setText("恢复账号");
			// The count comes from the backup; restore() deletes every current account before
			// writing these.
			al_tv_server.setText("备份中有 " + backup.getUserNames().size() + " 个账号，恢复将清空当前的账号信息");
			al_et_account.setVisibility(View.GONE);
			al_et_pwd.setHint("请输入备份锁");
			al_btn_login.setText("恢  复");
		} else {
			ivTitleName.setText(mode == MODE_REGIST ? (isAdmin ? "绑定服务器" : "注册") : "登录");
			al_tv_server.setText("服务器：" + server);
			al_btn_login.setText(mode == MODE_REGIST ? "注  册" : "登  录");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.al_btn_login:
			// While a tap waits for its outcome, more taps do nothing.
			if (!waiting) {
				submit();
			}
			break;
		default:
			break;
		}
	}

	private void submit() {
		String name = al_et_account.getText().toString().trim();
		String password = al_et_pwd.getText().toString();
		// The service is null until the binding completes.
		if (mXxService == null) {
			T.showShort(this, "正在连接服务，请稍后再试");
			return;
		}
		if (mode == MODE_BACKUP) {
			// The lock must equal the backup's private key; restore() then sets account and pwd
			// for the login below.
			if (!password.equals(backup.getPrivatekey())) {
				T.showShort(this, "备份锁错误");
				return;
			}
			restore();
		} else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
			T.showShort(this, "请输入账号和密码");
			return;
		} else if (mode == MODE_REGIST && !IllegalCharUtil.textChineseAndLowerEnglishAndNumber(name)) {
			T.showShort(this, "账号只能由中文、小写英文和数字组成");
			return;
		} else if (mode == MODE_REGIST && (password.length() < 6 || password.length() > 20
				|| !IllegalCharUtil.textEnglishAndNumber(password))) {
			T.showShort(this, "密码为6-20位英文或数字");
			return;
		} else if (mode == MODE_REGIST && !password.equals(al_et_pwd_again.getText().toString())) {
			T.showShort(this, "两次输入的密码不一致");
			return;
		} else {
			account = name;
			pwd = password;
		}
		waiting = true;
		mLoginDialog = DialogUtil.getDialog(this, mode == MODE_REGIST ? "正在注册…" : getString(R.string.login_prompt_msg));
		mLoginDialog.show();
		// The service connects to the server and port the settings name.
		oldServer = PreferenceUtils.getPrefString(this, "server", "");
		oldPort = PreferenceUtils.getPrefInt(this, "account_port", PreferenceConstants.DEFAULT_PORT_INT);
		oldWebPort = PreferenceUtils.getPrefInt(this, "account_web_port", PreferenceConstants.DEFAULT_WEBPORT_INT);
		// Points the settings at the target server before connecting, without an account or
		// password yet.
		T.setupServerInfoFromFile(this, getContentResolver(), server, p5222, p9090, null, null);
		// One account per server and port: another one there is cleared before this one signs in.
		IdEntity other = IdEntityUtil.getIdEntityByServerPort(getContentResolver(), server, p5222);
		replaced = null;
		// A row for the same name is kept to be updated; a different name is deleted and kept in
		// replaced.
		if (other != null && !account.equals(other.getName())) {
			IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), other);
			replaced = other;
			other = null;
		}
		// True when no row for this account remained. After restore() the rows already exist, so a
		// restored account whose row is found gives false.
		added = other == null;
		if (mode == MODE_REGIST) {
			// register opens a connection of its own in place of the current one
			mXxService.logout();
			mXxService.register(account, pwd, server, isAdmin, regCode, fromId);
		} else {
			login();
		}
	}

	/** 备份恢复：清空当前账号，写入备份中的账号，登录其中的主通讯（没有则第一个） */
	private void restore() {
		ContentResolver cr = getContentResolver();
		mXxService.logout();
		for (IdEntity e : IdEntityUtil.getIdEntityAllIgnoreErr(cr)) {
			IdEntityUtil.deleteInfoByIdEntity(cr, e);
		}
		List<String> names = backup.getUserNames();
		int target = 0;
		// Walking backwards lets the lowest-index main account become target; with no main account
		// target stays 0. Example: flags [false, true, true] leave target at 1.
		for (int i = names.size() - 1; i >= 0; i--) {
			// Entries whose device code is unreadable are skipped and not written.
			if (!setDevice(backup.getDeviceCodes().get(i))) {
				continue;
			}
			main = backup.isMainServer().get(i) ? 1 : 0;
			IdEntityUtil.addBarInfo(cr, names.get(i) + "@" + server, server, backup.getPassWords().get(i), main, main,
					p5222, p7777, p9090, null, server, 0);
			if (main == 1) {
				target = i;
			}
		}
		// The loop left the fields of the last entry it handled, so the target's server, ports and
		// main flag are loaded again.
		setDevice(backup.getDeviceCodes().get(target));
		main = backup.isMainServer().get(target) ? 1 : 0;
		account = names.get(target);
		pwd = backup.getPassWords().get(target);
	}

	private void login() {
		// The service files what arrives on signing in under the account's server row, so the row
		// is there before the login (status 1 until it succeeds).
		if (added && IdEntityUtil.getIdEntityByServerPort(getContentResolver(), server, p5222) == null) {
			// Status 1 marks the row as pending; loginSuccess sets it to 0.
			IdEntityUtil.addBarInfo(getContentResolver(), account + "@" + server, server, pwd, main, main, p5222, p7777, p9090, nickName, server, 1);
		}
		// A local copy keeps the thread's service even if onServiceDisconnected clears the field.
		final XXService service = mXxService;
		// Login can wait on the previous connection, so it does not run on the main thread.
		new Thread() {
			@Override
			public void run() {
				// A false result while already authenticated is not a failure; otherwise a
				// DISCONNECTED report goes through the same undo path as one from the service.
				if (!service.Login(account, pwd, server) && !service.isAuthenticated()) {
					connectionStatusChanged(XXService.DISCONNECTED, "正在连接中，请稍后再试");
				}
			}
		}.start();
	}

	@Override
	public void connectionStatusChanged(final int connectedState, final String reason) {
		// Reports may come from another thread, so fields and views are touched only on the main
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				// Reports that do not follow a tap are ignored.
				if (!waiting) {
					return;
				}
				if (connectedState == XXService.REGISTERSUCCESS) {
					// registered: a failed login after this is retried as a login
					showMode(MODE_LOGIN, account);
					login();
				} else if (connectedState == XXService.CONNECTED) {
					waiting = false;
					loginSuccess();
				} else if (connectedState == XXService.DISCONNECTED) {
					waiting = false;
					mLoginDialog.dismiss();
					// A failed registration has added no row yet, so only a login failure deletes
					// one.
					if (added && mode != MODE_REGIST) {
						IdEntityUtil.deleteInfoByIdEntity(getContentResolver(), entity());
					}
					if (replaced != null) {
						// The old row comes back under the same server and port it was found by.
						IdEntityUtil.addBarInfo(getContentResolver(), replaced.getNameServer(), server, replaced.getPwd(),
								replaced.getMainServer(), replaced.getMain_running(), p5222, replaced.getP7777(),
								replaced.getP9090(), null, replaced.getServerName(), replaced.getStatus());
					}
					// An empty saved server means none was set before, and the settings then stay
					// on the target.
					if (!TextUtils.isEmpty(oldServer)) {
						T.setupServerInfoFromFile(LoginActivity.this, getContentResolver(), oldServer, oldPort, oldWebPort, null, null);
					}
					T.showLong(LoginActivity.this, (mode == MODE_REGIST ? "注册失败：" : "登录失败：") + reason);
				}
			}
		});
	}

	private void loginSuccess() {
		ContentResolver cr = getContentResolver();
		// Saves the password and sets the row's state to 0, clearing the pending status 1.
		IdEntityUtil.updatePwd(cr, entity());
		IdEntityUtil.changeUserState(cr, entity(), 0);
		// A newly bound main server replaces the old one.
		if (added && main == 1) {
			for (IdEntity m : IdEntityUtil.getMainIdEntitys(cr)) {
				// Main rows for another server or port are deleted; the row just signed in matches
				// and stays.
				if (!server.equals(m.getServerUrl()) || m.getP5222() != p5222) {
					IdEntityUtil.deleteInfoByIdEntity(cr, m);
				}
			}
		}
		// The settings are written again, this time with the account and password.
		T.setupServerInfoFromFile(this, cr, server, p5222, p9090, account, pwd);
		final IdEntity saved = IdEntityUtil.getIdEntityByServerPort(cr, server, p5222);
		new Thread() {
			@Override
			public void run() {
				// The backup runs off the main thread, with the row read beforehand.
				IdEntityUtil.automaticBackupLoginUser(LoginActivity.this, saved);
			}
		}.start();
		mLoginDialog.dismiss();
		// an open main window stays below (closing it would log the service out again)
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private IdEntity entity() {
		// Built from the current fields, with main used for both main-server fields.
		return new IdEntity(account, pwd, server, main, main, p5222, p7777, p9090);
	}

	@Override
	public void sendfileStatusChanged(int connectedState, String user, String filepath, int percentage) {
	}

	@Override
	public void downloadPic(String picUrl) {
	}
}
