/*
 * Lists merchants in a paged three-column grid, filtered by a category and a sort order that are
 * both picked from one shared drop-down list, and opens a store screen when a merchant is tapped.
 * Worker threads fetch the category list (getDishThread, catering mode only) and merchant pages
 * (getStoreData). They report back through the fragment's handler: 801 and 800 mean success, 990,
 * 999 and 901 mean failure. Each merchant page is appended to storeAllData on the UI thread, while
 * storeData keeps only the newest page; getIndex, spClass, bool and pxSid together define the next
 * request. The ICommViewListener callbacks doInBackGround, callBackListData and onHeadRefresh
 * drive paging. isGetData decides whether the 800 refresh follows, and boolIsBack suspends loading
 * after a store has been opened.
 */
package com.talranix.supermarket;

import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.adapter.DishClassificationAdapter;
import com.talranix.adapter.StoreGridAdapter;
import com.talranix.entity.DishClassInfo;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mygridview.TotiPotentGridView;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CateringActivity extends BaseFragment implements View.OnClickListener,
		TotiPotentGridView.ICommViewListener {

	private ImageView xiala_l_img, xiala_r_img, back;
	private RelativeLayout window_relativelayout;
	private ListView classification_listview;
	private TextView textView1, top_textview, all_dish, sort;
	private TotiPotentGridView loadView;
	private GridView gridview;
	
	
	/**
	 * A single StoreActivity instance is reused for every tapped merchant; setData replaces its
	 * content before each changeFragment call.
	 */
	private StoreActivity store;
	/**
	 * storeAllData holds every merchant page loaded since the last reset, in request order. The
	 * grid adapter is bound to this list, so grid click positions index it directly.
	 */
	private ArrayList<Object> storeAllData = new ArrayList<Object>();
	/**
	 * storeData holds only the most recently received page and is replaced on the UI thread; case
	 * 800 reads its size to tell whether the last request returned any merchants.
	 */
	private ArrayList<Object> storeData = new ArrayList<Object>();
	/**
	 * boolIsBack is false after a merchant is opened and blocks loading until the next 800
	 * message. btBool is true when the drop-down shows categories and false for sort options. bool
	 * true queries all merchant types (Merchant_byType), false one category (Merchant_byCType).
	 * dishBool selects catering over shopping mode.
	 */
	private boolean boolIsBack, btBool, bool, dishBool;
	private DishClassificationAdapter dishClassificationAdapter;
	private StoreGridAdapter storeGridAdapter;

	/**
	 * windowBool is true while the drop-down is hidden. isGetData is cleared by a failed request,
	 * so no 800 refresh is sent for that request.
	 */
	private boolean windowBool = true, isGetData;

	/**
	 * dishClassInfo holds the parsed categories. dishClassInfoAll holds the same categories behind
	 * a synthetic "all" entry at position 0; it backs the category drop-down, so click positions
	 * index it. mrpx holds the three sort options.
	 */
	private ArrayList<DishClassInfo> dishClassInfo = new ArrayList<DishClassInfo>();
	private ArrayList<DishClassInfo> dishClassInfoAll = new ArrayList<DishClassInfo>();
	private ArrayList<DishClassInfo> mrpx = new ArrayList<DishClassInfo>();
	/**
	 * all_ and mrpx_ are the chosen category and sort labels, which initView restores after
	 * returning from a store. pxSid is the chosen sort suffix appended to AppType.
	 */
	private String all_, mrpx_, pxSid;
	/**
	 * index and mrpx_index are the highlighted rows in the category and sort lists; getIndex is
	 * the last page number requested; spClass is the class id put into the query.
	 */
	private int index = 0, getIndex = 0, mrpx_index, spClass;
	private UserAddressInfo userAddressInfo;

	/**
	 * getStoreData reads userAddressInfo.getArea() for every query, and init reads dishBool, so
	 * this must run before either of them.
	 */
	public void setData(int classId, UserAddressInfo userAddressInfo,
			boolean dishBool) {
		spClass = classId;
		this.userAddressInfo = userAddressInfo;
		this.dishBool = dishBool;

	}

	/**
	 * Resets paging and filter state each time it runs: page numbering starts at 0, the first
	 * category row is highlighted, all merchant types are queried and the default sort applies.
	 * spClass keeps the value from setData.
	 */
	@Override
	protected void init() {

		setLayoutRes(R.layout.catering_activity);
		if (handler == null) {
			handler = new Myhandler(this);
		}
		isFrist = true;
		boolIsBack = true;
		btBool = true;
		index = 0;
		getIndex = 0;
		mrpx_index = 0;
		pxSid = "";
		bool = true;
		if (dishBool) {
			all_ = getActivity().getString(R.string.all_dish);
		} else {
			all_ = "全部商品";
		}
		mrpx_ = "默认排序";
		if (mrpx == null) {
			mrpx = new ArrayList<DishClassInfo>();
		} else {
			mrpx.clear();
		}
		// Builds the three sort options. Each sid is appended verbatim to AppType: "_byMoney"
		// orders by minimum order amount, "_byYDates" by business hours, and the empty sid keeps
		// the default order.
		for (int i = 0; i < 3; i++) {
			DishClassInfo item = new DishClassInfo();
			if (i == 0) {
				item.setTitle("默认排序");
				item.setSid("");
			}
			if (i == 1) {
				item.setTitle("起送金额由低到高");
				item.setSid("_byMoney");
			}
			if (i == 2) {
				item.setTitle("营业时间");
				item.setSid("_byYDates");
			}
			mrpx.add(item);
		}
	}

	@Override
	protected void initView(View rootview) {

		back = (ImageView) rootview.findViewById(R.id.back_imageview);
		top_textview = (TextView) rootview.findViewById(R.id.top_textview);
		all_dish = (TextView) rootview.findViewById(R.id.all_dish);
		sort = (TextView) rootview.findViewById(R.id.sort);
		textView1 = (TextView) rootview.findViewById(R.id.textView1);
		// A false boolIsBack means the view is being rebuilt after a store was opened, so the
		// previously chosen labels are restored instead of the defaults.
		if (boolIsBack) {
			if (dishBool) {
				all_dish.setText(getActivity().getString(R.string.all_dish));
			} else {
				all_dish.setText("全部商品");
			}
		} else {
			all_dish.setText(all_);
			sort.setText(mrpx_);
		}
		xiala_l_img = (ImageView) rootview.findViewById(R.id.xiala_l_img);
		xiala_r_img = (ImageView) rootview.findViewById(R.id.xiala_r_img);
		window_relativelayout = (RelativeLayout) rootview
				.findViewById(R.id.window_relativelayout);
		classification_listview = (ListView) rootview
				.findViewById(R.id.classification_listview);
		loadView = (TotiPotentGridView) rootview.findViewById(R.id.loaddatagridview);
		loadView.setCommViewListener(this);
		gridview = loadView.getGridView();
		gridview.setNumColumns(3);
		// The adapter and storeAllData outlive the view, so a rebuilt grid shows the merchants
		// already loaded; setGrid rebinds the list to the reused adapter.
		if (storeGridAdapter == null) {
			storeGridAdapter = new StoreGridAdapter(getActivity(), imageLoader,
					options, storeAllData);
			gridview.setAdapter(storeGridAdapter);
			loadView.initData();
		} else {
			gridview.setAdapter(storeGridAdapter);
			storeGridAdapter.setGrid(storeAllData);
			loadView.initData();
		}
		if (dishBool) {
			top_textview
					.setText(getActivity().getString(R.string.top_catering));
		} else {
			top_textview
					.setText(getActivity().getString(R.string.top_shoping));
		}
		// Reuses the category adapter with index so the previously chosen category stays
		// highlighted.
		if (dishClassificationAdapter == null) {
			dishClassificationAdapter = new DishClassificationAdapter(
					getActivity(), dishClassInfoAll, index);
		} else {
			dishClassificationAdapter.setItemSelector(dishClassInfoAll, index);
		}
		classification_listview.setAdapter(dishClassificationAdapter);
	}

	@Override
	protected void initEvent() {
		all_dish.setOnClickListener(this);
		sort.setOnClickListener(this);
		back.setOnClickListener(this);
		window_relativelayout.setOnClickListener(this);
		// One list serves both drop-downs, and btBool tells whether the tapped row is a category
		// or a sort option. Either choice clears the loaded merchants and requests page 1 on a new
		// thread.
		classification_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						if (GetApiData.isNetworkConnected(getActivity())) {
							try {
								// Taps do nothing while boolIsBack is false, that is, between
								// opening a store and the next 800 message.
								if (boolIsBack) {
									isGetData = true;
									storeAllData.clear();
									storeData.clear();
									Thread.sleep(100);
									// getIndex 1 matches the page requested below, so the next
									// doInBackGround call asks for pos 2, and getStoreData does
									// not step it back if this first page fails.
									getIndex = 1;
									window_relativelayout.setVisibility(View.GONE);
									xiala_l_img.setVisibility(View.GONE);
									xiala_r_img.setVisibility(View.GONE);
									textView1.setVisibility(View.VISIBLE);
									windowBool = true;
									if (btBool) {
										all_dish.setText(dishClassInfoAll
												.get(position).getTitle());
										all_ = dishClassInfoAll.get(position)
												.getTitle();
										index = position;
										// The synthetic first entry, titled "全部菜系" or "全部商品",
										// matches here. It is built without an id, so it maps to
										// the fixed type 1 for catering or 2 for shopping with
										// bool true. For example, "all" in catering mode queries
										// Merchant_byType1, while a category with id 7 queries
										// Merchant_byCType7.
										if (dishClassInfoAll.get(position)
												.getTitle().contains("全部")) {
											if (dishBool) {
												spClass = 1;
											} else {
												spClass = 2;
											}
											bool = true;
											new Thread() {
												public void run() {
													getStoreData(spClass, 1,
															bool, pxSid);
													// getStoreData clears isGetData on failure, so no
													// refresh is sent. On success the page runnable was
													// posted before this message, so storeData is
													// already updated when case 800 runs.
													if (isGetData) {
														if (handler != null) {
															handler.sendEmptyMessage(800);
														}

													}
												};
											}.start();
										} else {
											spClass = dishClassInfoAll.get(
													position).getId();
											bool = false;
											new Thread() {
												public void run() {
													getStoreData(spClass, 1,
															bool, pxSid);
													if (isGetData) {
														if (handler != null) {
															handler.sendEmptyMessage(800);
														}

													}
												};
											}.start();
										}

									} else {
										// A sort choice keeps the current spClass and bool and
										// changes only pxSid, so the category filter stays in
										// force.
										mrpx_index = position;
										pxSid = mrpx.get(position).getSid();
										mrpx_ = mrpx.get(position).getTitle();
										sort.setText(mrpx.get(position)
												.getTitle());
										new Thread() {
											public void run() {
												getStoreData(spClass, 1, bool,
														pxSid);
												if (isGetData) {
													if (handler != null) {
														handler.sendEmptyMessage(800);
													}

												}
											};
										}.start();
									}
								}
								
							} catch (InterruptedException e) {
							}

						} else {
							Toast.makeText(
									getActivity(),
									getActivity().getString(
											R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Opening a merchant sets boolIsBack false. When this fragment is shown again, initView
		// then restores the labels and doInBackGround returns the loaded list without fetching.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (GetApiData.isNetworkConnected(getActivity())) {
					boolIsBack = false;
					if (store == null) {
						store = new StoreActivity();
					}
					store.setData(
							(StoreAllInfo) storeAllData.get(position),
							userAddressInfo, false);
					HomePageFrameLayout.changeFragment(store);
				} else {
					Toast.makeText(getActivity(), "网络连接异常", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	/**
	 * Only catering mode loads categories. The parent name is percent-encoded as UTF-8 because it
	 * is non-ASCII.
	 */
	@Override
	protected void getData() {
		if (dishBool) {
			try {
				String url = "/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=ccls_byPrtNm"
						+ URLEncoder.encode("餐饮店铺", "utf-8");

				new getDishThread(url).start();
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Shows the Checking dialog when the value read from bool.b in the cache directory differs
	 * from MainActivity.bool, or when both equal 1 and UserInfo.token is null.
	 */
	public void onResume() {
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		if (MainActivity.bool != (Checking.getString(file))) {
			Checking.showDialog(getActivity());
		} else if (Checking.getString(file) == 1
				&& Checking.getString(file) == MainActivity.bool
				&& UserInfo.token == null) {
			Checking.showDialog(getActivity());
		}
		super.onResume();
	};

	/**
	 * Clearing both category lists keeps any later getDishThread run from appending a second "all"
	 * entry and repeated categories to dishClassInfoAll.
	 */
	public void onDestroy() {
		super.onDestroy();
		dishClassInfo.clear();
		dishClassInfoAll.clear();
		windowBool = true;
	};

	/**
	 * Maps the worker threads' codes: 990 is a category parse failure, 999 a request timeout, 801
	 * categories ready, 800 a merchant page ready, and 901 a merchant parse failure.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 990:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT)
					.show();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 801:

			// Tests the parsed list rather than dishClassInfoAll, because dishClassInfoAll holds
			// the synthetic entry even when the response had no categories.
			if (dishClassInfo.size() != 0) {
				if (dishClassificationAdapter == null) {
					dishClassificationAdapter = new DishClassificationAdapter(
							getActivity(), dishClassInfoAll, index);
					classification_listview
							.setAdapter(dishClassificationAdapter);
				} else {
					dishClassificationAdapter.setItemSelector(dishClassInfoAll,
							index);
				}

			} else {
				if (spClass == 1) {
					Toast.makeText(getActivity(), "获取菜系分类信息失败，或者没有菜系分类",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case 800:
			// A non-empty newest page means the request returned rows. Setting boolIsBack back to
			// true here ends the pause that began when a store was opened.
			if (storeData.size() != 0) {
				if (storeGridAdapter == null) {
					storeGridAdapter = new StoreGridAdapter(getActivity(),
							imageLoader, options, storeAllData);
					gridview.setAdapter(storeGridAdapter);
					loadView.initData();
				} else {
					storeGridAdapter.setGrid(storeAllData);
				}
				boolIsBack = true;
			} else {
				// An empty page during normal loading means the server has no more merchants. When
				// boolIsBack was false, no request was made, so the flag is simply restored.
				if (boolIsBack) {
					if (GetApiData.isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(), "没有更多数据了",
								Toast.LENGTH_SHORT).show();
					}

				} else {
					boolIsBack = true;
				}

			}
			break;
		case 901:
			Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT)
					.show();
			break;

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			// Popping the back stack and dropping the last entry of fragmentList keep the two in
			// step.
			HomePageFrameLayout.fm.popBackStack();
			HomePageFrameLayout.fragmentList
					.remove(HomePageFrameLayout.fragmentList.size() - 1);
			break;
		case R.id.all_dish:
			// Only catering mode has categories to show. In shopping mode this button can only
			// close an open window; otherwise it shows a toast.
			if (dishBool) {
				if (windowBool) {
					// btBool true makes the next list tap a category choice, and the adapter
					// switches to the category list with the current selection.
					btBool = true;
					dishClassificationAdapter.setItemSelector(dishClassInfoAll,
							index);
					xiala_l_img.setVisibility(View.VISIBLE);
					window_relativelayout.setVisibility(View.VISIBLE);
					textView1.setVisibility(View.GONE);
					windowBool = false;
				} else {
					xiala_r_img.setVisibility(View.GONE);
					xiala_l_img.setVisibility(View.GONE);
					window_relativelayout.setVisibility(View.GONE);
					textView1.setVisibility(View.VISIBLE);
					windowBool = true;
				}
			} else {
				if (windowBool) {
					Toast.makeText(getActivity(), "购物分类中不存在分类信息哟",
							Toast.LENGTH_SHORT).show();
				} else {
					xiala_r_img.setVisibility(View.GONE);
					xiala_l_img.setVisibility(View.GONE);
					window_relativelayout.setVisibility(View.GONE);
					textView1.setVisibility(View.VISIBLE);
					windowBool = true;
				}

			}

			break;
		case R.id.sort:

			// Opens the same list with the three sort options; btBool false routes the next tap to
			// the sort branch.
			if (windowBool) {
				btBool = false;
				dishClassificationAdapter.setItemSelector(mrpx, mrpx_index);
				xiala_r_img.setVisibility(View.VISIBLE);
				window_relativelayout.setVisibility(View.VISIBLE);
				textView1.setVisibility(View.GONE);
				windowBool = false;
			} else {
				xiala_r_img.setVisibility(View.GONE);
				xiala_l_img.setVisibility(View.GONE);
				window_relativelayout.setVisibility(View.GONE);
				textView1.setVisibility(View.VISIBLE);
				windowBool = true;
			}
			break;
		// A tap on the overlay around the list closes the drop-down.
		case R.id.window_relativelayout:
			try {
				Thread.sleep(100);
				window_relativelayout.setVisibility(View.GONE);
				xiala_l_img.setVisibility(View.GONE);
				xiala_r_img.setVisibility(View.GONE);
				textView1.setVisibility(View.VISIBLE);
				windowBool = true;
			} catch (InterruptedException e) {
			}

			break;
		}
	}

	/**
	 * Reads each item element's attributes into a DishClassInfo; other elements add nothing. The
	 * list is created at START_DOCUMENT, so a document without items yields an empty list. A
	 * missing or non-numeric id makes parseInt throw NumberFormatException.
	 */
	private ArrayList<DishClassInfo> parseXML(InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<DishClassInfo> dishLists = null;
		DishClassInfo item = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				dishLists = new ArrayList<DishClassInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					String result = pullParser.getAttributeValue(1);
					if (result.equals("200")) {

					}
				}
				if ("item".equals(pullParser.getName())) {
					item = new DishClassInfo();
					int id = Integer.parseInt(pullParser.getAttributeValue(
							null, "id"));
					item.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					item.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					item.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					item.setUrl(url);
					String title = pullParser.getAttributeValue(null, "title");
					item.setTitle(title);
					String cmd = pullParser.getAttributeValue(null, "cmd");
					item.setCmd(cmd);
					String img = (pullParser.getAttributeValue(null, "img"));
					item.setImg(img);
					String imgbig = pullParser.getAttributeValue(null, "imgbig");
					item.setImgbig(imgbig);
					// nextText returns the element's text and leaves the parser on its END_TAG, so
					// the following next() continues after this item.
					String text = pullParser.nextText();
					item.setText(text);
					dishLists.add(item);
				}

				break;
			}
			event = pullParser.next();
		}
		return dishLists;
	}

	/**
	 * Builds one page of up to 16 merchants. bool picks Merchant_byType (all types) or
	 * Merchant_byCType (one category); pxSid is the sort suffix, empty for default. Example: pos
	 * 2, classId 3, area 12, pxSid "_byMoney" gives
	 * "...pos=2&psize=16&AppType=Merchant_byCType3_byPQID12_byMoney".
	 */
	private void getStoreData(int classId, int pos, boolean bool,
			String pxSid) {
		String URL = "";
		if (bool) {
			URL = "/AMAPI/DataListCenter.aspx?pos=" + pos
					+ "&psize=16&AppType=Merchant_byType" + classId
					+ "_byPQID" + userAddressInfo.getArea() + pxSid;
		} else {
			URL = "/AMAPI/DataListCenter.aspx?pos=" + pos
					+ "&psize=16&AppType=Merchant_byCType" + classId
					+ "_byPQID" + userAddressInfo.getArea() + pxSid;
		}
System.out.println(URL);
		InputStream in = GetApiData.getData(URL);
		if (in == null) {
			if (handler != null) {
				handler.sendEmptyMessage(999);
			}

			// Stepping getIndex back makes the next doInBackGround call request the same page
			// again. For example, a failed pos 3 leaves getIndex at 2, so the retry asks for pos
			// 3. A failed page 1 is followed by pos 2.
			if (getIndex != 1) {
				getIndex--;
			}
			// Callers test isGetData to skip the 800 refresh.
			isGetData = false;// 不执行handler。
		} else {
			try {
				// This page alone; storeData takes it and storeAllData adds it on the UI thread.
				final ArrayList<Object> page = parseXMLStore(in);
				in.close();
				// 本页在界面线程中加入列表并立即通知适配器
				handler.post(new Runnable() {
					public void run() {
						storeData = page;
						storeAllData.addAll(page);
						storeGridAdapter.notifyDataSetChanged();
					}
				});
			} catch (XmlPullParserException e) {
				// Both failures send 901, and storeData and storeAllData keep their previous
				// contents.
				if (handler != null) {
					handler.sendEmptyMessage(901);
				}
				isGetData = false;// 不执行handler。
				System.out.println("解析商品列表数据异常。。。");
			} catch (IOException e) {
				if (handler != null) {
					handler.sendEmptyMessage(901);
				}
				isGetData = false;// 不执行handler。
				System.out.println("解析商品列表数据异常。。。");
			}
		}

	}

	/**
	 * Works like parseXML but fills StoreAllInfo, adding the ApType, SendMoney, statuDate,
	 * Bstatus, type and Address attributes. The local list shadows the storeData field; the field
	 * is only replaced on the UI thread.
	 */
	private ArrayList<Object> parseXMLStore(InputStream in)
			throws XmlPullParserException, IOException {
		ArrayList<Object> storeData = null;
		StoreAllInfo item = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				storeData = new ArrayList<Object>();
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					String result = pullParser.getAttributeValue(1);
					if (result.equals("200")) {

					}
				}
				if ("item".equals(pullParser.getName())) {
					item = new StoreAllInfo();
					int id = Integer.parseInt(pullParser.getAttributeValue(
							null, "id"));
					item.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					item.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					item.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					item.setUrl(url);
					String ApType = pullParser.getAttributeValue(null, "ApType");
					item.setApType(ApType);
					String title = pullParser.getAttributeValue(null, "title");
					item.setTitle(title);
					String SendMoney = pullParser.getAttributeValue(null,
							"SendMoney");
					item.setSendMoney(SendMoney);
					String statuDate = pullParser.getAttributeValue(null,
							"statuDate");
					item.setStatuDate(statuDate);
					String img = (pullParser.getAttributeValue(null, "img"));
					item.setImg(img);
					String Bstatus = pullParser.getAttributeValue(null,
							"Bstatus");
					item.setBstatus(Bstatus);
					String type = pullParser.getAttributeValue(null, "type");
					item.setType(type);
					String Address = pullParser.getAttributeValue(null,
							"Address");
					item.setAddress(Address);
					String text = pullParser.nextText();
					item.setText(text);
					storeData.add(item);
				}

				break;
			}
			event = pullParser.next();
		}
		return storeData;
	}

	/**
	 * Fetches the category XML at url and puts a synthetic "all" entry followed by the parsed
	 * categories into dishClassInfoAll, then sends 801. A null stream sends 999, and a parse or
	 * read failure sends 990.
	 */
	class getDishThread extends Thread {
		private String url;

		public getDishThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			super.run();
			InputStream in = GetApiData.getData(url);
			if (in == null) {
				System.out.println("请求超时。。。");
				if (handler != null) {
					handler.sendEmptyMessage(999);
				}
			} else {
				DishClassInfo dci;
				try {
					// dishClassInfo is replaced off the UI thread; handlerMessage reads it only
					// after the 801 message.
					dishClassInfo = parseXML(in);
					in.close();
					dci = new DishClassInfo();
					// dishBool is true whenever getData starts this thread, so the title here is
					// "全部菜系", which the list click handler recognises by the "全部" it contains.
					if (dishBool) {
						dci.setTitle("全部菜系");
					} else {
						dci.setTitle("全部商品");
					}

					dishClassInfoAll.add(dci);
					dishClassInfoAll.addAll(dishClassInfo);
					if (handler != null) {
						handler.sendEmptyMessage(801);
					}
				} catch (XmlPullParserException e) {
					System.out.println("解析数据异常。。。");

					if (handler != null) {
						handler.sendEmptyMessage(990);
					}
				} catch (IOException e) {
					System.out.println("解析数据异常。。。");

					if (handler != null) {
						handler.sendEmptyMessage(990);
					}
				}
			}

		};
	}

	@Override
	public List<Object> doInBackGround(int CurrentPage) {

		// Set before the request, so only a failure inside getStoreData can suppress the 800
		// refresh in callBackListData.
		isGetData = true;
		// When boolIsBack is false (a store was opened) or the network is down, no request is made
		// and the loaded list is returned unchanged.
		if (boolIsBack) {
			if (GetApiData.isNetworkConnected(getActivity())) {
				// Pre-increment: after a refresh or a new filter, getIndex 0 requests pos 1 and
				// getIndex 1 requests pos 2. getStoreData adds a page that arrives; a failed one adds
				// nothing.
				getStoreData(spClass, ++getIndex, bool, pxSid);
				return storeAllData;
			}
		}
		return storeAllData;
	}

	@Override
	public void callBackListData(List<Object> list) {
		// Sends 800 only when the last load did not fail; handlerMessage then rebinds the adapter
		// and restores boolIsBack.
		if(isGetData)
		{
			System.out.println("..........");
			handler.sendEmptyMessage(800);
			System.out.println("if..............3");
		}
		System.out.println("............3");
		
	}

	@Override
	public void onHeadRefresh() {
		// Head refresh resets paging: getIndex 0 makes the next doInBackGround request pos 1, and
		// emptying storeAllData lets that page replace the list. Nothing is reset while offline or
		// after a store was opened.
		if (GetApiData.isNetworkConnected(getActivity())) {
			if (boolIsBack) {
				isGetData = true;
				getIndex = 0;
				storeAllData.clear();
				
			}
		}
		System.out.println("................1");

	}
}
