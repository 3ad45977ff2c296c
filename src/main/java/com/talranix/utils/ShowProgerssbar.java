/*
 * Shows and hides one non-cancelable loading dialog from any thread. showDialog and cancel hand
 * their work to runOnMain, which runs it at once on the main thread or posts it to a main-looper
 * Handler.
 */
package com.talranix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talranix.supermarket.R;

/**
 * 加载中进度框（可在子线程调用，界面操作都放到主线程）
 */
public class ShowProgerssbar {
	private Context context;
	private Dialog dialog;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ShowProgerssbar(Context context) {
		this.context = context;
	}

	public void showDialog() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// A finishing activity cannot take a new window, so nothing is shown.
				if (context instanceof Activity && ((Activity) context).isFinishing()) {
					return;
				}
				// The dialog is built once and reused, so repeated calls neither stack dialogs nor
				// show one twice.
				if (dialog == null) {
					dialog = new Dialog(context, R.style.Theme_dialog);
					dialog.setContentView(R.layout.dialog_progerssbar);
					dialog.setCancelable(false);
				}
				if (!dialog.isShowing()) {
					dialog.show();
				}
			}
		});
	}

	public void cancel() {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
	}

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			handler.post(r);
		}
	}
}
