/*
 * Polls one order list on a background thread and, on any pass where it is non-empty, posts
 * notification ID 40 and plays the default notification sound. Unlike the other polling services,
 * it checks no settings flags or sortNum, so any returned item alerts. getOrderInfoList rebuilds
 * myorderData through parseOrderXML. ring keeps its player in a field, which is released before
 * the next ring and in onDestroy. The loop runs while the static bool is true, sleeping 1 s before
 * and 3 s after each fetch.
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
import android.util.Xml;

import com.talranix.entity.OrderInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.utils.GetApiData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServiceSH extends Service {
	/**
	 * Loop flag checked before each pass. This class never sets it, so it must be true before
	 * onCreate runs.
	 */
	public static boolean bool;
	private Context context;

	private ArrayList<OrderInfo> myorderData;
	// 上一次提示音的播放器，下一次提示或服务销毁时释放
	private MediaPlayer mMediaPlayer;

	/**
	 * The list exists from construction, so run's size check never meets a null list on the first
	 * pass.
	 */
	public ServiceSH() {
		myorderData = new ArrayList<OrderInfo>();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		new Thread() {
			@Override
			public void run() {
				super.run();

				while (bool) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					getOrderInfoList();

					// 当订单集合不为空时
					if (myorderData != null && myorderData.size() != 0) {
						// The notification is posted even when the notification volume is 0; only
						// the sound depends on volume.
						CreateInform("有新订单", 40);
						try {
							// Sound failures are swallowed, so the notification already posted
							// stays and polling continues.
							ring();
						} catch (IOException e) {
						} catch (Exception e) {
						}
					}

					try {
						Thread.sleep(3000);// 暂停3秒，降低while循环的频率
					} catch (InterruptedException e) {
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Defers to the default Service behaviour; the polling itself is started only in onCreate.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the last player that ring created, which would otherwise outlive the service.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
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
		// Reusing ID 40 replaces the previous order notification on every pass instead of adding a
		// new one.
		nManager.notify(id, notification);
	}

	// 铃声
	private MediaPlayer ring() throws Exception, IOException {
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Releasing the previous player first keeps at most one player alive per service. When the
		// volume is 0, the new player stays unprepared in the field until the next ring or
		// onDestroy.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDataSource(this, alert);
		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mMediaPlayer.setLooping(false);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		}
		// Callers ignore the return value; the field is what keeps the reference.
		return mMediaPlayer;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 网络请求
	 */
	private void getOrderInfoList() {
		// The list is cleared first, so a null stream or a parse failure leaves it empty and that
		// pass does not alert.
		try {
			if (myorderData == null) {
				myorderData = new ArrayList<OrderInfo>();
			} else {
				myorderData.clear();
			}

			// StoreInfo.uid is spliced into the middle of the AppType value, between the two fixed
			// parts.
			InputStream inputStream = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=1&AppType=recharge_bySDID" + StoreInfo.uid + "_byNew_byStatu10");
			if (inputStream != null) {
				myorderData = parseOrderXML(inputStream);
				inputStream.close();
			}
		} catch (XmlPullParserException e) {
			System.out.println("XML数据解析异常。。。");
		} catch (IOException e) {
			System.out.println("流关闭异常。。。");
		} catch (JSONException e) {
			System.out.println("JSON数据解析异常。。。");
		}
	}

	/**
	 * Maps each <item> to an OrderInfo, reading rpos as well. addressJWD "113.2,23.1" gives Log
	 * 113.2 and Lat 23.1; only the first two comma parts are used, so "1,2,3" gives Log 1 and Lat
	 * 2. With no comma, Lat and Log are set to 0 explicitly.
	 */
	private ArrayList<OrderInfo> parseOrderXML(InputStream inputStream) throws XmlPullParserException, IOException, JSONException {
		ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
		OrderInfo mData = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("item".equals(parser.getName())) {
					mData = new OrderInfo();
					mData.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
					mData.setSid(parser.getAttributeValue(null, "sid"));
					mData.setXml(parser.getAttributeValue(null, "xml"));
					mData.setUrl(parser.getAttributeValue(null, "url"));
					mData.setOrderCode(parser.getAttributeValue(null, "orderCode"));
					mData.setSortNum(parser.getAttributeValue(null, "sortNum"));
					mData.setDate(parser.getAttributeValue(null, "date"));
					mData.setSDName(parser.getAttributeValue(null, "SDName"));
					mData.setUserName(parser.getAttributeValue(null, "userName"));

					String jwd = parser.getAttributeValue(null, "addressJWD");
					if (jwd != null && jwd.contains(",")) {
						mData.setLat(Double.parseDouble(jwd.split(",")[1].toString()));
						mData.setLog(Double.parseDouble(jwd.split(",")[0].toString()));
					} else {
						mData.setLat(0);
						mData.setLog(0);
					}

					mData.setAddress(parser.getAttributeValue(null, "address"));
					mData.setSDAddress(parser.getAttributeValue(null, "SDAddress"));
					mData.setUserPhone(parser.getAttributeValue(null, "userPhone"));
					mData.setOrderStatu(parser.getAttributeValue(null, "orderStatu"));
					mData.setRpos(parser.getAttributeValue(null, "rpos"));

					list.add(mData);
					mData = null;
				}
				break;
			}
			eventType = parser.next();
		}

		return list;
	}

}
