/*
 * Screen for turning the app lock on or off, changing the six-digit local password and setting the
 * lock timeout in minutes, with its state kept in the preferences "loacl_pwd", "is_local_pwd" and
 * "lock_time". Each lock change starts UnlockActivity for a result, with a request code that is
 * also passed as the "type" extra: 0 sets a password, 2 verifies on entry, 4 turns the lock on and
 * 5 turns it off. onActivityResult reads the returned "result" extra, then updates the
 * preferences, the switch, the title labels (changeTipDependSwitch) and which sections are shown
 * (displayOrhide). The isListener flag lets the code reset the switch itself without
 * CheckedChangeListener starting another UnlockActivity round.
 */
package com.selrelio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.syim.R;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.util.PreferenceUtils;
import com.selrelio.util.T;

public class SetLocalPwdAct extends LockAct implements View.OnClickListener
{
	private RelativeLayout relative_set_local_psw;
	private EditText editText_plzinputpwd;
	private EditText editText_plzinputpwdagain;
	private Button btn_confirm;
	/**
	 * Cached copy of the stored "loacl_pwd" value, where an empty string means no password is set;
	 * it is reloaded or cleared after the UnlockActivity results that change it.
	 */
	private String pwd;

	private boolean isVerify = false;
	private LinearLayout asl_ll_ts;
	private Button asl_btn_settime;
	private TextView asl_tv_protime;
	private EditText asl_et_protime;
	private TextView text_open_code;
	/**
	 * Makes onResume ask for verification only on the first resume, not each time the screen
	 * returns from UnlockActivity.
	 */
	private boolean firstIn = true;
	private Switch switch_open_code;
	private TextView ivTitleName;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_local_pwd);
		pwd = PreferenceUtils.getPrefString(this, "loacl_pwd", "");
		// Keeps "is_local_pwd" from staying true when no password is stored, so isLocked() can
		// only report a lock that has a password behind it.
		if (pwd.equals(""))
		{
			PreferenceUtils.setPrefBoolean(this, "is_local_pwd", false);
		}
		initViews();
	}

	private ImageButton show_left_fragment_btn;
	private ImageButton show_right_fragment_btn;
	private LinearLayout linear_left_btn;

	private void initViews()
	{
		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		linear_left_btn.setOnClickListener(this);
		show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		text_open_code = (TextView) findViewById(R.id.text_open_code);
		asl_ll_ts = (LinearLayout) findViewById(R.id.asl_ll_ts);
		relative_set_local_psw = (RelativeLayout) findViewById(R.id.relative_set_local_psw);
		relative_set_local_psw.setOnClickListener(this);
		editText_plzinputpwd = (EditText) findViewById(R.id.editText_plzinputpwd);
		editText_plzinputpwdagain = (EditText) findViewById(R.id.editText_plzinputpwdagain);
		long locktime = PreferenceUtils.getPrefLong(this, "lock_time", 0L);
		asl_tv_protime = (TextView) findViewById(R.id.asl_tv_protime);
		// "lock_time" is stored in milliseconds and shown as whole minutes, e.g. 300000 / 60000
		// shows "5".
		asl_tv_protime.setText(locktime/60000 + "");
		asl_et_protime = (EditText) findViewById(R.id.asl_et_protime);
		asl_et_protime.setText(locktime/60000 + "");
		asl_et_protime.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String time = asl_et_protime.getText().toString();
				if(!TextUtils.isEmpty(time)){
					int t=Integer.valueOf(time);
					// Values outside 0 to 60 minutes, e.g. 75, empty the field and show a toast;
					// the setText("") call fires this listener again, but the isEmpty check makes
					// that second pass do nothing.
					if(t>60||t<0){
						asl_et_protime.setText("");
						asl_et_protime.requestFocus();
						T.showShort(SetLocalPwdAct.this,"请输入正确的时间:0~60分钟");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});
		asl_btn_settime = (Button) findViewById(R.id.asl_btn_settime);
		editText_plzinputpwd.addTextChangedListener(new MTextWatcher());
		editText_plzinputpwdagain.addTextChangedListener(new MTextWatcher());
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
		asl_btn_settime.setOnClickListener(this);
		btn_confirm.setEnabled(false);
		switch_open_code = (Switch) findViewById(R.id.switch_open_code);
		switch_open_code.setOnStateChangedListener(new Switch.OnStateChangedListener()
		{
			@Override
			public void onStateChanged(boolean state)
			{
				// A state change starts UnlockActivity with type 0 when switched on and type 4
				// when switched off; the outcome is handled in onActivityResult under the same
				// request code.
				if (state)
				{

					type = 0;
					Intent intent = new Intent(SetLocalPwdAct.this, UnlockActivity.class);
					intent.putExtra("type", 0);
					startActivityForResult(intent, 0);
				}
				else
				{

					type = 4;
					Intent intent = new Intent(SetLocalPwdAct.this, UnlockActivity.class);
					intent.putExtra("type", 4);
					startActivityForResult(intent, 4);

				}
			}
		});
		if (TextUtils.isEmpty(pwd))
		{
			switch_open_code.setChecked(false);
		}
		else
		{
			// With a password stored, the switch starts out showing the saved lock flag; without
			// one it always starts off.
			switch_open_code.setChecked(isLocked());
		}

		switch_open_code.setOnClickListener(this);
		switch_open_code.setOnTouchListener(null);
		switch_open_code.setOnCheckedChangeListener(CheckedChangeListener);
		changeTipDependSwitch();
		displayOrhide();
	}

	private CompoundButton.OnCheckedChangeListener CheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{


		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// A raised flag means the code itself just reset the switch in onActivityResult, so
			// this one callback is skipped and the flag is lowered.
			if (isListener)
			{
				isListener = false;
				return;
			}
			if (isChecked)
			{

				if (TextUtils.isEmpty(pwd))
				{

					T.showShort(SetLocalPwdAct.this, "请先设置本地密码！");
					type = 0;
					Intent intent = new Intent(SetLocalPwdAct.this,
							UnlockActivity.class);
					intent.putExtra("type", 0);
					startActivityForResult(intent, 0);

					changeTipDependSwitch();
				}
				else
				{

					type = 4;
					Intent intent = new Intent(SetLocalPwdAct.this,
							UnlockActivity.class);
					intent.putExtra("type", 4);
					startActivityForResult(intent, 4);

					// The lock is marked on before UnlockActivity answers; case 4 in
					// onActivityResult sets "is_local_pwd" back to false and turns the switch off
					// if the result is 0.
					pwd = PreferenceUtils.getPrefString(SetLocalPwdAct.this,
							"loacl_pwd", "");
					PreferenceUtils.setPrefBoolean(SetLocalPwdAct.this,
							"is_local_pwd", true);
					switch_open_code.setChecked(true);
					changeTipDependSwitch();
					displayOrhide();
				}

			}
			else
			{
				// Turning off always asks UnlockActivity first (type 5); the password is only
				// cleared in onActivityResult when the result is non-zero, otherwise the switch is
				// set back on.
				type = 5;
				Intent intent = new Intent(SetLocalPwdAct.this, UnlockActivity.class);
				intent.putExtra("type", 5);
				startActivityForResult(intent, 5);

				switch_open_code.setChecked(false);
				changeTipDependSwitch();
				displayOrhide();
			}
		}
	};

	private void changeTipDependSwitch()
	{
		if (switch_open_code.isChecked())
		{
			text_open_code.setText("关闭应用安全锁");
			ivTitleName.setText("关闭应用安全锁");
		}
		else
		{
			ivTitleName.setText("开启应用安全锁");
			text_open_code.setText("开启应用安全锁");
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		isstart = true;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		changeTipDependSwitch();
	}

	private float downX;
	private float downY;
	private float upX;
	private float upY;

	// Treats a press and release that barely moved as a click
	private View.OnTouchListener onTouchListener = new View.OnTouchListener()
	{

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				downX = event.getX();
				downY = event.getY();
				return false;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				upX = event.getX();
				upY = event.getY();
				if (Math.abs(upX - downX) < 2 && Math.abs(upY - downY) < 2)
				{
					onClick(v);
					return false;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE)
			{
				return true;
			}
			return true;
		}
	};

	private boolean isLocked()
	{
		return PreferenceUtils.getPrefBoolean(this, "is_local_pwd", false);
	}

	private void displayOrhide()
	{
		boolean is_local_pwd = PreferenceUtils.getPrefBoolean(this,
				"is_local_pwd", false);
		// The change-password row and the timeout section are shown only when a password is stored
		// and the lock flag is true; in every other case both are hidden.
		if (!TextUtils.isEmpty(pwd) && is_local_pwd)
		{
			if (is_local_pwd)
			{
				relative_set_local_psw.setVisibility(View.VISIBLE);
				asl_ll_ts.setVisibility(View.VISIBLE);
			}

		}
		else
		{
			relative_set_local_psw.setVisibility(View.GONE);
			asl_ll_ts.setVisibility(View.GONE);
		}
	}

	private boolean isListener = false;
	private boolean isstart = false;
	private int type = -1;
	/**
	 * Set when the change-password row starts UnlockActivity with type 0, so that a result of 0
	 * leaves the switch as it is instead of turning the lock off.
	 */
	private boolean updatePwd = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		// On the first resume of a locked screen, type 2 asks for the password; a result of 0 in
		// onActivityResult closes this screen.
		if (isLocked() && firstIn)
		{
			type = 2;
			Intent intent = new Intent(this, UnlockActivity.class);
			intent.putExtra("type", 2);
			startActivityForResult(intent, 2);
		}
		firstIn = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bundle bundle = data.getExtras();
		// A missing "result" extra leaves result at 0, so each case treats it the same as a failed
		// or cancelled UnlockActivity.
		int result = 0;
		if (bundle != null && bundle.containsKey("result"))
		{
			result = bundle.getInt("result");

		}
		switch (requestCode)
		{
		case 2:
			if (result == 0)
			{
				finish();
			}
			else
			{

				switch_open_code.setChecked(true);
			}
			break;
		case 0:

			if (result != 0)
			{
				updatePwd = false;
				pwd = PreferenceUtils.getPrefString(SetLocalPwdAct.this,
						"loacl_pwd", "");
				PreferenceUtils.setPrefBoolean(SetLocalPwdAct.this,
						"is_local_pwd", true);
				switch_open_code.setChecked(true);
				displayOrhide();
			}
			else if (updatePwd)
			{
				// A cancelled password change keeps the existing lock and switch state; only the
				// flag is cleared.
				updatePwd = false;
			}
			else
			{
				// A first-time password setup that returned 0 turns the switch back off, with
				// isListener raised so the reset does not start UnlockActivity again.
				isListener = true;
				switch_open_code.setChecked(false);
			}
			break;
		case 4:

			// A non-zero result confirms turning the lock on; 0 rolls back the flag that
			// CheckedChangeListener set ahead of the result.
			if (result != 0)
			{
				PreferenceUtils.setPrefBoolean(SetLocalPwdAct.this,
						"is_local_pwd", true);

				switch_open_code.setChecked(true);
				displayOrhide();
			}
			else
			{
				PreferenceUtils.setPrefBoolean(SetLocalPwdAct.this,
						"is_local_pwd", false);
				isListener = true;
				switch_open_code.setChecked(false);
				changeTipDependSwitch();
				displayOrhide();
			}
			break;
		case 5:

			// A non-zero result removes the password from both the preference and the cached
			// field, so the switch can later only be turned on by setting a new one.
			if (result != 0)
			{
				PreferenceUtils.setPrefString(SetLocalPwdAct.this,
						"loacl_pwd", "");
				pwd="";
				PreferenceUtils.setPrefBoolean(SetLocalPwdAct.this,
						"is_local_pwd", false);
				switch_open_code.setChecked(false);
				displayOrhide();
			}
			else
			{
				isListener = true;
				switch_open_code.setChecked(true);
			}
			break;

		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.linear_left_btn:
		case R.id.show_left_fragment_btn:
			finish();
			break;
		// Reuses the type-0 set-password flow with updatePwd raised, so cancelling it does not
		// switch the lock off.
		case R.id.relative_set_local_psw:
			updatePwd = true;
			Intent intent2 = new Intent(this, UnlockActivity.class);
			intent2.putExtra("type", 0);
			startActivityForResult(intent2, 0);

			break;
		case R.id.asl_btn_settime:
			String text = asl_btn_settime.getText().toString();
			// The button label is the edit state: "设置" swaps the minutes label for the editable
			// field, and any other label saves the field and swaps back.
			if ("设置".equals(text)){
				asl_tv_protime.setVisibility(View.GONE);
				asl_et_protime.setVisibility(View.VISIBLE);
				asl_et_protime.selectAll();
				asl_et_protime.requestFocus();
				asl_btn_settime.setText("确定");
			}else{
				String time = asl_et_protime.getText().toString();
				if(!TextUtils.isEmpty(time)){
					int t=Integer.valueOf(time);
					// Minutes are stored as milliseconds, e.g. 5 becomes 5 * 1000 * 60 = 300000;
					// an empty field saves nothing.
					PreferenceUtils.setSettingLong(this,"lock_time",t*1000*60);
					asl_tv_protime.setText(t+"");
				}
				asl_tv_protime.setVisibility(View.VISIBLE);
				// The field is refilled from the stored value, so after an empty entry it again
				// shows the last saved minutes.
				asl_et_protime.setText(PreferenceUtils.getPrefLong(this,"lock_time", 0L)/60000+"");
				asl_et_protime.setVisibility(View.GONE);
				asl_btn_settime.setText("设置");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Watches both password fields and enables btn_confirm only when they hold the same text of
	 * exactly six characters.
	 */
	class MTextWatcher implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s)
		{
			String pwd = editText_plzinputpwd.getText().toString();
			String repwd = editText_plzinputpwdagain.getText().toString();
			if (pwd.equals(repwd) && repwd.length() == 6)
			{
				btn_confirm.setEnabled(true);
			}
			else if(pwd.equals(repwd) && repwd.length() != 6){
				Toast.makeText(SetLocalPwdAct.this, "密码长度应为6位数字", Toast.LENGTH_SHORT).show();
			}
			else
			{
				btn_confirm.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{

		}

	}

}
