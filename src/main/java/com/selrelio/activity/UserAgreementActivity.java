/*
 * Shows the user agreement layout, with the title's back view closing the screen.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.example.syim.R;

/**
 * 用户协议
 */
public class UserAgreementActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);
		// Only finishes this activity; it sets no result for the caller.
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
