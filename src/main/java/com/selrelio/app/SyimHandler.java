/*
 * Logs each uncaught exception with the thread name and stack trace. It then passes the exception
 * on to the handler that was the default when this singleton was built.
 */
package com.selrelio.app;

import android.content.Context;

import com.selrelio.util.T;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常的处理：把异常写进调试日志，再交给系统原来的处理器。
 */
public class SyimHandler implements Thread.UncaughtExceptionHandler {

	private static SyimHandler instance;

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private SyimHandler(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Only the first call's context is kept; later calls return the same instance whatever they
	 * pass.
	 */
	public static synchronized SyimHandler getInstance(Context context) {
		if (instance == null)
			instance = new SyimHandler(context);
		return instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		T.writeErrorLog_del(mContext.getPackageName() + " crash in " + thread.getName() + "\n" + sw);
		// The identity check stops a loop if this object was already the default when it was
		// constructed.
		if (mDefaultHandler != null && mDefaultHandler != this)
			mDefaultHandler.uncaughtException(thread, ex);
	}
}
