/*
 * Drives the home screen: it shows the user's default delivery address with a drop-down list of
 * saved addresses, an auto-rotating advertisement pager with indicator dots, and a paged store
 * list with pull-to-refresh and load-more. getData and later resumes start a StartThread off the
 * main thread. That thread loads the addresses and, when the default address is new, the first
 * store page and then the ads. Worker threads write shared fields (storeData, aiList, index, err,
 * userAddressInfo) and then send message codes through the handler to handlerMessage, which
 * updates the adapters and views. A ticker thread started in init sends carousel page numbers
 * every three seconds while boolIsBack is set; choosing or deleting an address posts to the server
 * and then reloads or edits the local list.
 */
package com.talranix.supermarket;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.AdvertisementAllInfo;
import com.talranix.entity.AdvertisementItem;
import com.talranix.entity.GetAddress;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mylistview.XListView;
import com.talranix.mylistview.XListView.IXListViewListener;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the click listener for its own buttons, including the timeout dialog's buttons, and as
 * the XListView listener for pull-to-refresh and load-more.
 */
public class HomePageActivity extends BaseFragment implements OnClickListener, IXListViewListener {
	private TextView catering_textview, shopping_textview, address_textview, footerview_textview, textView2;// 餐饮/超市，地址
	private ImageView shopping, catering, pull_down;// 餐饮圆点，超市圆点，下拉
	private ViewPager home_viewpager;// 图片viewpager
	private RelativeLayout address_relativeLayout;// 地址的以上的节点
	private ListView address_listview;// 地址的list
	private View address_listview_footerview;// 地址底部（添加新地址）
	private LinearLayout adlayout;//图片下标
	/**
	 * Sent as the pos parameter of store requests. It is reset to 1 by refresh or a new default,
	 * incremented before each load-more and stepped back when a load-more request gets no stream.
	 */
	private int index = 1;// 第几页（列表）
	/**
	 * Holds only the page most recently parsed on a worker thread; message 800 appends it to
	 * storeAllData, which is the list StoreAdapter draws from.
	 */
	private ArrayList<StoreAllInfo> storeData = new ArrayList<StoreAllInfo>();// 一次性商家存储
	private ArrayList<StoreAllInfo> storeAllData = new ArrayList<StoreAllInfo>();// 全部商家存储
	private List<ImageView> childrens;// 广告图片下坐标集合,切换图片
	private AdvertisementAdapter advertisementAdapter;// viewpager对象
	private ShowProgerssbar showProgerssbar;// 对话框
	private ArrayList<UserAddressInfo> addressList;// 地址list
	private AddressAdapter addressAdapter;// 地址适配器
	private boolean isLoadMore = false;// 是否为加载更多
	/**
	 * Its id and area start as "-1"; the area is appended to every store request and the id is
	 * compared in getAddress to detect a changed default.
	 */
	private UserAddressInfo userAddressInfo = new UserAddressInfo();// 默认地址对象
	private boolean isStart = true;// 首次启动时onResume不重复获取数据
	private ArrayList<AdvertisementAllInfo> aaiList = new ArrayList<AdvertisementAllInfo>();// 广告对象集合
	private ArrayList<AdvertisementItem> aiList = new ArrayList<AdvertisementItem>();// 广告对象集合
	private StoreAdapter storeAdapter;// 商家适配器
	private boolean boolIsBack = true;// 判断是否在前台，用于轮播图片
	/**
	 * Counter behind the carousel; the ticker increments it before taking it modulo the ad count,
	 * and onPause resets it to 0.
	 */
	private int x = 0;// 循环图片坐标
	private Dialog dialog;// 超时对话框
	private boolean address_bool = true;// 地址的Relativelayout显示与隐藏
	private XListView company_listview;// 商家下拉列表
	private Button determine, cancel;// 超时对话框的确定与取消按钮
	private String code;// 返回状态码
	private String timeData;// 刷新时间
	private StoreActivity store;//店铺ACTIVITY
	private CateringActivity cat;//餐饮和超市
	/**
	 * Cache file whose value, read by Checking.getString, must match MainActivity.bool before any
	 * data is fetched.
	 */
	private File file;
	/**
	 * Written by parseAddressXML from the reply's result code and read by UpdateDefault to decide
	 * whether to reload.
	 */
	private boolean bool_new;//修改默认地址
	/**
	 * getAddress leaves 803 (new default), 0 (same default or none matched), 903 (parse error) or
	 * 998 (no list) here, and StartThread branches on it.
	 */
	private int err;//获取地址状态码
	

