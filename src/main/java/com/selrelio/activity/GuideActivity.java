/*
 * Shows a series of guide pages, one per button tap, taken from two parallel string-array
 * resources. On the last page the agreement link appears and the button opens
 * ChooseServiceActicity, passing on the extras this screen was opened with, and then closes the
 * guide.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.syim.R;

/**
 * 引导页：首次启动和重置后显示，翻完进入 ChooseServiceActicity（带上打开时的 extras，如 "default"）。
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	/**
	 * These arrays run in parallel: page i shows titles[i] and texts[i], so texts needs at least
	 * as many entries as titles.
	 */
	private String[] titles, texts;
	/**
	 * Zero-based index of the page on screen; it starts at the field default 0.
	 */
	private int page;
	private TextView ag_tv_title, ag_tv_content, ag_tv_page, ag_tv_agreement;
	private Button ag_btn_next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		titles = getResources().getStringArray(R.array.guide_titles);
		texts = getResources().getStringArray(R.array.guide_texts);
		ag_tv_title = (TextView) findViewById(R.id.ag_tv_title);
		ag_tv_content = (TextView) findViewById(R.id.ag_tv_content);
		ag_tv_page = (TextView) findViewById(R.id.ag_tv_page);
		ag_tv_agreement = (TextView) findViewById(R.id.ag_tv_agreement);
		ag_btn_next = (Button) findViewById(R.id.ag_btn_next);
		ag_tv_agreement.setOnClickListener(this);
		ag_btn_next.setOnClickListener(this);
		showPage();
	}

	private void showPage() {
		// With three titles, last is true only at page 2, and the counter then reads "3/3".
		boolean last = page == titles.length - 1;
		ag_tv_title.setText(titles[page]);
		ag_tv_content.setText(texts[page]);
		ag_tv_page.setText((page + 1) + "/" + titles.length);
		ag_tv_agreement.setVisibility(last ? View.VISIBLE : View.GONE);
		ag_btn_next.setText(last ? "开始使用" : "下一页");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ag_tv_agreement) {
			startActivity(new Intent(this, UserAgreementActivity.class));
		} else if (page < titles.length - 1) {
			page++;
			showPage();
		} else {
			Intent intent = new Intent(this, ChooseServiceActicity.class);
			if (getIntent().getExtras() != null) {
				// Copying the extras passes keys such as "default" on to the next screen
				// unchanged.
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			// Finishing removes the guide from the back stack, so Back from the next screen does
			// not return here.
			finish();
		}
	}
}
