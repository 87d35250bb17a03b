/*
 * Lists saved servers through a ServerAdapter with an empty view. Tapping any row calls
 * MainActivity's showServerInfo without the row's position or id. While resumed, an observer on
 * the server provider requeries after each change, and onResume requeries once so edits made while
 * paused show up.
 */
package com.selrelio.fragment;

import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.syim.R;
import com.selrelio.activity.MainActivity;
import com.selrelio.adapter.ServerAdapter;
import com.selrelio.db.ServerProvider;

/**
 * 保存的服务器：列出服务器名称和地址，可删除当前服务器以外的服务器；点服务器看它的项目
 */
public class ServerFragment extends Fragment {

	private ServerAdapter mServerAdapter;
	private Handler mainHandler = new Handler();
	private ContentObserver mServerObserver = new ServerObserver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.server_fragment, container, false);
		ListView listView = (ListView) view.findViewById(R.id.server_listview);
		listView.setEmptyView(view.findViewById(R.id.server_empty));
		mServerAdapter = new ServerAdapter(getActivity());
		listView.setAdapter(mServerAdapter);
		// a server's info is its projects, shown in the main window
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The cast requires the host to be MainActivity; any other host throws
			// ClassCastException on the first tap.
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((MainActivity) getActivity()).showServerInfo();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getContentResolver().registerContentObserver(
				ServerProvider.CONTENT_URI, true, mServerObserver);
		mServerAdapter.requery();
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver().unregisterContentObserver(mServerObserver);
	}

	private class ServerObserver extends ContentObserver {
		public ServerObserver() {
			// mainHandler is declared above the observer field, so it is set before this runs, and
			// onChange is delivered on the main thread.
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mServerAdapter.requery();
		}
	}
}
