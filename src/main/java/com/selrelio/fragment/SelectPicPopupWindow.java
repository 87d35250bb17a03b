/*
 * Builds the menu in code as a vertical LinearLayout of three full-width buttons. The first two
 * carry fixed ids and the caller's listener; the third has no id and only dismisses the window.
 */
package com.selrelio.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.example.syim.R;

/**
 * 修改头像时从底部弹出的选择框：拍照、从相册选择、取消。
 * 前两项交给调用者的点击监听（按 takePhotoBtn / pickPhotoBtn 区分），取消只关闭。
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Context context, View.OnClickListener itemsOnClick) {
		super(context);
		LinearLayout menu = new LinearLayout(context);
		menu.setOrientation(LinearLayout.VERTICAL);
		menu.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		// The caller's listener tells these two apart by getId(), so the ids must differ; the
		// cancel button gets View.NO_ID and never reaches that listener.
		addButton(menu, R.id.takePhotoBtn, "拍照", itemsOnClick);
		addButton(menu, R.id.pickPhotoBtn, "从相册中选择", itemsOnClick);
		addButton(menu, View.NO_ID, "取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setContentView(menu);
		// Spans the screen width; the height wraps the three buttons.
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable, so the window takes touches and the back key while it is open.
		setFocusable(true);
		// 有背景才能点外面关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private void addButton(LinearLayout menu, int id, String text,
			View.OnClickListener listener) {
		Button button = new Button(menu.getContext());
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(listener);
		menu.addView(button, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
