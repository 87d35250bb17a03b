/*
 * Settings screen with two switches for new-message sound and vibration, stored as the boolean
 * preferences "ringtone" and "vibration_list". initViews loads both values into the switches,
 * defaulting to true when unset, and only then attaches the shared listener. The listener writes
 * each change back under the key that matches the switch's id. The back button or its surrounding
 * layout closes the screen.
 */
package com.selrelio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.ui.switcher.Switch;
import com.selrelio.util.PreferenceUtils;

public class NewMsgNotice extends LockAct implements View.OnClickListener {
	private ImageButton show_left_fragment_btn;
	private ImageButton show_right_fragment_btn;
	private LinearLayout linear_left_btn;
	private TextView ivTitleName;

	private Switch an_sw_vioce, an_sw_vibrate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_newmsgnotice);

		initViews();

	}

	private void initViews() {
		show_left_fragment_btn = (ImageButton) findViewById(R.id.show_left_fragment_btn);
		linear_left_btn = (LinearLayout) findViewById(R.id.linear_left_btn);
		show_right_fragment_btn = (ImageButton) findViewById(R.id.show_right_fragment_btn);
		// Only the left back control is used; the right title button is hidden.
		show_right_fragment_btn.setVisibility(View.GONE);
		ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText("新消息通知");
		show_left_fragment_btn.setOnClickListener(this);
		linear_left_btn.setOnClickListener(this);

		an_sw_vioce = (Switch) findViewById(R.id.an_sw_vioce);
		an_sw_vibrate = (Switch) findViewById(R.id.an_sw_vibrate);

		boolean isVioce = PreferenceUtils.getPrefBoolean(this,
				"ringtone", true);
		boolean isVibrate = PreferenceUtils.getPrefBoolean(this,
				"vibration_list", true);

		// The switches are set before the listener is attached, so loading the stored state does
		// not write it back to preferences.
		an_sw_vioce.setChecked(isVioce);
		an_sw_vibrate.setChecked(isVibrate);

		an_sw_vioce.setOnCheckedChangeListener(onCheckedChangeListener);
		an_sw_vibrate.setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * Shared by both switches: the view id selects which preference key receives the new state,
	 * and any other id is ignored.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.an_sw_vioce:
				PreferenceUtils.setPrefBoolean(NewMsgNotice.this,
						"ringtone", isChecked);
				an_sw_vioce.setChecked(isChecked);
				break;
			case R.id.an_sw_vibrate:
				PreferenceUtils.setPrefBoolean(NewMsgNotice.this,
						"vibration_list", isChecked);
				an_sw_vibrate.setChecked(isChecked);
				break;

			}
		}
	};

	@Override
	public void onClick(View v) {
		// Both the back button and the layout that contains it close the screen.
		switch (v.getId()) {
		case R.id.show_left_fragment_btn:
		case R.id.linear_left_btn:
			finish();
			break;
		}
	}
}
