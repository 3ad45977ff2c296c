/*
 * Shows a store's orders in a pull-to-refresh list, fetched page by page from a server API and
 * filterable by status, and lets the store accept, reject or finish preparing an order. Worker
 * threads call getOrderInfoList, which replaces myorderData with the parsed page; they then post a
 * numeric code to the handler, and handlerMessage appends that page to myOrderAllData, which every
 * row of the order adapter reads. State shared across threads includes index (the last page asked
 * for), isLoadMore, orderClassItem (the current filter, whose key goes into each URL) and
 * myOrderAllData. init must set the default filter key before getData reads it.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.OrderInfo;
import com.talranix.entity.OrderItemInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mylistview.XListView;
import com.talranix.mylistview.XListView.IXListViewListener;
import com.talranix.utils.GetApiData;
import com.talranix.utils.GetMSGCode;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyStoreOrderInfo extends BaseFragment implements
		OnClickListener, IXListViewListener {
	/**
	 * The order list; myAdapter binds it to myOrderAllData, and its refresh and load-more
	 * callbacks arrive at onRefresh and onLoadMore.
	 */
	private XListView myorder_lv;
	private ListView myorder_listview;
	private MyOrderClassParentAdapter myAdapter;
	private ImageView myorder_more_iv;
	private TextView myorder_title_state_tv, myorder_title_msg_tv;
	/**
	 * Panel holding the filter list; the more icon toggles it and picking a filter hides it.
	 */
	private RelativeLayout myorder_relativeLayout;

	/**
	 * The seven status filters built by getMyOrderClass. orderClassItem is the one in use, and its
	 * state key selects the URL in getOrderInfoList.
	 */
	private ArrayList<OrderClass> orderClassList = new ArrayList<OrderClass>();
	private OrderClass orderClassItem = new OrderClass();
	private MyOrderClassAdapter orderClassAdapter = new MyOrderClassAdapter();

	/**
	 * Holds only the most recently fetched page, since each successful parse replaces it.
	 * myOrderAllData gathers every appended page and is what the order list shows.
	 */
	private ArrayList<OrderInfo> myorderData = new ArrayList<OrderInfo>();
	public static boolean NoSong = false;
	/**
	 * When true at resume time, the order at position_index gets order code "10" and the list is
	 * redrawn. Message 804 clears it again.
	 */
	public static boolean back_bool;
	private ArrayList<OrderInfo> myOrderAllData = new ArrayList<OrderInfo>();
	private ShowProgerssbar showProgerssbar;
	/**
	 * isSpread true means the filter panel is hidden and the next tap opens it. isLoadMore marks
	 * that the last request was a load more. start_bool stays true until the first onResume, which
	 * then skips the new-order check.
	 */
	private boolean isSpread, isLoadMore,start_bool;
	private String timeData;
	private Map<String, String> params;
	/**
	 * max and totalPrice are scratch totals written by JSON and copied into each OrderInfo just
	 * after its items are parsed. index is the page last requested, counted from 1.
	 */
	private int max = 0,index=1;
	private double totalPrice = 0.00;
