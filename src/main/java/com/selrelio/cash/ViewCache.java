/*
 * Holds the child views of one list row and finds them lazily. On its first call, each getter
 * looks its view up in the wrapped base view by id and stores it in a public field, so later calls
 * skip the lookup. Setters or direct field writes replace a stored view, and itemType holds a row
 * kind chosen by the caller.
 */
package com.selrelio.cash;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;

public class ViewCache {
	/**
	 * Every lazy getter dereferences this field, so a getter whose field is still null only works
	 * on instances built with the View constructor.
	 */
	private View baseView;
	public ImageView imageView;
	public int itemType = 0;
	public int getItemType() {
		return itemType;
	}
	public void setItemType(int itemType) {
		this.itemType = itemType;
	}
	public CheckBox isSelectCB;
	public TextView textViewName,textViewUrl;
	public TextView textViewMsg,textViewLastTime;
	public ImageView msgView;
	public TextView itemTypeTV;
	public CheckBox getIsSelectCB() {
		if(isSelectCB ==null)
			isSelectCB = (CheckBox) baseView.findViewById(R.id.checkBox1);
		return isSelectCB;
	}
	public void setIsSelectCB(CheckBox isSelectCB) {
		this.isSelectCB = isSelectCB;
	}
	public TextView getTextViewMsg() {
		if(textViewMsg == null)
			textViewMsg = (TextView) baseView.findViewById(R.id.tv_epg1);
		return textViewMsg;
	}
	public void setTextViewMsg(TextView textViewMsg) {
		this.textViewMsg = textViewMsg;
	}
	public TextView getTextViewLastTime() {
		if(textViewLastTime == null)
			textViewLastTime = (TextView) baseView.findViewById(R.id.tv_epg2);
		return textViewLastTime;
	}
	public void setTextViewLastTime(TextView textViewLastTime) {
		this.textViewLastTime = textViewLastTime;
	}
	public ImageView getMsgView() {
		if(msgView == null)
			msgView = (ImageView) baseView.findViewById(R.id.msg_ico);
		return msgView;
	}
	public void setMsgView(ImageView msgView) {
		this.msgView = msgView;
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public TextView getTextViewName() {
		if(textViewName == null)
			textViewName = (TextView) baseView.findViewById(R.id.tv_title);
		return textViewName;
	}
	public TextView getTextViewUrl() {
		if(textViewUrl == null)
			textViewUrl = (TextView) baseView.findViewById(R.id.tv_name);
		return textViewUrl;
	}
	public ImageView getImageView() {
		if(imageView == null)
			imageView = (ImageView) baseView.findViewById(R.id.tv_ico12);
		return imageView;
	}

	public ViewCache(){
		if(imageView != null)
			imageView.setOnClickListener(openVideoClickListener);
	}
	public void setItemTypeTV(TextView itemTypeTV) {
		this.itemTypeTV = itemTypeTV;
	}
	/**
	 * Stores none of its arguments, and baseView stays null, so getters on this instance need
	 * their fields set beforehand.
	 */
	public ViewCache(String pic_url, String tv_name,String tv_url){

	}
	public ViewCache(View baseView){
		this.baseView = baseView;
	}
	/**
	 * Looks up the same id as getTextViewLastTime, so both fields refer to the same view unless
	 * one of them is set separately.
	 */
	public TextView getItemTypeTV() {
		if(itemTypeTV == null)
			itemTypeTV = (TextView) baseView.findViewById(R.id.tv_epg2);
		return itemTypeTV;
	} 
	View.OnClickListener openVideoClickListener = null;
}
