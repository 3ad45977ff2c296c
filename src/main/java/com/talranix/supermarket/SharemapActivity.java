/*
 * Shows a store's delivery person and the orders they have not yet delivered on a Baidu map, and
 * imports offline map packages from the SD card when the button is pressed. The lifecycle hooks
 * run in order: init creates the offline map module, initView builds the map and starts location
 * updates, and initEvent starts a worker thread. That thread fetches two XML feeds, parses them
 * into the static dmans list and myorderData, then posts a message code to the handler. On code
 * 800, handlerMessage fills the text views and draws the order points as markers joined by a
 * polyline.
 */
package com.talranix.supermarket;

import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.talranix.entity.Deliveryman;
import com.talranix.entity.OrderInfo;
import com.talranix.entity.OrderItemInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.utils.GetApiData;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SharemapActivity extends BaseFragment implements
		MKOfflineMapListener {
	private MKOfflineMap mOffline = null;
	private MapView mapView;
	private BaiduMap baiduMap;
	private TextView distribution_person;
	private TextView job_number;
	private TextView distribution_state;
	private Button daoRu;
	private UiSettings mUiSettings;
	private boolean resumed;
	/**
	 * One shared marker icon, used for every order marker and recycled in onDestroy after the map
	 * view is gone.
	 */
	BitmapDescriptor bd = BitmapDescriptorFactory
			.fromResource(R.drawable.latlng);
	/**
	 * Static and replaced by each worker-thread run; handlerMessage reads only element 0.
	 */
	public static ArrayList<Deliveryman> dmans;
	// 定位相关
	private LocationClient mLocClient;
	private boolean isFirstLoc = true;// 是否首次定位
	private BitmapDescriptor mCurrentMarker;
	/**
	 * Holds only the last marker added by addCustomElementsDemo, because each loop pass overwrites
	 * it.
	 */
	private Marker mMarker;
	/**
	 * Set by JSON; parseOrderXML copies the current value, together with max, into every OrderInfo
	 * it builds.
	 */
	private double totalPrice = 0;
	private int max = 0;
	/**
	 * Replaced wholesale by the worker thread before it sends code 800, so the handler sees the
	 * new list.
	 */
	private ArrayList<OrderInfo> myorderData = new ArrayList<OrderInfo>();
	@Override
	protected void init() {
		setLayoutRes(R.layout.sharing_map_store_activity);
		// The handler is created once and kept on later init calls, so the worker thread's null
		// checks pass after the first init.
		if (null==handler) {
			handler=new Myhandler(this);
		}
		// False until the first onResume, so that resume skips the reload that initEvent has
		// already started; every later resume clears the map and fetches again.
		resumed = false;
		mOffline = new MKOfflineMap();
		// Registers this fragment as the listener, which is how onGetOfflineMapState gets called.
		mOffline.init(this);
	}

	@Override
	protected void initView(View rootview) {
		rootview.findViewById(R.id.back_imageview).setVisibility(View.GONE);
		distribution_person = (TextView) rootview
				.findViewById(R.id.distribution_person);
		job_number = (TextView) rootview.findViewById(R.id.job_number);
		distribution_state = (TextView) rootview
				.findViewById(R.id.distribution_state);
		daoRu = (Button) rootview.findViewById(R.id.define_bt);
		mapView = (MapView) rootview.findViewById(R.id.bmapView);
		baiduMap = mapView.getMap();
		baiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(getActivity());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		// bd09ll asks for Baidu latitude/longitude, the same coordinate system the map markers are
		// placed in.
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a new position every 1000 ms while the client runs; onDestroy stops it.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		// Starting zoom only; addCustomElementsDemo later replaces it with zoom 18 on the first
		// order, or zoom 11 when there are no orders.
		MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(14f);
		baiduMap.setMapStatus(msu);
	}

	@Override
	protected void initEvent() {
		// 获取配送员
		new getDeliveryData().start();
		mUiSettings = baiduMap.getUiSettings();
		mUiSettings.setCompassEnabled(true);
		mUiSettings.setRotateGesturesEnabled(true);
		mUiSettings.setZoomGesturesEnabled(true);
		mUiSettings.setScrollGesturesEnabled(true);
		mCurrentMarker = BitmapDescriptorFactory
				.fromResource(R.drawable.latlng);
		// COMPASS mode rotates the own-location icon with the device heading; the true flag shows
		// direction, and the custom drawable replaces the default icon.
		baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
				MyLocationConfiguration.LocationMode.COMPASS, true, mCurrentMarker));

		daoRu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				importFromSDCard(v);
			}
		});
	}

	@Override
	protected void getData() {
	}

	@Override
	public void onPause() {
		mapView.onPause();
		// Clearing the overlays on pause means markers are never stacked twice; onResume redraws
		// them only after a fresh fetch.
		mapView.getMap().clear();
		super.onPause();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
		if (resumed) {
			baiduMap.clear();
			// 获取配送员
			new getDeliveryData().start();
		}
		resumed = true;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// Only codes 800, 810 and 999 are sent by the worker thread here.
		switch (msg.what) {
		case 800:
			// Code 800 is sent only when dmans is non-empty, so index 0 exists when this runs.
			distribution_person.setText(getActivity().getString(
					R.string.distribution_person)
					+ dmans.get(0).getDename());
			job_number.setText(getActivity().getString(R.string.job_number)
					+ dmans.get(0).getNo());
			// Both branches print the same format; for example, three orders give the count 3
			// followed by the "not delivered" suffix.
			if (myorderData.size() != 0) {
				distribution_state.setText(getActivity().getString(
						R.string.distribution_state)
						+myorderData.size() + "单未送");
			} else {
				distribution_state.setText(getActivity().getString(
						R.string.distribution_state)
						+0 + "单未送");
			}
			addCustomElementsDemo();// 添加覆盖物

			break;
		case 810:
			Toast.makeText(getActivity(), "暂无送货员信息！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 811:
			Toast.makeText(getActivity(), "暂无未送的订单了！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 999:

			Toast.makeText(getActivity(), "网络连接异常", Toast.LENGTH_SHORT).show();
			break;
		case 998:

			Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			break;
		case 900:
			Toast.makeText(getActivity(), "暂无数据了！", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	private List<LatLng> points;

	// 添加覆盖物
	public void addCustomElementsDemo() {
		try {
			// Rebuilt on every call, so it holds exactly the current orders in list order.
			points = new ArrayList<LatLng>();
			if (myorderData.size() != 0) {
				for (int i = 0; i < myorderData.size(); i++) {
					// OrderInfo keeps latitude in lat and longitude in log, as parseOrderXML fills
					// them from the "lng,lat" attribute.
					LatLng p3 = new LatLng(myorderData.get(i).getLat(),
							myorderData.get(i).getLog());
					points.add(p3);
				}
				// 添加 一条折线
				if (points.size() > 1) {
					// The colour is ARGB, so 0xAA is a partly transparent alpha over pure red, and
					// the line width is 3.
					OverlayOptions ooPolyline = new PolylineOptions().width(3)
							.color(0xAAFF0000).points(points);
					baiduMap.addOverlay(ooPolyline);
				}
				for (int i = 0; i < points.size(); i++) {
					OverlayOptions oo = new MarkerOptions()
							.position(points.get(i)).icon(bd).zIndex(9)
							.draggable(true);
					mMarker = (Marker) (baiduMap.addOverlay(oo));
				}
				// 定位聚焦
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(
						points.get(0), 18);
				baiduMap.setMapStatus(u);
			} else {
				// With no orders, the camera falls back to a fixed centre at city-level zoom 11.
				MapStatusUpdate mu = MapStatusUpdateFactory.newLatLngZoom(
						new LatLng(31.235852931573, 121.47953994445), 11);
				baiduMap.setMapStatus(mu);
			}
		} catch (Exception e) {
			System.err.println("经纬度错误：" + e.getMessage());
			Toast.makeText(getActivity(), "解析地址失败", Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onDestroy() {
		// 退出时销毁定位
		mLocClient.stop();
		// 关闭定位图层
		baiduMap.setMyLocationEnabled(false);
		// The map view is destroyed after location is stopped and the layer disabled, then nulled,
		// so later use of mapView would throw.
		mapView.onDestroy();
		mapView = null;
		/**
		 * 退出时，销毁离线地图模块
		 */
		mOffline.destroy();
		super.onDestroy();
		// 回收 bitmap 资源
		bd.recycle();
	}

	/**
	 * Runs both network requests off the UI thread and reports back only through handler message
	 * codes.
	 */
	private class getDeliveryData extends Thread {
		@Override
		public void run() {
			// Looper.prepare lets the Toast in the catch block be built on this worker thread, and
			// Looper.loop then serves that thread's queue for 4 s so the Toast can show and hide.
			Looper.prepare();
			try {
				// The first request uses the store area for the delivery people; the second uses
				// the store uid for orders, with status 40 in the query.
				InputStream data = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=sdelivery_"+StoreInfo.Marea);
				InputStream in = GetApiData
						.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=recharge_bySDID"
								+ StoreInfo.uid + "_byStatu40_byNew");
				// The network error 999 is sent when either request returns nothing; only when both
				// streams arrive are they handed to the parsers.
				if (null==data||null==in) {
					if (null!=handler) {
						handler.sendEmptyMessage(999);
					}
				}else {
					// A parse exception here skips the message codes and lands in the catch block,
					// which shows the retry toast.
					dmans = parseXML(data);
					myorderData = parseOrderXML(in);
					if (dmans.size() != 0) {
						if (null!=handler) {
							handler.sendEmptyMessage(800);
						}
					} else {
						if (null!=handler) {
							handler.sendEmptyMessage(810);
						}
					}
				}
				// Streams are closed only after both parsers have finished reading them.
				if (in != null) {
					in.close();
				}
				if (data != null) {
					data.close();
				}
			} catch (Exception e) {
				System.err.println("SharemapActivity异常：" + e.getLocalizedMessage());
				Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT)
						.show();
			}
			quitLooperLater();
			// Looper.loop blocks this thread until the looper is quit, so run does not return
			// before that.
			Looper.loop();
		};
	}

	/**
	 * Walks the pull events once; each START_TAG named item becomes one Deliveryman, with its
	 * fields copied from that tag's attributes in the order shown.
	 */
	private ArrayList<Deliveryman> parseXML(InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<Deliveryman> list = new ArrayList<Deliveryman>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					String code = pullParser.getAttributeValue(null, "code");
					if (code.equals("200")) {
					}
				}
				if ("item".equals(pullParser.getName())) {
					Deliveryman man = new Deliveryman();

					String id = pullParser.getAttributeValue(null, "id");
					man.setId(id);

					String sid = pullParser.getAttributeValue(null, "sid");
					man.setSid(sid);

					String xml = pullParser.getAttributeValue(null, "xml");
					man.setXml(xml);

					String url = pullParser.getAttributeValue(null, "url");
					man.setUrl(url);

					String ApType = pullParser.getAttributeValue(null, "ApType");
					man.setApType(ApType);

					String rid = pullParser.getAttributeValue(null, "rid");
					man.setRid(rid);

					String dename = pullParser.getAttributeValue(null, "dename");
					man.setDename(dename);

					String no = pullParser.getAttributeValue(null, "No");
					man.setNo(no);

					String address = pullParser.getAttributeValue(null,
							"address");
					man.setAddress(address);

					String phone = pullParser.getAttributeValue(null,
							"phone");
					man.setPhone(phone);

					String plane = pullParser.getAttributeValue(null,
							"Plane");
					man.setPlane(plane);

					String idnumber = pullParser.getAttributeValue(null,
							"Idnumber");
					man.setIdnumber(idnumber);

					String email = pullParser.getAttributeValue(null,
							"email");
					man.setEmail(email);

					String eara = pullParser
							.getAttributeValue(null, "eara");
					man.setEara(eara);

					// Price is the only numeric attribute; if it is missing or malformed,
					// parseDouble throws, and the whole list is lost to the caller's catch.
					double price = Double.parseDouble(pullParser
							.getAttributeValue(null, "price"));
					man.setPrice(price);

					String Whether = pullParser
							.getAttributeValue(null, "whether");
					man.setWhether(Whether);

					String accident = pullParser.getAttributeValue(null,
							"Accident");
					man.setAccident(accident);

					list.add(man);

				}
				break;
			}
			event = pullParser.next();
		}
		return list;
	}

	/**
	 * Like parseXML, but builds OrderInfo objects; the id attribute must parse as an int, or the
	 * whole parse throws.
	 */
	private ArrayList<OrderInfo> parseOrderXML(InputStream in)
			throws XmlPullParserException, IOException, JSONException {
		ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
				}
				if ("item".equals(pullParser.getName())) {
					OrderInfo item = new OrderInfo();
					item.setId(Integer.parseInt(pullParser.getAttributeValue(
							null, "id")));
					item.setSid(pullParser.getAttributeValue(
							null, "sid"));
					item.setXml(pullParser.getAttributeValue(
							null, "xml"));
					item.setUrl(pullParser.getAttributeValue(
							null, "url"));
					item.setOrderCode(pullParser.getAttributeValue(null,
							"orderCode"));
					item.setSortNum(pullParser.getAttributeValue(null,
							"sortNum"));
					item.setDate(pullParser.getAttributeValue(null,
							"date"));
					item.setSDName(pullParser.getAttributeValue(null,
							"SDName"));
					item.setUserName(pullParser.getAttributeValue(null,
							"userName"));
					// 经纬度格式为"经度,纬度"
					String addressJWD = pullParser.getAttributeValue(null,
							"addressJWD");
					// The attribute is longitude first, so "120.1,30.2" gives lat 30.2 and log
					// 120.1; values without a comma leave both unset.
					if (addressJWD != null && addressJWD.contains(",")) {
						item.setLat(Double.parseDouble(addressJWD.split(",")[1]
								.toString()));
						item.setLog(Double.parseDouble(addressJWD.split(",")[0]
								.toString()));
					}
					item.setAddress(pullParser.getAttributeValue(null,
							"address"));
					item.setSDAddress(pullParser.getAttributeValue(null,
							"SDAddress"));
					item.setUserPhone(pullParser.getAttributeValue(null,
							"userPhone"));
					item.setOrderStatu(pullParser.getAttributeValue(null,
							"orderStatu"));
					item.setRpos(pullParser.getAttributeValue(null, "rpos"));
					// These are whatever JSON last computed, shared by all orders in this parse.
					item.setTotalPrice(totalPrice);
					item.setMax(max);
					list.add(item);
				}
				break;
			}
			event = pullParser.next();
		}
		return list;
	}

	/**
	 * Resets max and totalPrice, then sums over the array: max adds each m, and totalPrice adds m
	 * times d. For example, {m:2,d:3.5} and {m:1,d:4} give max 3 and totalPrice 11.0.
	 */
	private ArrayList<OrderItemInfo> JSON(String result) throws JSONException {
		max = 0;
		totalPrice = 0;
		ArrayList<OrderItemInfo> list = new ArrayList<OrderItemInfo>();
		if (result != null) {
			JSONArray arr = new JSONArray(result);
			for (int j = 0; j < arr.length(); j++) {
				OrderItemInfo item = new OrderItemInfo();
				JSONObject obj = (JSONObject) arr.get(j);
				int maxIndex = 0;
				// getString throws JSONException when a key is absent; an empty m or d counts as
				// 0, but i must parse as an int.
				String maxI = obj.getString("m").toString();
				if (maxI != null && maxI.length() != 0) {
					maxIndex = Integer.parseInt(maxI);
				}
				item.setM(maxIndex);
				item.setP(obj.getString("p").toString());
				double totalPriceIndex = 0;
				String totalp = obj.getString("d").toString();
				if (totalp != null && totalp.length() != 0) {
					totalPriceIndex = Double.parseDouble(totalp);
				}
				item.setD(totalPriceIndex);
				item.setI(Integer.parseInt(obj.getString("i").toString()));
				item.setN(obj.getString("n").toString());
				totalPrice += (maxIndex * totalPriceIndex);
				max += maxIndex;
				list.add(item);
			}
		}
		// Rounds to at most two decimals through text, for example 10.456 becomes "10.46"; US
		// symbols keep the dot separator so parseDouble can read it back.
		totalPrice = Double.parseDouble(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US))
				.format(totalPrice));
		return list;
	}

	/*
	 * 从SD卡导入离线地图
	 */
	public void importFromSDCard(View view) {
		// The return value is the number of packages imported, and zero triggers the explanatory
		// toast.
		int num = mOffline.importOfflineData();
		String msg = "";
		if (num == 0) {
			msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
		} else {
			msg = String.format("成功导入 %d 个离线包", num);
		}
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onGetOfflineMapState(int type, int state) {
		switch (type) {
		// Only download-update events are handled, with the state value passed straight to
		// getUpdateInfo.
		case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:
			mOffline.getUpdateInfo(state);
			break;
		}
	}

}
