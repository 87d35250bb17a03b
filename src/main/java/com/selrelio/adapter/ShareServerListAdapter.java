/*
 * Shows a list of IdEntity accounts, grouped into sections by their getMainServer value. Each
 * section is headed by a title whenever the value changes from the row above. Avatars are looked
 * up once in the constructor and cached by name, server and port. getView then sets each row's
 * header, icon background and name from the entity at that position. The list passed in is held by
 * reference, not copied.
 */
package com.selrelio.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.util.IdEntity;
import com.selrelio.util.ImageUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareServerListAdapter extends BaseAdapter {
	private List<IdEntity> entities;
	private LayoutInflater inflater;
	private Map<String, Drawable> pic = new HashMap<String, Drawable>();

	public ShareServerListAdapter(Context context, List<IdEntity> entities) {
		inflater = LayoutInflater.from(context);
		this.entities = entities;
		// A null list is allowed: no avatars are loaded and getCount returns 0.
		if(entities != null)
		for(IdEntity entity : entities){
			// The avatar is loaded by getNameServer and port, then stored under getNameServerPort,
			// which is the key getView reads.
			Drawable d = ImageUtil.getHeadByNamePort(entity.getNameServer(), entity.getP5222());
			if(d != null)
				pic.put(entity.getNameServerPort(),d);
		}
	}

	@Override
	public int getCount() {
		return entities == null ? 0 : entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareServerHolde holde = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.share_server_item, null);
			holde = build(convertView);
			convertView.setTag(holde);
		} else {
			holde = (ShareServerHolde) convertView.getTag();
		}

		// -1 stands for "no previous row". The first row therefore shows a header unless its
		// getMainServer value is also -1.
		int mainServer_prevIdentity = -1;
		if(position != 0){
			IdEntity prevIdentity = entities.get(position - 1);
			mainServer_prevIdentity = prevIdentity.getMainServer();
		}
		IdEntity identity = entities.get(position);
		// For example, with values 1, 1, 0, headers appear at positions 0 and 2, and position 1
		// hides its title.
		if(mainServer_prevIdentity != identity.getMainServer())
		{
			holde.title.setVisibility(View.VISIBLE);
			// A value of 0 gets the "副通讯" header; any other value gets "主通讯".
			if(identity.getMainServer() == 0){
				holde.title.setText("副通讯");
			}else{
				holde.title.setText("主通讯");
			}
		}else
		{
			holde.title.setVisibility(View.GONE);
		}
		holde.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		
		// The avatar is set as the view's background, not as its image; device_icon is the
		// fallback.
		Drawable drawable = pic.get(identity.getNameServerPort());
		if (drawable != null)
			holde.icon.setBackground(drawable);
		else
			holde.icon.setBackgroundResource(R.drawable.device_icon);

		String name = identity.getServerName();
		holde.servername.setText(name);
		// The tag text and background are chosen by whether getMainServer is 1, but the tag is
		// hidden right after.
		if (identity.getMainServer() == 1){
			holde.tag.setText("主通讯");
			holde.tag.setBackgroundResource(R.drawable.share_main_tag);
		}
		else{
			holde.tag.setText("副通讯");
			holde.tag.setBackgroundResource(R.drawable.share_sub_tag);
		}
		holde.tag.setVisibility(View.GONE);
		return convertView;
	}

	private ShareServerHolde build(View convertView) {
		ShareServerHolde holde = new ShareServerHolde();
		holde.icon = (ImageView) convertView.findViewById(R.id.icon);
		holde.servername = (TextView) convertView.findViewById(R.id.servername);
		holde.tag = (TextView) convertView.findViewById(R.id.tag);
		holde.title = (TextView) convertView.findViewById(R.id.title);
		return holde;
	}

	private class ShareServerHolde {
		TextView servername;
		TextView tag;
		ImageView icon;
		TextView title;
	}

}
