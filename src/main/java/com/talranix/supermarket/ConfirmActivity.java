/*
 * Shows an order confirmation screen for the cart items, totals and address passed to setTotal,
 * then submits the order and opens payment. A tap on the confirm button starts PostOrderThread. It
 * posts the order fields and item JSON, reads the order ids from the XML reply and, on the same
 * thread, calls delShopcart to remove each bought item from the server cart. When removal ends,
 * setDetails and message 800 fill PayActivity's static fields and open it. Failures post 991, 998
 * or 999 to handlerMessage, which shows a toast. If removal stops part way, isPost and total_index
 * make the next tap resume removal at that item instead of posting the order again.
 */
package com.talranix.supermarket;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.alipay.PayActivity;
import com.talranix.entity.ShopCartInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfirmActivity extends BaseFragment implements View.OnClickListener {
	private ListView goods_listView;
	private ImageView back;
	private Button determine;
	private TextView take_goods_person, take_goods_address, totalall, number,
			contact_phone, psprice_tv;
	private ArrayList<ShopCartInfo> totalList;
	private UserAddressInfo userAddressInfo;
	private ShowProgerssbar showProgerssbar;
	/**
	 * totalDprice is shown as the total and sent as field_6; totalOprice is used only to derive
	 * the net amount in message 800.
	 */
	private double totalDprice, totalOprice;
	/**
	 * totalIndex is the item count shown on screen and passed as PayActivity.nb; total_index is
	 * the list position where cart removal resumes after a failure.
	 */
	private int totalIndex, total_index;
	private MyAdapter myAdapter;
	/**
	 * Request parameters shared by the order post and the cart removal requests; the
	 * PostOrderThread constructor creates or clears it.
	 */
	private Map<String, String> map = null;
	private StringBuffer sb = null;
	/**
	 * True means the next confirm tap posts the order; false means the order was already accepted
	 * and the tap only resumes cart removal.
	 */
	private boolean isPost;
	/**
	 * Static flag checked in onResume; when set, this fragment pops itself off the
	 * ShopCartFrameLayout stack. init resets it.
	 */
	public static boolean pop_bool = false;

	/**
	 * Must run before initView, which reads userAddressInfo and the totals to fill the labels.
	 */
	public void setTotal(ArrayList<ShopCartInfo> totalList, int totalIndex,
			double totalDprice, double totalOprice,
			UserAddressInfo userAddressInfo) {
		this.totalList = totalList;
		this.totalIndex = totalIndex;
		this.totalDprice = totalDprice;
		this.totalOprice = totalOprice;
		this.userAddressInfo = userAddressInfo;
	}

	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 800:
			// Net amount sent to payment: the original total minus the discounted total plus
			// delivery. For example, 50 - 40 + "5" gives 15.0. It is kept apart from totalOprice,
			// so each submit gives the same. It throws if UserInfo.psPrice is not numeric.
			double netOprice = totalOprice - totalDprice
					+ Double.parseDouble(UserInfo.psPrice);
			PayActivity.subject = totalList.get(0).getMrchName();
			PayActivity.nb = totalIndex + "";
			PayActivity.price = totalDprice + "&" + netOprice;
			PayActivity.back_bool = 1;
			PayActivity.isFive = 0;
			startActivity(new Intent(getActivity(), PayActivity.class));
			break;
		case 998:
			Toast.makeText(getActivity(), "亲！非常抱歉！您的订单已提交，但数据异常，如不能正常付款，请切换到“我的订单”进行“仔细确认再付款”",
					Toast.LENGTH_SHORT).show();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 991:
			Toast.makeText(getActivity(), "订单提交异常，或网络异常，请重试", Toast.LENGTH_SHORT)
					.show();
		default:
			break;
		}
		// Runs for every message, including unknown ones, so the progress dialog shown in onClick
		// is closed whatever the outcome.
		if (showProgerssbar != null) {
			showProgerssbar.cancel();
		}
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.confirm_activity);
		// Each new confirmation starts in posting mode with removal at the first item.
		isPost = true;
		total_index = 0;
		if (handler == null) {
			handler = new Myhandler(this);
		}
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
		pop_bool = false;
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.back_imageview);
		psprice_tv = (TextView) rootview.findViewById(R.id.psprice_tv);
		take_goods_address = (TextView) rootview
				.findViewById(R.id.take_goods_address);
		contact_phone = (TextView) rootview.findViewById(R.id.contact_phone);
		take_goods_person = (TextView) rootview
				.findViewById(R.id.take_goods_person);
		goods_listView = (ListView) rootview.findViewById(R.id.goods_listView);
		totalall = (TextView) rootview.findViewById(R.id.totalall);
		number = (TextView) rootview.findViewById(R.id.number);
		determine = (Button) rootview.findViewById(R.id.determine);

		take_goods_address
				.setText(getActivity().getString(R.string.take_goods_address)
						+ " " + userAddressInfo.getAddress());

		contact_phone.setText(getActivity().getString(R.string.contact_phone)
				+ " " + userAddressInfo.getCphone());
		take_goods_person.setText(getActivity().getString(
				R.string.take_goods_person)
				+ " " + userAddressInfo.getContact());
		totalall.setText(getActivity().getString(R.string.totalall) + " "
				+ totalDprice);

		number.setText(getActivity().getString(R.string.number) + " "
				+ totalIndex);
		goods_listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		// The adapter survives view recreation; if it already exists, it is told to refresh and is
		// then reattached to the new ListView.
		if (myAdapter == null) {
			myAdapter = new MyAdapter();
		} else {
			myAdapter.notifyDataSetChanged();
		}
		goods_listView.setAdapter(myAdapter);

	}

	@Override
	protected void initEvent() {
		determine.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// ********** 检测登陆状态
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		// Shows the login dialog when the cached flag differs from MainActivity.bool, or when both
		// are 1 but no token is held.
		if (MainActivity.bool != Checking.getString(file)) {
			Checking.showDialog(getActivity());
		} else if (Checking.getString(file) == 1) {
			if (Checking.getString(file) == MainActivity.bool) {
				if (UserInfo.token == null) {
					Checking.showDialog(getActivity());
				}
			}
		}
		// Same removal as the back button: pop the fragment and drop the last entry of
		// fragmentList to keep the two in step.
		if(pop_bool){
			ShopCartFrameLayout.fm.popBackStack();
			ShopCartFrameLayout.fragmentList.remove(ShopCartFrameLayout.fragmentList.size()-1);
		}
		psprice_tv.setText(getActivity().getString(R.string.carriage)
				+ UserInfo.psPrice);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			ShopCartFrameLayout.fm.popBackStack();
			ShopCartFrameLayout.fragmentList.remove(ShopCartFrameLayout.fragmentList.size()-1);
			break;
		case R.id.determine:
			if (GetApiData.isNetworkConnected(getActivity())) {
				showProgerssbar.showDialog();

				// A network check happens first; without a connection only a toast is shown and no
				// thread starts.
				if (isPost) {
					new PostOrderThread().start();
				} else {
					new Thread() {
						public void run() {
							super.run();
							delShopcart();
						};
					}.start();
				}

			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}

	}

	// 删除购物车已购买的商品
	private void delShopcart() {
		InputStream in;
		int code = 0;
		Map<String, String> shopcartparam = null;
		// Starts at total_index, so a retry skips items already removed.
		for (int i = total_index; i < totalList.size(); i++) {
			// Resetting code to 1 makes the retry loop run at least once per item; after four
			// non-200 replies the loop moves to the next item.
			code = 1;
			// up to four attempts per item until the server answers 200
			for (int j = 0; code != 200 && j <= 3; j++) {
				try {
					if (shopcartparam == null) {
						shopcartparam = new HashMap<String, String>();
					} else {
						shopcartparam.clear();
					}
					// 从购物车中移除已结算的商品
					map.put("cmd", "delt");
					map.put("sid", totalList.get(i).getSid());
					in = HttpClientUtil.postRequest(
							"/CAPool/UpdSPCart.aspx", map).getContent();
					// A missing response stream records this item and switches to removal-only
					// mode so the next tap resumes here.
					if (in == null) {
						if (handler != null) {
							handler.sendEmptyMessage(999);
						}
						total_index = i;
						isPost = false;
						return;
					}
					code = parseDELXML(in);
					in.close();
				} catch (XmlPullParserException e) {
					// Parse and stream errors also record the current item and leave isPost false,
					// so a later tap retries from it.
					total_index = i;
					isPost = false;
					System.out.println("解析异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(998);
					}
					return;
				} catch (IOException e) {
					isPost = false;
					total_index = i;
					System.out.println("流关闭异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(998);
					}
					return;
				} catch (IllegalStateException e) {
					// These failures only end this item's retry loop; the outer loop goes on to
					// the next item, and 800 is still sent at the end.
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(998);
					}
					break;
				} catch (Exception e) {
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(998);
					}
					break;
				}
			}
		}
		// setDetails runs before 800 is posted, so PayActivity.body is filled before PayActivity
		// starts.
		if (handler != null) {
			setDetails();//设置商品详情
			handler.sendEmptyMessage(800);
		}
	}

	//设置商品详情
	private void setDetails() {
		// Entries are joined without a separator; for example, Milk at 5.0 × 1 and Bread at 3.0 ×
		// 2 give "Milk（5.0) X 1Bread（3.0) X 2".
		StringBuffer bf=new StringBuffer();
		for (int i = 0; i < totalList.size(); i++) {
			bf.append(totalList.get(i).getTitle() + "（"
								+ totalList.get(i).getSPrice() + ")" + " X "
								+ totalList.get(i).getNum());
		}
		PayActivity.body=new String(bf);
	}

	// delshopcar 请求
	private int parseDELXML(InputStream in) throws XmlPullParserException,
			IOException {
		// Returns the code attribute of the last <result> tag, or 0 when there is none; a
		// non-numeric code throws NumberFormatException to the caller.
		int code = 0;
		XmlPullParser xp = Xml.newPullParser();
		xp.setInput(in, "UTF-8");
		int i = xp.getEventType();
		while (i != XmlPullParser.END_DOCUMENT) {
			switch (i) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(xp.getName())) {
					code = Integer.parseInt(xp.getAttributeValue(null, "code"));
				}
				break;
			case XmlPullParser.END_TAG:
				break;

			default:
				break;
			}
			i = xp.next();
		}
		return code;
	}

	//提交订单异步
	class PostOrderThread extends Thread {
		/**
		 * Runs on the thread that creates it, inside onClick, so map and sb are reset before run
		 * starts.
		 */
		public PostOrderThread() {
			if (map == null) {
				map = new HashMap<String, String>();
			} else {
				map.clear();
			}
			if (sb == null) {
				sb = new StringBuffer();
			} else {
				sb.delete(0, sb.length());
			}
		}

		@Override
		public void run() {
			super.run();
			XmlPullParser xp = null;
			InputStream in = null;
			boolean bool = false;
			try {
				map.put("ReId", "0");
				map.put("field_2", String.valueOf(0));
				map.put("field_6", String.valueOf(totalDprice));
				map.put("field_8", "0");
				// One JSON object per cart item, keyed d (price), m (count), p (image), i (goods
				// id) and n (title).
				JSONArray arr = new JSONArray();
				JSONObject obj = null;
				for (int i = 0; i < totalList.size(); i++) {
					obj = new JSONObject();
					obj.put("d", totalList.get(i).getSPrice());
					obj.put("m", totalList.get(i).getNum());
					obj.put("p", totalList.get(i).getImg());
					obj.put("i", totalList.get(i).getGoodid());
					obj.put("n", totalList.get(i).getTitle());
					arr.put(obj);
				}
				map.put("field_9", arr.toString());
				map.put("field_10", userAddressInfo.getSid());
				map.put("field_5", UserInfo.sid);
				// The merchant id comes from the first item only; an empty list throws here and
				// ends in message 991.
				map.put("field_13", totalList.get(0).getMrchid());
				map.put("field_14", userAddressInfo.getPsyid());
				in = HttpClientUtil.postRequest(
						"/AMAPI/UpdRecharge.aspx", map).getContent();
				// isPost stays true, so the next tap posts the order again.
				if (in == null) {
					if (handler != null) {
						handler.sendEmptyMessage(991);
					}
					isPost = true;
					return;
				}
				xp = Xml.newPullParser();
				xp.setInput(in, "UTF-8");
				int i = xp.getEventType();
				while (i != XmlPullParser.END_DOCUMENT) {
					switch (i) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if ("result".equals(xp.getName())) {
							// A missing code attribute throws NullPointerException, which the
							// outer catch turns into 991.
							if (xp.getAttributeValue(null, "code").equals("200")) {
								bool = true;
							} else {
								if (handler != null) {
									handler.sendEmptyMessage(991);
								}
								return;
							}
						}

						// <inf> is acted on only after a 200 <result>. orderID and odid are assigned
						// before delShopcart runs on this thread and posts 800.
						if ("inf".equals(xp.getName())) {
							if (bool) {
								PayActivity.orderID = xp.getAttributeValue(
										null, "id");
								PayActivity.odid = xp.getAttributeValue(null,
										"odid");
								delShopcart();

							}
						}
						break;

					}
					i = xp.next();
				}
			} catch (Exception e) {
				// Any failure before the order is accepted keeps posting mode, so the whole order
				// is sent again on the next tap.
				e.printStackTrace();
				isPost = true;
				System.out.println("提交订单异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(991);
				}
			}
		}
	}

	/**
	 * Caches one row's views in its tag, so recycled rows skip findViewById.
	 */
	static class Holder {
		ImageView goods_img;
		TextView price;
		TextView goods_title;
		TextView max;
	}

	//购物车适配器
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list shows an empty ListView.
			if (totalList != null) {
				return totalList.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return totalList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A single holder field is reused across getView calls; it is reassigned for each row
		 * before use.
		 */
		Holder holder;

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new Holder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.confirm_listview_item, null);
				holder.goods_img = (ImageView) convertView
						.findViewById(R.id.goods_img);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				holder.goods_title = (TextView) convertView
						.findViewById(R.id.goods_title);
				holder.max = (TextView) convertView.findViewById(R.id.max);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The image URL is the base string resource followed by the item's image path.
			imageLoader.displayImage(
					getActivity().getString(R.string.url)
							+ totalList.get(position).getImg(),
					holder.goods_img, options);
			holder.price.setText(getActivity().getString(R.string.price) + " "
					+ totalList.get(position).getSPrice());
			holder.goods_title.setText(totalList.get(position).getTitle());
			holder.max.setText("x " + totalList.get(position).getNum());
			return convertView;
		}

	}
}
