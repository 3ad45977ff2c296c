/*
 * Shows the account balance and a list of consumption records for the role held in
 * MainActivity.bool (1, 2 or 3, per the worker's constructor doc), reading balance and ids from
 * UserInfo, StoreInfo or PeiSongInfo. A worker thread, getConsumeRecordData, fetches an XML record
 * list through GetApiData for the current day window, parses it with parseOrderXML, sums the
 * Jprice values into ConsumeSum and posts message 800 or 802. handlerMessage then runs on the UI
 * thread: it swaps in the list, refreshes ConsumeRecordAdapter and prints the total. Fetches start
 * from initEvent, from every onResume after the first, from the period choices in the timeWindow
 * dialog and from the confirm button of showDialog. onPause empties the list and total, so a
 * resumed page starts blank until new data arrives.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.DetailInfo;
import com.talranix.entity.OrderItemInfo;
import com.talranix.entity.PeiSongInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as click listener for the back arrow, the period label and the period dialog's buttons, and
 * as checked-change listener for the radio group of the popup window.
 */
public class MoreBalance extends BaseFragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Read by the adapter. Messages 800 and 802 replace it with a new list, while onPause and the
	 * period choices clear it in place.
	 */
	private ArrayList<DetailInfo> myOrderAllData = new ArrayList<DetailInfo>();// 全部
	/**
	 * totalPrice and max are written only by JSON.
	 */
	private double totalPrice = 0;
	/**
	 * Written by the worker thread while summing, reset by onPause and the today choice, then
	 * rounded and displayed when message 800 arrives.
	 */
	private double ConsumeSum = 0;// 消费总额
	private ImageView balanceBack;
	private ShowProgerssbar showProgerssbar;
	private int max = 0;
	private TextView more_balance_time;
	private PopupWindow mPopupWindow;
	private int mPopupWindowWidth;
	private int mPopupWindowHeight;
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean resumed; // 判断是第一次还是第二次进此页
	private ConsumeRecordAdapter cRecordAdapter;
	private TextView more_balance_tv;
	private ListView more_balancedetail_xl;
	private TextView more_balance_sum;
	/**
	 * Day count appended to the request path as the byFdate value: "1", "7", "30" or "90", set by
	 * the period choices.
	 */
	private String time = "1";
	private boolean isLoadMore;
	/**
	 * Shared by showDialog and timeWindow: it is created once, and each call gives it new content.
	 */
	private Dialog dialog;
	private RadioButton today;
	private RadioButton last_three_month;
	private RadioButton last_weak;
	private RadioButton last_month;
	private TextView jj_tv;

	@Override
	protected void init() {
		setLayoutRes(R.layout.more_balances);
		if (handler == null) {
			// The handler is kept across re-inits; it is created only when none exists yet.
			handler = new Myhandler(this);
		}
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
		// The spinner stays up until handlerMessage cancels it after the first reply of any kind.
		showProgerssbar.showDialog();
		// initEvent already starts the first fetch. resumed stays false until the end of the first
		// onResume, so that pass does not start a second fetch; every later resume refetches.
		resumed = false;
		time = "1";
	}

	@Override
	protected void initView(final View rootview) {
		balanceBack = (ImageView) rootview.findViewById(R.id.more_balance_back);
		more_balance_time = (TextView) rootview
				.findViewById(R.id.more_balance_time);
		more_balance_tv = (TextView) rootview
				.findViewById(R.id.more_balance_tv);
		more_balancedetail_xl = (ListView) rootview
				.findViewById(R.id.more_balancedetail_xl);
		more_balance_sum = (TextView) rootview
				.findViewById(R.id.more_balance_sum);
	}

	@Override
	protected void initEvent() {
		balanceBack.setOnClickListener(this);
		more_balance_time.setOnClickListener(this);
		// On the first pass cRecordAdapter is still null; case 800 creates the adapter and
		// attaches it once the first non-empty result arrives.
		more_balancedetail_xl.setAdapter(cRecordAdapter);
		// Each role shows its own balance with the yuan suffix and starts a fetch. The id passed
		// is UserInfo.rid for role 1, StoreInfo.uid for role 2 and PeiSongInfo.rid for role 3.
		if (MainActivity.bool == 1) {
			more_balance_tv
					.setText(String.valueOf(UserInfo.balance)
							+ " 元");
			new getConsumeRecordData(MainActivity.bool, String
					.valueOf(UserInfo.rid)).start();
		} else if (MainActivity.bool == 2) {
			more_balance_tv
					.setText(String.valueOf(StoreInfo.MPrice)
							+ " 元");
			new getConsumeRecordData(MainActivity.bool, StoreInfo.uid).start();
		} else if (MainActivity.bool == 3) {
			more_balance_tv
					.setText(String.valueOf(PeiSongInfo.price)
							+ " 元");
			new getConsumeRecordData(MainActivity.bool, String
					.valueOf(PeiSongInfo.rid)).start();
		}
	}

	@Override
	protected void getData() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The role saved in the cache file bool.b is compared with the live role; a mismatch, or a
		// role-1 user without a token, brings up the Checking dialog.
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		if (MainActivity.bool != Checking.getString(file)) { // 角色不相同
			Checking.showDialog(getActivity());
		} else {
			if (Checking.getString(file) == 1
					&& Checking.getString(file) == MainActivity.bool)// 首先判断是否是会员角色，再判断会员是否登陆了
			{
				if (UserInfo.token == null) {
					Checking.showDialog(getActivity());
				}
			}
		}
		// 刷新列表并获取消费纪录
		if (cRecordAdapter != null && handler != null)
			handler.sendEmptyMessage(801);
		// Role 1 updates the balance only when logged in; roles 2 and 3 do it unconditionally.
		if (MainActivity.bool == 1 && UserInfo.token != null) {
			more_balance_tv
					.setText(String.valueOf(UserInfo.balance)
							+ " 元");
			if (resumed) {
				new getConsumeRecordData(MainActivity.bool, String
						.valueOf(UserInfo.rid)).start();
			}

		} else if (MainActivity.bool == 2) {
			more_balance_tv
					.setText(String.valueOf(StoreInfo.MPrice)
							+ " 元");
			if (resumed) {
				new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
						.start();
			}

		} else if (MainActivity.bool == 3) {
			more_balance_tv
					.setText(String.valueOf(PeiSongInfo.price)
							+ " 元");
			if (resumed) {
				new getConsumeRecordData(MainActivity.bool, String
						.valueOf(PeiSongInfo.rid)).start();
			}
		}
		// Set after the checks, so only the first onResume after init skips the refetch.
		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping the records and total here keeps figures from an old period or session from
		// flashing when the page returns.
		ConsumeSum = 0;
		if (myOrderAllData != null && myOrderAllData.size() != 0) {
			myOrderAllData.clear();
			if (cRecordAdapter != null)
				cRecordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Binds myOrderAllData rows to more_balances_item views, reusing ViewHolder objects stored in
	 * the view tags.
	 */
	class ConsumeRecordAdapter extends BaseAdapter {

		ConsumeRecordHold holder;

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ConsumeRecordHold();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.more_balances_item, null);
				holder.mbitem_time = (TextView) convertView
						.findViewById(R.id.mbitem_time);
				holder.mbitem_count = (TextView) convertView
						.findViewById(R.id.mbitem_count);
				holder.mbitem_money = (TextView) convertView
						.findViewById(R.id.mbitem_money);
				convertView.setTag(holder);
			} else {
				holder = (ConsumeRecordHold) convertView.getTag();
			}
			// The background is set on every bind, so recycled rows never keep another colour.
			convertView.setBackgroundColor(Color.LTGRAY);

			holder.mbitem_time.setText(myOrderAllData.get(position).getDate());
			// For the two purchase-type cases the row shows the order number; for any other case
			// it shows the case text itself.
			if (myOrderAllData.get(position).getCase_case()
					.equals("购买商品")
					|| myOrderAllData.get(position).getCase_case()
							.equals("货款入仓")) {
				holder.mbitem_count.setText(myOrderAllData.get(position)
						.getOrderNum());
			} else {
				holder.mbitem_count.setText(new StringBuilder(myOrderAllData
						.get(position).getCase_case()));
			}
			// The amount is rounded to two decimals and parsed back, so it prints like a double.
			// For example, "3.14159" becomes "3.14" and is shown as "+3.14" in orange, while
			// "-12.3" stays "-12.3" in white. The sign test looks for a minus sign in that string.
			// If Exchange is empty, the amount view is not written on this bind.
			if (myOrderAllData.get(position).getJprice() != null
					&& myOrderAllData.get(position).getJprice().length() != 0) {
				if (myOrderAllData.get(position).getExchange() != null
						&& myOrderAllData.get(position).getExchange().length() != 0) {
					if ((String.valueOf(Double.parseDouble(new DecimalFormat(
							"#.##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(myOrderAllData
							.get(position).getJprice()))))).contains("-")) {
						holder.mbitem_money.setText(String
								.valueOf(Double.parseDouble(new DecimalFormat(
										"#.##", new DecimalFormatSymbols(Locale.US)).format(Double
										.parseDouble(myOrderAllData.get(
												position).getJprice())))));
						holder.mbitem_money.setTextColor(Color.WHITE);
					} else {
						holder.mbitem_money.setText("+"
								+ String.valueOf(Double.parseDouble(new DecimalFormat(
										"#.##", new DecimalFormatSymbols(Locale.US)).format(Double
										.parseDouble(myOrderAllData.get(
												position).getJprice())))));
						holder.mbitem_money.setTextColor(Color.rgb(255, 102, 0));
					}
				}
			} else {
				// An empty Jprice shows "0.0"; the text colour is left as it was.
				holder.mbitem_money.setText("0.0");
			}
			return convertView;
		}
	}

	/**
	 * Holds the row's three TextViews so getView does not repeat findViewById on recycled rows.
	 */
	static class ConsumeRecordHold {
		TextView mbitem_count;
		TextView mbitem_money;
		TextView mbitem_time;
	}

	@Override
	protected void handlerMessage(Message msg) {
		// 999 means the API returned no stream and 990 means a parse or stream failure. 800
		// carries a non-empty record list, 801 only redraws, and 802 carries an empty list.
		switch (msg.what) {
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 990:
			Toast.makeText(getActivity(), "数据异常，请重试！", Toast.LENGTH_SHORT).show();
			break;
		case 800:// 账户信息填充
			// The fetched records replace the list here, on the UI thread, before it is redrawn.
			myOrderAllData = (ArrayList<DetailInfo>) msg.obj;
			if (myOrderAllData.size() != 0) {
				if(cRecordAdapter==null){
					cRecordAdapter=new ConsumeRecordAdapter();
					more_balancedetail_xl.setAdapter(cRecordAdapter);
				}
				try {
					cRecordAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					System.out
							.println("cRecordAdapter.notifyDataSetChanged()" +e.getMessage());
				}
			}
			// Rounding to five places removes floating-point noise left by the summing. For
			// example, 3.46 + (-1.2) can come out as 2.2599999999999998, which rounds to 2.26.
			ConsumeSum = Double.parseDouble(new DecimalFormat(
					"#.#####", new DecimalFormatSymbols(Locale.US)).format(ConsumeSum));
			// Zero is shown as "￥0.0" and a negative total keeps its own minus sign. A positive
			// total gets an explicit plus, so 12.5 is shown as "￥+12.5".
			if(ConsumeSum==0){
				more_balance_sum.setText("￥"+String.valueOf(ConsumeSum));
			}else if ((String.valueOf(ConsumeSum)).contains("-")) {
				more_balance_sum.setText("￥"+ConsumeSum);
			}else{
				more_balance_sum.setText("￥+"+ConsumeSum);
			}
			
			break;

		case 801:
			// Relies on the caller's null check; onResume sends 801 only when the adapter exists.
			cRecordAdapter.notifyDataSetChanged();
			break;

		case 802:
			// The empty list from the worker replaces the data, so the adapter, if present,
			// redraws with no rows.
			myOrderAllData = (ArrayList<DetailInfo>) msg.obj;
			if (cRecordAdapter != null)
				cRecordAdapter.notifyDataSetChanged();
			Toast.makeText(getActivity(), "没有更多消费记录了了", Toast.LENGTH_SHORT).show();
			more_balance_sum.setText("￥0.0");
			break;
		default:
			break;
		}
		// Runs for every message code, including unknown ones, so any reply ends the loading
		// spinner.
		showProgerssbar.cancel();
	}

	/**
	 * Runs one record request off the UI thread and reports back only through the fragment's
	 * handler. Each fetch uses a new thread.
	 */
	private class getConsumeRecordData extends Thread {
		private String id;
		private int jiaose;

		/**
		 * 
		 * @param jiaose
		 *            角色 1会员，2是店，3配送员
		 * @param id
		 *            uid 或 rid
		 */
		getConsumeRecordData(int jiaose, String id) {
			this.id = id;
			this.jiaose = jiaose;
		}

		@Override
		public void run() {
			InputStream in = null;
			String sid = null;
			try {
				// Looper.prepare gives this thread its own message queue. Because every fetch is a
				// new Thread, it is called once per thread; Looper.loop runs only on the success
				// path.
				Looper.prepare();
				// The session id is chosen by role. For a role other than 1, 2 or 3, sid stays
				// null and is concatenated into the path as the text "null".
				if (jiaose == 1) {
					sid = UserInfo.sid;
				} else if (jiaose == 2) {
					sid = StoreInfo.sid;
				} else if (jiaose == 3) {
					sid = PeiSongInfo.sid;
				}
				// With sid "abc" and time "7", the path ends in "ShoppingSheet_bysidabc_byFdate7".
				String path = "/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=%20ShoppingSheet_bysid"
						+ sid + "_byFdate" + time;
				in = GetApiData.getData(path);
				if (in == null) {
					if (handler != null) {
						handler.sendEmptyMessage(999);
					}
				} else {
					ArrayList<DetailInfo> list = parseOrderXML(in);
					// The sum is rebuilt from zero for each non-empty result, so totals from an
					// earlier period do not carry over.
					if (list.size() != 0) {
						ConsumeSum = 0;
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getJprice() != null
									&& list.get(i).getJprice()
											.length() != 0) {
								// Each Jprice is rounded to two decimals before it is added,
								// matching what the rows display. For example, "3.456" plus "-1.2"
								// adds 3.46 and -1.2.
								double price = Double
										.parseDouble(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US))
												.format(Double
														.parseDouble(list
																.get(i)
																.getJprice())));
								ConsumeSum += price;
							} else {
								ConsumeSum += 0;
							}
						}
						if (handler != null)
							handler.obtainMessage(800, list).sendToTarget();
					} else {
						if (handler != null)
							handler.obtainMessage(802, list).sendToTarget();
					}
					// The stream is closed only after parsing succeeds and the result has been
					// posted.
					in.close();
					quitLooperLater();
					Looper.loop();
				}
			} catch (XmlPullParserException e) {
				System.out.println("XML数据解析异常。。。");
				if (handler != null)
					handler.sendEmptyMessage(990);
			} catch (IOException e) {
				System.out.println("流关闭异常。。。");
				if (handler != null)
					handler.sendEmptyMessage(990);
			} catch (JSONException e) {
				System.out.println("JSON数据解析异常。。。");
				if (handler != null)
					handler.sendEmptyMessage(990);
			}
		}
	}

	/**
	 * Turns each item start tag into a DetailInfo filled from its attributes. Per the
	 * XmlPullParser contract, an attribute that is absent comes back as null.
	 */
	private ArrayList<DetailInfo> parseOrderXML(InputStream in)
			throws XmlPullParserException, IOException, JSONException {
		ArrayList<DetailInfo> list = new ArrayList<DetailInfo>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");

		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// The result wrapper tag is passed over; only its item children produce records.
				if ("result".equals(pullParser.getName())) {
				} else if ("item".equals(pullParser.getName())) {
					DetailInfo item = new DetailInfo();
					item.setId(pullParser.getAttributeValue(null, "id"));
					item.setSid(pullParser.getAttributeValue(null, "sid"));
					item.setXml(pullParser.getAttributeValue(null, "xml"));
					item.setUrl(pullParser.getAttributeValue(null, "url"));
					item.setApType(pullParser.getAttributeValue(null, "ApType"));
					item.setUserID(pullParser.getAttributeValue(null, "userID"));
					item.setOrderNum(pullParser.getAttributeValue(null,
							"orderNum"));
					item.setOrderSID(pullParser.getAttributeValue(null,
							"orderSID"));
					item.setCase_case(pullParser.getAttributeValue(null, "case"));
					item.setPrice(pullParser.getAttributeValue(null, "Price"));
					item.setExchange(pullParser.getAttributeValue(null,
											"Exchange"));
					item.setJprice(pullParser.getAttributeValue(null, "Jprice"));
					item.setDate(pullParser.getAttributeValue(null, "date"));
					// nextText reads the item's text and leaves the parser on its end tag. An item
					// with child elements therefore makes the parser throw, which the worker
					// reports as code 990.
					item.setText(pullParser.nextText());
					list.add(item);
				}
				break;
			}
			event = pullParser.next();
		}

		return list;
	}

	/**
	 * Parses a JSON array of order lines keyed m, p, d, i and n. It sets max to the sum of m and
	 * totalPrice to the sum of m times d. For example, the pairs m="2", d="3.5" and m="1", d="4"
	 * give max 3 and totalPrice 11.0. An empty m or d counts as 0, and a null result yields an
	 * empty list with both totals zero.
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
				String maxI = obj.getString("m").toString();
				int maxIndex = (maxI != null && maxI.length() != 0) ? Integer
						.parseInt(maxI) : 0;
				item.setM(maxIndex);
				item.setP(obj.getString("p").toString());
				String totalp = obj.getString("d").toString();
				double totalPriceIndex = (totalp != null && totalp.length() != 0) ? Double
						.parseDouble(totalp) : 0.0;
				item.setD(totalPriceIndex);
				// Unlike m and d, i has no empty-string fallback, so a blank i throws
				// NumberFormatException.
				item.setI(Integer.parseInt(obj.getString("i").toString()));
				item.setN(obj.getString("n").toString());
				totalPrice += maxIndex * totalPriceIndex;

				max += maxIndex; // 计算该订单的商品总数
				list.add(item);
			}
		}
		// Rounds to five decimals, as case 800 does for ConsumeSum.
		totalPrice = Double
				.parseDouble(new DecimalFormat("#.#####", new DecimalFormatSymbols(Locale.US)).format(totalPrice));
		return list;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_balance_back:
			// Back pops the role's fragment back stack and drops the last entry of the matching
			// fragmentList, keeping the two in step. It expects that list to hold at least this
			// page's entry.
			if (MainActivity.bool == 1) {
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList
						.remove(MoreFrameLayout.fragmentList.size() - 1);
			} else if (MainActivity.bool == 2) {
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList
						.remove(MoreStoreFrameLayout.fragmentList.size() - 1);
			} else if (MainActivity.bool == 3) {
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList
						.remove(MoreDeliveryFrameLayout.fragmentList.size() - 1);
			}
			break;
		case R.id.more_balance_time:
			timeWindow();
			break;
		case R.id.jj_tv:
			dialog.cancel();
			break;
		// Each period choice runs only when the network is up. It sets the day window and label,
		// clears the shown rows at once and starts a fresh fetch for the current role. The dialog
		// is cancelled whether or not the network check passes.
		case R.id.today:
			if (GetApiData.isNetworkConnected(getActivity())) {
				time = "1";
				more_balance_time.setText("当天");
				if (myOrderAllData.size() != 0) {
					myOrderAllData.clear();
				}
				if (cRecordAdapter != null)
					cRecordAdapter.notifyDataSetChanged();
				// Only this choice resets ConsumeSum here; for the others, the worker resets the
				// sum itself when results arrive.
				ConsumeSum = 0;
				if (MainActivity.bool == 1) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(UserInfo.rid)).start();
				} else if (MainActivity.bool == 2) {
					new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
							.start();
				} else if (MainActivity.bool == 3) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(PeiSongInfo.rid)).start();
				}
			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}
			dialog.cancel();
			break;
		case R.id.last_weak:
			if (GetApiData.isNetworkConnected(getActivity())) {
				time = "7";
				more_balance_time.setText("最近一周");
				if (myOrderAllData.size() != 0) {
					myOrderAllData.clear();
				}
				if (cRecordAdapter != null)
					cRecordAdapter.notifyDataSetChanged();
				if (MainActivity.bool == 1) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(UserInfo.rid)).start();
				} else if (MainActivity.bool == 2) {
					new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
							.start();
				} else if (MainActivity.bool == 3) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(PeiSongInfo.rid)).start();
				}
			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();

			}
			dialog.cancel();
			break;
		case R.id.last_month:
			if (GetApiData.isNetworkConnected(getActivity())) {
				time = "30";
				more_balance_time.setText("最近一个月");
				if (myOrderAllData.size() != 0) {
					myOrderAllData.clear();
				}
				if (cRecordAdapter != null)
					cRecordAdapter.notifyDataSetChanged();
				if (MainActivity.bool == 1) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(UserInfo.rid)).start();
				} else if (MainActivity.bool == 2) {
					new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
							.start();
				} else if (MainActivity.bool == 3) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(PeiSongInfo.rid)).start();
				}
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.network_error), Toast.LENGTH_SHORT).show();

			}
			dialog.cancel();
			break;
		case R.id.last_three_month:
			if (GetApiData.isNetworkConnected(getActivity())) {
				time = "90";
				more_balance_time.setText("最近三个月");
				if (myOrderAllData.size() != 0) {
					myOrderAllData.clear();
				}
				if (cRecordAdapter != null)
					cRecordAdapter.notifyDataSetChanged();
				if (MainActivity.bool == 1) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(UserInfo.rid)).start();
				} else if (MainActivity.bool == 2) {
					new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
							.start();
				} else if (MainActivity.bool == 3) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(PeiSongInfo.rid)).start();
				}
			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();

			}
			dialog.cancel();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any selection in the popup window's radio group closes that popup window.
		mPopupWindow.dismiss();
	}

	/**
	 * Toggles the popup window: an existing one is dismissed, otherwise a new one is built. A
	 * newly built window is not shown here.
	 */
	private void getPopupWindowInstance() {
		if (null != mPopupWindow) {
			mPopupWindow.dismiss();

		} else {
			initPopuptWindow();
		}
	}

	private void initPopuptWindow() {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View popupWindow = layoutInflater.inflate(
				R.layout.more_balance_popupwindow, null);
		RadioGroup radioGroup = (RadioGroup) popupWindow
				.findViewById(R.id.radioGroup);
		radioGroup.setOnCheckedChangeListener(this);
		// The popup window has a fixed size of 100 by 130 pixels.
		mPopupWindow = new PopupWindow(popupWindow, 100, 130);
		mScreenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		mScreenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		mPopupWindowWidth = mPopupWindow.getWidth();
		mPopupWindowHeight = mPopupWindow.getHeight();
	}

	/**
	 * Returns the part of the last result tag's msg attribute after its first underscore. For
	 * example, "ok_123" gives "123"; with no underscore, indexOf returns -1 and the whole string
	 * is returned. After a parse or read error, it returns whatever was found so far, possibly
	 * null.
	 */
	public static String parseResult(InputStream in) {
		XmlPullParser pullParser = null;
		String result = null, retbool = null;
		try {
			pullParser = Xml.newPullParser();
			pullParser.setInput(in, "UTF-8");

			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:

					if ("result".equals(pullParser.getName())) {
						retbool = pullParser.getAttributeValue(null, "msg");
						result = retbool.substring(retbool.indexOf("_") + 1,
								retbool.length());
					}

					break;

				}
				event = pullParser.next();
			}
			return result;
		} catch (XmlPullParserException e) {
			System.out.println("解析xml错误!");
		} catch (IOException e) {
			System.out.println("读取xml错误!");
		}
		return result;
	}

	/**
	 * 提示
	 */
	public void showDialog(String message) {
		// Puts a message view with confirm and cancel buttons into the shared dialog, replacing
		// any earlier content.
		if (dialog == null)
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.timeout_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(message);
		// Confirm starts a new fetch for the current role and time window and leaves the dialog
		// open; cancel closes it.
		determine.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (MainActivity.bool == 1) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(UserInfo.rid)).start();
				} else if (MainActivity.bool == 2) {
					new getConsumeRecordData(MainActivity.bool, StoreInfo.uid)
							.start();
				} else if (MainActivity.bool == 3) {
					new getConsumeRecordData(MainActivity.bool, String
							.valueOf(PeiSongInfo.rid)).start();
				}

			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(view);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		window.getAttributes();
		// This prompt is centred, while the period dialog is anchored top-right.
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Fills the shared dialog with the period choices and sends their clicks to onClick, where
	 * each one updates time and refetches. The null checks let the layout omit any of the buttons.
	 */
	public void timeWindow() {
		if (dialog == null)
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.more_balance_popupwindow, null);
		today = (RadioButton) view.findViewById(R.id.today);
		last_three_month = (RadioButton) view
				.findViewById(R.id.last_three_month);
		last_weak = (RadioButton) view.findViewById(R.id.last_weak);
		last_month = (RadioButton) view.findViewById(R.id.last_month);
		jj_tv = (TextView) view.findViewById(R.id.jj_tv);
		if (last_three_month != null)
			last_three_month.setOnClickListener(this);
		if (last_weak != null)
			last_weak.setOnClickListener(this);
		if (last_month != null)
			last_month.setOnClickListener(this);
		if (today != null)
			today.setOnClickListener(this);
		if (jj_tv != null)
			jj_tv.setOnClickListener(this);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.RIGHT | Gravity.TOP);
		dialog.show();
	}
}
