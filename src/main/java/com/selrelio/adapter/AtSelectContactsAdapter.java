/*
 * Shows a list of JIDs, each with an avatar, its part before "@", and a marker on the row equal to
 * self_jid. Avatars are looked up once in the constructor through ImageUtil.getHeadByNamePort with
 * the given port and cached by JID. Rows without a cached avatar use the tx3 drawable.
 */
package com.selrelio.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AtSelectContactsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> user_array;
	private String self_jid;
	private Map<String, Drawable> pic = new HashMap<String, Drawable>();
	private int port;

	public AtSelectContactsAdapter(Context context,
			ArrayList<String> user_array, String self_jid, int port) {
		// The context is cast to Activity to get its inflater, so only an Activity may be passed.
		this.inflater = ((Activity) context).getLayoutInflater();
		this.user_array = user_array;
		this.self_jid = self_jid;
		this.port = port;
		initData();
	}

	private void initData() {
		// A null list leaves the cache empty, and getCount then returns 0 and isEmpty returns
		// true.
		if (user_array == null)
			return;
		Drawable temp;
		for (String s : user_array) {
			temp = ImageUtil.getHeadByNamePort(s, port);
			// Only found avatars are stored, so a missing key in pic means getView shows the
			// default image.
			if (temp != null)
				pic.put(s, temp);
		}
	}

	@Override
	public int getCount() {
		return user_array == null ? 0 : user_array.size();
	}

	@Override
	public Object getItem(int position) {
		return user_array.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AtHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.aas_at_items, null);
			holder = buildHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AtHolder) convertView.getTag();
		}
		String jid = user_array.get(position);

		Drawable d = pic.get(jid);
		if (d != null) {
			holder.icon.setImageDrawable(d);
		} else {
			holder.icon.setImageResource(R.drawable.tx3);
		}
		// Only the text before the first "@" is shown; for example, "alice@host" shows "alice".
		holder.name.setText(jid.split("@")[0]);
		// The marker needs an exact match of the whole JID string, case included.
		if (jid.equals(self_jid)) {
			holder.self.setVisibility(View.VISIBLE);
		} else {
			holder.self.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return user_array == null || user_array.size() == 0;
	}

	private class AtHolder {
		ImageView icon;
		TextView name;
		TextView self;
	}

	private AtHolder buildHolder(View v) {
		AtHolder holder = new AtHolder();
		holder.icon = (ImageView) v.findViewById(R.id.icon);
		holder.name = (TextView) v.findViewById(R.id.tv_name);
		holder.self = (TextView) v.findViewById(R.id.tv_self);
		return holder;
	}

}
