/*
 * Shows the server name of the logged-in main identity and a switch for that identity's
 * do-not-disturb setting, whose value is read from ServerProvider. Toggling the switch shows a
 * progress dialog and starts a thread that switches the bound service to the identity, waits, and
 * asks the service to change the setting. The thread reports back through mHandler on the main
 * thread. On failure, the handler resets the switch to the stored value, and the constraint flag
 * makes the listener skip that change.
 */
package com.selrelio.fragment;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.activity.BindServiceActivity;
import com.selrelio.adapter.MyAdapter;
import com.selrelio.db.ServerProvider;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.util.DialogUtil;
import com.selrelio.util.IdEntity;
import com.selrelio.util.IdEntityUtil;

import java.util.Map;

/**
 *	消息免打扰activity
 */

public class RemindActivity extends BindServiceActivity {
	public Context mContext;
	private TextView mysys, My_name;
	private IdEntity nowEntity;
	public ListView In_listview1;
	private Switch Message_button;
	private RelativeLayout an_rl_voice;
	private ContentResolver mContentResolver;
	private Map<String, IdEntity> mainIdEntitys;
	private IdEntityUtil mIdEntityYtil;
	private Dialog dialog;
	/**
	 * These are the what codes of the messages the worker thread sends to mHandler.
	 */
	private final int failed = 0, succeed = 1;
	/**
	 * Set true just before the handler resets the switch, so that the next checked-change callback
	 * is swallowed instead of sending a new request.
	 */
	private boolean constraint = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind);
		mContext = getApplicationContext();
		mContentResolver = mContext.getContentResolver();
		initTitle();
		initview();
	}

	private void initTitle() {
		TextView tvTitle = (TextView) findViewById(R.id.ivTitleName);
		tvTitle.setText("消息免打扰");
		LinearLayout linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		ImageButton show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		ImageButton show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RemindActivity.this.finish();
			}
		};
		linear_left_btn.setOnClickListener(listener);
		show_left_fragment_btn.setOnClickListener(listener);

	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case failed:
				// The flag is set only if the reset flips the switch. For example, if the user
				// turned it on (true) and the stored value is off (arg1 0), then true != false
				// sets constraint. The following setChecked(false) then fires the listener, which
				// clears the flag.
				constraint = Message_button.isChecked() != (msg.arg1 == 1);
				Message_button.setChecked(msg.arg1 == 1 ? true : false);
				closeDialog(false);
				break;
			case succeed:
				closeDialog(true);
				break;
			}
		}
	};

	private void initview() {

		an_rl_voice = (RelativeLayout) findViewById(R.id.Message_Myservce);
		mysys = (TextView) findViewById(R.id.mysys);
		My_name = (TextView) findViewById(R.id.message_name);
		Message_button = (Switch) findViewById(R.id.message_button);

		// With no logged-in main identity the row is hidden and no listener is attached, so
		// setNoDisturb is never reached with a null entity.
		nowEntity = IdEntityUtil.getLoginedMainIdEntity(mContentResolver);

		if (nowEntity != null) {
			String name = IdEntityUtil.getServerNameByServerId(getContentResolver(), nowEntity.getServerId());
			My_name.setText(name);
			boolean remind = ServerProvider.getRemindByRoster(getContentResolver(), nowEntity.getServerUrl(), nowEntity.getP5222());
			// The stored state is applied before the listener is attached, so loading the screen
			// does not trigger a request.
			Message_button.setChecked(remind);
			Message_button.setOnCheckedChangeListener(checkedChangeListener);
			an_rl_voice.setVisibility(View.VISIBLE);
			mysys.setVisibility(View.VISIBLE);
		} else {
			an_rl_voice.setVisibility(View.GONE);
			mysys.setVisibility(View.GONE);
		}

		In_listview1 = (ListView) findViewById(R.id.In_listviewcontent);
		In_listview1.setDividerHeight(0);
		In_listview1.setAdapter(new MyAdapter(this));

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void relaouty() {
	}

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// This branch consumes the flag set by the failure branch of mHandler and makes no
			// request.
			if (constraint) {
				constraint = false;
			} else {
				if (buttonView.getId() == R.id.message_button) {
					setNoDisturb(Message_button, nowEntity, isChecked);
				}
			}
		}
	};

	private void setNoDisturb(final Switch switchs, final IdEntity entity, final boolean isChecked) {
		Message_button = switchs;
		// Any earlier dialog is dismissed before the field is overwritten, so it cannot be left
		// showing without a reference.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = DialogUtil.getDialog(this, "正在设置");
		dialog.show();

		// The service calls run off the UI thread, and their outcome reaches the UI only through
		// mHandler messages.
		new Thread() {
			public void run() {
				boolean serviceSet = false;
				try {
					if (mXxService != null) {
						mXxService.changeUser(entity);
						// There is a fixed 3000 ms wait after changing the user before the
						// authentication check.
						Thread.sleep(3000);
						// not logged in: the finally block restores the stored setting
						if (mXxService.isAuthenticated())
							serviceSet = mXxService.setNoDisturb("*", isChecked);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block runs on success, on an exception, and when mXxService is
					// null. Only a true result from the service is stored. Any other outcome sends
					// the stored value as arg1 (1 or 0) so the handler can restore the switch.
					if (serviceSet) {
						ServerProvider.setRemindByRoster(mContentResolver, entity.getServerUrl(), entity.getP5222(), isChecked);
						mHandler.sendEmptyMessage(succeed);
					} else {
						boolean remind = ServerProvider.getRemindByRoster(mContentResolver, entity.getServerUrl(), entity.getP5222());
						Message msg = mHandler.obtainMessage();
						msg.what = failed;
						msg.arg1 = remind ? 1 : 0;
						mHandler.sendMessage(msg);
					}
				}
			}
		}.start();
	}

	/**
	 * Closes the progress dialog if it is showing and shows a success or failure toast.
	 */
	private void closeDialog(boolean success) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Toast.makeText(mContext, success ? "设置成功" : "设置失败", Toast.LENGTH_SHORT).show();
	}
}
