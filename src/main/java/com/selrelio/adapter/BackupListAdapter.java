/*
 * Lists backup text files from FileUtil.BACKUP_ROOT plus "text/", newest first, and turns each
 * file name into id, time and server labels. reLoad scans the folder into files, which getCount,
 * getItem and getView read, so it must be called again after the folder changes. Each row's button
 * reads its file through FileUtil.readSDFile and opens ViewBackupContentAct with the text under
 * BACKUP_CONTENT.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.syim.R;
import com.selrelio.activity.ViewBackupContentAct;
import com.selrelio.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackupListAdapter extends BaseAdapter {

	private List<File> files;
	private Context mContext;
	private String rootPath;

	public BackupListAdapter(Context context) {
		mContext = context;
		rootPath = FileUtil.BACKUP_ROOT + "text" + "/";
		reLoad();
	}

	public void reLoad() {
		File root = new File(rootPath);
		files = new ArrayList<File>();
		// A missing folder is created, and the list stays empty for this load.
		if (!root.exists())
			root.mkdirs();
		else {
			File[] listFiles = root.listFiles();
			String fileName;
			for (int i = 0; listFiles != null && i < listFiles.length; i++) {
				fileName = listFiles[i].getName();
				if (fileName.endsWith(".txt")) {
					// A file is kept only if it ends in ".txt" and contains either "批量备份_" or all
					// of "帐号", "服务器" and "_"; anything else in the folder is ignored.
					if (fileName.contains("批量备份_")
							|| (fileName.contains("帐号") && fileName.contains("服务器") && fileName
									.contains("_")))
						files.add(listFiles[i]);
				}
			}
		}
		Collections.sort(files, new FileComparator());
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return files == null ? null : files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.backup_list_item, null);
			// the holder attaches itself to the view as its tag
			new ViewHolder(convertView);
		}
		holder = (ViewHolder) convertView.getTag();
		final File file = files.get(position);
		String fileName = file.getName();
		// Drops the four-character ".txt" suffix and shows commas in the name as colons.
		fileName = fileName.substring(0, fileName.length() - 4);
		fileName = fileName.replace(",", ":");
		if (fileName.contains("帐号") && fileName.contains("服务器")
				&& fileName.contains("_")) {
			// A stripped name "帐号A服务器B_t1 t2 srv" splits into "帐号A服务器B" as id and "t1 t2 srv"; the
			// text before the last space, "t1 t2", becomes time, and " srv", with its leading
			// space, becomes server.
			String[] p = fileName.split("_");
			holder.id.setText(p[0]);
			String t = p[1];
			String q = t.substring(0, t.lastIndexOf(" "));
			holder.time.setText(q);
			holder.server.setVisibility(View.VISIBLE);
			holder.server.setText(t.substring(t.lastIndexOf(" "), t.length()));
		} else if (fileName.contains("批量备份")) {
			holder.id.setText("备份");
			holder.time.setText(fileName.split("_")[1]);
			holder.server.setVisibility(View.GONE);
		}
		// The listener is set on every bind, so a recycled row opens the file at its current
		// position.
		holder.see.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = FileUtil.readSDFile(file);
				Intent intent = new Intent(mContext, ViewBackupContentAct.class);
				intent.putExtra("BACKUP_CONTENT", content);
				mContext.startActivity(intent);
			}
		});
		return convertView;
	}

	private class ViewHolder {
		TextView id;
		TextView server;
		TextView time;
		Button see;

		public ViewHolder(View view) {
			id = (TextView) view.findViewById(R.id.bli_tv_id);
			server = (TextView) view.findViewById(R.id.bli_tv_server);
			time = (TextView) view.findViewById(R.id.bli_tv_time);
			see = (Button) view.findViewById(R.id.bli_btn_see);
			view.setTag(this);
		}
	}

	public class FileComparator implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			int flag;
			// Sorts by last-modified time, descending: if f1 is newer it returns -1 and comes
			// first, and equal times return 0.
			if (f1.lastModified() == f2.lastModified()) {
				flag = 0;
			} else if (f1.lastModified() > f2.lastModified()) {
				flag = -1;
			} else {
				flag = 1;
			}
			return flag;
		}
	}
}
