/*
 * Polls the user's address list until the address whose sid equals UserInfo.addrsid appears with
 * Ifvalid "2" or "1", then posts one notification with ID 30 saying the address is confirmed or
 * invalid. onCreate sets all three static flags true and starts the thread. getAddress sets bool
 * false when it returns 1 or 2, and run returns right after notifying, so each onCreate yields at
 * most one notification and one sound. While getAddress returns 0, the inner loop re-queries every
 * 3 s.
 */
package com.talranix.supermarket;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;

import com.talranix.entity.GetAddress;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class ServiceUser extends Service {
	/**
	 * Outer-loop flag; getAddress clears it once a matching address is found.
	 */
	public static boolean bool;
	/**
	 * Inner-loop flag, set true in onCreate and not cleared anywhere in this class.
	 */
	public static boolean querying;

	/**
	 * Guards the sound. It is cleared only after ring succeeds, and because run returns in every
	 * result branch, the sound plays at most once per onCreate.
	 */
	public static boolean ringBool;
	private Context context;
	private ArrayList<UserAddressInfo> userAddInfo;

	public ServiceUser() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;
		// Resetting the static flags here lets a newly created service poll again even though an
		// earlier run left bool false.
		ServiceUser.bool = true;
		ServiceUser.querying = true;
		ServiceUser.ringBool = true;

		new Thread() {
			@Override
			public void run() {
				super.run();

				while (ServiceUser.bool) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					// The inner loop polls every 3 s. The outer 1 s sleep runs again only once
					// querying is false, and with querying false and bool true the outer loop just
					// idles.
					while (ServiceUser.querying) {
						int result = getAddress();

						// 1 means the default address has Ifvalid "1", 2 means it has Ifvalid "2",
						// and 0 means no match, no data or a parse failure, which keeps the inner
						// loop polling.
						if (result == 1) {
							CreateInform("亲，您的默认地址无效，请重新添加有效地址", 30);

							// Every path through this block returns, ending the thread whether or
							// not the sound plays.
							if (ringBool) {
								try {
									ring();
									ringBool = false;
									return;
								} catch (IOException e) {
									return;
								} catch (Exception e) {
									return;
								}
							}
							return;
						}else if(result == 2){
							CreateInform("亲，您的默认地址已经确认，赶快进入购物吧", 30);

							if (ringBool) {
								try {
									ring();
									ringBool = false;
									return;
								} catch (IOException e) {
									return;
								} catch (Exception e) {
									return;
								}
							}
							return;
						}

						// Reached only when the result is 0; waits before the next query.
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
						}

					}

				}

			}
		}.start();// 立即启动新线程

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The static flags are left as they are, so a poll still in progress is not stopped here.
		super.onDestroy();
	}

	/**
	 * 创建状态栏通知
	 * 
	 * @param message
	 *            通知内容
	 * @param id
	 *            通知ID
	 */
	public void CreateInform(String message, int id) {
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.logo).setTicker("懒人宝").setWhen(System.currentTimeMillis());

		Intent intent = new Intent(Intent.ACTION_MAIN); // 加载主Activity
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// 在这里填写单击Notification时转向的Activity
		intent.setClass(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		builder.setAutoCancel(true);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = builder.setContentTitle(message).setContentText("点击查看详细内容").setContentIntent(pendingIntent).build();
		nManager.notify(id, notification);
	}

	// 铃声
	private MediaPlayer ring() throws Exception, IOException {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The player releases itself when playback completes, or at once when the notification
		// volume is 0, so no reference needs to be kept.
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDataSource(ServiceUser.this, alert);
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} else {
			mMediaPlayer.release();
		}
		return mMediaPlayer;
	}

	// 查询地址
	private int getAddress() {
		// The whole list is scanned for Ifvalid "2" before any check for "1", so a confirmed match
		// wins regardless of order. With addrsid A and entries [A/"1", A/"2"], the result is 2. A
		// null or empty response and an XmlPullParserException all give 0.
		try {
			if (userAddInfo == null) {
				userAddInfo = new ArrayList<UserAddressInfo>();
			} else {
				userAddInfo.clear();
			}
			// UserInfo.rid is appended directly to the AppType value. The returned list replaces
			// the one just cleared and may be null, which is checked next.
			userAddInfo = GetAddress.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID" + UserInfo.rid);
			if (userAddInfo == null) {
				return 0;
			} else if (userAddInfo.size() == 0) {
				return 0;
			} else {
				for (int i = 0; i < userAddInfo.size(); i++) {
					if (userAddInfo.get(i).getIfvalid().equals("2")) {
						if (userAddInfo.get(i).getSid().equals(UserInfo.addrsid)) {
							// Clearing bool before returning stops the outer loop; together with
							// the return in run, this ends polling.
							bool = false;
							return 2;
						}
					}
				}
				for (int i = 0; i < userAddInfo.size(); i++) {
					if (userAddInfo.get(i).getIfvalid().equals("1")) {
						if (userAddInfo.get(i).getSid().equals(UserInfo.addrsid)) {
							bool = false;
							return 1;
						}
					}
				}

			}
		} catch (XmlPullParserException e) {
		}
		return 0;
	}

}
