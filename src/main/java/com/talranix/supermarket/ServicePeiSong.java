/*
 * Polls two server lists on a background thread and posts a status-bar notification with a sound
 * when either one reports something. Each pass sleeps 1 s and calls getIsAddress and getOrder,
 * which rebuild the isAddressData and orderInfoDataAll fields from the streams GetApiData returns,
 * using parseXML and parseOrderXML. It then checks both lists and sleeps 3 s. Alerts fire only
 * when PeiSongInfo.whether and PeiSongInfo.Accident both equal "1". The address alert uses
 * notification ID 10 and the order alert uses ID 20, so each one replaces its own earlier
 * notification instead of stacking.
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

import com.talranix.entity.IsAddressInfo;
import com.talranix.entity.OrderInfo;
import com.talranix.entity.PeiSongInfo;
import com.talranix.utils.GetApiData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServicePeiSong extends Service {
	/**
	 * Loop flag, read by the polling thread before each pass. onCreate does not set it, so it must
	 * already be true when the service is created, or the thread exits at once without fetching.
	 */
	public static boolean bool;
	private Context context;

	/**
	 * Rebuilt by getOrder on every pass and read only by the polling thread; only its first
	 * element is inspected.
	 */
	private ArrayList<OrderInfo> orderInfoDataAll;
	/**
	 * Rebuilt by getIsAddress on every pass; any element at all counts as an address to confirm.
	 */
	private ArrayList<IsAddressInfo> isAddressData;

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		// The loop runs on its own thread because the fetches do network I/O. onDestroy does not
		// touch this thread; it ends only when a pass finds bool false.
		new Thread() {
			@Override
			public void run() {
				super.run();

				while (bool) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}

					// Both fetches finish before either list is checked, so the address check and
					// the order check see data from the same pass.
					getIsAddress();
					getOrder();

					// 数据不为空执行以下操作
					if (isAddressData != null && isAddressData.size() != 0) {

						// Nothing marks an address as seen, so the alert repeats on every pass
						// (about every 4 s plus fetch time) for as long as the server keeps
						// returning it.
						System.out.println("有新地址需要确认。。。");

						try {
							// If either static flag is null, equals throws; the catch for
							// Exception below absorbs it and this pass skips the alert.
							if (PeiSongInfo.whether.equals("1")) {
								if (PeiSongInfo.Accident.equals("1")) {
									CreateInform("有新地址需要确认", 10);
									ring();
								}
							}
						} catch (IOException e) {
						} catch (Exception e) {
						}
					}

					// Only the first element decides the alert: a list whose first item has
					// sortNum "0" rings, while one whose first item has "3" stays silent even if
					// later items have "0".
					if (orderInfoDataAll != null && orderInfoDataAll.size() != 0 && orderInfoDataAll.get(0).getSortNum().equals("0")) {

						System.out.println("有新订单。。。");
						try {
							if (PeiSongInfo.whether.equals("1")) {
								if (PeiSongInfo.Accident.equals("1")) {
									CreateInform("有新订单", 20);
									ring();
								}
							}
						} catch (IOException e) {
						} catch (Exception e) {
						}
					}

					// Together with the 1 s sleep at the top, this gives one pass roughly every 4
					// s, plus network time.
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}

				}
			}
		}.start();// 立即启动新线程
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Only logs. The polling thread is started in onCreate, not here, so repeated start
		// requests do not add threads.
		System.out.println("onStart...");
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("onBind...");
		// Returning null means clients cannot bind; the service only works when started.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// bool is left unchanged here, so the polling thread is not stopped by destroying the
		// service.
		System.out.println("onDestroy...");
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
		// The id argument is the notification ID. Tapping opens LoginActivity in a new task,
		// which starting from a service context requires. FLAG_AUTO_CANCEL removes the
		// notification on tap.
		NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.logo).setTicker("懒人宝").setWhen(System.currentTimeMillis());

		Intent intent = new Intent(Intent.ACTION_MAIN); // 加载主Activity
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// 在这里填写单击Notification时转向的Activity
		intent.setClass(ServicePeiSong.this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		builder.setAutoCancel(true);

		// Request code 0 and an identical intent are used for both notification IDs, so both
		// notifications open LoginActivity the same way.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification notification = builder.setContentTitle(message).setContentText("点击查看详细内容").setContentIntent(pendingIntent).build();
		// Posting again with the same ID updates the existing notification, so repeated alerts on
		// each pass do not pile up.
		nManager.notify(id, notification);
	}

	// 铃声
	private MediaPlayer ring() throws Exception, IOException {
		// Plays the default notification sound once and releases the player when it ends. When the
		// notification stream volume is 0, nothing is prepared or started, so silent mode stays
		// silent, and the player is released at once. Failures propagate and the callers swallow
		// them.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		MediaPlayer mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setDataSource(ServicePeiSong.this, alert);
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
		// The returned player may already be released, either at once when volume is 0 or after
		// playback. The callers ignore the return value.
		return mMediaPlayer;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 网络请求
	 */
	private void getIsAddress() {
		// The list is emptied before the request, so if the stream is null or parsing throws, the
		// check in run sees an empty list and the previous pass's address does not alert again.
		try {
			if (isAddressData == null) {
				isAddressData = new ArrayList<IsAddressInfo>();
			} else {
				isAddressData.clear();
			}

			// PeiSongInfo.area is appended directly to the AppType value, with no separator.
			InputStream inputStream = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=1&AppType=useraddr_byStatu0_byPQID" + PeiSongInfo.area);

			if (inputStream != null) {
				// The field is replaced by the freshly parsed list, not appended to, so it holds
				// only this response's items.
				isAddressData = parseXML(inputStream);
				inputStream.close();
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析异常。。。");
		} catch (IOException e) {
			System.out.println("流关闭异常。。。");
		}
	}

	/**
	 * Walks the pull-parser events once. Each <item> start tag becomes one IsAddressInfo built
	 * from its attributes, and attribute names are matched case-sensitively, for example "Address"
	 * and "Ifvalid" but "jwd". All other tags are passed over.
	 */
	private ArrayList<IsAddressInfo> parseXML(InputStream inputStream) throws XmlPullParserException, IOException {
		ArrayList<IsAddressInfo> mDatas = new ArrayList<IsAddressInfo>();
		IsAddressInfo mData = null;
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(inputStream, "UTF-8"); // 设置输入流 并指明编码方式

		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(parser.getName())) {
					String code = parser.getAttributeValue(null, "code");
					if (code.equals("200")) {

					}
				}
				if ("item".equals(parser.getName())) {
					mData = new IsAddressInfo();
					mData.setId(Integer.parseInt(parser.getAttributeValue(null, "id")));
					mData.setSid(parser.getAttributeValue(null, "sid"));
					mData.setXml(parser.getAttributeValue(null, "xml"));
					mData.setUrl(parser.getAttributeValue(null, "url"));
					mData.setAddress(parser.getAttributeValue(null, "Address"));
					mData.setIfvalid(parser.getAttributeValue(null, "Ifvalid"));
					mData.setArea(parser.getAttributeValue(null, "Area"));
					mData.setJwd(parser.getAttributeValue(null, "jwd"));

					mData.setPsyid(parser.getAttributeValue(null, "psyid"));
					mData.setPsynm(parser.getAttributeValue(null, "psynm"));

					// nextText reads the item's text body and leaves the parser on the item's end
					// tag, so the next() below resumes after the whole item. An item that contains
					// child elements makes it throw XmlPullParserException.
					mData.setText(parser.nextText());

					mDatas.add(mData);
					mData = null; // 解析完这个用户后将其释放。
				}

				break;
			}
			eventType = parser.next();
		}

		return mDatas;
	}

	private void getOrder() {
		try {
			if (orderInfoDataAll == null) {
				orderInfoDataAll = new ArrayList<OrderInfo>();
			} else {
				orderInfoDataAll.clear();
			}

			// PeiSongInfo.sid is appended directly to the AppType value. The list is cleared first
			// for the same reason as in getIsAddress.
			InputStream inputStream = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=1&AppType=RechargeAff_bySHYID" + PeiSongInfo.sid);
			if (inputStream != null) {
				orderInfoDataAll = parseOrderXML(inputStream);
				inputStream.close();
			}
		} catch (XmlPullParserException e) {
			System.out.println("XML解析异常。。。");
		} catch (IOException e) {
			System.out.println("流关闭异常。。。");
		} catch (JSONException e) {
			System.out.println("JSON解析异常。。。");
		}
	}

	/**
	 * Builds one OrderInfo per <item> start tag. addressJWD is split on commas, with the first
	 * part going to Log and the second to Lat: "116.4,39.9" gives Log 116.4 and Lat 39.9. Without
	 * a comma, both are left at OrderInfo's defaults.
	 */
	private ArrayList<OrderInfo> parseOrderXML(InputStream inputStream) throws XmlPullParserException, IOException, JSONException {
		ArrayList<OrderInfo> mDatas = new ArrayList<OrderInfo>();
		OrderInfo mData = null;
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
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

					String addressJWD = parser.getAttributeValue(null, "addressJWD");
					if (addressJWD != null && addressJWD.contains(",")) {
						String[] jwd = addressJWD.split(",");
						mData.setLog(Double.parseDouble(jwd[0]));
						mData.setLat(Double.parseDouble(jwd[1]));
					}

					mData.setAddress(parser.getAttributeValue(null, "address"));
					mData.setSDAddress(parser.getAttributeValue(null, "SDAddress"));
					mData.setUserPhone(parser.getAttributeValue(null, "userPhone"));
					mData.setOrderStatu(parser.getAttributeValue(null, "orderStatu"));
					mDatas.add(mData);

					mData = null;
				}
				break;
			}
			eventType = parser.next();
		}

		return mDatas;
	}
}
