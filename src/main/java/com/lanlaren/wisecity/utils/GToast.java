package com.lanlaren.wisecity.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanlaren.wisecity.WCApplication;

/**
 * Shows toasts from any thread (they are posted to the main thread). A new toast replaces the
 * one still showing.
 */
public class GToast {

	private static GToast instance;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private Toast current;

	private GToast() {
	}

	public static synchronized GToast getInstance() {
		if (instance == null) {
			instance = new GToast();
		}
		return instance;
	}

	/**
	 * Shows an error message (long duration, so it can be read).
	 */
	public void showToastError(final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (WCApplication.getApplication() == null) {
					return;
				}
				if (current != null) {
					current.cancel();
				}
				current = Toast.makeText(WCApplication.getApplication(), StringUtils.noNull(text), Toast.LENGTH_LONG);
				current.show();
			}
		});
	}
}