	/**
	 * 初始化方法
	 */
	@Override
	protected void init() {
		// Resets the flags so a re-created fragment loads again. The "-1" id guarantees that the
		// first getAddress treats any default address as new, which is what triggers the first
		// store and ad load.
		setLayoutRes(R.layout.homepage_activity);
		address_bool = true;
		isFrist = true;
		isStart = true;
		userAddressInfo.setId("-1");
		userAddressInfo.setArea("-1");
		storeAdapter = new StoreAdapter();
		if (handler == null)
			handler = new Myhandler(this);
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
		// Carousel ticker that runs for the life of the process. It never exits, so each call to
		// init starts another one.
		new Thread() {
			public void run() {
				boolIsBack = true;
				while (true) {
					// While the screen is in the background the thread only polls every 100 ms and
					// sends nothing.
					if (boolIsBack) {
						try {
							Thread.sleep(3000);
							if (aiList.size() == 0)
								continue;
							if (handler != null) {
								// With 3 ads and x at 0, the ticks send 1, 2, 0, 1 and so on;
								// these small values fall to the default branch of handlerMessage,
								// which turns the pager.
								handler.sendEmptyMessage(++x % aiList.size());
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}.start();
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initView(View rootview) {
		// Runs each time the view is created, so widgets are looked up again while the footer view
		// and its text view are inflated only once and reused.
		catering_textview = (TextView) rootview.findViewById(R.id.catering_textview);
		shopping_textview = (TextView) rootview.findViewById(R.id.shopping_textview);
		address_textview = (TextView) rootview.findViewById(R.id.address_textview);
		pull_down = (ImageView) rootview.findViewById(R.id.pull_down);
		address_relativeLayout = (RelativeLayout) rootview.findViewById(R.id.address_relativeLayout);
		address_listview = (ListView) rootview.findViewById(R.id.address_listview);
		if (address_listview_footerview == null) {
			address_listview_footerview = getActivity().getLayoutInflater().inflate(R.layout.address_listview_footerview, null);
		}
		if (footerview_textview == null) {
			footerview_textview = (TextView) address_listview_footerview.findViewById(R.id.footerview_textview);
		}
		footerview_textview.setText("+添加新地址");
		// The footer is added here, before setAdapter in message 803, because older platform
		// versions reject footers added after an adapter is set.
		address_listview.addFooterView(address_listview_footerview);
		textView2 = (TextView) rootview.findViewById(R.id.textView2);
		catering = (ImageView) rootview.findViewById(R.id.catering);
		shopping = (ImageView) rootview.findViewById(R.id.shopping);
		home_viewpager = (ViewPager) rootview.findViewById(R.id.home_viewpager);
		company_listview = (XListView) rootview.findViewById(R.id.company_listview);
		company_listview.setPullLoadEnable(true);
		company_listview.setXListViewListener(this);
		adlayout = (LinearLayout) rootview.findViewById(R.id.homepage_vp1_imgll);
		// When the fragment returns with data already loaded, the dots, store adapter and ad
		// adapter are reattached from the kept lists instead of being fetched again.
		if (aiList.size() != 0) {
			initAD();
		}
		if(storeAllData.size() != 0){
			if (storeAdapter == null) {
				storeAdapter = new StoreAdapter();
			}else {
				storeAdapter.notifyDataSetChanged();
			}
			company_listview.setAdapter(storeAdapter);
			// Shows the time stamp kept from the last successful load (message 800).
			company_listview.setRefreshTime(timeData);
		}
		if (aiList == null || aiList.size() == 0) {
		}else {
			if (home_viewpager.getAdapter() == null) {
				if (advertisementAdapter == null) {
					advertisementAdapter = new AdvertisementAdapter();
					initAD();
				}else {
					advertisementAdapter.notifyDataSetChanged();
				}
				home_viewpager.setAdapter(advertisementAdapter);
			}else {
				advertisementAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 初始化监听
	 */
	@Override
	protected void initEvent() {
		address_textview.setOnClickListener(this);
		pull_down.setOnClickListener(this);
		textView2.setOnClickListener(this);
		footerview_textview.setOnClickListener(this);
		catering_textview.setOnClickListener(this);
		shopping_textview.setOnClickListener(this);
		company_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if(GetApiData.isNetworkConnected(getActivity())){
					boolIsBack = false;
					if (store == null) {
						store = new StoreActivity();
					}
					// The clicked position is shifted down by one before indexing storeAllData, so
					// row position 1 opens the first store; the carousel is stopped before
					// switching fragments.
					store.setData(storeAllData.get(position - 1),userAddressInfo,false);
					HomePageFrameLayout.changeFragment(store);
				}else {
					Toast.makeText(getActivity(), "网络连接异常", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 获取网络数据
	 */
	@Override
	protected void getData() {
		// Data is loaded only if the file value equals MainActivity.bool, both equal 1, and a
		// token is present; a mismatch or a missing token shows the Checking dialog instead.
		if (file == null) {
			file = new File(getActivity().getCacheDir() + "/bool.b");
		}
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else {
			if (Checking.getString(file) == 1 && Checking.getString(file) == MainActivity.bool) {
				if (UserInfo.token == null) {
					Checking.showDialog(getActivity());
				} else {
					new StartThread().start();// 获取网络数据
				}
			}
		}
	}

	/**
	 * handler消息处理
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void handlerMessage(Message msg) {
		// Every worker result arrives here as a message code; codes from 800 up are results and
		// errors, and any other value is a carousel page.
		switch (msg.what) {
		case 800:
			if (storeData.size() != 0) {
				// Pages accumulate: refresh and a new default clear storeAllData first, and
				// load-more appends to it.
				storeAllData.addAll(storeData);
				if (company_listview.getAdapter() == null) {
					if (storeAdapter == null) {
						storeAdapter = new StoreAdapter();
					}
					company_listview.setAdapter(storeAdapter);
				}else {
					storeAdapter.notifyDataSetChanged();
				}
			}else {
				if(storeAdapter != null){
					storeAdapter.notifyDataSetChanged();
				}
				// An empty page keeps the list as it is and only shows a notice; index keeps its
				// increment.
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			}
			company_listview.stopRefresh();
			company_listview.stopLoadMore();
			// "hh" is the 12-hour field, so a load at 14:05 shows 02:05.
			SimpleDateFormat   sDateFormat   =   new  SimpleDateFormat("yyyy-MM-dd hh:mm:ss");       
			timeData = sDateFormat.format(new Date());
			company_listview.setRefreshTime(timeData);
			break;
		case 801:
			// Ads are installed only when the list is not empty. initAD runs only when the adapter
			// is first created, so the dots are built once per adapter.
			if (aiList == null || aiList.size() == 0) {
			}else {
				if (home_viewpager.getAdapter() == null) {
					if (advertisementAdapter == null) {
						advertisementAdapter = new AdvertisementAdapter();
						initAD();
					}else {
						advertisementAdapter.notifyDataSetChanged();
					}
					home_viewpager.setAdapter(advertisementAdapter);
				}else {
					advertisementAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 803://设置地址
			// Message 803 follows every StartThread run that reaches getAddress without error, so
			// the address text and list are refreshed even when the default is unchanged. The
			// click listeners are set again each time.
			address_textview.setText(userAddressInfo.getAddress());
			if (address_listview.getAdapter() == null) {
				if (addressAdapter == null) {
					addressAdapter = new AddressAdapter();
				}
				address_listview.setAdapter(addressAdapter);
			} else {
				addressAdapter.notifyDataSetChanged();
			}
			address_listview.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					if(GetApiData.isNetworkConnected(getActivity())){
					// ifvalid "0" and "1" are refused with a notice. A valid ("2") address that is
					// already the default only closes the panel, and any other valid address
					// becomes the new default.
					if (addressList.get(position).getIfvalid().equals("0")) {
						Toast.makeText(getActivity(), "您的地址未确认，请等待确认后再选择", Toast.LENGTH_SHORT).show();
					} else if (addressList.get(position).getIfvalid().equals("1")) {
						Toast.makeText(getActivity(), "对不起！您选择的地址无效", Toast.LENGTH_SHORT).show();
					} else if (addressList.get(position).getSid().equals(UserInfo.addrsid) && addressList.get(position).getIfvalid().equals("2")) {
						address_relativeLayout.setVisibility(View.GONE);
						address_bool = true;
					} else {
						if (addressList.get(position).getIfvalid().equals("2")) {
							// The store list is cleared and index reset at once. The server update
							// runs on UpdateDefault, which on success starts a full reload.
							new UpdateDefault(addressList.get(position)).start();
							address_relativeLayout.setVisibility(View.GONE);
							address_bool = true;
							storeAllData.clear();
							storeAdapter.notifyDataSetChanged();
							index = 1;
						}
					}
					}else {
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			address_listview.setOnItemLongClickListener(new OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// The current default and addresses with ifvalid "0" cannot be edited or
					// deleted; other rows open the edit/delete dialog.
					if (addressList.get(position).getSid().equals(UserInfo.addrsid)) {
						Toast.makeText(getActivity(), "不可以对默认地址进行操作", Toast.LENGTH_SHORT).show();
					} else {
						if (addressList.get(position).getIfvalid().equals("0")) {
							Toast.makeText(getActivity(), "待审状态，请等待...", Toast.LENGTH_SHORT).show();
						} else {
							showDialog(addressList.get(position));
						}
					}
					return true;
				}
			});
			break;
		case 804:
			// Sent by getAddress from a worker thread when the default changes, so the visible
			// list is emptied here rather than on that thread.
			storeAllData.clear();
			storeAdapter.notifyDataSetChanged();
			break;
		case 805:
			// Removes only the first address whose sid equals the deleted sid carried in msg.obj.
			for (int i = 0; i < addressList.size(); i++) {
				if (msg.obj.equals(addressList.get(i).getSid())) {
					addressList.remove(i);
					break;
				}
			}
			addressAdapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
			break;
		case 806:
			Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
			break;
		case 901:
			Toast.makeText(getActivity(), "获取店铺信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 902:
			Toast.makeText(getActivity(), "获取店铺分类信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 903:
			Toast.makeText(getActivity(), "获取地址信息失败，或者没有地址信息", Toast.LENGTH_SHORT).show();
			break;
		case 904:
			Toast.makeText(getActivity(), "更改默认地址失败，请重试", Toast.LENGTH_SHORT).show();
			break;			
		case 990:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			company_listview.stopRefresh();
			company_listview.stopLoadMore();
			break;
		case 996:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 997:
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_error)+"，更换默认地址失败", Toast.LENGTH_SHORT).show();
			break;
		case 998:
			// Shown when the first store page or the address list could not be fetched; its
			// confirm button starts a new StartThread.
			showDialog();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			company_listview.stopRefresh();
			company_listview.stopLoadMore();
			break;
		default:
			// Carousel tick: msg.what is the page index computed by the ticker.
			if (home_viewpager != null) {
				home_viewpager.setCurrentItem(msg.what);
			}
			break;
		}
		// Runs after every message, carousel ticks included, so any result closes the progress bar
		// opened before a delete.
		if (showProgerssbar != null) {
			showProgerssbar.cancel();
		}
	}
	
	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the add-address screen with bool_back 1 and then falls through to the next case,
		// which hides the address panel.
		case R.id.footerview_textview:
			AddAddressActivity.bool_back = 1;
			startActivity(new Intent(getActivity(), AddAddressActivity.class));
		case R.id.textView2:
			address_relativeLayout.setVisibility(View.GONE);
			address_bool = true;
			break;
		case R.id.address_textview:
		case R.id.pull_down:
			// address_bool is true while the panel is hidden; each tap on the address or the arrow
			// flips it.
			if (address_bool) {
				address_relativeLayout.setVisibility(View.VISIBLE);
				address_bool = false;
			} else {
				address_relativeLayout.setVisibility(View.GONE);
				address_bool = true;
			}
			break;
		case R.id.determine:
			// Confirm on the timeout dialog repeats the whole address, store and ad load.
			new StartThread().start();
			dialog.cancel();
			break;
		case R.id.cancel:
			dialog.cancel();
			break;
		case R.id.catering_textview:
			if(GetApiData.isNetworkConnected(getActivity())){
			boolIsBack = false;
			if (cat == null) {
				cat = new CateringActivity();
			}
			// Both category entries reuse one CateringActivity instance. Catering passes 1 with
			// true and shopping passes 2 with false, together with the current default address.
			cat.setData(1,userAddressInfo,true);
			HomePageFrameLayout.changeFragment(cat);
			}else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.shopping_textview:
			if(GetApiData.isNetworkConnected(getActivity())){
			boolIsBack = false;
			if (cat == null) {
				cat = new CateringActivity();
			}
			cat.setData(2,userAddressInfo,false);
			HomePageFrameLayout.changeFragment(cat);
			}else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * 进入页面刷新
	 */
	@Override
	public void onResume() {
		super.onResume();
		boolIsBack = true;
		// The first resume after init fetches nothing because getData already did. Later resumes
		// repeat getData's checks, and with an unchanged default StartThread only refreshes the
		// address list.
		if (!isStart) {
			if (file == null) {
				file = new File(getActivity().getCacheDir() + "/bool.b");
			}
			if (MainActivity.bool != Checking.getString(file)) {
				Checking.showDialog(getActivity());
			} else {
				if (Checking.getString(file) == 1 && Checking.getString(file) == MainActivity.bool) {
					if (UserInfo.token == null) {
						Checking.showDialog(getActivity());
					} else {
						new StartThread().start();
					}
				}
			}
		}
		isStart = false;
	}

	/**
	 * 页面暂停
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Resetting x makes the next ticks after a resume send page 1, then 2, and so on, whatever
		// page is showing.
		x = 0;
		boolIsBack = false;
		address_relativeLayout.setVisibility(View.GONE);
		address_bool = true;
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		if(GetApiData.isNetworkConnected(getActivity())){
		index = 1 ;
		// Clearing before the fetch, with isLoadMore false, makes a failed refresh keep index at 1
		// rather than stepping it back.
		storeAllData.clear();
		storeAdapter.notifyDataSetChanged();
		new Thread(){
			public void run() {
				super.run();
				// isLoadMore is set on the worker thread just before the fetch, so getStoreData
				// reads the value for this request.
				isLoadMore = false;
				getStoreData(1,false);
			}
		}.start();
		}else {
			Toast.makeText(getActivity(), "刷新失败，请检查网络", Toast.LENGTH_SHORT).show();
			company_listview.stopRefresh();
			company_listview.stopLoadMore();
		}
	}

	/**
	 * 上拉加载
	 */
	@Override
	public void onLoadMore() {
		// Example: with index 1, the worker increments it and requests page 2; if no stream comes
		// back, getStoreData steps it back to 1 so the next pull asks for page 2 again.
		if(GetApiData.isNetworkConnected(getActivity())){
		new Thread(){
			public void run() {
				super.run();
				isLoadMore = true;
				getStoreData(++index,false);
			}
		}.start();
		}else {
			company_listview.stopLoadMore();
			company_listview.stopRefresh();
			Toast.makeText(getActivity(), "获取更多内容失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 解析地址
	 */
	private void parseAddressXML(InputStream in) throws XmlPullParserException, IOException {
		// 获得解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 给解析器设置流
		pullParser.setInput(in, "UTF-8");
		// 获得当前正在解析节点的事件类型
		int eventType = pullParser.getEventType();
		// 解析
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// Only start tags are handled; the parse stops early if the result code is not "200".
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					// bool_new is only written when a result tag appears, so a reply without one
					// leaves the previous outcome.
					String id = pullParser.getAttributeValue(null, "code");
					if(id.equals("200")){
						bool_new = true;
					}else {
						bool_new = false;
						return;
					}
				}
				if ("userinf".equals(pullParser.getName())) {
					// Overwrites the static UserInfo fields, including token and addrsid;
					// StartThread's getAddress then matches the new addrsid.
					UserInfo.rid = Integer.parseInt(pullParser.getAttributeValue(null, "rid"));
					UserInfo.userid = pullParser.getAttributeValue(null, "userid");
					UserInfo.headimg = pullParser.getAttributeValue(null, "headimg");
					UserInfo.sexid = Integer.parseInt(pullParser.getAttributeValue(null, "sexid"));
					UserInfo.integral = Integer.parseInt(pullParser.getAttributeValue(null, "integral"));
					UserInfo.birthday = pullParser.getAttributeValue(null, "birthday");
					UserInfo.nickname = pullParser.getAttributeValue(null, "nickname");
					UserInfo.mobile = pullParser.getAttributeValue(null, "mobile");
					UserInfo.email = pullParser.getAttributeValue(null, "email");
					UserInfo.tjh = pullParser.getAttributeValue(null, "tjh");
					UserInfo.token = pullParser.getAttributeValue(null, "token");
					UserInfo.addrsid = pullParser.getAttributeValue(null, "addrsid");
					// Rounds the price to at most two decimals, with US symbols so the separator
					// is always a dot before parsing back; for example "3.14159" becomes "3.14",
					// and "5" stays 5.
					UserInfo.balance = Double.parseDouble(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(pullParser.getAttributeValue(null, "price"))));
					UserInfo.sid = pullParser.getAttributeValue(null, "sid");
					// nextText reads the element's text and leaves the parser on its end tag.
					UserInfo.text = pullParser.nextText().toString();
				}
				break;
			}
			eventType = pullParser.next();
		}
	}

	/**
	 * 获取地址
	 */
	private void getAddress() {
		try {
			// Requests all addresses for the current user; rid is appended directly to the AppType
			// value.
			final ArrayList<UserAddressInfo> list = GetAddress.getData("/AMAPI/DataListCenter.aspx?pos="+1+"&psize="+0+"&AppType="+"useraddr_byKHID"+UserInfo.rid);
			// 列表在界面线程中替换并立即通知适配器
			handler.post(new Runnable() {
				public void run() {
					addressList = list;
					if (addressAdapter != null)
						addressAdapter.notifyDataSetChanged();
				}
			});
			// Only an address with ifvalid "2" whose sid equals UserInfo.addrsid counts as the
			// default. If none matches, err keeps the 0 that StartThread set.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getIfvalid().equals("2")) {
						if (list.get(i).getSid().equals(UserInfo.addrsid)) {
							// Only a different default id resets paging and clears the stores (804,
							// on the UI thread); the same default gives err 0, and only the address
							// list is refreshed.
							if (!userAddressInfo.getId().equals(list.get(i).getId())) {
								userAddressInfo = list.get(i);
								if (handler != null) {
									handler.sendEmptyMessage(804);
								}
								storeData.clear();
								index = 1;
								err = 803;
								return;
							}
							err = 0;
							return;
						}
					}
				}
			}else {
				// A null list means the request failed, which ends in the retry dialog.
				err = 998;
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析地址信息异常。。。");
			err = 903;
		}
	}

	/**
	 * 获取店铺信息
	 */
	private boolean getStoreData(int index, boolean isFirst) {
		boolean type = false;
		// Pages hold 16 stores, and the default address's area is appended to the AppType value.
		InputStream in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="+index+"&psize="+16+"&AppType="+"Merchant_byPQID"+userAddressInfo.getArea());
		if (in == null) {
			// isLoadMore is true only for load-more, which already did ++index; stepping back lets
			// the next pull ask for the same page again.
			if(isLoadMore){
				this.index--;
			}
			if (handler != null) {
				if (isFirst) {
					// A failure on the first load shows the retry dialog (998); on refresh or
					// load-more it only shows a timeout notice (999).
					handler.sendEmptyMessage(998);
				} else {
					handler.sendEmptyMessage(999);
				}
			}
		} else {
			try {
				// storeData is replaced here on the worker thread, and message 800 then merges it
				// on the handler side.
				storeData = parseXML(in);
				if (in != null) {
					in.close();
				}
				if (handler != null) {
					handler.sendEmptyMessage(800);
				}
				type = true;
			} catch (XmlPullParserException e) {
				if (handler != null) {
					handler.sendEmptyMessage(901);
				}
				System.out.println("XML解析店铺信息异常。。。");
			} catch (IOException e) {
				if (handler != null) {
					handler.sendEmptyMessage(901);
				}
				System.out.println("IO流处理异常。。。");
			}
		}
		return type;
	}

	/**
	 * 获取广告内容
	 */
	private void getAdvertisement() {
		// Fetches all ad groups in one request; the AppType value is already percent-encoded.
		InputStream in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="+1+"&psize="+0+"&AppType="+"adi_byAppNm%E4%B8%BB%E9%A1%B5%E5%B9%BF%E5%91%8A");
		if (in == null) {
			System.out.println("获取广告图片URL超时。。。");
		} else {
			try {
				aaiList = parseXMLAdvertisement(in);
				if (aaiList != null && aaiList.size() != 0) {

					// Only groups whose intro matches the fixed label are used; if several match,
					// the last one wins.
					for (int i = 0; i < aaiList.size(); i++) {
						if (aaiList.get(i).getIntro().equals("主页广告")) {
							aiList = JSONAdvertisement(aaiList.get(i).getJsonText());
						}
					}
				}
				in.close();
				if (handler != null) {
					// Message 801 is sent even when no group matched, and it does nothing if
					// aiList is empty.
					handler.sendEmptyMessage(801);
				}
			} catch (XmlPullParserException e) {
				System.out.println("解析广告XML异常。。。");
			} catch (IOException e) {
				System.out.println("解析广告XML异常。。。");
			}
		}
	}

	/**
	 * 初始化广告，下标设置
	 */
	private void initAD() {
		// Adds one indicator dot per ad to adlayout; tapping a dot jumps the pager to that ad.
		childrens = new ArrayList<ImageView>();
		for (int i = 0; i < aiList.size(); i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.ad_normal);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			// 宽高自适应
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
					0);
			imageView.setLayoutParams(lp);
			adlayout.addView(imageView);
			// 添加到集合
			childrens.add(imageView);
			// 给每个条目设置监听事件
			final int num = i;
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					home_viewpager.setCurrentItem(num);
				}
			});
		}
		// 将第一个条目设置为高亮
		childrens.get(0).setImageResource(R.drawable.ad_selected);
		home_viewpager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageSelected(int position) {
				// 遍历集合，选中的条目高亮，其余为正常状态
				for (int i = 0; i < aiList.size(); i++) {
					if (i == position) {
						// 当前被选中的条目
						childrens.get(i).setImageResource(R.drawable.ad_selected);
					} else {
						childrens.get(i).setImageResource(R.drawable.ad_normal);
					}
				}
			}
		});
	}

	/**
	 * 解析获取店铺信息
	 */
	private ArrayList<StoreAllInfo> parseXML(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<StoreAllInfo> list = null;
		StoreAllInfo saai = null;
		// 获得解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 给解析器设置流
		pullParser.setInput(in, "UTF-8");
		// 获得当前正在解析节点的事件类型
		int eventType = pullParser.getEventType();
		// 解析
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			// START_DOCUMENT is always the parser's first event, so the list exists before any
			// item is added, and a reply with no items yields an empty list.
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<StoreAllInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					// Reads the result tag's second attribute by position, not by name.
					String  id = pullParser.getAttributeValue(1);
					if(id.equals("200")){
					}else {
						 // This break only leaves the switch for the result tag; parsing
						 // continues, and later item tags are still read.
						 break;
					}
				}
				if ("item".equals(pullParser.getName())) {
					saai = new StoreAllInfo();
					// A missing or non-numeric id throws NumberFormatException, which the callers'
					// catch blocks do not handle.
					int id = Integer.parseInt(pullParser.getAttributeValue(null, "id"));
					saai.setId(id);
					
					String sid = pullParser.getAttributeValue(null, "sid");
					saai.setSid(sid);
					
					String xml = pullParser.getAttributeValue(null, "xml");
					saai.setXml(xml);
					
					String url = pullParser.getAttributeValue(null, "url");
					saai.setUrl(url);
					
					String apType = pullParser.getAttributeValue(null,"ApType");
					saai.setApType(apType);
					
					String title = pullParser.getAttributeValue(null, "title");
					saai.setTitle(title);
					
					String sendMoney = pullParser.getAttributeValue(null, "SendMoney");
					saai.setSendMoney(sendMoney);
					
					String statuDate = pullParser.getAttributeValue(null, "statuDate");
					saai.setStatuDate(statuDate);
					
					String img = pullParser.getAttributeValue(null, "img");
					saai.setImg(img);
					
					String bstatus = pullParser.getAttributeValue(null, "Bstatus");
					saai.setBstatus(bstatus);
					
					String address = pullParser.getAttributeValue(null, "Address");
					saai.setAddress(address);
					
					String type = pullParser.getAttributeValue(null, "type");
					saai.setType(type);
					
					// The item's text content is kept as the store's brief text; nextText moves
					// the parser to the item's end tag.
					String text = pullParser.nextText();
					saai.setText(text);
					
					list.add(saai);
				}
				break;
			}
			eventType = pullParser.next();
		}
		return list;
	}

	/**
	 * 解析获取广告内容
	 */
	private ArrayList<AdvertisementAllInfo> parseXMLAdvertisement(InputStream in) throws XmlPullParserException, IOException {
		ArrayList<AdvertisementAllInfo> list = null;
		AdvertisementAllInfo aai = null;
		// 获得解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 给解析器设置流
		pullParser.setInput(in, "UTF-8");
		// 获得当前正在解析节点的事件类型
		int eventType = pullParser.getEventType();
		// 解析
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<AdvertisementAllInfo>();
				break;
			case XmlPullParser.START_TAG:
				// Same result-tag handling as parseXML: the second attribute is read by position,
				// and a non-"200" value only skips this tag.
				if ("result".equals(pullParser.getName())) {
					 String id = pullParser.getAttributeValue(1);
					if(id.equals("200")){
					}else {
						 break;
					}
				}
				if ("item".equals(pullParser.getName())) {
					aai = new AdvertisementAllInfo();
					int id = Integer.parseInt(pullParser.getAttributeValue(null, "id"));
					aai.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					aai.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					aai.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					aai.setUrl(url);
					String title = pullParser.getAttributeValue(null, "title");
					aai.setTitle(title);
					String img = pullParser.getAttributeValue(null, "img");
					aai.setImg(img);
					String intro = pullParser.getAttributeValue(null, "intro");
					aai.setIntro(intro);
					String introEN = pullParser.getAttributeValue(null, "introEN");
					aai.setIntroEN(introEN);
					// The item's text is a JSON array of ads, decoded later by JSONAdvertisement.
					String text = pullParser.nextText();
					aai.setJsonText(text);

					list.add(aai);
				}
				break;
			}
			eventType = pullParser.next();
		}
		return list;
	}

	/**
	 * JSON
	 */
	private ArrayList<AdvertisementItem> JSONAdvertisement(String result) {
		// Expects an array of objects with nm, id, fp and at. On a JSON error it returns the items
		// parsed so far; for example, if the third object lacks "fp", two items come back.
		ArrayList<AdvertisementItem> list = new ArrayList<AdvertisementItem>();
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				AdvertisementItem item = new AdvertisementItem();
				JSONObject obj = (JSONObject) array.get(i);
				item.setNm(obj.getString("nm").toString());
				item.setId(obj.getString("id").toString());
				item.setFp(obj.getString("fp").toString());
				item.setAt(obj.getString("at").toString());
				System.out.println("...."+item.getFp());
				list.add(item);
			}
		} catch (JSONException e) {
			System.out.println("解析广告JSON数据异常。。。");
		}
		return list;
	}

	/**
	 * viewpager适配器类
	 */
	class AdvertisementAdapter extends PagerAdapter {
		LayoutInflater inflater;

		public AdvertisementAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// The page count follows aiList, so message 801 must notify the adapter after aiList
			// is replaced.
			return aiList.size();
		}

		@Override
		public Object instantiateItem(final ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(R.layout.advertisement_item, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView1);
			// The image address is the url string resource, a slash, and the ad's fp path.
			imageLoader.displayImage(new StringBuilder().append(getActivity().getString(R.string.url)).append("/").append(aiList.get(position).getFp()).toString(), imageView,options);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * 图片加载第一次显示监听器
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		/**
		 * Static and synchronized, so all adapters share one record of URIs already shown; each
		 * URI fades in over 2000 ms only the first time it loads.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 2000);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	/**
	 * 商家适配器
	 */
	class StoreAdapter extends BaseAdapter {
		LayoutInflater inflater;
		Holder holder;
		/**
		 * One listener per adapter, but the URI record behind it is shared by every adapter.
		 */
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public StoreAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}
		
		@Override
		public int getCount() {
			return storeAllData != null ? storeAllData.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return storeAllData.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.store_item, null);
				holder.img_imageview = (ImageView) convertView.findViewById(R.id.img_imageview);
				holder.store_name_textview = (TextView) convertView.findViewById(R.id.store_name_textview);
				holder.brief_textview = (TextView) convertView.findViewById(R.id.brief_textview);
				holder.time_textview = (TextView) convertView.findViewById(R.id.time_textview);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The holder field is reassigned on every call and only points at the row being bound.
			holder.store_name_textview.setText(storeAllData.get(position).getTitle());
			holder.brief_textview.setText(storeAllData.get(position).getText());
			holder.time_textview.setText(getActivity().getString(R.string.time_give)+storeAllData.get(position).getStatuDate());
			// The store image path is appended directly after the url string, with no slash added,
			// unlike the ad URL.
			imageLoader.displayImage(new StringBuilder().append(getActivity().getString(R.string.url)).append(storeAllData.get(position).getImg()).toString(), holder.img_imageview, options, animateFirstListener);
			return convertView;
		}
	}

	/**
	 * 地址适配器类
	 */
	class AddressAdapter extends BaseAdapter {
		LayoutInflater inflater;
		AddressHolder holder;
		public AddressAdapter() {
			inflater = LayoutInflater.from(getActivity());
		}
		@Override
		public int getCount() {
			return addressList != null ? addressList.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new AddressHolder();
				convertView = inflater.inflate(R.layout.address_dialog_listview_item, null);
				holder.address_textview = (TextView) convertView.findViewById(R.id.address_textview);
				holder.state_textview = (TextView) convertView.findViewById(R.id.state_textview);
				convertView.setTag(holder);
			} else {
				holder = (AddressHolder) convertView.getTag();
			}
			// The "default" label needs both ifvalid "2" and the sid equal to UserInfo.addrsid,
			// the same test getAddress uses. Other valid rows get empty status text.
			if (addressList.get(position).getIfvalid().equals("2") && addressList.get(position).getSid().equals(UserInfo.addrsid)) {
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("默认地址");
				// Colors are ARGB with full alpha: grey text, red for invalid and orange for
				// pending.
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(0xff595656);
			} else if (addressList.get(position).getIfvalid().equals("1")) {
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("无效地址");
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(0xffff0000);
			} else if (addressList.get(position).getIfvalid().equals("0")) {
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("待确定");
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(0xffff6501);
			} else {
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("");
				holder.address_textview.setTextColor(0xff595656);
			}
			return convertView;
		}
	}

	/**
	 * 地址holder
	 */
	static class AddressHolder {
		TextView address_textview;// 地址
		TextView state_textview;// 地址状态
	}

	static class Holder {
		ImageView img_imageview;// 店铺头像
		TextView store_name_textview,// 店铺名称
				brief_textview,// 店铺简介
				time_textview;// 配送时间
	}

	/**
	 * 地址Dialog
	 */
	public void showDialog(final UserAddressInfo addressInfo) {
		// Builds a new dialog on each long press. Edit opens the address screen with bool_back 3
		// and the address as an extra, and delete posts the address's sid.
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_address, null);
		Button xiugai_bt = (Button) view.findViewById(R.id.xiugai_bt);
		Button del_bt = (Button) view.findViewById(R.id.del_bt);
		xiugai_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddAddressActivity.bool_back = 3;
				Intent i = new Intent(getActivity(), AddAddressActivity.class);
				i.putExtra("address", addressInfo);
				startActivity(i);
				dialog.cancel();
				address_relativeLayout.setVisibility(View.GONE);
				address_bool = true;
			}
		});
		del_bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(GetApiData.isNetworkConnected(getActivity())){
				// The progress bar stays up until the delete's result message reaches
				// handlerMessage, which cancels it.
				showProgerssbar.showDialog();
				address_relativeLayout.setVisibility(View.GONE);
				address_bool = true;
				dialog.cancel();
				new Thread() {
					public void run() {
						super.run();
						Map<String, String> map = new HashMap<String, String>();
						map.put("cmd", "delt");
						map.put("sid", addressInfo.getSid());
						delAddress(map);
					}
				}.start();
				}else {
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(true); 
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * 超时数据提示
	 */
	public void showDialog() {
		if (dialog == null) {
			// A single dialog is reused but gets a fresh content view on each call. It cannot be
			// dismissed with Back, so the user must choose one of its buttons.
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
		determine = (Button) view.findViewById(R.id.determine);
		cancel = (Button) view.findViewById(R.id.cancel);
		// Both buttons route to this fragment's onClick, through the determine and cancel cases.
		determine.setOnClickListener(this);
		cancel.setOnClickListener(this);
		dialog.setContentView(view);
		dialog.setCancelable(false); // true设置返回键和回退键可用
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * 异步线程类 目的：获取地址信息和商家信息和广告信息
	 */
	private class StartThread extends Thread {
		@Override
		public void run() {
			super.run();
			// Each run starts with no result, so an earlier run's code is not sent again.
			err = 0;
			getAddress();
			// Only a new default loads stores and ads; ads are fetched only after the first store
			// page succeeds.
			if(err == 803){
				if (handler != null) {
					handler.sendEmptyMessage(803);
				}
				// The true flag marks the first load, so a failure shows the retry dialog. A failed
				// load forgets the default's id, so the retry sees it as new and loads again.
				if (getStoreData(1,true)) {
					getAdvertisement();
				} else {
					userAddressInfo.setId("-1");
				}
			}else if(err == 903){
				if (handler != null) {
					handler.sendEmptyMessage(903);
				}
			}else if(err == 998){
				if (handler != null) {
					handler.sendEmptyMessage(998);
				}
			}else if(err == 0){
				if (handler != null) {
					handler.sendEmptyMessage(803);
				}
			}
		}
	}

	/**
	 * 更改默认地址
	 */
	private class UpdateDefault extends Thread {
		Map<String, String> map;
		public UpdateDefault(UserAddressInfo addressData) {
			// map is always null here because field initializers run before the constructor body,
			// so each UpdateDefault gets its own new map.
			if (map == null) {
				map = new HashMap<String, String>();
			} else {
				map.clear();
			}
			map.put("token", UserInfo.token);
			// Sends the chosen address's sid as the new default, together with the session token.
			map.put("field_17", addressData.getSid());
		}
		@Override
		public void run() {
			super.run();
			try {
				InputStream in = HttpClientUtil.postRequest("/CAPool/UpdClienter.aspx", map).getContent();
				if (in == null) {
					if (handler != null) {
						handler.sendEmptyMessage(907);
					}
				} else {
					parseAddressXML(in);// 解析数据
					in.close();
					// On success parseAddressXML has already replaced UserInfo.addrsid, so the new
					// StartThread sees the chosen address as a new default and reloads the stores
					// from page 1.
					if(bool_new){
						new StartThread().start();
					}else {
						if (handler != null) {
							handler.sendEmptyMessage(904);
						}
					}
				}
			} catch (IllegalStateException e) {
				System.out.println("解析地址异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(904);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("流关闭异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(904);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("解析地址异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(904);
				}
			}
		}
	}

	/**
	 * 删除地址
	 */
	private void delAddress(Map<String, String> map) {
		try {
			InputStream in = HttpClientUtil.postRequest("/CAPool/UpdUAddress.aspx", map).getContent();
			if (in == null) {
				if (handler != null) {
					handler.sendEmptyMessage(999);
				}
			} else {
				// 获得解析器
				XmlPullParser pullParser = Xml.newPullParser();
				// 给解析器设置流
				pullParser.setInput(in, "UTF-8");
				// 获得当前正在解析节点的事件类型
				int eventType = pullParser.getEventType();
				// 解析
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if ("result".equals(pullParser.getName())) {
							// code is a field and is only set when a result tag appears in the
							// reply.
							code = pullParser.getAttributeValue(null, "code");
						}
						if ("inf".equals(pullParser.getName())) {

						}
						break;
					}
					eventType = pullParser.next();
				}
				in.close();
				// On a 200 reply, 805 removes only the first local address with the deleted sid
				// on the UI thread and redraws the list.
				if (code.equals("200")) {
					if (handler != null) {
						// The deleted sid travels as the message object, so message 805 can find
						// the row to remove.
						handler.obtainMessage(805, map.get("sid")).sendToTarget();
					}
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(806);
					}
				}
			}
		} catch (IllegalStateException e) {
			System.out.println("请求异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(996);
			}
		} catch (ClientProtocolException e) {
			System.out.println("请求异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(996);
			}
		} catch (IOException e) {
			System.out.println("流处理异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(996);
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(996);
			}
		}
	}

}
