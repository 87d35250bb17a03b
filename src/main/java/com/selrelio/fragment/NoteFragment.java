/*
 * Shows projects in a NoteAdapter list with an empty view and a create button that opens
 * CreateRoomActivity with CREATE_NOTE set. While resumed, one observer watches both the note and
 * note-sub providers and requeries the adapter on any change. onResume also requeries, so changes
 * made while paused appear. The adapter's cursor is closed when the view is destroyed.
 */
package com.selrelio.fragment;

import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.syim.R;
import com.selrelio.activity.CreateRoomActivity;
import com.selrelio.adapter.NoteAdapter;
import com.selrelio.db.NoteProvider;
import com.selrelio.db.NotesubProvider;

import java.util.HashMap;

/**
 * 项目：每个项目显示剩余天数和我创建的、分给我的任务，点项目进入它的时间线；可新建项目
 */
public class NoteFragment extends Fragment {

	private ListView mListView;
	private NoteAdapter mNoteAdapter;
	private Handler mainHandler = new Handler();
	private ContentObserver mNoteObserver = new NoteObserver();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_fragment, container, false);
		mListView = (ListView) view.findViewById(R.id.note_listview);
		mListView.setEmptyView(view.findViewById(R.id.note_empty));
		mNoteAdapter = new NoteAdapter(getActivity());
		// An empty face map, so no pictures are supplied from here.
		mNoteAdapter.SetupImageList(new HashMap<String, Drawable>());
		mListView.setAdapter(mNoteAdapter);
		// a new project: a new room with a schedule
		view.findViewById(R.id.note_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The CREATE_NOTE extra is the String "TRUE", not a boolean.
				startActivity(new Intent(getActivity(), CreateRoomActivity.class).setData(Uri.parse(""))
						.putExtra("CREATE_NOTE", "TRUE"));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// 任务的状态也显示在项目行里
		getActivity().getContentResolver().registerContentObserver(
				NoteProvider.CONTENT_URI, true, mNoteObserver);
		getActivity().getContentResolver().registerContentObserver(
				NotesubProvider.CONTENT_URI, true, mNoteObserver);
		mNoteAdapter.requery();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A single unregister call removes this observer from both URIs it was registered on.
		getActivity().getContentResolver().unregisterContentObserver(mNoteObserver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closed with the view rather than in onPause, because the list still shows the rows while
		// paused; a new view builds a new adapter.
		mNoteAdapter.closeCursor();
	}

	private class NoteObserver extends ContentObserver {
		public NoteObserver() {
			super(mainHandler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mNoteAdapter.requery();
		}
	}
}
