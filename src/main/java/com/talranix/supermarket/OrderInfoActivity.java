/*
 * Shows the user's orders in a paged pull-to-refresh list that can be filtered by status, and lets
 * the user expand an order's goods, pay an unpaid order or delete an order in one of four states.
 * Worker threads fetch pages through getOrderParentData, which parses the XML list and each
 * order's JSON goods array into orderInfoData. They then send numeric codes to handler, and
 * handlerMessage, on the UI thread, appends that page to orderInfoDataAll, which ParentAdapter
 * draws. index holds the current page number and orderClassItem the chosen filter, while del_bool,
 * back_bool and position_index carry state from the delete and pay flows into later fetches and
 * redraws.
 */
package com.talranix.supermarket;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.alipay.PayActivity;
import com.talranix.entity.OrderInfo;
import com.talranix.entity.OrderItemInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mylistview.XListView;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * 订单信息界面
 */

public class OrderInfoActivity extends BaseFragment implements View.OnClickListener,
		XListView.IXListViewListener {

	/**
	 * Every order shown in the list, built up page by page when code 800 is handled; ParentAdapter
	 * reads only this list.
	 */
	private ArrayList<OrderInfo> orderInfoDataAll = new ArrayList<OrderInfo>();
	/**
	 * The page most recently fetched by getOrderParentData, replaced on each successful fetch and
	 * appended to orderInfoDataAll when 800 is handled.
	 */
	private ArrayList<OrderInfo> orderInfoData = new ArrayList<OrderInfo>();
	private TextView order_title_state_tv;
	private ImageView order_more_iv;
	private RelativeLayout order_relativeLayout;
	/**
	 * True while the filter panel order_relativeLayout is hidden, so the next tap on order_more_iv
	 * should show it.
	 */
	private boolean isSpread;
	ShowProgerssbar showProgerssbar;
	private ListView order_listview;
	private TextView textView2;
	private XListView order_lv;
	/**
	 * Scratch results of JSON for the order being parsed. totalPrice is the summed line cost plus
	 * UserInfo.psPrice, rounded to two places, and max is the summed m values. parseOrderXML
	 * copies both into the order right after each JSON call.
	 */
	private double totalPrice = 0;
	private int max = 0;
	private ParentAdapter parentAdapter = new ParentAdapter();
	/**
	 * Formatted time of the last page handled, shown as the list's refresh time.
	 */
	private String timeData;
	/**
	 * True only until the first onResume finishes, so that resume skips the new-order check while
	 * getData does the first load.
	 */
	private boolean start_bool;
	/**
	 * Read by onResume; init and code 804 reset it to false.
	 */
	public static boolean back_bool;
	/**
	 * Position in orderInfoDataAll of the order whose pay button was last pressed.
	 */
	private int position_index;
	/**
	 * Set by a delete tap and cleared after the next handled message. While set,
	 * getOrderParentData keeps at most one order of the refetched page, and code 800 shows no "no
	 * more orders" toast.
	 */
	private boolean del_bool = false;
	/**
	 * 1-based number of the last page requested; each request asks the server for psize=10 orders.
	 */
	private int index = 1;
	/**
	 * True after a load-more and false after a refresh; it only decides whether a null stream
	 * rolls index back.
	 */
	private boolean isLoadMore;
	/**
	 * Filters shown in order_listview; orderClassItem is the one in use, starting with key "100",
	 * labelled all orders.
	 */
	private ArrayList<OrderClass> orderClassList = new ArrayList<OrderInfoActivity.OrderClass>();
	private OrderClass orderClassItem = new OrderClass();
	private OrderClassAdapter orderClassAdapter = new OrderClassAdapter();
	private Dialog dialog;

	/**
	 * 接收子线程发送的信息
	 * 
	 * @param msg
	 */

	@Override
	@SuppressLint("SimpleDateFormat")
	protected void handlerMessage(Message msg) {
		// Runs on the UI thread for every code the worker threads send, and only here is
		// orderInfoDataAll grown. After any code it clears del_bool, closes the progress dialog
		// and stops the list's refresh and load-more indicators.
		switch (msg.what) {
		case 800:
			// An empty page means the server had no more orders for this filter. The toast is
			// skipped after a delete, because an emptied refill page is expected there.
			if (orderInfoData.size() != 0) {
				orderInfoDataAll.addAll(orderInfoData);
				if (parentAdapter == null) {
					parentAdapter = new ParentAdapter();
				}
			} else {
				if (!del_bool) {
					Toast.makeText(getActivity(), "没有更多订单了",
							Toast.LENGTH_SHORT).show();
				}
			}
			parentAdapter.notifyDataSetChanged();
			order_lv.stopRefresh();
			order_lv.stopLoadMore();
			timeData = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
					.format(new Date());
			order_lv.setRefreshTime(timeData);
			break;
		case 801:
			Toast.makeText(getActivity(), "有新订单，请下拉刷新查看",
					Toast.LENGTH_SHORT).show();
			break;
		case 803:
			// Sent by PayTherad after it has copied the order into PayActivity's static fields.
			startActivity(new Intent(getActivity(), PayActivity.class));
			break;
		case 804:
			parentAdapter.notifyDataSetChanged();
			back_bool = false;
			break;
		// Sent by getOrderClass after it has rebuilt orderClassList.
		case 805:
			orderClassAdapter.notifyDataSetChanged();
			break;
		case 901:
			showDialog("获取购物车信息失败，请重试!");
			break;
		case 903:
			showDialog("获取地址信息失败，或者没有地址信息,是否重试！");
			break;
		case 904:
			Toast.makeText(getActivity(), "更改默认地址失败，请重试", Toast.LENGTH_SHORT)
					.show();
			break;
		case 990:
			// getOrderParentData sends 990 when parsing the XML or JSON fails, or when closing the
			// stream fails.
			showDialog("数据异常，请重试！");
			order_lv.stopRefresh();
			order_lv.stopLoadMore();
			break;
		case 996:
			Toast.makeText(getActivity(), "未知错误，删除失败，请重试", Toast.LENGTH_SHORT)
					.show();
			break;
		case 998:
			// 998 follows a null stream on a first load (isFirst true) and offers a retry through
			// showDialog. 999 follows a null stream on any later load and only shows a toast.
			showDialog("亲！您的网络不给力！是否重试...");
			order_lv.stopRefresh();
			order_lv.stopLoadMore();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		// Cleared after every code, so the delete mode lasts only until the next message is
		// handled.
		del_bool = false;
		if (showProgerssbar != null) {
			showProgerssbar.cancel();
		}
		if (order_lv != null) {
			order_lv.stopRefresh();
			order_lv.stopLoadMore();
		}
	}

	/**
	 * 初始化
	 */

	@Override
	protected void init() {
		// Runs before the views exist. It sets the layout, creates the handler and progress bar
		// only once, resets the flags and sets the current filter item to key "100", all orders.
		setLayoutRes(R.layout.orderinfo_activity);
		if (handler == null) {
			handler = new Myhandler(this);
		}
		isFrist = true;
		start_bool = true;
		back_bool = false;
		isSpread = true;
		orderClassItem.setStateKey("100");
		orderClassItem.setStateValue("全部订单");
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
	}

	/**
	 * 初始化内容
	 */

	@Override
	protected void initView(View view) {
		order_title_state_tv = (TextView) view
				.findViewById(R.id.order_title_state_tv);
		order_more_iv = (ImageView) view.findViewById(R.id.order_more_iv);
		order_relativeLayout = (RelativeLayout) view
				.findViewById(R.id.order_relativeLayout);
		order_listview = (ListView) view.findViewById(R.id.order_listview);
		textView2 = (TextView) view.findViewById(R.id.textView2);
		order_lv = (XListView) view.findViewById(R.id.order_lv);
	}

	/**
	 * 绑定事件
	 */

	@Override
	protected void initEvent() {
		// Shows the chosen filter's label in brackets, wires the list and click callbacks, and
		// attaches both adapters.
		order_title_state_tv.setText("(" + orderClassItem.getStateValue() + ")");
		// Lets the list call onLoadMore when pulled past its end; the listener routes both refresh
		// and load-more to this fragment.
		order_lv.setPullLoadEnable(true);
		order_lv.setXListViewListener(this);
		order_more_iv.setOnClickListener(this);
		textView2.setOnClickListener(this);
		if (orderClassAdapter == null) {
			orderClassAdapter = new OrderClassAdapter();
		} else {
			orderClassAdapter.notifyDataSetChanged();
		}
		order_listview.setAdapter(orderClassAdapter);
		order_lv.setAdapter(parentAdapter);
		order_lv.setRefreshTime(timeData);
		order_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				showProgerssbar.showDialog();
				// The tapped OrderClass becomes the filter for every later fetch, refresh,
				// load-more and delete refill.
				orderClassItem = orderClassList.get(position);
				order_title_state_tv.setText("("
						+ orderClassItem.getStateValue() + ")");
				// Clearing and redrawing before the fetch makes the old orders vanish at once,
				// even if the fetch then fails.
				orderInfoDataAll.clear();
				parentAdapter.notifyDataSetChanged();
				orderInfoData.clear();
				index = 1;
				order_relativeLayout.setVisibility(View.GONE);
				isSpread = true;
				// 800 is posted even if the load fails, so the cleared list is redrawn and the
				// progress dialog closed. The last page is cleared first, so a failed load adds
				// nothing to it.
				new Thread() {
					public void run() {
						getOrderParentData(1, false,
								orderClassItem.getStateKey());
						if (handler != null) {
							handler.sendEmptyMessage(800);
						}
					};
				}.start();
			}
		});
	}

	@Override
	protected void getData() {
		// Loads only when the flag that Checking.getString reads from the cache file equals
		// MainActivity.bool, that value is 1 and UserInfo.token is set. A mismatch or a missing
		// token shows Checking.showDialog; a match with any other value does nothing.
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else {
			if (Checking.getString(file) == 1
					&& Checking.getString(file) == MainActivity.bool) {
				if (UserInfo.token == null) {
					Checking.showDialog(getActivity());
				} else {
					showProgerssbar.showDialog();
					new Thread() {
						public void run() {
							super.run();
							// Page 1 is fetched with isFirst true, so a null stream brings the
							// retry dialog (998). The filter list is built only after a successful
							// fetch, and 800 then appends the page.
							if (getOrderParentData(1, true,
									orderClassItem.getStateKey())) {
								getOrderClass();
								if (handler != null) {
									handler.sendEmptyMessage(800);
								}
							}
						}
					}.start();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume except the first repeats the flag and token checks and fetches page 1
		// quietly. That fetch never touches orderInfoDataAll; it is used only to tell the user
		// that new orders exist.
		if (!start_bool) {
			File file = new File(getActivity().getCacheDir() + "/bool.b");
			if (MainActivity.bool != Checking.getString(file)) {
				Checking.showDialog(getActivity());
			} else {
				if (Checking.getString(file) == 1
						&& Checking.getString(file) == MainActivity.bool) {
					if (UserInfo.token == null) {
						Checking.showDialog(getActivity());
					} else {
						new Thread() {
							public void run() {
								super.run();
								if (getOrderParentData(1, false,
										orderClassItem.getStateKey())) {
									if (handler != null) {
										// 801 is sent when the first fetched id differs from the
										// first shown id, or when orders came back while none are
										// shown. Example: the shown list starts with id 120 and
										// the fetch starts with id 121, so the toast appears.
										if (orderInfoData.size() != 0
												&& orderInfoDataAll.size() != 0) {
											if (orderInfoData.get(0).getId() != orderInfoDataAll
													.get(0).getId()) {
												if (handler != null) {
													handler.sendEmptyMessage(801);
												}
											}
										} else {
											if (orderInfoData.size() != 0
													&& orderInfoDataAll.size() == 0) {
												if (handler != null) {
													handler.sendEmptyMessage(801);
												}
											}
										}
									}
								}
							}
						}.start();
					}
				}
			}
		}
		start_bool = false;
		// back_bool marks that the order at position_index, chosen in the pay button handler,
		// should now show as paid ("10"). Case 804 redraws and clears the flag.
		if (back_bool) {
			new Thread() {
				public void run() {
					super.run();
					orderInfoDataAll.get(position_index).setOrderStatu("10");
					if (handler != null) {
						handler.sendEmptyMessage(804);
					}
				}
			}.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops the last fetched page; orderInfoDataAll, which the list shows, is kept.
		orderInfoData.clear();
	}

	@Override
	public void onRefresh() {
		if (GetApiData.isNetworkConnected(getActivity())) {
			// Empties the shown list and returns to page 1 before fetching. With isLoadMore false,
			// a null stream leaves index at 1. With no network nothing is cleared and only a toast
			// appears.
			orderInfoDataAll.clear();
			parentAdapter.notifyDataSetChanged();
			index = 1;
			isLoadMore = false;
			new Thread() {
				public void run() {
					super.run();
					if (getOrderParentData(1, false,
							orderClassItem.getStateKey())) {
						if (handler != null) {
							handler.sendEmptyMessage(800);
						}
					}
				}
			}.start();
		} else {
			Toast.makeText(getActivity(), getActivity()
					.getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onLoadMore() {
		if (GetApiData.isNetworkConnected(getActivity())) {
			isLoadMore = true;
			new Thread() {
				public void run() {
					super.run();
					// index is raised inside the worker thread just before the request. Example:
					// after pages 1 and 2, index becomes 3 and pos=3 is requested; a null stream
					// or a parse error takes it back to 2.
					if (getOrderParentData(index += 1, false,
							orderClassItem.getStateKey())) {
						if (handler != null) {
							handler.sendEmptyMessage(800);
						}
					}
				}
			}.start();
		} else {
			Toast.makeText(getActivity(), getActivity()
					.getString(R.string.network_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		// textView2 always hides the filter panel, while order_more_iv toggles it, with isSpread
		// tracking which way.
		switch (v.getId()) {
		case R.id.textView2:
			order_relativeLayout.setVisibility(View.GONE);
			isSpread = true;
			break;
		case R.id.order_more_iv:
			if (isSpread) {
				order_relativeLayout.setVisibility(View.VISIBLE);
				isSpread = false;
			} else {
				order_relativeLayout.setVisibility(View.GONE);
				isSpread = true;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches page pos of ten orders for filter bydata and parses it into orderInfoData, returning
	 * true. On a null stream or an error it sends a code, leaves orderInfoData as it was and
	 * returns false. Callers run it on worker threads and send 800 themselves on success.
	 */
	private boolean getOrderParentData(int pos, boolean isFirst, String bydata) {
		InputStream in;
		try {
			// Key "100" requests all orders with no status part. Any other key adds _byStatu plus
			// the key, e.g. "10" gives ..._byStatu10_byIsDel0_byNew_byVCode. UserInfo.sid follows
			// byKHID in both forms.
			if (bydata.equals("100")) {
				in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="
						+ pos
						+ "&psize=10&AppType=recharge_byKHID"
						+ UserInfo.sid
						+ ""
						+ "_byIsDel0_byNew_byVCode");
			} else {
				in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="
						+ pos + "&psize=10&AppType=recharge_byKHID"
						+ UserInfo.sid + "_byStatu" + bydata
						+ "_byIsDel0_byNew_byVCode");
			}
			if (in == null) {
				// Only a load-more (isLoadMore true) rolls the page number back on a null stream,
				// undoing its index += 1. A refresh has already reset index to 1.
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
				orderInfoData = parseOrderXML(in);
				// 删除后只保留本页最后一条，用于补齐列表
				if (del_bool && orderInfoData.size() <= 10) {
					// Example: deleting an order shown on page 1 or 2 refetches page index, say 2.
					// The server's page 2 now ends with the order that was first on page 3, not
					// yet shown, so only that tenth order is kept. A shorter page means no later
					// order exists, so nothing is appended.
					if (orderInfoData.size() == 10) {
						for (int i = 0; i < 9; i++) {
							orderInfoData.remove(0);
						}
					} else {
						orderInfoData.clear();
					}
				}
				// The stream is closed only after a successful parse.
				in.close();
				return true;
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
		return false;
	}

	/**
	 * Builds one OrderInfo per item element from its attributes and skips every other tag. The
	 * element's text is a JSON array of the order's goods, which JSON parses; JSON also leaves the
	 * order's total and count in totalPrice and max, and these are copied in right after.
	 */
	private ArrayList<OrderInfo> parseOrderXML(InputStream in)
			throws XmlPullParserException, IOException, JSONException {
		ArrayList<OrderInfo> result = new ArrayList<OrderInfo>();
		OrderInfo item = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");

		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {

			switch (event) {
			case XmlPullParser.START_TAG:

				if ("result".equals(pullParser.getName())) {

				} else if ("item".equals(pullParser.getName())) {
					item = new OrderInfo();
					item.setId(Integer.parseInt(pullParser.getAttributeValue(
							null, "id")));
					item.setSid(pullParser.getAttributeValue(null, "sid"));
					item.setXml(pullParser.getAttributeValue(null, "xml"));
					item.setUrl(pullParser.getAttributeValue(null, "url"));
					item.setOrderCode(pullParser.getAttributeValue(null,
							"orderCode"));
					item.setVcode(pullParser.getAttributeValue(null, "vcode"));
					item.setSortNum(pullParser.getAttributeValue(null,
							"sortNum"));
					item.setDate(pullParser.getAttributeValue(null, "date"));
					item.setAddress(pullParser.getAttributeValue(null, "address"));
					item.setSDName(pullParser.getAttributeValue(null, "SDName"));
					item.setUserName(pullParser.getAttributeValue(null,
							"userName"));
					item.setSDAddress(pullParser.getAttributeValue(null,
							"SDAddress"));
					item.setUserPhone(pullParser.getAttributeValue(null,
							"userPhone"));
					item.setOrderStatu(pullParser.getAttributeValue(null,
							"orderStatu"));
					// nextText moves the parser to the item's end tag, so the following next()
					// call continues after this item.
					item.setOrderItemInfo(JSON(pullParser.nextText()));
					item.setTotalPrice(totalPrice);
					item.setMax(max);
					result.add(item);
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return result;
	}

	/**
	 * Requests the Voucher command for order id and returns the voucher attribute of the result
	 * tag. It returns "" when the stream is null and null when no result tag appears.
	 */
	private String getTakeNo(int id) throws XmlPullParserException, IOException {
		InputStream in = GetApiData
				.getData("/AMAPI/SimplePlanCmd.aspx?cmd=Voucher&data=" + id);
		if (in == null) {
			return "";
		}
		String takeNo = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");

		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {

			switch (event) {
			case XmlPullParser.START_TAG:

				if ("result".equals(pullParser.getName())) {
					takeNo = pullParser.getAttributeValue(null, "voucher");
				}
				break;
			case XmlPullParser.END_TAG:

				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return takeNo;
	}

	private ArrayList<OrderItemInfo> JSON(String result) throws JSONException {
		// Both sums are reset on each call, so they hold only this order's values when
		// parseOrderXML reads them.
		max = 0;
		totalPrice = 0;
		ArrayList<OrderItemInfo> list = new ArrayList<OrderItemInfo>();
		JSONArray arr = new JSONArray(result);
		for (int j = 0; j < arr.length(); j++) {
			OrderItemInfo item = new OrderItemInfo();
			JSONObject obj = (JSONObject) arr.get(j);
			// Every field arrives as a string and is parsed here. m and d are multiplied for the
			// line cost, and m is also added to max.
			int maxIndex = Integer.parseInt(obj.getString("m").toString());
			item.setM(maxIndex);
			item.setP(obj.getString("p").toString());
			double totalPriceIndex = Double.parseDouble(obj.getString("d")
					.toString());
			item.setD(totalPriceIndex);
			item.setI(Integer.parseInt(obj.getString("i").toString()));
			item.setN(obj.getString("n").toString());
			totalPrice += maxIndex * totalPriceIndex;
			max += maxIndex;
			list.add(item);
		}
		// Example: lines m=2, d=3.5 and m=1, d=4 with psPrice "5" give 7 + 4 + 5 = 16.0, with max
		// 3. Locale.US keeps "." as the decimal separator, so parseDouble can read the formatted
		// text on any device locale.
		totalPrice = Double.parseDouble(new DecimalFormat("#.##",
				new DecimalFormatSymbols(Locale.US)).format((totalPrice + Double.parseDouble(UserInfo.psPrice))));
		return list;
	}

	class ParentAdapter extends BaseAdapter {
		ParentHolder holder;

		@Override
		public int getCount() {
			return orderInfoDataAll != null ? orderInfoDataAll.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return orderInfoDataAll.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Row views are recycled through ParentHolder, and only newly inflated rows look up
			// their child views. The holder field always points to the row currently being drawn.
			if (convertView == null) {
				holder = new ParentHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.orderinfo_listview_item, null);
				holder.order_no_tv = (TextView) convertView
						.findViewById(R.id.order_no_tv);
				holder.spread_iv = (ImageView) convertView
						.findViewById(R.id.spread_iv);
				holder.del_bt = (ImageView) convertView
						.findViewById(R.id.del_bt);
				holder.total_tv = (TextView) convertView
						.findViewById(R.id.total_tv);
				holder.no_tv = (TextView) convertView.findViewById(R.id.no_tv);
				holder.pay_bt = (Button) convertView.findViewById(R.id.pay_bt);
				holder.take_no_tv = (TextView) convertView
						.findViewById(R.id.take_no_tv);
				holder.store_msg_tv = (TextView) convertView
						.findViewById(R.id.store_msg_tv);
				holder.take_address_tv = (TextView) convertView
						.findViewById(R.id.take_address_tv);
				holder.take_ps_pn_tv = (TextView) convertView
						.findViewById(R.id.take_ps_pn_tv);
				holder.order_time_tv = (TextView) convertView
						.findViewById(R.id.order_time_tv);
				holder.order_state_tv = (TextView) convertView
						.findViewById(R.id.order_state_tv);
				holder.goods_msg_gv = (GridView) convertView
						.findViewById(R.id.goods_msg_gv);
				holder.spread_linearlayout = (LinearLayout) convertView
						.findViewById(R.id.spread_linearlayout);
				// A SubAdapter is created only with a new row view; recycled rows receive the
				// current order's goods through setItem further down.
				holder.subAdapter = new SubAdapter(orderInfoDataAll
						.get(position).getOrderItemInfo());
				holder.goods_msg_gv.setHorizontalSpacing(10);
				holder.goods_msg_gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
				holder.textView1 = (TextView) convertView
						.findViewById(R.id.textView1);
				convertView.setTag(holder);
			} else {
				holder = (ParentHolder) convertView.getTag();
			}
			// textView1 is hidden only on the last row.
			if (position == orderInfoDataAll.size() - 1) {
				holder.textView1.setVisibility(View.GONE);
			} else {
				holder.textView1.setVisibility(View.VISIBLE);
			}
			holder.order_no_tv.setText(getActivity().getString(
					R.string.order_no)
					+ orderInfoDataAll.get(position).getOrderCode());
			holder.total_tv.setText(getActivity().getString(R.string.totalall)
					+ orderInfoDataAll.get(position).getTotalPrice());
			holder.no_tv.setText(getActivity().getString(R.string.number)
					+ orderInfoDataAll.get(position).getMax());
			holder.store_msg_tv.setText(getActivity().getString(
					R.string.store_msg)
					+ orderInfoDataAll.get(position).getSDName());
			holder.take_address_tv.setText(orderInfoDataAll.get(position)
					.getAddress());
			holder.take_ps_pn_tv.setText(orderInfoDataAll.get(position)
					.getUserName()
					+ "\t" + orderInfoDataAll.get(position).getUserPhone());
			holder.order_time_tv.setText("下单时间   "
					+ orderInfoDataAll.get(position).getDate());
			holder.take_no_tv.setText(getActivity().getString(R.string.take_no)
					+ orderInfoDataAll.get(position).getVcode());
			// The expanded state is stored on the OrderInfo, not on the view, so it follows the
			// order when row views are recycled.
			if (orderInfoDataAll.get(position).isSpread_bool()) {
				holder.spread_linearlayout.setVisibility(View.VISIBLE);
				holder.spread_iv
						.setImageResource(R.drawable.spread_button_true);
			} else {
				holder.spread_linearlayout.setVisibility(View.GONE);
				holder.spread_iv
						.setImageResource(R.drawable.spread_button_false);
			}

			holder.spread_iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (orderInfoDataAll.get(position).isSpread_bool()) {
						orderInfoDataAll.get(position).setSpread_bool(false);
					} else {
						orderInfoDataAll.get(position).setSpread_bool(true);
					}
					notifyDataSetChanged();
				}
			});
			// Statuses "0" and "5" both show as unpaid with the pay button style; the later
			// statuses show their stage on the button with the plain pay_button background.
			if (orderInfoDataAll.get(position).getOrderStatu().equals("0")) {
				holder.order_state_tv.setText("订单状态   未付款");
				holder.pay_bt.setBackgroundResource(R.drawable.corner_buy_button);
				holder.pay_bt.setText(getActivity().getString(R.string.pay));
			}
			if (orderInfoDataAll.get(position).getOrderStatu().equals("5")) {
				holder.order_state_tv.setText("订单状态   未付款");
				holder.pay_bt.setBackgroundResource(R.drawable.corner_buy_button);
				holder.pay_bt.setText(getActivity().getString(R.string.pay));
			}

			if (orderInfoDataAll.get(position).getOrderStatu().equals("10")) {
				holder.order_state_tv.setText("订单状态   已付款");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
				holder.pay_bt.setText("已付款");
			}

			if (orderInfoDataAll.get(position).getOrderStatu().equals("20")) {
				holder.order_state_tv.setText("订单状态   备货中...");
				holder.pay_bt.setText("备货中");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
			}
			if (orderInfoDataAll.get(position).getOrderStatu().equals("30")) {
				holder.order_state_tv.setText("订单状态   备货完成");
				holder.pay_bt.setText("备货完成");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
			}
			if (orderInfoDataAll.get(position).getOrderStatu().equals("40")) {
				holder.order_state_tv.setText("订单状态   配送中...");
				holder.pay_bt.setText("配送中");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
			}
			if (orderInfoDataAll.get(position).getOrderStatu().equals("50")) {
				holder.order_state_tv.setText("订单状态   已完成");
				holder.pay_bt.setText("已完成");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
			}
			if (orderInfoDataAll.get(position).getOrderStatu().equals("60")) {
				holder.order_state_tv.setText("订单状态   订单被拒");
				holder.pay_bt.setBackgroundResource(R.drawable.pay_button);
				holder.pay_bt.setText("订单被拒");
			}
			// The grid gets its adapter only once; after that only its item list is swapped.
			if (holder.goods_msg_gv.getAdapter() == null) {
				holder.goods_msg_gv.setAdapter(holder.subAdapter);
			} else {
				holder.subAdapter.setItem(orderInfoDataAll.get(position)
						.getOrderItemInfo());
			}
			// One column per goods line places all goods side by side in a single row.
			holder.goods_msg_gv.setNumColumns(orderInfoDataAll.get(position)
					.getOrderItemInfo().size());
			holder.pay_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only statuses "0" and "5" start a payment. PayActivity.isFive records which
					// one, and position_index remembers the row for onResume.
					if (orderInfoDataAll.get(position).getOrderStatu()
							.equals("0")) {
						position_index = position;
						PayActivity.isFive = 0;
						new PayTherad(orderInfoDataAll.get(position)).start();
					}
					if (orderInfoDataAll.get(position).getOrderStatu()
							.equals("5")) {
						position_index = position;
						PayActivity.isFive = 5;
						new PayTherad(orderInfoDataAll.get(position)).start();
					}
				}
			});
			holder.del_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GetApiData.isNetworkConnected(getActivity())) {
						// Deletion is allowed only for statuses "0", "5", "50" and "60"; any other
						// status only gets a toast. del_bool is set before the thread starts so
						// the refill fetch trims its page.
						if (!orderInfoDataAll.get(position).getOrderStatu()
								.equals("0")
								&& !orderInfoDataAll.get(position)
										.getOrderStatu().equals("50")
								&& !orderInfoDataAll.get(position)
										.getOrderStatu().equals("60")
								&& !orderInfoDataAll.get(position)
										.getOrderStatu().equals("5")) {
							Toast.makeText(getActivity(), "订单正在进行中，不可以被删除哟",
									Toast.LENGTH_SHORT).show();
						} else {
							showProgerssbar.showDialog();
							del_bool = true;
							new DelOrderThread(orderInfoDataAll.get(position)
									.getId()).start();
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
			// The grid is made wide enough for every cell: one measured cell width times the
			// count, plus 10 per cell for the horizontal spacing, plus 1. Example: three cells 120
			// px wide give 360 + 30 + 1 = 391. measure(0, 0) passes an unspecified spec, so the
			// cell takes its natural width.
			int len = holder.subAdapter.getCount();
			View listItem = holder.subAdapter.getView(0, null, holder.goods_msg_gv);
			listItem.measure(0, 0);
			int totalWidth = listItem.getMeasuredWidth() * len;
			ViewGroup.LayoutParams params = holder.goods_msg_gv.getLayoutParams();
			params.width = totalWidth + 1 + holder.subAdapter.getCount()*10;
			holder.goods_msg_gv.setLayoutParams(params);
			return convertView;
		}
	}

	static class ParentHolder {
		TextView order_no_tv;
		ImageView spread_iv;
		ImageView del_bt;
		TextView total_tv;
		TextView no_tv;
		Button pay_bt;
		TextView take_no_tv;
		TextView store_msg_tv;
		TextView take_address_tv;
		TextView take_ps_pn_tv;
		TextView order_time_tv;
		TextView order_state_tv;
		GridView goods_msg_gv;
		LinearLayout spread_linearlayout;
		SubAdapter subAdapter;
		TextView textView1;
	}

	/**
	 * Feeds one order's goods lines to the row's grid; setItem swaps the list and redraws.
	 */
	class SubAdapter extends BaseAdapter {
		SubHolder holder;
		private ArrayList<OrderItemInfo> orderItemInfo;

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
				// Integer math: with view_w 1080, width = 270 - 10 = 260 and height = 260 / 5 * 3
				// = 156.
				params.width = UserInfo.view_w / 4 - 10;
				params.height = (UserInfo.view_w / 4 - 10) / 5 * 3;
				convertView.setTag(holder);
			} else {
				holder = (SubHolder) convertView.getTag();
			}
			// The image URL is R.string.url followed by the line's p value.
			imageLoader
					.displayImage(
							getActivity().getString(R.string.url)
									+ orderItemInfo.get(position).getP(),
							holder.sub_img, options);
			holder.sub_title_tv.setText(orderItemInfo.get(position).getN());
			// Shows the price label, a space, then d, "x" and m, e.g. "3.5x2" after the label.
			holder.sub_price_no_tv.setText(getActivity().getString(
					R.string.price)
					+ " "
					+ orderItemInfo.get(position).getD()
					+ "x" + orderItemInfo.get(position).getM());
			return convertView;
		}
	}

	static class SubHolder {
		ImageView sub_img;
		TextView sub_title_tv;
		TextView sub_price_no_tv;
	}

	class PayTherad extends Thread {
		OrderInfo item;
		StringBuffer sb;
		StringBuffer bf;

		/**
		 * Each PayTherad gets its own new buffers.
		 */
		public PayTherad(OrderInfo item) {
			this.item = item;
			if (sb == null) {
				sb = new StringBuffer();
			} else {
				sb.delete(0, sb.length());
			}
			if (bf == null) {
				bf = new StringBuffer();
			} else {
				bf.delete(0, bf.length());
			}
		}

		@Override
		public void run() {
			super.run();
			// nb is the order's summed m values, and price is its total including psPrice, both as
			// strings. back_bool here is PayActivity's own field.
			PayActivity.subject = item.getSDName();
			PayActivity.nb = item.getMax() + "";
			PayActivity.price = item.getTotalPrice() + "";
			PayActivity.back_bool = 2;
			for (int i = 0; i < item.getOrderItemInfo().size(); i++) {
				// sb lists i-m pairs joined by "*", e.g. "12-2*15-1" for two lines.
				sb.append(item.getOrderItemInfo().get(i).getI() + "-"
						+ item.getOrderItemInfo().get(i).getM());
				if (i < item.getOrderItemInfo().size() - 1) {
					sb.append("*");
				}
				// The body lists each line as name（d) X m, with no separator between lines.
				bf.append(item.getOrderItemInfo().get(i).getN() + "（"
						+ item.getOrderItemInfo().get(i).getD() + ")" + " X "
						+ item.getOrderItemInfo().get(i).getM());
			}
			// Every field is set before 803 is sent, so PayActivity starts with the whole order in
			// place.
			PayActivity.orderID = item.getId() + "";
			PayActivity.odid = item.getOrderCode();
			PayActivity.body = new String(bf);
			if (handler != null) {
				handler.sendEmptyMessage(803);
			}
		}
	}

	/**
	 * Posts ReId and field_12 "1" to UpdRecharge and reads the code attribute of the result tag,
	 * trying until code is 200 or four tries have run. On success the order is removed on the UI
	 * thread and page index is refetched to refill the list; otherwise 996 is sent.
	 */
	class DelOrderThread extends Thread {
		private int id;
		Map<String, String> map;
		int code = 0;
		int del_index = 0;

		public DelOrderThread(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			super.run();
			do {
				try {
					if (map == null) {
						map = new HashMap<String, String>();
					} else {
						map.clear();
					}
					map.put("ReId", id + "");
					map.put("field_12", "1");
					// Reset on each try, so an exception or a missing result tag leaves it 0 and
					// the loop tries again.
					code = 0;
					del_index++;
					InputStream in = HttpClientUtil.postRequest(
							"/AMAPI/UpdRecharge.aspx", map).getContent();
					if (in != null) {
						XmlPullParser pullParser = Xml.newPullParser();
						pullParser.setInput(in, "UTF-8");

						int event = pullParser.getEventType();
						while (event != XmlPullParser.END_DOCUMENT) {

							switch (event) {
							case XmlPullParser.START_TAG:

								if ("result".equals(pullParser.getName())) {
									code = Integer.parseInt(pullParser
											.getAttributeValue(null, "code"));
								}
								break;
							case XmlPullParser.END_TAG:

								break;
							default:
								break;
							}
							event = pullParser.next();
						}
						in.close();
					}
				} catch (IllegalStateException e) {
					System.out.println("删除订单时请求异常。。。");
				} catch (IOException e) {
					System.out.println("删除订单时IO流操作异常。。。");
				} catch (Exception e) {
					System.out.println("删除订单时解析异常。。。");
				}
			} while (!(code == 200 || del_index > 3));
			// Example: four tries with no 200 leave del_index at 4, so 996 is sent.
			if (!(code == 200) && del_index > 3) {
				if (handler != null) {
					handler.sendEmptyMessage(996);
				}
			} else {
				if (code == 200 && handler != null) {
					// 列表在界面线程中删除并立即通知适配器
					handler.post(new Runnable() {
						public void run() {
							for (int i = 0; i < orderInfoDataAll.size(); i++) {
								if (orderInfoDataAll.get(i).getId() == id) {
									orderInfoDataAll.remove(i);
								}
							}
							parentAdapter.notifyDataSetChanged();
						}
					});
					// The posted removal is queued before the 800 message, and the handler runs
					// them in that order, so the deleted row is gone before the refill order is
					// appended.
					if (getOrderParentData(index, false,
							orderClassItem.getStateKey())) {
						if (handler != null) {
							handler.sendEmptyMessage(800);
						}
					}
				}
			}
		}
	}

	/**
	 * Fills order_listview with the labels from orderClassList.
	 */
	class OrderClassAdapter extends BaseAdapter {
		ClassHolder holder;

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
	 * Rebuilds the fixed list of eight filters, status keys "0" through "60" and then "100" for
	 * all orders, and sends 805 so the filter list redraws.
	 */
	private void getOrderClass() {
		orderClassList.clear();
		for (int i = 0; i <= 7; i++) {
			OrderClass item = new OrderClass();
			switch (i) {
			case 0:
				item.setStateKey("0");
				item.setStateValue("未付款");
				break;
			case 1:
				item.setStateKey("10");
				item.setStateValue("已付款");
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
				item.setStateValue("配送中");
				break;
			case 5:
				item.setStateKey("50");
				item.setStateValue("已完成");
				break;
			case 6:
				item.setStateKey("60");
				item.setStateValue("被拒订单");
				break;
			case 7:
				item.setStateKey("100");
				item.setStateValue("全部订单");
				break;

			default:
				break;
			}
			orderClassList.add(item);
		}
		if (handler != null) {
			handler.sendEmptyMessage(805);
		}
	}

	/**
	 * Pairs a status key, which is sent to the server or is "100" for all orders, with the label
	 * shown for it.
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

	public void showDialog(String message) {
		// A single Dialog is kept, and its content view is replaced on each call.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.timeout_dialog, null);
		Button determine = (Button) dialogView.findViewById(R.id.determine);
		Button cancel = (Button) dialogView.findViewById(R.id.cancel);
		TextView msg = (TextView) dialogView.findViewById(R.id.msg);
		msg.setText(message);

		determine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				new Thread() {
					public void run() {
						super.run();
						// Retry repeats the first load with isFirst true, so another failure shows
						// this dialog again. It also rebuilds the filter list.
						if (getOrderParentData(1, true,
								orderClassItem.getStateKey())) {
							getOrderClass();
							if (handler != null) {
								handler.sendEmptyMessage(800);
							}
						}
					}
				}.start();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.setContentView(dialogView);
		// Not cancelable, so the back key does not close it; only the two buttons do.
		dialog.setCancelable(false);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

}
