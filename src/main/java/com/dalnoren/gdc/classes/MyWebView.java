/*
 * WebView that pauses itself when it loses focus or its window becomes GONE, and resumes when it
 * regains focus or becomes VISIBLE. Pausing calls WebView's onPause through reflection and then
 * pauseTimers. Resuming does the same with onResume and resumeTimers. A reflection failure is
 * reported to Crittercism, and the timer call still runs. The isPaused flag keeps the last
 * transition, and the view destroys itself on detach only while that flag is set.
 */
package com.dalnoren.gdc.classes;

import java.lang.reflect.Method;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.crittercism.app.Crittercism;

public class MyWebView extends WebView {
	/**
	 * Written by whichever focus or visibility callback ran last, and read only by
	 * onDetachedFromWindow.
	 */
	private boolean isPaused = false;
	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context) {
		super(context);
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			try {
				Method method = WebView.class.getMethod("onPause");
				method.invoke(this);
			} catch (Exception e) {
				Crittercism.logHandledException(e);
			}
			this.pauseTimers();
			isPaused = true;
		} else {
			try {
				Method method = WebView.class.getMethod("onResume");
				method.invoke(this);
			} catch (Exception e) {
				Crittercism.logHandledException(e);
			}
			this.resumeTimers();
			isPaused = false;
		}
	}	

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility==GONE) {
			try {
				Method method = WebView.class.getMethod("onPause");
				method.invoke(this);
			} catch (Exception e) {
				Crittercism.logHandledException(e);
			}
			this.pauseTimers();
			isPaused = true;
		} else if (visibility==VISIBLE) {
			try {
				Method method = WebView.class.getMethod("onResume");
				method.invoke(this);
			} catch (Exception e) {
				Crittercism.logHandledException(e);
			}
			this.resumeTimers();
			isPaused = false;
		}
	}

	@Override
    public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (isPaused) {
			try {
				this.destroy();
			} catch (Exception e) {
				Crittercism.logHandledException(e);
			}
		}		
	}
	
}
