/*
 * Loads images from a local file path or a URL into Drawables or Bitmaps, and can downsample them,
 * stretch them to a target size or clip them to a rounded mask. loadDrawable is the asynchronous
 * entry point: it answers from a soft-reference cache when it can, and otherwise decodes on a new
 * thread through loadImageFromUrl and hands the result to an ImageCallback through a Handler. The
 * static helpers share two static fields, the Context used for dp conversion and the bitmap that
 * sizes the mask, and only the two-argument constructor sets them. Local-file decoding therefore
 * depends on an instance built that way.
 */
package com.selrelio.cash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.projectmanager.NetUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class AsyncImageLoader {	
	/**
	 * Keyed by the full string passed to loadDrawable, including any part after ';'. Soft
	 * references let the runtime reclaim drawables, so a key can remain present with a cleared
	 * value. Loader threads write to this map while the caller's thread reads it.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache;
	/**
	 * Target size for network images, default 100 by 100; only the width/height constructor
	 * changes sw and sh.
	 */
	private int sw = 100;
	private int sh = 100;
	/**
	 * Static, so every instance sees the value stored by the most recent two-argument constructor;
	 * combineImages uses it to size the canvas.
	 */
	private static Bitmap bmpback;
	private static Context mContext;
	/**
	 * Leaves mContext and bmpback untouched, so local files decoded by this instance use whatever
	 * an earlier two-argument instance stored.
	 */
	public AsyncImageLoader(int width,int height) {
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		sw = width;
		sh = height;
	}
	/**
	 * Sets the shared context and mask-size bitmap; sw and sh keep their default of 100.
	 */
	public AsyncImageLoader(Bitmap bg,Context con) {
		mContext = con;
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		bmpback = bg;
	}
	/**
	 * Returns the cached drawable at once when its bitmap has positive width and height. Otherwise
	 * it returns null and starts a thread; a non-null result is cached and posted to the callback,
	 * while a failed load never calls back. Each call for an uncached URL starts its own thread.
	 */
	public Drawable loadDrawable(final String imageUrl,final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();							
			if (drawable != null) {
				// The cast relies on cached entries being BitmapDrawables; a cleared or zero-sized
				// entry falls through to a fresh load.
				Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();		
				if(mBitmap != null && (mBitmap.getWidth() > 0) && (mBitmap.getHeight() > 0)){			
					return drawable;
				}				
			}
		}		
		// Created on the calling thread, so that thread needs a Looper, and imageLoaded runs there
		// rather than on the loader thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}			
		};
		new Thread() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl,sw,sh);
				if(drawable != null){
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}
		}.start();
		return null;
	}
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
	
	/**
	* 将c1按圆角遮罩裁剪，画布大小取两图中较大者
	* @param c1 被裁剪的图
	* @param c2 参与计算画布大小的图
	* @return 裁剪后的图
	*/
	public static Bitmap combineImages(Bitmap c1,Bitmap c2){
		Bitmap bmp; 
		// The canvas takes the larger width and the larger height of the two images; for example,
		// c1 at 300x200 and c2 at 250x400 give 300x400.
		int width = c1.getWidth()>c2.getWidth()?c1.getWidth():c2.getWidth();
		int height = c1.getHeight()>c2.getHeight()?c1.getHeight():c2.getHeight();
		bmp=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		Canvas cv=new Canvas(bmp); 
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
		cv.drawARGB(0,0, 0, 0);
		// The red colour only marks the mask; SRC_IN later keeps c1's own colours wherever the
		// mask is opaque.
		paint.setColor(Color.parseColor("#FF0000"));
		Matrix mMatrix = new Matrix();
		int cornerPx = 30;
		mMatrix.setRectToRect(new RectF(0.0f, 0.0f, 10.0f, 10.0f), new RectF(13.0f, 0.0f, 23.0f, 10.0f),
				Matrix.ScaleToFit.END);
		// Four circles of radius 30 and two rectangles make up the mask. For 300x400, the first
		// rectangle spans x 60 to 270 over the full height, and the second spans x 30 to 300
		// between y 30 and 370.
		cv.drawCircle(60+0.0f, (cornerPx)+0.0f, cornerPx + 0.0f, paint);
		cv.drawCircle((width - cornerPx) + 0.0f, (height - cornerPx)+ 0.0f, cornerPx+ 0.0f, paint);
		cv.drawCircle(60+0.0f, (height - cornerPx)+ 0.0f, cornerPx + 0.0f, paint);
		cv.drawCircle((width - cornerPx) + 0.0f, (cornerPx)+ 0.0f, cornerPx + 0.0f, paint);
		cv.drawRect(60,0.0f, width - cornerPx,height, paint);
		cv.drawRect(cornerPx,cornerPx, width,height - cornerPx, paint);
		// SRC_IN keeps c1's pixels only where the mask was drawn, so everything outside it stays
		// transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		// The source and destination rects are the same rect, so c1 is drawn at scale 1 from the
		// origin.
		cv.drawBitmap(c1, rect, rect, paint);
		return bmp;
	}
	
	/**
	 * Only the text before the first ';' is used, so "/sdcard/a.png;x" reads "/sdcard/a.png". If
	 * that names an existing file, it is decoded with downsampling; otherwise it is opened as a
	 * URL. The method returns null when decoding fails or on a malformed URL or I/O error.
	 */
	public static Drawable loadImageFromUrl(String url,final int sw,final int sh) {
		String url_feat = url.split(";")[0];
        URL m;
        InputStream i = null;
        Drawable mdr = null;
        try {
            File f = new File(url_feat);
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();  
                
                /**  
                 * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小  
                 */  
                options.inJustDecodeBounds = true;  
                // This bounds-only pass fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(url_feat, options);  
                // 这里一定要将其设置回false，因为之前我们将其设置成了true  
                // 下面代码则判断目标图是否过大(需要缩放比例)，如果过大则进行相应的缩放  
                int wid = NetUtil.dip2px(mContext, 400.0f);
                options.inSampleSize = computeSampleSize(options, -1 ,wid*wid);  
                options.inJustDecodeBounds = false;  
                Bitmap bal1 = BitmapFactory.decodeFile(url_feat, options);
                if(bal1 == null)
                {
                	Log.e("ddddddd", "文件为空！！！");
                }else{              	
                	// Only bitmaps wider or taller than 200 px after sampling are masked through
                	// combineImages, which needs bmpback to be set.
                	if(bal1.getWidth()>200 || bal1.getHeight()>200)
                	{
						bal1 = combineImages(bal1,bmpback);
						mdr = new BitmapDrawable(bal1);
                	}else{
                        mdr = new BitmapDrawable(bal1);                		
                	}
                }
            	
            } else {
            	m = new URL(url_feat);
                i = (InputStream) m.getContent();
                // indexOf > 0 means "no.jpg" appears after the first character, and such streams
                // are decoded unscaled. All other images are stretched to exactly sw by sh,
                // without keeping the aspect ratio.
                if (url_feat.indexOf("no.jpg") > 0) {
                    mdr = Drawable.createFromStream(i, "src");
                } else {
                	Bitmap bal1 = BitmapFactory.decodeStream(i);
                	if (bal1 != null) {
                		bal1 = Bitmap.createScaledBitmap(bal1, sw, sh, true);
                		mdr = new BitmapDrawable(bal1);
                	}
                }
                i.close();
            }
        } catch (MalformedURLException e) {
            Log.v("loadpic", e.toString());
        } catch (IOException e) {
            Log.v("loadpic", e.toString());
        }
        return mdr;
    }
	
	/**
	 * Rounds the initial ratio up to a power of two when it is 8 or less, and otherwise up to a
	 * multiple of 8. For example, 3 becomes 4, 9 becomes 16 and 17 becomes 24.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels){
		int initialSize = computeInitialSampleSize(options, minSideLength,maxNumOfPixels);  
		  
		int roundedSize;  
		if (initialSize <= 8) {  
		    roundedSize = 1;  
		    while (roundedSize < initialSize) {  
		        roundedSize <<= 1;  
		    }  
		} else {  
		    roundedSize = (initialSize + 7) / 8 * 8;  
		}  
		  
		return roundedSize;  
	}
	/**
	 * lowerBound is the smallest whole ratio that brings w*h within the budget. For 4000x3000 with
	 * 640000 pixels, sqrt(18.75) is about 4.33, which gives 5, and computeSampleSize turns that
	 * into 8. With minSideLength -1, as every caller here passes, the result is always lowerBound.
	 * A failed bounds pass leaves both sides at -1, which gives 1.
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,int minSideLength, int maxNumOfPixels) {  
            double w = options.outWidth;  
            double h = options.outHeight;  
            //首先根据像素求出大致的缩放比例  
            int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));  
            //再根据最小边的要求确定上限放大(缩小)比例  
            int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),  
                    Math.floor(h / minSideLength));;  
            //如果最小边有限制就用upperBound，否则用lowerBound  
            if (upperBound < lowerBound) {  
                // return the larger one when there is no overlapping zone.  
                return lowerBound;  
            }  
              
            if ((maxNumOfPixels == -1) && (minSideLength == -1)) {  
                return 1;  
            } else if (minSideLength == -1) {  
                return lowerBound;  
            } else {  
                return upperBound;  
            }  
    } 
	/**
	* 根据url下载图片，按size限制的采样率解码
	* @param path 图片地址
	* @param size 宽高上限
	* @return 解码后的图
	*/
	private Bitmap revitionImageSize(String path,int size) throws IOException {   
        URL url = new URL(path);   
        InputStream in = (InputStream) url.getContent();   
        BitmapFactory.Options options = new BitmapFactory.Options();   
        options.inJustDecodeBounds = true;   
        // The bounds pass consumes the stream, so the URL is fetched a second time for the real
        // decode.
        BitmapFactory.decodeStream(in, null, options);   
        in.close();   
        int i = 0;   
        Bitmap bitmap = null;   
        while (true) {   
               // Shifts both sides right by 0, 1, 2 and so on until both fit within size. For
               // example, 1000x600 with size 300 stops at i=2 (250x150), which gives a sample size
               // of 4.
               if ((options.outWidth >> i <= size)&& (options.outHeight >> i <= size)) {   
                     in = (InputStream) url.getContent();   
                     options.inSampleSize = (int) Math.pow(2.0D, i);   
                     options.inJustDecodeBounds = false;   
                     bitmap = BitmapFactory.decodeStream(in, null, options);   
                     break;   
               }   
               i += 1;   
        }   
        return bitmap;   
	}
	/**
	 * Differs from loadImageFromUrl only in that every decoded local file is masked, whatever its
	 * size.
	 */
	public static Drawable resizeImageFromUrl(String url,int sw,int sh) {
		String url_feat = url.split(";")[0];
        URL m;
        InputStream i = null;
        Drawable mdr = null;
        try {
            File f = new File(url_feat);
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();  
                
                /**  
                 * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小  
                 */  
                options.inJustDecodeBounds = true;  
                BitmapFactory.decodeFile(url_feat, options);  
                // 这里一定要将其设置回false，因为之前我们将其设置成了true  
                // 下面代码则判断目标图是否过大(需要缩放比例)，如果过大则进行相应的缩放  
                int wid = NetUtil.dip2px(mContext, 400.0f);
                options.inSampleSize = computeSampleSize(options, -1 ,wid*wid);  
                options.inJustDecodeBounds = false;  
                Bitmap bal1 = BitmapFactory.decodeFile(url_feat, options);
				if (bal1 != null) {
				bal1 = combineImages(bal1,bmpback);
            	mdr = new BitmapDrawable(bal1);
				}
            } else {
            	m = new URL(url_feat);
                i = (InputStream) m.getContent();
                if (url_feat.indexOf("no.jpg") > 0) {
                    mdr = Drawable.createFromStream(i, "src");
                } else {
                	Bitmap bal1 = BitmapFactory.decodeStream(i);
                	if (bal1 != null) {
                		bal1 = Bitmap.createScaledBitmap(bal1, sw, sh, true);
                		mdr = new BitmapDrawable(bal1);
                	}
                }
                i.close();
            }
        } catch (MalformedURLException e) {
            Log.v("loadpic", e.toString());
        } catch (IOException e) {
            Log.v("loadpic", e.toString());
        }
        return mdr;
    }
	/**
	 * Returns Bitmaps without the mask: local files are only downsampled, and network images are
	 * stretched to sw by sh. It returns null on failure.
	 */
	public static Bitmap getDisplayBitmapFromUrl(String url,int sw,int sh) {
		String url_feat = url.split(";")[0];
        URL m;
        InputStream i = null;
        try {
            File f = new File(url_feat);
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();  
                
                /**  
                 * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小  
                 */  
                options.inJustDecodeBounds = true;  
                BitmapFactory.decodeFile(url_feat, options);  
                // 这里一定要将其设置回false，因为之前我们将其设置成了true  
                // 下面代码则判断目标图是否过大(需要缩放比例)，如果过大则进行相应的缩放  
                int wid = NetUtil.dip2px(mContext, 400.0f);
                options.inSampleSize = computeSampleSize(options, -1 ,wid*wid);  
                options.inJustDecodeBounds = false;  
                Bitmap bal1 = BitmapFactory.decodeFile(url_feat, options);
                return bal1;
            	
            } else {
            	m = new URL(url_feat);
                i = (InputStream) m.getContent();
            	Bitmap bal1 = BitmapFactory.decodeStream(i);
            	if (bal1 != null) bal1 = Bitmap.createScaledBitmap(bal1, sw, sh, true);
                i.close();
                return bal1;
            }
        } catch (MalformedURLException e) {
            Log.v("loadpic", e.toString());
            return null;
        } catch (IOException e) {
            Log.v("loadpic", e.toString());
            return null;
        }
    }
	/**
	 * Behaves the same as getDisplayBitmapFromUrl.
	 */
	public static Bitmap resizeImageToBitmapFromUrl(String url,int sw,int sh) {
		String url_feat = url.split(";")[0];
        URL m;
        InputStream i = null;
        try {
            File f = new File(url_feat);
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();  
                
                /**  
                 * 第一次解析将inJustDecodeBounds设置为true，来获取图片大小  
                 */  
                options.inJustDecodeBounds = true;  
                BitmapFactory.decodeFile(url_feat, options);  
                // 这里一定要将其设置回false，因为之前我们将其设置成了true  
                // 下面代码则判断目标图是否过大(需要缩放比例)，如果过大则进行相应的缩放  
                int wid = NetUtil.dip2px(mContext, 400.0f);
                options.inSampleSize = computeSampleSize(options, -1 ,wid*wid);  
                options.inJustDecodeBounds = false;  
                Bitmap bal1 = BitmapFactory.decodeFile(url_feat, options);
                return bal1;
            	
            } else {
            	m = new URL(url_feat);
                i = (InputStream) m.getContent();
            	Bitmap bal1 = BitmapFactory.decodeStream(i);
            	if (bal1 != null) bal1 = Bitmap.createScaledBitmap(bal1, sw, sh, true);
                i.close();
                return bal1;
            }
        } catch (MalformedURLException e) {
            Log.v("loadpic", e.toString());
            return null;
        } catch (IOException e) {
            Log.v("loadpic", e.toString());
            return null;
        }
    }
	
}
