/*
 * Draws the current image as a filled circle: the drawable is rendered into a bitmap of the view's
 * exact size, that bitmap becomes a BitmapShader on the paint, and a circle of radius half the
 * shorter side is drawn at the centre with it. The bitmap is rebuilt only when the drawable or the
 * view size changes.
 */
package com.selrelio.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片铺满控件后裁成内切圆
 */
public class CircleImageView extends ImageView {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The drawable and size the current shader was built for; onDraw compares these with the
	 * current ones to decide on a rebuild.
	 */
	private Drawable mShaderDrawable;
	private int mShaderWidth;
	private int mShaderHeight;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth();
		int h = getHeight();
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		// 图片或大小变了才重新生成位图
		if (drawable != mShaderDrawable || w != mShaderWidth || h != mShaderHeight) {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			// A copy made from the constant state gets the new bounds, so the drawable the
			// ImageView holds keeps its own; without a constant state the original is drawn and
			// its bounds are changed.
			Drawable d = drawable.getConstantState() != null
					? drawable.getConstantState().newDrawable(getResources()) : drawable;
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
			mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP,
					Shader.TileMode.CLAMP));
			mShaderDrawable = drawable;
			mShaderWidth = w;
			mShaderHeight = h;
		}
		// Example: a 200x100 view gives radius 50 centred at (100, 50), so the outer 50 pixels on
		// the left and right stay undrawn.
		canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
	}
}
