/*
 * Reads a stored numeric login identifier from a file, and shows a dialog that cannot be dismissed
 * and sends the user back to the login screen.
 */
package com.talranix.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talranix.supermarket.LoginActivity;
import com.talranix.supermarket.MainActivity;
import com.talranix.supermarket.R;

import java.io.File;
import java.io.FileInputStream;

/**
 * 登录身份校验
 */
public class Checking {

	/**
	 * 读取文件中保存的身份标识，空文件或读取失败返回 0
	 */
	public static int getString(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from file.length(); a zero-length buffer reads 0 bytes, so an
			// empty file returns 0.
			byte[] b = new byte[(int) file.length()];
			int n = fis.read(b);
			fis.close();
			// Content that is not an integer throws NumberFormatException, which is caught below
			// as 0.
			return n > 0 ? Integer.parseInt(new String(b, 0, n, "utf-8").trim()) : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 身份不符或登录失效：提示后返回登录界面（在主线程调用）
	 */
	public static void showDialog(final Activity activity) {
		// A finishing activity cannot show the dialog, so nothing happens.
		if (activity.isFinishing()) {
			return;
		}
		final Dialog dialog = new Dialog(activity, R.style.Theme_dialog);
		View view = activity.getLayoutInflater().inflate(R.layout.timeout_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText("登录已失效，请重新登录");
		// 只能重新登录
		cancel.setVisibility(ViewGroup.GONE);
		determine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Sets MainActivity.isQuit, then starts LoginActivity and finishes this activity.
				MainActivity.isQuit = true;
				activity.startActivity(new Intent(activity, LoginActivity.class));
				activity.finish();
			}
		});
		dialog.setContentView(view);
		// Not cancelable, so the button is the only way out.
		dialog.setCancelable(false);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}
}
