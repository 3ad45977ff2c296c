/*
 * Lists the shop's open orders, lets the user give each order a sort number, and moves an order
 * through its statuses, with a receipt code needed for the last step. Network work runs on plain
 * worker threads that fetch and parse XML, with a JSON item array inside each order. Those threads
 * report back only through numbered handler messages. handlerMessage then changes the shared lists
 * on the UI thread, refreshes the adapter and closes the open progress, sort and code dialogs.
 * orderInfoDataAll backs the list with unsorted orders first, and ypxData holds its sorted tail,
 * which onPause hands to the map screen.
 */
package com.talranix.supermarket;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.OrderItemInfo;
import com.talranix.entity.OrderPXInfo;
import com.talranix.entity.PeiSongInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.GetApiData;
import com.talranix.utils.GetMSGCode;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HomeDistributionActivity extends BaseFragment
{
	private ListView peisong_listview;

	/**
	 * Message 801 replaces this reference with the freshly parsed list, so anything holding the
	 * old list object does not see later fetches.
	 */
	private ArrayList<OrderPXInfo> orderInfoDataAll = new ArrayList<OrderPXInfo>();
	/**
	 * This object is never replaced, only cleared and refilled by message 801, which is why
	 * handing it to the map screen keeps working across fetches.
	 */
	private ArrayList<OrderPXInfo> ypxData = new ArrayList<OrderPXInfo>();// 已排序的数据
	/**
	 * JSON writes this value and the next field for the order being parsed, and parseOrderXML
	 * copies both into that order right after. They are shared by every order, so the copy must
	 * follow the JSON call each time.
	 */
	private double totalPrice = 0;
	private int max = 0;
	private ShowProgerssbar showProgerssbar;
	/**
	 * The three dialogs below are each created once and reused. Each show inflates a fresh content
	 * view with new listeners.
	 */
	private Dialog dialog;// 重试弹窗
	private Dialog px_dialog;// 排序弹窗
	private Dialog shm_dialog;// 收货码弹窗

	private ParentAdapter parentAdapter = new ParentAdapter();

	@Override
	protected void handlerMessage(Message msg)
	{
		// Message codes: 800 and 801 change and refresh the list, 801 also notes an empty result, 998
		// and 997 open the retry dialog, and the rest show a toast.
		switch (msg.what)
		{
		case 800:
			// The handled order (its position in arg1) leaves the list here on the UI thread; a handed
			// over one (obj) also leaves the sorted orders.
			if (msg.obj != null)
			{
				// Stepping i back after a removal keeps the index on the element that shifted into
				// the freed slot. That way every entry with the same order id is removed, not just
				// the first.
				for (int i = 0; i < ypxData.size(); i++)
				{
					if (((OrderPXInfo) msg.obj).getOrderId().equals(ypxData.get(i).getOrderId()))
					{
						ypxData.remove(i);
						i--;
					}
				}
			}
			// arg1 is taken as an index, so it must still point at the same order in
			// orderInfoDataAll when the message is handled. Passing an int selects remove(int),
			// not remove(Object).
			orderInfoDataAll.remove(msg.arg1);
			parentAdapter.notifyDataSetChanged();
			break;

		case 801:// 获取订单显示
			// The fetched list is swapped in here on the UI thread; its last arg1 orders are the
			// sorted ones, which refill ypxData in place.
			orderInfoDataAll = (ArrayList<OrderPXInfo>) msg.obj;
			ypxData.clear();
			// With 5 orders of which 2 are sorted, arg1 is 2 and the sublist is indices 3 to 5,
			// the last two. The elements are added by reference into the existing ypxData object.
			ypxData.addAll(orderInfoDataAll.subList(orderInfoDataAll.size() - msg.arg1, orderInfoDataAll.size()));
			// An empty fetch gives arg1 0, and subList(0, 0) is empty, so the lines above do not
			// fail before this toast.
			if (orderInfoDataAll.size() == 0)
			{
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			}
			parentAdapter.notifyDataSetChanged();
			break;

		case 999:
			Toast.makeText(getActivity(), "请求超时，请重试", Toast.LENGTH_SHORT).show();
			break;

		case 998:// 显示重试弹窗
			showDialog("请求超时，请重试");
			break;

		case 997:
			showDialog("数据异常，请重试");
			break;

		case 996:// 排序过程中遇到错误
			Toast.makeText(getActivity(), "排序过程中遇到错误，请重试", Toast.LENGTH_SHORT).show();
			break;

		case 995:// 订单修改失败
			Toast.makeText(getActivity(), "修改订单状态失败，请重试", Toast.LENGTH_SHORT).show();
			break;

		case 994:
			Toast.makeText(getActivity(), "请输入正确的收货码", Toast.LENGTH_SHORT).show();
			break;

		case 993:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
		// Every message closes these, including success and error toasts. A wrong receipt code
		// (994) therefore also closes the code dialog, and the user must reopen it.
		if (px_dialog != null)
		{
			px_dialog.cancel();
		}
		if (showProgerssbar != null)
		{
			showProgerssbar.cancel();
		}
		if (shm_dialog != null)
		{
			shm_dialog.cancel();
		}
	}

	@Override
	protected void init()
	{
		setLayoutRes(R.layout.home_distribution_activity);
		// The handler and the progress bar are only built the first time, so repeated init calls
		// keep the same instances.
		if (handler == null)
		{
			handler = new Myhandler(this);
		}
		if (showProgerssbar == null)
		{
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
	}

	@Override
	protected void initView(View rootview)
	{
		peisong_listview = (ListView) rootview.findViewById(R.id.peisong_listview);
	}

	@Override
	protected void initEvent()
	{
		// The adapter reads orderInfoDataAll directly, so it shows whatever list that field holds
		// when the view is rebound.
		peisong_listview.setAdapter(parentAdapter);
		parentAdapter.notifyDataSetChanged();
	}

	@Override
	protected void getData()
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A fetch starts on every resume. The progress bar shown here stays up until getOrder
		// posts a message, because handlerMessage cancels it after any code.
		if (GetApiData.isNetworkConnected(getActivity()))
		{
			showProgerssbar.showDialog();
			new Thread()
			{
				public void run()
				{
					super.run();
					getOrder();
				};
			}.start();
		}
		else
		{
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
		}
	}

	public void onPause()
	{
		super.onPause();
		// The map screen gets this same list object, not a copy. Each fetch's result later clears
		// and refills ypxData in place, so what the map holds changes too.
		PeiSongMapActivity.psMapData = ypxData;
		// Clearing the shown list does not touch ypxData, which is a separate list, so the map
		// screen keeps the sorted orders handed to it above.
		orderInfoDataAll.clear();
		parentAdapter.notifyDataSetChanged();
	};

	/**
	 * Builds the new order list so unsorted orders come first and sorted ones follow, both in
	 * server order. It runs on a worker thread and reports back only through handler messages:
	 * 801 swaps the list in on the UI thread.
	 */
	private void getOrder()
	{
		try
		{
			// PeiSongInfo.sid is appended straight after the AppType value with no separator.
			InputStream is = GetApiData
					.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=RechargeAff_bySHYID" + PeiSongInfo.sid);

			ArrayList<OrderPXInfo> list;
			if (is != null)
			{
				list = parseOrderXML(is);
				is.close();
			}
			else
			{
				if (handler != null)
				{
					handler.sendEmptyMessage(998);
				}
				return;
			}

			ArrayList<OrderPXInfo> sorted = new ArrayList<OrderPXInfo>();
			for (int i = 0; i < list.size(); i++)
			{
				// A sortNum of "0" marks an unsorted order. Any other value moves the order into
				// sorted.
				if (!list.get(i).getSortNum().equals("0"))
				{
					sorted.add(list.get(i));
					// With sortNum values "0","3","0","1" for orders A, B, C, D, the loop leaves
					// [A, C] here and collects [B, D]. The final list is [A, C, B, D] and arg1 is
					// 2. Sorted orders keep server order and are not ordered by their number.
					list.remove(i);
					i--;
				}
			}
			// Sorted orders go back at the end. 801 refills ypxData from that tail, so ypxData and
			// the tail of orderInfoDataAll then hold the same objects.
			list.addAll(sorted);
			if (handler != null)
			{
				handler.obtainMessage(801, sorted.size(), 0, list).sendToTarget();
			}
		}
		catch (XmlPullParserException e)
		{
			System.out.println("XML解析异常。。。");
			if (handler != null)
			{
				// XML, stream and JSON failures all end here with 997, which opens the retry
				// dialog instead of a plain toast.
				handler.sendEmptyMessage(997);
			}
		}
		catch (IOException e)
		{
			System.out.println("流关闭异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(997);
			}
		}
		catch (JSONException e)
		{
			System.out.println("JSON解析异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(997);
			}
		}
	}

	/**
	 * Walks the whole document and builds one order for each item start tag, in document order.
	 * Attributes that are missing come back as null from the parser and are stored as such.
	 */
	private ArrayList<OrderPXInfo> parseOrderXML(InputStream in) throws XmlPullParserException, IOException,
			JSONException
	{
		ArrayList<OrderPXInfo> list = new ArrayList<OrderPXInfo>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName()))
				{
				}

				if ("item".equals(pullParser.getName()))
				{
					OrderPXInfo orderInfo = new OrderPXInfo();
					orderInfo.setId(pullParser.getAttributeValue(null, "id"));
					orderInfo.setSid(pullParser.getAttributeValue(null, "sid"));
					orderInfo.setXml(pullParser.getAttributeValue(null, "xml"));
					orderInfo.setUrl(pullParser.getAttributeValue(null, "url"));
					orderInfo.setApType(pullParser.getAttributeValue(null, "ApType"));
					orderInfo.setUserName(pullParser.getAttributeValue(null, "userName"));
					orderInfo.setUserPhone(pullParser.getAttributeValue(null, "userPhone"));
					orderInfo.setMname(pullParser.getAttributeValue(null, "Mname"));
					orderInfo.setAddress(pullParser.getAttributeValue(null, "address"));
					orderInfo.setAddressType(pullParser.getAttributeValue(null, "addressType"));
					orderInfo.setOrderCode(pullParser.getAttributeValue(null, "orderCode"));
					orderInfo.setOrderStatu(pullParser.getAttributeValue(null, "orderStatu"));
					orderInfo.setOrderId(pullParser.getAttributeValue(null, "orderId"));
					orderInfo.setSortNum(pullParser.getAttributeValue(null, "sortNum"));
					orderInfo.setDate(pullParser.getAttributeValue(null, "date"));
					// addressJWD must be non-empty and hold a comma. The part before the first
					// comma goes to setLog and the second part to setLat, so "116.4,39.9" gives
					// 116.4 and 39.9.
					if (pullParser.getAttributeValue(null, "addressJWD") != null
							&& pullParser.getAttributeValue(null, "addressJWD").length() != 0
							&& pullParser.getAttributeValue(null, "addressJWD").contains(","))
					{
						String jwd[] = pullParser.getAttributeValue(null, "addressJWD").split(",");
						orderInfo.setLog(Double.parseDouble(jwd[0]));
						orderInfo.setLat(Double.parseDouble(jwd[1]));
					}
					// nextText returns the item's text content and leaves the parser on the item's
					// end tag, so the next() call below moves past it. JSON also resets and fills
					// totalPrice and max, which is why the two setters after it read the values
					// for this order.
					orderInfo.setOrderItemInfo(JSON(pullParser.nextText()));

					orderInfo.setTotalPrice(totalPrice);
					orderInfo.setMax(max);
					list.add(orderInfo);
				}
				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return list;
	}

	/**
	 * Returns "" when the request yields no stream. Once a stream exists it returns null if no
	 * result tag is found, otherwise the voucher attribute of the last result tag seen.
	 */
	private String getTakeNo(int deid) throws XmlPullParserException, IOException
	{
		String data = "";
		InputStream is = GetApiData.getData("/AMAPI/SimplePlanCmd.aspx?cmd=Voucher&data=" + deid);
		if (is == null)
		{ return data; }
		data = null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");
		int event = pullParser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName()))
				{
					data = pullParser.getAttributeValue(null, "voucher");
				}
				break;

			default:
				break;
			}
			event = pullParser.next();
		}
		return data;
	}

	/**
	 * Each array element must have string-convertible fields m, p, d, i and n. m must parse as an
	 * int and d as a double, or a NumberFormatException escapes.
	 */
	private ArrayList<OrderItemInfo> JSON(String str) throws JSONException
	{
		max = 0;
		totalPrice = 0;
		ArrayList<OrderItemInfo> itemList = new ArrayList<OrderItemInfo>();
		JSONArray jsonArray = new JSONArray(str);
		for (int j = 0; j < jsonArray.length(); j++)
		{
			OrderItemInfo item = new OrderItemInfo();
			JSONObject jsonObj = (JSONObject) jsonArray.get(j);
			int m = Integer.parseInt(jsonObj.getString("m"));
			item.setM(m);
			item.setP(jsonObj.getString("p"));
			double d = Double.parseDouble(jsonObj.getString("d"));
			item.setD(d);
			item.setI(Integer.parseInt(jsonObj.getString("i")));
			item.setN(jsonObj.getString("n"));
			// For elements with m "2", d "1.5" and m "1", d "3.25", totalPrice ends at 3 + 3.25 =
			// 6.25 and max at 3.
			totalPrice += m * d;
			max += m;
			itemList.add(item);
		}
		// The total is cut to at most two decimals through text, for example 10.0 / 3 becomes
		// "3.33" and then 3.33. Locale.US keeps the decimal point a '.', so parseDouble can read
		// the text back.
		DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		totalPrice = Double.parseDouble(df.format(totalPrice));
		return itemList;

	}

	/**
	 * pst is the sort number typed in the sort dialog and is sent as pos. The order is identified
	 * by getId, not getOrderId. This runs on the worker thread started by pxDialog.
	 */
	private void updatePX(OrderPXInfo data, String pst)
	{
		try
		{
			InputStream is = GetApiData.getData("/AMAPI/UpdateROrder.aspx?pos=" + pst + "&rid=" + data.getId());
			String code = null;
			if (is != null)
			{
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(is, "UTF-8");
				int event = pullParser.getEventType();
				while (event != XmlPullParser.END_DOCUMENT)
				{
					switch (event)
					{
					case XmlPullParser.START_TAG:
						if ("result".equals(pullParser.getName()))
						{
							code = pullParser.getAttributeValue(null, "code");
							System.out.println(code);
							System.out.println();
						}
						break;

					default:
						break;
					}
					event = pullParser.next();
				}
				is.close();

				if (code != null && code.equals("200"))
				{
					// On success the whole list is refetched on this same thread. getOrder then
					// posts 801, or its own 998/997 on failure, which also closes the progress
					// bar.
					getOrder();
				}
				else
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(996);
					}
				}
			}
			else
			{
				// No response stream only toasts (999). Parse or stream errors and any non-"200"
				// code give the sort-error toast (996).
				if (handler != null)
				{
					handler.sendEmptyMessage(999);
				}
			}
		}
		catch (IllegalStateException e)
		{
			System.out.println("请求异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(996);
			}
		}
		catch (IOException e)
		{
			System.out.println("流关闭异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(996);
			}
		}
		catch (Exception e)
		{
			System.out.println("解析异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(996);
			}
		}
	}

	/**
	 * Posts ReId and field_8 as form fields. 1000 is a sentinel meaning the failure was already
	 * reported through the handler (999 or 993). Otherwise it returns the parsed result code, so
	 * callers test for 1000 first and then for 200.
	 */
	private int updateState(String deid, String statu, int position)
	{
		Map<String, String> map = null;
		InputStream is = null;
		try
		{
			if (map == null)
			{
				map = new HashMap<String, String>();
			}
			else
			{
				map.clear();
			}
			map.put("ReId", deid);
			map.put("field_8", statu);
			is = HttpClientUtil.postRequest("/AMAPI/UpdRecharge.aspx", map).getContent();
			if (is == null)
			{
				if (handler != null)
				{
					handler.sendEmptyMessage(999);
				}
				// The 999 toast covers a missing stream. Every exception, including runtime ones
				// such as a non-numeric code, ends in 993.
				return 1000;
			}
			else
			{
				int code = parseUpdateXML(is);
				is.close();
				return code;
			}
		}
		catch (XmlPullParserException e)
		{
			System.out.println("修改订单状态异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(993);
			}
			return 1000;
		}
		catch (IOException e)
		{
			System.out.println("修改订单状态异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(993);
			}
			return 1000;
		}
		catch (IllegalStateException e)
		{
			System.out.println("请求异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(993);
			}
			return 1000;
		}
		catch (Exception e)
		{
			System.out.println("请求异常。。。");
			if (handler != null)
			{
				handler.sendEmptyMessage(993);
			}
			return 1000;
		}
	}

	/**
	 * Returns the code attribute of the last result tag, or 0 if there is none. A missing or
	 * non-numeric code throws NumberFormatException, which updateState's general catch turns into
	 * 993.
	 */
	private int parseUpdateXML(InputStream in) throws XmlPullParserException, IOException
	{
		int code = 0;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
			case XmlPullParser.START_TAG:

				if ("result".equals(pullParser.getName()))
				{
					code = Integer.parseInt(pullParser.getAttributeValue(null, "code"));
				}

				break;
			default:
				break;
			}
			event = pullParser.next();
		}
		return code;
	}

	/**
	 * 显示重试弹窗
	 */
	public void showDialog(String message)
	{
		// The retry dialog cannot be dismissed by back or an outside tap (setCancelable false
		// below), so only its two buttons close it.
		if (dialog == null)
		{
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(message);

		determine.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.cancel();
				showProgerssbar.showDialog();
				// A retry refetches on a new thread and keeps the progress bar up until getOrder
				// posts its next message.
				new Thread()
				{
					public void run()
					{
						getOrder();
					};
				}.start();
			}
		});

		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				dialog.cancel();
			}
		});

		dialog.setContentView(view);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	public void pxDialog(final OrderPXInfo data)
	{
		if (px_dialog == null)
		{
			px_dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.px_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final EditText px_no = (EditText) view.findViewById(R.id.px_no);

		determine.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (GetApiData.isNetworkConnected(getActivity()))
				{
					// The checks run in order: empty, then containing ".", then a value of 0 or
					// below. "0" and "-2" are rejected, while "3" goes on to updatePX with the
					// text "3".
					if (px_no.getText().toString().equals(""))
					{
						Toast.makeText(getActivity(), "序号不可为空", Toast.LENGTH_SHORT).show();
					}
					else if (px_no.getText().toString().contains("."))
					{
						Toast.makeText(getActivity(), "序号不可为小数", Toast.LENGTH_SHORT).show();
					}
					else if (Integer.parseInt(px_no.getText().toString()) <= 0)
					{
						Toast.makeText(getActivity(), "序号不可小于等于0", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The sort dialog closes at once here, and handlerMessage would close it
						// again after the result.
						px_dialog.cancel();
						showProgerssbar.showDialog();
						new Thread()
						{
							public void run()
							{
								updatePX(data, px_no.getText().toString());
							};
						}.start();
					}
				}
				else
				{
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				px_dialog.cancel();
			}
		});

		px_dialog.setContentView(view);
		px_dialog.setCancelable(false);
		Window window = px_dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		px_dialog.show();
	}

	public void shmDialog(final OrderPXInfo data, final int position)
	{
		if (shm_dialog == null)
		{
			shm_dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		// The code dialog reuses the sort dialog's layout and only changes the hint of the same
		// input field.
		View view = getActivity().getLayoutInflater().inflate(R.layout.px_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final EditText px_no = (EditText) view.findViewById(R.id.px_no);
		px_no.setHint("请输入收货码");

		determine.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (GetApiData.isNetworkConnected(getActivity()))
				{
					if (px_no.getText().toString().length() == 0)
					{
						Toast.makeText(getActivity(), "收货码不可为空", Toast.LENGTH_SHORT).show();
					}
					else
					{
						// The dialog stays open during the check. Any reply message closes it
						// through handlerMessage, whether the code was right or wrong.
						showProgerssbar.showDialog();
						new Thread()
						{
							public void run()
							{
								super.run();
								try
								{
									isVcode(data, px_no.getText().toString(), position);
								}
								catch (XmlPullParserException e)
								{
									System.out.println("解析异常。。。");
									if (handler != null)
									{
										handler.sendEmptyMessage(993);
									}
								}
								catch (IOException e)
								{
									System.out.println("IO流处理异常。。。");
									if (handler != null)
									{
										handler.sendEmptyMessage(993);
									}
								}
							};
						}.start();
					}
				}
				else
				{
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				shm_dialog.cancel();
			}
		});

		shm_dialog.setContentView(view);
		shm_dialog.setCancelable(false);
		Window window = shm_dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		shm_dialog.show();
	}

	/**
	 * Sends the order id and the entered code joined by "*". On "200" it sets the order status to
	 * "50". A wrong or missing code posts 994, and no stream posts 999.
	 */
	private void isVcode(OrderPXInfo data, String voucher, int position) throws XmlPullParserException, IOException
	{
		// The order id and the typed code are concatenated into the query string as they are, with
		// "*" between them.
		InputStream is = GetApiData.getData("/AMAPI/SimplePlanCmd.aspx?cmd=Voucher&data=" + data.getOrderId() + "*"
				+ voucher);
		if (is != null)
		{
			String code = null;
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(is, "UTF-8");
			int event = pullParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
				case XmlPullParser.START_TAG:
					if ("result".equals(pullParser.getName()))
					{
						code = pullParser.getAttributeValue(null, "code");
					}
					if ("item".equals(pullParser.getName()))
					{
					}
					break;

				default:
					break;
				}
				event = pullParser.next();
			}
			if (code != null && code.equals("200"))
			{
				// Status "50" is posted for the order id once the code is accepted.
				int state = updateState(data.getOrderId() + "", "50", position);

				// A result of 1000 means updateState already posted its own error, so nothing more
				// is sent. A code other than 200 gets the status-change toast 995.
				if (state != 1000)
				{
					if (state == 200)
					{
						// 800 drops the confirmed order by its adapter position, and from ypxData.
						// The position was captured when the row was bound, so it must still match
						// the list.
						if (handler != null)
						{
							handler.obtainMessage(800, position, 0, data).sendToTarget();
						}
					}
					else
					{
						if (handler != null)
						{
							handler.sendEmptyMessage(995);
						}
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.sendEmptyMessage(994);
				}
			}
		}
		else
		{
			if (handler != null)
			{
				handler.sendEmptyMessage(999);
			}
		}

	}

	/**
	 * Binds each order row from orderInfoDataAll. Every click listener captures the bound position
	 * and looks the order up again at click time, so the list must not have shifted between
	 * binding and the click.
	 */
	public class ParentAdapter extends BaseAdapter
	{
		/**
		 * A single holder field is reused for whichever row is being bound. It is only valid
		 * within one getView call.
		 */
		ParentHolder holder;

		@Override
		public int getCount()
		{
			return orderInfoDataAll != null ? orderInfoDataAll.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return orderInfoDataAll.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{

			if (convertView == null)
			{
				holder = new ParentHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.peisong_listview_item, null);

				holder.order_no_tv = (TextView) convertView.findViewById(R.id.order_no_tv);
				holder.state_tv = (TextView) convertView.findViewById(R.id.state_tv);
				holder.detailed_bt = (Button) convertView.findViewById(R.id.detailed_bt);
				holder.hint_tv = (TextView) convertView.findViewById(R.id.hint_tv);
				holder.done_bt = (Button) convertView.findViewById(R.id.done_bt);
				holder.linearlayout = (LinearLayout) convertView.findViewById(R.id.linearlayout);
				holder.goods_msg_tv = (TextView) convertView.findViewById(R.id.goods_msg_tv);
				holder.establish_time = (TextView) convertView.findViewById(R.id.establish_time);
				holder.cnee_tv = (TextView) convertView.findViewById(R.id.cnee_tv);
				holder.phone_tv = (TextView) convertView.findViewById(R.id.phone_tv);
				holder.drag_list_item_image = (ImageView) convertView.findViewById(R.id.drag_list_item_image);
				holder.goods_msg_gv = (GridView) convertView.findViewById(R.id.goods_msg_gv);
				holder.store_msg_tv = (TextView) convertView.findViewById(R.id.store_msg_tv);
				// The item adapter is built once per inflated row with that row's items. Recycled
				// rows swap in the current row's items further down.
				holder.subAdapter = new SubAdapter(orderInfoDataAll.get(position).getOrderItemInfo());
				holder.drag_list_item_rl = (RelativeLayout) convertView.findViewById(R.id.drag_list_item_rl);
				convertView.setTag(holder);

			}
			else
			{
				holder = (ParentHolder) convertView.getTag();
			}
			System.out.println(orderInfoDataAll.get(position).toString());
			System.out.println();
			
			// The expanded state lives on the order object, so it survives row recycling and
			// rebinding.
			if(orderInfoDataAll.get(position).isSpread_bool())
			{
				holder.linearlayout.setVisibility(View.VISIBLE);
				holder.detailed_bt.setBackgroundResource(R.drawable.spread_button_true);
			}
			else
			{
				holder.linearlayout.setVisibility(View.GONE);
				holder.detailed_bt.setBackgroundResource(R.drawable.spread_button_false);
			}
			
			holder.detailed_bt.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Flipping the flag and then calling notifyDataSetChanged rebinds the row, and
					// the block above shows or hides the details.
					if(orderInfoDataAll.get(position).isSpread_bool())
					{
						
						orderInfoDataAll.get(position).setSpread_bool(false);
					}
					else
					{
						orderInfoDataAll.get(position).setSpread_bool(true);
					}
					
					notifyDataSetChanged();
				}
			});

			holder.order_no_tv.setText(getActivity().getString(R.string.order_no)
					+ orderInfoDataAll.get(position).getOrderCode());
			// The same "0" rule that getOrder uses to split unsorted from sorted orders picks the
			// label and icon here.
			if (orderInfoDataAll.get(position).getSortNum().equals("0"))
			{
				holder.state_tv.setText(getActivity().getString(R.string.state) + "未排序");
				holder.drag_list_item_image.setImageResource(R.drawable.list_icon_false);
			}
			else
			{
				holder.state_tv.setText(getActivity().getString(R.string.state) + "已排序");
				holder.drag_list_item_image.setImageResource(R.drawable.list_icon_true);
			}
			holder.drag_list_item_image.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					pxDialog(orderInfoDataAll.get(position));
				}
			});

			holder.drag_list_item_rl.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					pxDialog(orderInfoDataAll.get(position));
				}
			});

			holder.done_bt.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (GetApiData.isNetworkConnected(getActivity()))
					{
						// Status "30" moves straight to "40" on a worker thread, and status "40"
						// asks for the receipt code first. Because of the visibility rule below,
						// the "30" branch can only be hit on rows whose addressType is "20".
						if (orderInfoDataAll.get(position).getOrderStatu().equals("30"))
						{
							showProgerssbar.showDialog();
							new UpdateStateThread(orderInfoDataAll.get(position), "40", position).start();
						}
						else if (orderInfoDataAll.get(position).getOrderStatu().equals("40"))
						{
							shmDialog(orderInfoDataAll.get(position), position);
						}
						else
						{
							Toast.makeText(getActivity(), "此订单已失效", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

			if (orderInfoDataAll.get(position).getAddressType().equals("20"))
			{
				holder.hint_tv.setText("请到" + orderInfoDataAll.get(position).getMname() + "取货");
				holder.done_bt.setText("完成收货");
				holder.done_bt.setVisibility(View.VISIBLE);
				holder.store_msg_tv.setText(orderInfoDataAll.get(position).getMname() + "—"
						+ orderInfoDataAll.get(position).getAddress());
			}
			else
			{
				holder.hint_tv.setText("送到" + orderInfoDataAll.get(position).getAddress());
				holder.done_bt.setText("完成配送");
				// For orders whose addressType is not "20", the finish button is hidden while the
				// status is "30".
				if (orderInfoDataAll.get(position).getOrderStatu().equals("30"))
				{
					holder.done_bt.setVisibility(View.GONE);
				}
				else
				{
					holder.done_bt.setVisibility(View.VISIBLE);
				}
				holder.store_msg_tv.setText(orderInfoDataAll.get(position).getUserName() + "—"
						+ orderInfoDataAll.get(position).getAddress());
			}
			holder.goods_msg_tv.setText(getActivity().getString(R.string.goods_msg)
					+ orderInfoDataAll.get(position).getMax());
			holder.establish_time.setText(getActivity().getString(R.string.establish_time)
					+ orderInfoDataAll.get(position).getDate());
			holder.cnee_tv.setText(getActivity().getString(R.string.take_goods_person)
					+ orderInfoDataAll.get(position).getUserName());
			holder.phone_tv.setText(getActivity().getString(R.string.mobile)
					+ orderInfoDataAll.get(position).getUserPhone());

			// The first bind sets the adapter, which already holds this row's items from
			// inflation. Later binds of a recycled row only replace the item list.
			if (holder.goods_msg_gv.getAdapter() == null)
			{
				holder.goods_msg_gv.setAdapter(holder.subAdapter);
			}
			else
			{
				holder.subAdapter.setItem(orderInfoDataAll.get(position).getOrderItemInfo());
			}

			holder.goods_msg_gv.setHorizontalSpacing(10);
			// One column per item keeps all items in a single horizontal row, and the width below
			// makes room for them.
			holder.goods_msg_gv.setNumColumns(orderInfoDataAll.get(position).getOrderItemInfo().size());
			holder.goods_msg_gv.setSelector(new ColorDrawable(Color.TRANSPARENT));//去掉选中的灰色背景色

			int len = holder.subAdapter.getCount();
			int totalItemWidth = 0;
			if (len != 0)
			{
				// Only the first item is measured, and its width is used for every item.
				// measure(0, 0) passes unspecified specs, so the view reports its natural size.
				View listItem = holder.subAdapter.getView(0, null, holder.goods_msg_gv);
				listItem.measure(0, 0);
				totalItemWidth = listItem.getMeasuredWidth() * len;
			}
			android.view.ViewGroup.LayoutParams params = holder.goods_msg_gv.getLayoutParams();
			// Width is item width times count plus 1 plus 10 per item for the spacing. With 3
			// items of 150 px this gives 450 + 1 + 30 = 481.
			params.width = totalItemWidth + 1 + (10 * (holder.subAdapter.getCount()));
			holder.goods_msg_gv.setLayoutParams(params);
			return convertView;
		}

	}

	public static class ParentHolder
	{
		TextView order_no_tv;
		TextView state_tv;
		Button detailed_bt;
		TextView hint_tv;// 提示取货或送货
		Button done_bt;// 完成按钮
		LinearLayout linearlayout;
		TextView goods_msg_tv;
		GridView goods_msg_gv;
		TextView establish_time;
		TextView cnee_tv;
		TextView phone_tv;

		ImageView drag_list_item_image;
		RelativeLayout drag_list_item_rl;

		TextView store_msg_tv;// 店面地址

		SubAdapter subAdapter;
	}

	// 子布局适配器
	class SubAdapter extends BaseAdapter
	{
		/**
		 * The list is shared with the order object and is not copied. setItem swaps it and
		 * refreshes the grid.
		 */
		private ArrayList<OrderItemInfo> orderItemInfo;
		SubHolder holder;

		public SubAdapter(ArrayList<OrderItemInfo> orderItemInfo)
		{
			this.orderItemInfo = orderItemInfo;
		}

		public void setItem(ArrayList<OrderItemInfo> orderItemInfo)
		{
			this.orderItemInfo = orderItemInfo;
			notifyDataSetChanged();
		}

		public int getCount()
		{
			return orderItemInfo != null ? orderItemInfo.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return orderItemInfo.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				holder = new SubHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.distribution_sub_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.img);

				holder.distribution_sub_item_tv = (TextView) convertView.findViewById(R.id.distribution_sub_item_tv);

				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) holder.img
						.getLayoutParams();
				// Sizes are set only when the view is inflated, using integer division. With
				// view_w 1080 the width is 270 - 10 = 260 and the height is 260 / 5 * 3 = 156.
				params.width = UserInfo.view_w / 4 - 10;
				params.height = (UserInfo.view_w / 4 - 10) / 5 * 3;
				convertView.setTag(holder);
			}
			else
			{
				holder = (SubHolder) convertView.getTag();
			}
			holder.distribution_sub_item_tv.setText(orderItemInfo.get(position).getN() + " x "
					+ orderItemInfo.get(position).getM());
			// The image address is the R.string.url string with the item's p value appended,
			// loaded through the inherited imageLoader and options.
			imageLoader.displayImage(getActivity().getString(R.string.url) + orderItemInfo.get(position).getP(),
					holder.img, options);
			return convertView;
		}

	}

	public static class SubHolder
	{
		ImageView img;
		TextView distribution_sub_item_tv;
	}

	/**
	 * Runs the "30" to "40" change for one order off the UI thread. The position is the adapter
	 * position captured when the row was bound.
	 */
	class UpdateStateThread extends Thread
	{
		private OrderPXInfo data;
		private String state;
		private int position;

		public UpdateStateThread(OrderPXInfo data, String state, int position)
		{
			this.data = data;
			this.state = state;
			this.position = position;
		}

		@Override
		public void run()
		{
			super.run();
			// The text message to the user's phone is sent before the status update, whatever the
			// outcome of that update.
			GetMSGCode.getMSGCode(data.getUserPhone(),
					"亲爱的用户，您的订单： " + data.getOrderCode() + getActivity().getString(R.string.$40), false);
			int code = updateState(data.getOrderId(), state, position);

			if (code != 1000)
			{
				if (code == 200)
				{
					// Every row sharing the order code of the row at position gets status "40"
					// before 800 removes that row from the list.
					for (int i = 0; i < orderInfoDataAll.size(); i++)
					{
						if (orderInfoDataAll.get(i).getOrderCode().equals(orderInfoDataAll.get(position).getOrderCode()))
						{
							orderInfoDataAll.get(i).setOrderStatu("40");
						}
					}
					if (handler != null)
					{
						// No order object is attached here, so handlerMessage removes only the row
						// at position and leaves ypxData unchanged.
						handler.obtainMessage(800, position, 0).sendToTarget();
					}
				}
				else
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(995);
					}
				}
			}
		}
	}
}
