/*
 * Checks a backup lock that is typed twice, joins every account row into one slash-separated list,
 * encrypts it with the lock and passes the backup text to ShowBackupImageAct, then closes.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.syim.R;
import com.galrivex.app.zxing.encoding.QRCodeVerify;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;
import com.selrelio.util.IllegalCharUtil;
import com.selrelio.util.T;

import java.util.List;

/**
 * 批量备份：设置备份锁，把所有有密码的账号写成备份码（"SXT/001/3/备份锁/" 加上用备份锁加密的
 * 账号列表，每个账号为 服务器@端口@端口@端口/key/账号/密码/是否主通讯），交给 ShowBackupImageAct。
 * 恢复时（LoginActivity）要输入同一个备份锁。
 */
public class SetBackupLockAct extends LockAct implements View.OnClickListener {
	private EditText asbl_et_lock, asbl_et_lock_again;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_backup_lock);
		asbl_et_lock = (EditText) findViewById(R.id.asbl_et_lock);
		asbl_et_lock_again = (EditText) findViewById(R.id.asbl_et_lock_again);
		findViewById(R.id.asbl_btn_ok).setOnClickListener(this);
		findViewById(R.id.title_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_back) {
			finish();
			return;
		}
		String lock = asbl_et_lock.getText().toString();
		// The rows are loaded before the lock is checked, so an empty account list is reported
		// only for a valid lock.
		List<IdEntity> entities = IdEntityUtil.getIdEntityAll(getContentResolver());
		// These are the same rules as a registration password: 6 to 20 English letters or digits.
		if (lock.length() < 6 || lock.length() > 20 || !IllegalCharUtil.textEnglishAndNumber(lock)) {
			T.showShort(this, "备份锁为6-20位英文或数字");
		} else if (!lock.equals(asbl_et_lock_again.getText().toString())) {
			T.showShort(this, "两次输入的备份锁不一致");
		} else if (entities.size() == 0) {
			T.showShort(this, "没有可备份的账号");
		} else {
			StringBuilder users = new StringBuilder();
			for (IdEntity e : entities) {
				if (users.length() > 0) {
					// Entries and fields share "/": each entry adds five fields, so two entries
					// give "A/key/n1/p1/1/B/key/n2/p2/0", where A and B are the server@port
					// groups.
					users.append("/");
				}
				users.append(e.getServerUrl() + "@" + e.getP5222() + "@" + e.getP7777() + "@" + e.getP9090()
						+ "/key/" + e.getName() + "/" + e.getPwd() + "/" + e.getMainServer());
			}
			Intent intent = new Intent(this, ShowBackupImageAct.class);
			intent.putExtra(ShowBackupImageAct.TYPE, ShowBackupImageAct.TYPE_BUCKUP_ALL);
			intent.putExtra(ShowBackupImageAct.SHOW_CONTENT,
					"SXT/001/3/" + lock + "/" + QRCodeVerify.EncryptionWithCustom(users.toString(), lock));
			startActivity(intent);
			finish();
		}
	}
}
