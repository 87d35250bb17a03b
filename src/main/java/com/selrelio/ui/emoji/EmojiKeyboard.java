/*
 * Shows a seven-column grid of emoji images that edits a bound EditText: tapping a face inserts
 * its text key at the selection, wrapped in an ImageSpan, and the extra last cell works as
 * backspace. setup must run before any tap, because it stores the input field and the map and
 * builds the key list whose order fixes each grid position. Backspace removes a whole key when the
 * text before the caret ends with one.
 */
package com.selrelio.ui.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.example.syim.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 聊天的表情面板：点表情把它的文字（如“[呲牙]”）以图片形式插到输入框光标处，
 * 最后一格是删除键，光标前是表情就整个删掉，否则删一个字。
 */
public class EmojiKeyboard extends GridView implements AdapterView.OnItemClickListener {

	private EditText mInput;
	private Map<String, Integer> mFaceMap;
	private List<String> mFaces = new ArrayList<String>();

	public EmojiKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNumColumns(7);
		setOnItemClickListener(this);
	}

	/**
	 * @param input 表情输入到这个输入框
	 * @param faceMap 表情文字到图片的对照，即 XXApp.getFaceMap()
	 */
	public void setup(EditText input, Map<String, Integer> faceMap) {
		mInput = input;
		mFaceMap = faceMap;
		mFaces = new ArrayList<String>(faceMap.keySet());
		setAdapter(new FaceAdapter());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Editable text = mInput.getText();
		// Selection offsets can be -1 when there is no selection, so they are clamped to 0 and
		// ordered so that start <= end even for a backwards selection.
		int start = Math.max(0, Math.min(mInput.getSelectionStart(), mInput.getSelectionEnd()));
		int end = Math.max(0, Math.max(mInput.getSelectionStart(), mInput.getSelectionEnd()));
		// Only the single cell at index mFaces.size() falls past the faces, and it is the delete
		// cell.
		if (position < mFaces.size()) {
			String face = mFaces.get(position);
			Drawable d = getResources().getDrawable(mFaceMap.get(face));
			// A 40px text size gives a 52px square image.
			int size = (int) (mInput.getTextSize() * 1.3f);
			d.setBounds(0, 0, size, size);
			SpannableString ss = new SpannableString(face);
			ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), 0, face.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.replace(start, end, ss);
		} else if (start != end) {
			text.delete(start, end);
		} else if (start > 0) {
			String before = text.subSequence(0, start).toString();
			int from = start - 1;
			// The first key in list order that matches wins. For text ending in "[呲牙]", from
			// becomes start - 4. With no match, from stays start - 1.
			for (String face : mFaces) {
				if (before.endsWith(face)) {
					from = start - face.length();
					break;
				}
			}
			text.delete(from, start);
		}
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The extra cell is for the delete key.
			return mFaces.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position < mFaces.size() ? mFaces.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				// Cells are 40dp square with a padding of one eighth of that, which is 5dp on each
				// side.
				int size = (int) (40 * getResources().getDisplayMetrics().density);
				iv = new ImageView(getContext());
				iv.setLayoutParams(new AbsListView.LayoutParams(size, size));
				iv.setPadding(size / 8, size / 8, size / 8, size / 8);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			iv.setImageResource(position < mFaces.size()
					? mFaceMap.get(mFaces.get(position)) : R.drawable.emoji_delete);
			return iv;
		}
	}
}
