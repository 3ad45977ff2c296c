/*
 * Checks for an update by fetching an XML file at versionUrl, reading its version, name and url
 * tags, and comparing the version with the installed versionCode. checkUpdate blocks on the
 * network on the calling thread, then posts to the main thread, which shows a dialog or, for a
 * manual check, a toast. Accepting the dialog downloads the package into the app's files on a
 * worker thread while a progress dialog shows, then hands it to the package installer.
 */
package com.talranix.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talranix.supermarket.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：读取服务器 Version.xml，有新版本时提示下载并安装
 */
public class UpdateManager {
	/** true：用户手动检查（已是最新版本时提示）；false：启动时自动检查 */
	public static boolean isFirst = false;
	/** 当前安装的版本号 */
	public static int versionCode = 0;

	/**
	 * Used for dialogs, toasts and starting the installer.
	 */
	private Context context;
	private String versionUrl;
	/**
	 * apkName and apkUrl are filled in by readVersion and read later by download.
	 */
	private String apkName;
	private String apkUrl;
	/**
	 * All UI work from the worker threads is posted through this main-looper handler.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public UpdateManager(Context context, String versionUrl) {
		this.context = context;
		this.versionUrl = versionUrl;
		try {
			// If the lookup fails, versionCode keeps its previous value, which starts at 0.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
	}

	/**
	 * 检查更新：调用者已在子线程，这里直接联网，结果交给主线程提示
	 */
	public void checkUpdate() {
		// Read before the network call, so a change to isFirst during the request does not affect
		// this check.
		final boolean asked = isFirst;
		final int server = readVersion();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A failed read gives -1, which is never greater than an installed version of 0 or
				// more, so a failure only shows a toast, and only on a manual check.
				if (server > versionCode) {
					showNoticeDialog();
				} else if (asked) {
					toast(server < 0 ? "请求超时..." : "已经是最新版本");
				}
			}
		});
	}

	/** 服务器版本号，失败返回 -1 */
	private int readVersion() {
		int version = -1;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(versionUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Any status but 200 counts as failure.
			if (conn.getResponseCode() != 200) {
				return -1;
			}
			InputStream in = conn.getInputStream();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			int type = parser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG) {
					if ("version".equals(parser.getName())) {
						// A non-numeric version throws, and the whole read returns -1.
						version = Integer.parseInt(parser.nextText().trim());
					} else if ("name".equals(parser.getName())) {
						apkName = parser.nextText().trim();
					} else if ("url".equals(parser.getName())) {
						apkUrl = parser.nextText().trim();
					}
				}
				type = parser.next();
			}
			in.close();
		} catch (Exception e) {
			return -1;
		}
		// A file without a url tag counts as failure, so the dialog never leads to a download with
		// no address.
		return apkUrl == null ? -1 : version;
	}

	private void showNoticeDialog() {
		// Skipped when the activity is finishing, since the check can return after the user has
		// left.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context).setTitle("软件更新").setMessage("发现新版本，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						download();
					}
				}).setNegativeButton("以后再说", null).show();
	}

	private void download() {
		final Dialog dialog = new Dialog(context, R.style.Theme_dialog);
		dialog.setContentView(R.layout.update_prgress);
		dialog.setCancelable(false);
		final ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.update_progress);
		dialog.show();
		// Saved in the app's private files directory, named from the name tag, or update when that
		// tag is missing.
		final File apk = new File(context.getFilesDir(), (apkName == null ? "update" : apkName) + ".apk");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					// -1 when the server sends no length; progress is then not reported.
					int length = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(apk);
					byte[] buf = new byte[4096];
					int count = 0, n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
						count += n;
						if (length > 0) {
							// long arithmetic avoids int overflow: 3,000,000 bytes of 6,000,000
							// gives 300,000,000 / 6,000,000 = 50.
							final int p = (int) (count * 100L / length);
							handler.post(new Runnable() {
								public void run() {
									bar.setProgress(p);
								}
							});
						}
					}
					out.close();
					in.close();
					ok = true;
				} catch (Exception e) {
				}
				// Copied to a final local so the posted runnable can read it.
				final boolean done = ok;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (done) {
							install(apk);
						} else {
							toast("下载失败，请重试");
						}
					}
				});
			}
		}).start();
	}

	private void install(File apk) {
		// Made world-readable so the installer, a separate app, can open a file in private
		// storage.
		apk.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Needed to start an activity from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
