/*
 * A full-screen popup on a translucent background that lists option strings under an optional
 * title, with a cancel button. Picking a row dismisses the popup and reports that option's text
 * and position. Tapping the outside area or cancel only dismisses. Each row's text colour comes
 * from a colours array of matching length, falling back to one shared colour, and is applied each
 * time a row is drawn.
 */
package com.galrivex.myviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.syim.R;

/**
 * 弹出选项底部框
 * 
 */
public class PopMenu extends PopupWindow implements View.OnClickListener {

	private View mMenuView;
	private View out;
	private TextView tv_title;
	private ListView lv_option;
	private Button btn_cancel;
	private View menu_v_gap;
	private String optionColor = "#282828";
	private LayoutInflater inflater;
	private String title;
	private String[] options;
	private String[] colors;
	private OnPopItemListener itemListener;

	/**
	 * options为要显示选项的内容，gap为标题与取消按钮之间分割条的高度
	 */
	public PopMenu(Context context, String title, String[] options, int gap,
			OnPopItemListener itemListener) {
		super(context);
		this.options = options;
		this.title = title;
		this.itemListener = itemListener;
		// Kept in a field because the adapter reuses it to inflate rows.
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.pop_menu, null);
		out = mMenuView.findViewById(R.id.menu_v_out);
		tv_title = (TextView) mMenuView.findViewById(R.id.menu_tv_title);
		lv_option = (ListView) mMenuView.findViewById(R.id.menu_lv_option);
		btn_cancel = (Button) mMenuView.findViewById(R.id.menu_btn_cancel);
		menu_v_gap = mMenuView.findViewById(R.id.menu_v_gap);

		out.setOnClickListener(this);

		// 设置title
		if (TextUtils.isEmpty(title)) {
			tv_title.setVisibility(View.GONE);
		} else {
			tv_title.setText(title);
		}

		lv_option.setDivider(new ColorDrawable(Color.parseColor("#D6D6DA")));
		lv_option.setDividerHeight(1);
		lv_option.setAdapter(new OptionAdapter());
		lv_option.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				// The position indexes options directly, since the adapter maps rows one to one.
				PopMenu.this.itemListener.onClick(PopMenu.this.options[position], position);
			}
		});
		btn_cancel.setOnClickListener(this);

		// 设置分割条
		setGap(gap);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// Being focusable lets the popup take key events such as back.
		this.setFocusable(true);
		this.setOutsideTouchable(true);

		// ARGB black with alpha 0x90, about 56% opaque, dims the screen behind the menu.
		PaintDrawable drawable = new PaintDrawable(0x90000000); // 弹出窗口背景半透明
		this.setBackgroundDrawable(drawable);
		this.setAnimationStyle(R.style.popmenu_anim_style);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_v_out:
		case R.id.menu_btn_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * Heights below 1 become 1 pixel. A 1-pixel gap gets the divider colour so it reads as a line,
	 * while larger gaps keep the layout's background. Example: gap 0 gives a coloured 1-pixel
	 * line; gap 20 gives a plain 20-pixel band.
	 */
	private void setGap(int gap) {
		if (gap < 1) {
			gap = 1;
		}
		ViewGroup.LayoutParams params = menu_v_gap.getLayoutParams();
		params.height = gap;
		menu_v_gap.setLayoutParams(params);
		if (gap == 1) {
			menu_v_gap.setBackgroundColor(Color.parseColor("#D6D6DA"));
		}
	}
	
	/**
	 * Sets the fallback colour, the same as setOptionColor; rows already on screen keep their
	 * colour until redrawn.
	 */
	public void setColorAll(String optionColor) {
		this.optionColor = optionColor;
	}
	
	public void setColors(String[] colors) {
		this.colors = colors;
	}

	public void setOptionColor(String color) {
		this.optionColor = color;
	}

	private class OptionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return options.length;
		}

		@Override
		public Object getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// The holder caches the TextView so reused rows skip findViewById.
				convertView = inflater.inflate(R.layout.pop_optin_text, null);
				holder = new ViewHolder();
				holder.tv = (TextView) convertView
						.findViewById(R.id.menu_tv_option);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Per-row colours apply only when the array length equals the number of options.
			// Example: three options with {"#FF0000", "", null} make row 0 red; rows 1 and 2 fall
			// back to optionColor (the empty entry directly, the null one through isEmpty).
			if (colors == null || colors.length != options.length) {
				holder.tv.setTextColor(Color.parseColor(optionColor));
			} else {
				if (TextUtils.isEmpty(colors[position])) {
					holder.tv.setTextColor(Color.parseColor(optionColor));
				} else {
					holder.tv.setTextColor(Color.parseColor(colors[position]));
				}
			}
			holder.tv.setText(options[position]);
			return convertView;
		}

		private class ViewHolder {
			TextView tv;
		}
	}

	public interface OnPopItemListener {
		void onClick(String option, int position);
	}
	
	public String getTitel() {
		return title;
	}
}