private int position_index;
	/**
	 * Each posted code is handled here. 800 appends the last page, 801 announces newer orders, 802
	 * reports no more, 804 and 810 redraw after a status change, 805 redraws the filters, and 990
	 * to 999 report failures. Of those, 990 and 998 open the retry dialog. Whatever the code, the
	 * spinner closes and the list's loading indicators stop afterwards.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 800:
			// An empty page only produces a toast. index is not rolled back, so the next load more
			// asks for the page after the empty one.
			if (myorderData.size() != 0) {
				myOrderAllData.addAll(myorderData);
				// The adapter reads myOrderAllData directly, so after it is first created later
				// pages need only a redraw.
				if (myorder_lv.getAdapter() == null) {
					myAdapter = new MyOrderClassParentAdapter();
					myorder_lv.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(getActivity(), "没有更多订单了",
						Toast.LENGTH_SHORT).show();
			}
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
			// Stamps the current time as the list's last refresh time. timeData is kept so
			// initEvent can show it again.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			timeData = df.format(new Date());// new Date()为获取当前系统时间
			myorder_lv.setRefreshTime(timeData);

			break;
		case 801:
			Toast.makeText(getActivity(), "有新订单，请下拉刷新查看", Toast.LENGTH_SHORT).show();
			break;
		case 802:
			Toast.makeText(getActivity(), "没有更多订单了",
					Toast.LENGTH_SHORT).show();
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			timeData = df1.format(new Date());// new Date()为获取当前系统时间
			myorder_lv.setRefreshTime(timeData);
			break;
		case 804:
			// Follows the resume-time order code change. Clearing back_bool applies that change
			// once per flag.
			myAdapter.notifyDataSetChanged();
			back_bool=false;
			break;
		case 805:
			orderClassAdapter.notifyDataSetChanged();
			break;
		case 810:
			myAdapter.notifyDataSetChanged();
			break;
		case 990:
			showDialog("数据异常，请重试！");
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
			break;
		case 996:
			Toast.makeText(getActivity(), "未知错误，请重试！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 997:
			Toast.makeText(getActivity(), "数据异常，请重试！", Toast.LENGTH_SHORT)
					.show();
			break;
		case 998:
			showDialog("亲！您的网络不给力！是否重试...");
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
			break;
		default:
			break;
		}
		// Runs after every code, unknown ones included, so any posted message ends the progress
		// dialog.
		if (showProgerssbar != null) {
			showProgerssbar.cancel();
		}
		if (myorder_lv != null) {
			myorder_lv.stopRefresh();
			myorder_lv.stopLoadMore();
		}
	}

	/**
	 * Runs before the filter or fetch code reads orderClassItem. Key "100" makes getOrderInfoList
	 * ask for all statuses at once. start_bool true makes the first onResume skip the new-order
	 * check. The dialog shown here closes on the first message posted.
	 */
	@Override
	protected void init() {
		setLayoutRes(R.layout.mystoreoderinfo_activity);

		// Created only when absent, so getMyOrderClass below can already post 805.
		if (handler == null) {
			handler = new Myhandler(MyStoreOrderInfo.this);
		}
		isFrist = true;
		start_bool=true;
		isSpread = true;
		// 得到订单分类
		getMyOrderClass();

		// 订单状态默认为“全部订单”
		orderClassItem.setStateKey("100");
		orderClassItem.setStateValue("全部订单");
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
		showProgerssbar.showDialog();
	}

	/**
	 * Looks up the views that initEvent and the handler later dereference.
	 */
	@Override
	protected void initView(View rootview) {
		myorder_more_iv = (ImageView) rootview.findViewById(R.id.myorder_more_iv);
		myorder_title_msg_tv = (TextView) rootview.findViewById(R.id.myorder_title_msg_tv);
		myorder_title_state_tv = (TextView) rootview.findViewById(R.id.myorder_title_state_tv);
		myorder_lv = (XListView) rootview.findViewById(R.id.myorder_lv);
		myorder_listview = (ListView) rootview.findViewById(R.id.myorder_listview);
		myorder_relativeLayout = (RelativeLayout) rootview.findViewById(R.id.myorder_relativeLayout);

	}

	@Override
	protected void initEvent() {
		// The title shows the current filter label in brackets, for example "(全部订单)" at start.
		myorder_title_state_tv.setText("("+orderClassItem.getStateValue()+")");
		myorder_lv.setPullLoadEnable(true);
		myorder_lv.setXListViewListener(this);
		myorder_more_iv.setOnClickListener(this);

		// 订单分类list
		if (orderClassAdapter == null) {
			orderClassAdapter = new MyOrderClassAdapter();
		} else {
			orderClassAdapter.notifyDataSetChanged();
		}
		myorder_listview.setAdapter(orderClassAdapter);

		// 订单listview
		if (myorder_lv.getAdapter() == null) {
			myAdapter = new MyOrderClassParentAdapter();
			myorder_lv.setAdapter(myAdapter);
		} else {
			myAdapter.notifyDataSetChanged();
		}
		// timeData stays null until the first page arrives.
		myorder_lv.setRefreshTime(timeData);
		myorder_title_msg_tv.setText("全部订单");
		myorder_listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The network check comes before any state is cleared, so an offline tap leaves
				// the current list as it was.
				if(GetApiData.isNetworkConnected(getActivity())){
					showProgerssbar.showDialog();
					// Switching filter clears the loaded orders and the last fetched page, resets to
					// page 1 and hides the filter panel. isSpread goes back to true so the next tap
					// on the more icon opens the panel again.
					orderClassItem = orderClassList.get(position);
					myorder_title_state_tv.setText("("
							+ orderClassItem.getStateValue()+")");
					myOrderAllData.clear();
					myAdapter.notifyDataSetChanged();
					myorderData.clear();
					index=1;
					myorder_relativeLayout.setVisibility(View.GONE);
					isSpread = true;
					// Unlike getData, this posts 800 whatever the fetch returned. After a failure,
					// myorderData is still empty from the clear above, so 800 adds a
					// no-more-orders toast after the error message.
					new Thread() {
						@Override
						public void run() {
							// 根据分类得到用户数据
							getOrderInfoList(1, false,
									orderClassItem.getStateKey());
							if (handler != null) {
								// 更新列表
								handler.sendEmptyMessage(800);
							}
						}
					}.start();	
				}else{
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * The first load runs on a worker thread. isFirst is true so a missing response opens the
	 * retry dialog (998) rather than a toast. 800 is posted only when the page parsed; failures
	 * post their own codes from getOrderInfoList.
	 */
	@Override
	protected void getData() {
		new Thread() {
			public void run() {
				super.run();
				if(GetApiData.isNetworkConnected(getActivity())){
				// 得到全部订单数据
				if (getOrderInfoList(1, true, orderClassItem.getStateKey())) {
					if (handler != null) {
						// 显示listview
						handler.sendEmptyMessage(800);
					}
				}
				}else{
					// Toast 只能在主线程显示
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}
					});
				}
			};
		}.start();
	}
	/**
	 * After the first resume, each resume quietly fetches page 1 of the current filter and
	 * compares its newest order id with the first loaded one. For example, loaded id 57 against
	 * fetched id 58 posts 801, prompting a pull refresh. With nothing loaded, any fetched order
	 * posts 801. The fetched page replaces myorderData but is not appended.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		if(!start_bool){
			new Thread(){
				@Override
				public void run() {
					super.run();
					if (getOrderInfoList(1, false, orderClassItem.getStateKey())) {
						if (handler != null) {
							if(myorderData.size()!=0&&myOrderAllData.size()!=0){
								if((myorderData.get(0).getId())!=(myOrderAllData.get(0)).getId()) {
									handler.sendEmptyMessage(801);
								}
							}else if(myorderData.size()!=0&&myOrderAllData.size()==0){
								handler.sendEmptyMessage(801);
							}
						}	
					}
				}
			}.start();
		}
		// Cleared after the check above so every later resume runs it.
		start_bool=false;
		if (back_bool) {
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Runs on a worker thread and then posts 804 so the redraw happens through the
					// handler.
					myOrderAllData.get(position_index).setOrderCode("10");
					if (handler != null) {
						handler.sendEmptyMessage(804);
					}
				}
			}.start();
		}
		
	}
	/**
	 * Only the last fetched page is emptied; myOrderAllData and the list stay as they were.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		myorderData.clear();
		NoSong = true;
	}

	/**
	 * Fetches page pos, 16 orders per page, newest first, for the store uid. Key "100" asks for
	 * statuses 10 through 60 joined by "$"; any other key asks for that one status. For example,
	 * page 2 of key "20" ends in "_byStatu20_byNew". It returns true only when a response arrived
	 * and parsed, and then myorderData holds that page.
	 */
	private boolean getOrderInfoList(int pos, boolean isFirst, String stateKey) {
		InputStream initstream = null;
		boolean parsed = false;
		try {
			if (stateKey.equals("100")) {
				initstream = GetApiData
						.getData("/AMAPI/DataListCenter.aspx?pos=" + pos
								+ "&psize=16&AppType=recharge_bySDID"
								+ StoreInfo.uid + "_byNew_byStatu10$20$30$40$50$60");
			} else {
				initstream = GetApiData
						.getData("/AMAPI/DataListCenter.aspx?pos=" + pos
								+ "&psize=16&AppType=recharge_bySDID"
								+ StoreInfo.uid + "_byStatu" + stateKey
								+"_byNew");
			}
			// With no response, the page counter is rolled back when isLoadMore is set, so the next
			// load more asks for the same page again. onLoadMore sets isLoadMore and onRefresh
			// clears it. isFirst picks the retry dialog (998) over a toast (999).
			if (initstream == null) {
				if (isLoadMore) {
					index--;
				}
				if (handler != null) {
					if (isFirst) {
						handler.sendEmptyMessage(998);
					} else {
						handler.sendEmptyMessage(999);
					}
				}

			} else {
				// The page replaces myorderData rather than adding to it; appending happens in
				// handlerMessage.
				myorderData = parseOrderXML(initstream);
				initstream.close();
				parsed = true;
			}
		} catch (XmlPullParserException e) {
			System.out.println("XML数据解析异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(990);
			}
			index--;
		} catch (IOException e) {
			System.out.println("流关闭异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(990);
			}
			index--;
		} catch (JSONException e) {
			System.out.println("JSON数据解析异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(990);
			}
			index--;
		}
		return parsed;
	}

	/**
	 * Walks the XML pull events and turns each item element into an OrderInfo from its attributes.
	 * The element's text is a JSON array of line items, parsed by JSON. JSON leaves its totals in
	 * max and totalPrice, so the two setters after it must stay after that call for the same item.
	 */
	private ArrayList<OrderInfo> parseOrderXML(InputStream in)
			throws XmlPullParserException, IOException, JSONException {
		ArrayList<OrderInfo> list = new ArrayList<OrderInfo>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:

				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {

				}
				if ("item".equals(pullParser.getName())) {
					OrderInfo item = new OrderInfo();
					item.setId(Integer.parseInt(pullParser.getAttributeValue(
							null, "id")));
					item.setSid(pullParser.getAttributeValue(null, "sid"));
					item.setXml(pullParser.getAttributeValue(null, "xml"));
					item.setUrl(pullParser.getAttributeValue(null, "url"));
					item.setOrderCode(pullParser.getAttributeValue(null,
							"orderCode"));
					item.setSortNum(pullParser.getAttributeValue(null, "sortNum"));
					item.setDate(pullParser.getAttributeValue(null, "date"));
					item.setSDName(pullParser.getAttributeValue(null, "SDName"));
					item.setUserName(pullParser.getAttributeValue(null,
							"userName"));
					String addressJWD = pullParser.getAttributeValue(null,
							"addressJWD");
					// addressJWD is read as "longitude,latitude". For "116.40,39.90", log becomes
					// 116.40 and lat 39.90. A missing value, or one without a comma, sets both to
					// 0.
					if (addressJWD != null && addressJWD.contains(",")) {
						item.setLat(Double.parseDouble(addressJWD.split(",")[1]
								.toString()));
						item
								.setLog(Double.parseDouble(addressJWD
										.split(",")[0].toString()));
					} else {
						item.setLat(0);
						item.setLog(0);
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
					// nextText reads the item's text and leaves the parser on its end tag, so the
					// loop goes on with the next element.
					item.setOrderItemInfo(JSON(pullParser.nextText()));
					item.setTotalPrice(totalPrice);
					item.setMax(max);
					list.add(item);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			event = pullParser.next();
		}
		return list;

	}

	/**
	 * Resets max and totalPrice, then adds each item's quantity m to max and m times unit price d
	 * to totalPrice. Two items with m=2, d=3.5 and m=1, d=1.2 give max 3 and total 8.2. A null
	 * result gives an empty list and zero totals. An empty m or d counts as 0. A missing key makes
	 * getString throw JSONException, which getOrderInfoList turns into 990.
	 */
	private ArrayList<OrderItemInfo> JSON(String result) throws JSONException {
		max = 0;
		totalPrice = 0.00;
		ArrayList<OrderItemInfo> list = new ArrayList<OrderItemInfo>();
		if (result != null) {

			JSONArray arr = new JSONArray(result);
			for (int j = 0; j < arr.length(); j++) {
				OrderItemInfo item = new OrderItemInfo();
				JSONObject obj = (JSONObject) arr.get(j);

				String maxI = obj.getString("m").toString();
				int maxIndex = 0;
				if (maxI != null && (maxI.length() != 0)) {
					maxIndex = Integer.parseInt(maxI);
				} else {
					maxIndex = 0;
				}
				item.setM(maxIndex);

				item.setP(obj.getString("p").toString());

				String totalp = obj.getString("d").toString();
				double totalPriceIndex = 0.00;
				if (totalp != null && (totalp.length() != 0)) {
					totalPriceIndex = Double.parseDouble(totalp);
				} else {
					totalPriceIndex = 0.00;
				}
				item.setD(totalPriceIndex);
				// Unlike m and d, i gets no empty check before parseInt.
				item.setI(Integer.parseInt(obj.getString("i").toString()));
				item.setN(obj.getString("n").toString());
				totalPrice += maxIndex * totalPriceIndex;
				max += maxIndex;
				list.add(item);

			}
		}
		// Rounds to at most two decimals. US symbols keep "." as the separator on any device
		// locale, so parseDouble can read the text back.
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		totalPrice = Double.parseDouble(df.format(totalPrice));
		return list;
	}

	@Override
	public void onRefresh() {
		if(GetApiData.isNetworkConnected(getActivity())){
			// A refresh discards all pages loaded so far and starts again from page 1. isLoadMore is
			// cleared so a failed refresh does not move the page counter on the no-response path.
			myOrderAllData.clear();
			myAdapter.notifyDataSetChanged();
			myorderData.clear();
			index=1;
			isLoadMore=false;
			new Thread() {
				@Override
				public void run() {
					super.run();
					// 得到全部订单数据
					if (getOrderInfoList(1, false, orderClassItem.getStateKey())) {
						if (handler != null) {
							// 显示listview
							handler.sendEmptyMessage(800);
						}
					}
				}
			}.start();
		}else{
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Asks for the page after index. index is raised on the worker thread just before the request,
	 * so 3 becomes a request for page 4. If no response arrives, isLoadMore makes getOrderInfoList
	 * put it back to 3.
	 */
	@Override
	public void onLoadMore() {
		if(GetApiData.isNetworkConnected(getActivity())){
			isLoadMore = true;
			new Thread() {
				@Override
				public void run() {
					super.run();
					// 得到下一页订单数据
					if (getOrderInfoList(++index, false, orderClassItem.getStateKey())) {
						if (handler != null) {
							// 显示listview
							handler.sendEmptyMessage(800);
						}
					}
				}
			}.start();
		}else{
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * The more icon opens or closes the filter panel, with isSpread tracking which tap comes next.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.myorder_more_iv:
			if (isSpread) {
				myorder_relativeLayout.setVisibility(View.VISIBLE);
				isSpread = false;
			} else {
				myorder_relativeLayout.setVisibility(View.GONE);
				isSpread = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Lists the filter labels in orderClassList order, so a tapped position maps straight to
	 * orderClassList.get(position).
	 */
	class MyOrderClassAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return orderClassList != null ? orderClassList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return orderClassList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ClassHolder holder;
			if (convertView == null) {
				holder = new ClassHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.order_class_item, null);
				holder.order_class_tv = (TextView) convertView
						.findViewById(R.id.order_class_tv);
				convertView.setTag(holder);
			} else {
				holder = (ClassHolder) convertView.getTag();
			}
			holder.order_class_tv.setText(orderClassList.get(position)
					.getStateValue());
			return convertView;
		}
	}

	static class ClassHolder {

		TextView order_class_tv;
	}

	/**
	 * One row per order in myOrderAllData, with status text, time, total price, item count, an
	 * expandable detail area, a grid of line items and status-driven action buttons.
	 */
	class MyOrderClassParentAdapter extends BaseAdapter {

		ParentClassHolder holder;

		@Override
		public int getCount() {
			return myOrderAllData != null ? myOrderAllData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return myOrderAllData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				holder = new ParentClassHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.orderinfo_item, null);
				holder.myorder_no = (TextView) convertView
						.findViewById(R.id.myorder_no);
				holder.myorder_state = (TextView) convertView
						.findViewById(R.id.myorder_state);
				holder.myorder_time = (TextView) convertView
						.findViewById(R.id.myorder_time);
				holder.myorder_sumprice = (TextView) convertView
						.findViewById(R.id.myorder_sumprice);
				holder.myorder_num = (TextView) convertView
						.findViewById(R.id.myorder_num);
				holder.mystore_detail = (ImageView) convertView
						.findViewById(R.id.mystore_detail);
				holder.goods_msg_gv = (GridView) convertView
						.findViewById(R.id.goods_msg_gv);
				holder.myorder_layout1 = (LinearLayout) convertView
						.findViewById(R.id.myorder_layout1);
				holder.myorder_states = (TextView) convertView
						.findViewById(R.id.myorder_states);
				holder.myorder_yes = (Button) convertView
						.findViewById(R.id.myorder_yes);
				holder.myorder_nos = (Button) convertView
						.findViewById(R.id.myorder_nos);
				holder.myorder_finish = (Button) convertView
						.findViewById(R.id.myorder_finish);
				// A new row's grid adapter starts with this position's items. Recycled rows swap
				// their list in through setItem further down.
				holder.subAdapter = new SubAdapter(myOrderAllData.get(position)
						.getOrderItemInfo());
				holder.goods_msg_gv.setHorizontalSpacing(10);
				holder.goods_msg_gv.setSelector(new ColorDrawable(
						Color.TRANSPARENT));
				convertView.setTag(holder);

			} else {
				holder = (ParentClassHolder) convertView.getTag();

			}

			holder.myorder_no
					.setText(myOrderAllData.get(position).getOrderCode());
			// The status text is parsed as an int and mapped by OrderState, which also colours the
			// view. Codes outside 10 to 60 give an empty label.
			holder.myorder_state.setText(OrderState(Integer
					.parseInt(myOrderAllData.get(position).getOrderStatu()),
					holder.myorder_state));
			holder.myorder_time.setText(myOrderAllData.get(position).getDate());
			double sumPrice = myOrderAllData.get(position).getTotalPrice();
			holder.myorder_sumprice.setText(sumPrice+"");
			holder.myorder_num.setText(myOrderAllData.get(position).getMax()
					+ "");
			// The expanded flag lives on each OrderInfo, so a recycled row shows the state of the
			// order it now holds.
			if (myOrderAllData.get(position).isSpread_bool()) {
				holder.myorder_layout1.setVisibility(holder.myorder_layout1.VISIBLE);
				holder.mystore_detail
						.setImageResource(R.drawable.spread_button_true);
			} else {
				holder.myorder_layout1.setVisibility(holder.myorder_layout1.GONE);
				holder.mystore_detail
						.setImageResource(R.drawable.spread_button_false);
			}
			// Re-set on every bind so the listener toggles the order at the current position, not
			// one the view held before.
			holder.mystore_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (myOrderAllData.get(position).isSpread_bool()) {
						myOrderAllData.get(position)
								.setSpread_bool(false);
					} else {
						myOrderAllData.get(position)
								.setSpread_bool(true);
					}
					notifyDataSetChanged();
				}
			});
			// Buttons follow status. Status 10 shows accept and reject, status 20 shows finish
			// preparing, and 0, 30, 40, 50 and 60 hide all three.
			if ("0".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("未付款");

				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setClickable(false);
			}

			if ("10".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("新订单");
				holder.myorder_states.setTextColor(Color.parseColor("#ff6600"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.VISIBLE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.VISIBLE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
			}

			if ("20".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("备货中");
				holder.myorder_states.setTextColor(Color.parseColor("#ff6600"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.VISIBLE);
				holder.myorder_yes.setClickable(false);
				holder.myorder_nos.setClickable(false);
			}

			if ("30".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("备货完成");
				holder.myorder_states.setTextColor(Color.parseColor("#ff6600"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
			}

			if ("40".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("派送中");
				holder.myorder_states.setTextColor(Color.parseColor("#ff6600"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
			}

			if ("50".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("已完成");
				holder.myorder_states.setTextColor(Color.parseColor("#ff6600"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
			}

			if ("60".equals(myOrderAllData.get(position).getOrderStatu())) {
				holder.myorder_states.setText("已拒订单");
				holder.myorder_states.setTextColor(Color.parseColor("#ff4300"));
				holder.myorder_yes.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_nos.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_finish.setVisibility(holder.myorder_yes.GONE);
				holder.myorder_yes.setClickable(false);
				holder.myorder_nos.setClickable(false);
				holder.myorder_finish.setClickable(false);
			}

			if (holder.goods_msg_gv.getAdapter() == null) {
				holder.goods_msg_gv.setAdapter(holder.subAdapter);
			} else {
				holder.subAdapter.setItem(myOrderAllData.get(position)
						.getOrderItemInfo());
			}
			// The grid gets one column per item and a width wide enough to lay them in a row. The
			// width is the measured width of item 0 times the count, plus 10 per item for spacing,
			// plus 1. Three items of 90 give 270 + 30 + 1 = 301. The button listeners are set only
			// inside this block, so an order with no items gets none.
			int ois = myOrderAllData.get(position).getOrderItemInfo().size();
			if (ois > 0) {
				try {
					holder.goods_msg_gv.setNumColumns(ois);
					int len = holder.subAdapter.getCount();
					View listItem = holder.subAdapter.getView(0, null,
							holder.goods_msg_gv);
					listItem.measure(0, 0);
					int totalWidth = listItem.getMeasuredWidth() * len;
					LayoutParams params = holder.goods_msg_gv.getLayoutParams();
					params.width =  totalWidth+ holder.subAdapter.getCount()* 10 + 1;
					holder.goods_msg_gv.setLayoutParams(params);
					holder.myorder_nos
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showProgerssbar.showDialog();
									// Arguments: state 0 rejects and 1 accepts; type 1 is accept
									// or reject and type 2 is finish preparing; position is the
									// row whose status changes when the server reports success.
									new updateOrderById(myOrderAllData.get(position), 0, "不接",1,position).start();

								}
							});
					holder.myorder_yes.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							showProgerssbar.showDialog();
							new updateOrderById(myOrderAllData.get(position), 1, "接单",1,position).start();
						}
					});
					holder.myorder_finish
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showProgerssbar.showDialog();
									new updateOrderById(myOrderAllData.get(position), 1, "完成备货",2,position).start();
									
								}
							});
				} catch (Exception e) {
					System.out.println("订单无货物：" + e.getMessage());
				}
			}
				
			return convertView;
		}

	}

	/**
	 * Returns the label for a status code and colours tv. 60 gets a different orange from 10 to
	 * 50, and other codes leave the colour as it was.
	 */
	private String OrderState(int state, TextView tv) {
		String sta = "";
		switch (state) {
		case 10:
			sta = "新订单";
			tv.setTextColor(Color.parseColor("#ff6600"));
			break;
		case 20:
			sta = "备货中";
			tv.setTextColor(Color.parseColor("#ff6600"));
			break;
		case 30:
			sta = "备货完成";
			tv.setTextColor(Color.parseColor("#ff6600"));
			break;
		case 40:
			sta = "派送中";
			tv.setTextColor(Color.parseColor("#ff6600"));
			break;
		case 50:
			sta = "已完成";
			tv.setTextColor(Color.parseColor("#ff6600"));
			break;
		case 60:
			sta = "已拒订单";
			tv.setTextColor(Color.parseColor("#ff4300"));
			break;
		default:
			break;

		}
		return sta;
	}

	static class ParentClassHolder {
		TextView myorder_no;
		TextView myorder_state;
		TextView myorder_time;
		TextView myorder_sumprice;
		TextView myorder_num;
		ImageView mystore_detail;
		GridView goods_msg_gv;
		LinearLayout myorder_layout1;
		TextView myorder_states;
		Button myorder_yes;
		Button myorder_nos;
		Button myorder_finish;
		SubAdapter subAdapter;
	}

	/**
	 * Shows one order's line items in a horizontal grid, each with an image, a name and a
	 * price-times-quantity line.
	 */
	class SubAdapter extends BaseAdapter {
		private ArrayList<OrderItemInfo> orderItemInfo;
		SubHolder holder;

		public SubAdapter(ArrayList<OrderItemInfo> orderItemInfo) {
			this.orderItemInfo = orderItemInfo;
		}

		public void setItem(ArrayList<OrderItemInfo> orderItemInfo) {
			this.orderItemInfo = orderItemInfo;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return orderItemInfo != null ? orderItemInfo.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return orderItemInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new SubHolder();

				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.orderinfo_sub_item, null);
				holder.sub_img = (ImageView) convertView
						.findViewById(R.id.sub_img);
				holder.sub_title_tv = (TextView) convertView
						.findViewById(R.id.sub_title_tv);
				holder.sub_price_no_tv = (TextView) convertView
						.findViewById(R.id.sub_price_no_tv);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.sub_img
						.getLayoutParams();
				// The image is a quarter of UserInfo.view_w less 10 wide, and three fifths of that
				// high after integer division. A width of 720 gives 170 by 102, since 170/5 = 34
				// and 34*3 = 102.
				params.width = (UserInfo.view_w / 4 - 10);
				params.height = (UserInfo.view_w / 4 - 10) / 5 * 3;

				convertView.setTag(holder);
			} else {
				holder = (SubHolder) convertView.getTag();
			}
			// The image address is the url string resource followed by the item's p path.
			imageLoader.displayImage(getActivity().getString(R.string.url)
					+ orderItemInfo.get(position).getP(), holder.sub_img,options);
			holder.sub_title_tv.setText(orderItemInfo.get(position).getN());
			// Renders as the price label, the unit price, "x" and the quantity, for example a
			// label, a space, then "3.5x2".
			holder.sub_price_no_tv.setText(getActivity().getString(
					R.string.price)
					+ " "
					+ orderItemInfo.get(position).getD()
					+ "x"
					+ orderItemInfo.get(position).getM());
			
			return convertView;
		}
	}

	static class SubHolder {
		ImageView sub_img;
		TextView sub_title_tv;
		TextView sub_price_no_tv;
	}

	/**
	 * Posts a status change for one order to the server, with the new status sent as field_8. For
	 * type 1, state 1 sends 20 (accepted) and state 0 sends 60 (rejected). Type 2 sends 30
	 * (prepared). A result code "200" updates the local status and posts 810 for a redraw. Any
	 * other code posts 996, no content posts 999 and any exception posts 997.
	 */
	private class updateOrderById extends Thread {
		private OrderInfo data;
		private int state,pos;
		private String msg;
		private int type;

		public updateOrderById(OrderInfo data, int state, String msg, int type, int pos) {
			this.data = data;
			this.state = state;
			this.msg = msg;
			this.type = type;
			this.pos=pos;
		}

		@Override
		public void run() {
			super.run();
			try {
				// params is a fragment field, so each run builds a fresh map before filling it.
				params = new HashMap<String, String>();
				params.put("ReId", String.valueOf(data.getId()));
				if (type == 1) {
					if (state == 1) {
						params.put("field_8", "20");
					} else {
						params.put("field_8", "60");
						// The customer text message goes out before the update request, so it is
						// sent whatever the server replies.
						GetMSGCode.getMSGCode(data.getUserPhone(), "亲爱的用户，您的订单： "+data.getOrderCode()+getActivity().getString(R.string.$60), false);
					}

					InputStream content = HttpClientUtil.postRequest(
							"/AMAPI/UpdRecharge.aspx", params).getContent();
					if (content == null) {
						if (handler != null) {
							handler.sendEmptyMessage(999);
						}
					} else {
						String parseResult = parseResult(content);
						if ("200".equals(parseResult)) {
							if (state == 1) {
								myOrderAllData.get(pos).setOrderStatu("20");
							} else {
								myOrderAllData.get(pos).setOrderStatu("60");
							}
							if (handler != null) {
								handler.sendEmptyMessage(810);
							}
							System.out.println(msg + "操作成功！");
						} else {
							if (handler != null) {
								handler.sendEmptyMessage(996);
							}
						}
					}
				} else {
					params.put("field_8", "30");
					InputStream content = HttpClientUtil.postRequest(
							"/AMAPI/UpdRecharge.aspx", params).getContent();
					if (content == null) {
						if (handler != null) {
							handler.sendEmptyMessage(999);
						}
					} else {
						String parseResult = parseResult(content);
						if ("200".equals(parseResult)) {
							myOrderAllData.get(pos).setOrderStatu("30");
							if (handler != null) {
								handler.sendEmptyMessage(810);
							}
							System.out.println(msg + "操作成功！");
						} else {
							if (handler != null) {
								handler.sendEmptyMessage(996);
							}
						}
					}
				}

			} catch (Exception e) {
				if (handler != null) {
					handler.sendEmptyMessage(997);
				}
				System.out.println("操作错误!" + e.getLocalizedMessage());
			}
		}
	}
