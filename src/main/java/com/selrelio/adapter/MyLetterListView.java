/*
 * Draws a vertical strip of 28 index symbols, each in an equal slice of the view height, and maps
 * touches to a slice. The chosen slice is highlighted and reported to the listener only when it
 * changes during a press. Lifting or cancelling clears the choice and the dimmed background.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 通讯录右侧的字母索引条：☆、A-Z、#。手指按住或滑过某个字母时回调它，按下时条变暗
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "☆", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mChoose = -1;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A 560 px view gives 20 px slices; the text is then min(16 px, 14 scaled pixels), so it
		// never exceeds 80% of a slice.
		float slot = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(slot * 0.8f,
				14 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
			mPaint.setFakeBoldText(i == mChoose);
			// The baseline sits half a text size below the slice centre; for example, slice 1 of
			// 20 px with 16 px text draws at 20 + 18 = 38.
			canvas.drawText(LETTERS[i], getWidth() / 2f, slot * i + (slot
					+ mPaint.getTextSize()) / 2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a 560 px height, y = 100 gives 100 / 560 * 28 = 5 ("E"); a touch at or past the
		// bottom clamps to 27 ("#"), and one above the top clamps to 0.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(index, LETTERS.length - 1));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setBackgroundColor(0x40000000);
			// fall through
		case MotionEvent.ACTION_MOVE:
			if (index != mChoose) {
				mChoose = index;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			mChoose = -1;
			invalidate();
			break;
		}
		// Returning true keeps the view receiving the rest of the gesture after ACTION_DOWN.
		return true;
	}
}