private Dialog dialog;
	/**
	 * One Dialog is kept and reused, with fresh content inflated on each call. The confirm button
	 * reloads page 1 with isFirst true, so a repeated failure shows this dialog again. On success
	 * it also rebuilds the filter list and posts 800. The cancel button only closes the dialog.
	 */
	public void showDialog(String message) {
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(message);

		determine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 重试与下拉刷新一样从第一页重新加载
				dialog.dismiss();
				// myorderData is not cleared here; a successful fetch replaces it before 800
				// appends it.
				myOrderAllData.clear();
				myAdapter.notifyDataSetChanged();
				index=1;
				new Thread() {
					@Override
					public void run() {
						super.run();
						// 得到全部订单数据
						if (getOrderInfoList(1, true, orderClassItem
								.getStateKey())) {
							getMyOrderClass();
							if (handler != null) {
								handler.sendEmptyMessage(800);
							}

						}
					}
				}.start();
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.cancel();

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
	 * Fills the seven filters in a fixed order, statuses 10 through 60 then 100 for all orders,
	 * and posts 805 so the filter list redraws. The list is emptied first, so calling this again
	 * from the retry dialog does not add duplicates.
	 */
	private void getMyOrderClass() {
		if (orderClassList == null) {
			orderClassList = new ArrayList<OrderClass>();
		} else {
			orderClassList.clear();
		}
		for (int i = 1; i < 8; i++) {
			OrderClass item = new OrderClass();
			switch (i) {
			case 1:
				item.setStateKey("10");
				item.setStateValue("新订单");
				break;
			case 2:
				item.setStateKey("20");
				item.setStateValue("备货中");
				break;
			case 3:
				item.setStateKey("30");
				item.setStateValue("备货完成");
				break;
			case 4:
				item.setStateKey("40");
				item.setStateValue("派送中");
				break;
			case 5:
				item.setStateKey("50");
				item.setStateValue("已完成");
				break;
			case 6:
				item.setStateKey("60");
				item.setStateValue("已拒订单");
				break;
			case 7:
				item.setStateKey("100");
				item.setStateValue("全部订单");
				break;
			}
			orderClassList.add(item);
		}
		if (handler != null) {
			handler.sendEmptyMessage(805);
		}

	}

	/**
	 * Returns the code attribute of the last result element in the reply. It returns null when
	 * there is no such element or when parsing or reading fails; updateOrderById treats anything
	 * but "200" as failure.
	 */
	private String parseResult(InputStream in) {
		String code = null;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(in, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if ("result".equals(pullParser.getName())) {
						code = pullParser.getAttributeValue(null, "code");
					}

					break;
				case XmlPullParser.END_TAG:

					break;
				}
				event = pullParser.next();
			}
			return code;
		} catch (XmlPullParserException e) {
			System.out.println("解析xml错误!");
		} catch (IOException e) {
			System.out.println("读取xml错误!");
		}
		return null;
	}

	/**
	 * A status filter: stateKey is the status code sent to the server ("100" for all) and
	 * stateValue is the label shown to the user.
	 */
	class OrderClass {
		private String stateKey;
		private String stateValue;

		public void setStateKey(String stateKey) {
			this.stateKey = stateKey;
		}

		public String getStateKey() {
			return stateKey;
		}

		public void setStateValue(String stateValue) {
			this.stateValue = stateValue;
		}

		public String getStateValue() {
			return stateValue;
		}
	}
}
