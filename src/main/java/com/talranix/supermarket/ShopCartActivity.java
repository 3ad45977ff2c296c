/*
 * Shows the user's shopping cart grouped by store, lets the user choose a default delivery
 * address, tick, delete and change the quantity of items, and hands the selected items to
 * ConfirmActivity for checkout. StartThread loads the address list first. Only when a default
 * address is found does it load the cart for that address's area, merge the items into one entry
 * per merchant and post them into shopCartData on the UI thread. Tick, quantity and delete actions
 * run in MyThread or DelShopCartThread, which change shopCartData, recompute the totals with
 * getTotal and send message codes. handlerMessage turns those codes into list refreshes, toasts or
 * a retry dialog. The boolXH flag is shared by both cart adapters: it stops rows from being
 * rebound while such a change is running, and itemNotify sets it back to true.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.GetAddress;
import com.talranix.entity.ShopCartInfo;
import com.talranix.entity.ShopCartItemInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 购物车模块
 * 
 */
public class ShopCartActivity extends BaseFragment implements View.OnClickListener {
	/** 界面控件 **/
	private Button cancel, determine, settle; // 对话框按钮及结算按钮
	/**
	 * Created on the first showDialog call and reused after that; its determine and cancel buttons
	 * are bound again on each call.
	 */
	private Dialog dialog;
	private TextView total, carriage;
	/** 地址模块对象 **/
	private TextView address_textview, textView3;
	private ListView address_listview;
	private RelativeLayout address_relativeLayout;
	private ImageView pull_down;
	private AddressAdapter addressAdapter;
	/**
	 * Replaced only by the runnable that getAddress posts; it is null until the first load, and
	 * AddressAdapter.getCount treats null as an empty list.
	 */
	private ArrayList<UserAddressInfo> addressList;
	/**
	 * The default address found by getAddress. getShopCart reads its area for the cart query, and
	 * the settle button passes it to ConfirmActivity.
	 */
	private UserAddressInfo userAddressInfo;
	private String address, area, addressId;
	/**
	 * address_bool is true while the address panel is hidden, so the next tap on the address text
	 * or arrow shows the panel. bool_new holds whether the last default-address update returned
	 * code 200.
	 */
	private boolean address_bool = true, bool_new;
	/** 购物车数据模块 **/
	private ListView store_listView;
	private ShopcartParentAdapter shopcartParentAdapter;
	private ShowProgerssbar showProgerssbar;
	/**
	 * Makes the first onResume skip loading and leave it to getData; later resumes reload, because
	 * onPause empties shopCartData.
	 */
	private boolean isStart = true;
	/** 购物车UI数据集合 **/
	private ArrayList<ShopCartItemInfo> shopCartData = new ArrayList<ShopCartItemInfo>();
	/** 错误参数 **/
	private int err;
	/** 数据更新验证 **/
	boolean boolXH = true;
	/** 支付页面对象 **/
	private ConfirmActivity confirm;
	/** 总价，数量，打包集合 **/
	private double totalXprice = 0; // 定义总的XPRICE
	/**
	 * Sum of SPrice times num over the selected items, plus UserInfo.psPrice once when the cart
	 * has any store; it is shown as the total and passed on at checkout.
	 */
	private double totalSprice = 0; // 定义总的SPRICE
	/**
	 * Sum of num over the selected items, not the number of distinct items; settle refuses to
	 * continue while it is 0.
	 */
	private int totalIndex = 0; // 共计多少件商品
	/**
	 * The selected items in store order, rebuilt by every getTotal call; its size is what the
	 * 20-item checkout limit checks.
	 */
	private ArrayList<ShopCartInfo> totalList = new ArrayList<ShopCartInfo>();

	/**
	 * Turns the codes sent to handler into UI work: 901, 998, 903 and 990 open the retry dialog,
	 * 803 and 800 bind the address and cart lists, 804 refreshes after a change, and the rest show
	 * toasts.
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 901:
			showDialog("获取购物车信息失败，请重试!");
			break;
		case 998:
			showDialog("亲！您的网络不给力！是否重试...");
			break;
		case 903:
			showDialog("获取地址信息失败，或者没有地址信息,是否重试！");
			break;
		case 803:
			// address keeps its earlier value when the latest getAddress run found no default.
			address_textview.setText(address);
			if (addressAdapter == null) {
				addressAdapter = new AddressAdapter();
			} else {
				addressAdapter.notifyDataSetChanged();
			}
			// The adapter and the item listener are set again on every 803, so they work on the
			// current addressList.
			address_listview.setAdapter(addressAdapter);
			address_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					if (GetApiData.isNetworkConnected(getActivity())) {
						// Ifvalid is checked in order. "0" and "1" only show a toast. Tapping the
						// current default ("2" with a sid equal to UserInfo.addrsid) just closes
						// the panel. Any other "2" address starts UpdateDefault, which reloads the
						// cart on success. Any other value does nothing.
						if (addressList.get(position).getIfvalid().equals("0")) {
							Toast.makeText(getActivity(), "您的地址未确认，请等待确认后再选择",
									Toast.LENGTH_SHORT).show();
						} else if (addressList.get(position).getIfvalid().equals("1")) {
							Toast.makeText(getActivity(), "对不起！您选择的地址无效",
									Toast.LENGTH_SHORT).show();
						} else if (addressList.get(position).getSid()
								.equals(UserInfo.addrsid)
								&& addressList.get(position).getIfvalid()
										.equals("2")) {
							address_relativeLayout.setVisibility(View.GONE);
							address_bool = true;
						} else if (addressList.get(position).getIfvalid()
								.equals("2")) {
							UpdateDefault def = new UpdateDefault(
									addressList.get(position)); // 更新用户默认地址
							def.start();
							address_relativeLayout.setVisibility(View.GONE);
							address_bool = true;
						}
					} else {
						Toast.makeText(getActivity(),
								getActivity().getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		case 904:
			Toast.makeText(getActivity(), "更改默认地址失败，请重试",
					Toast.LENGTH_SHORT).show();
			break;
		case 997:
			Toast.makeText(
					getActivity(),
					getActivity().getString(R.string.network_error) + "，更换默认地址失败",
					Toast.LENGTH_SHORT).show();
			break;
		case 800:
			if (shopcartParentAdapter == null) {
				shopcartParentAdapter = new ShopcartParentAdapter();
			} else {
				shopcartParentAdapter.notifyDataSetChanged();
			}
			store_listView.setAdapter(shopcartParentAdapter);
			// The totals are already current here: getShopCart posts the runnable that calls
			// getTotal before StartThread sends 800, and the handler runs them in that order.
			total.setText(getActivity().getString(R.string.total) + " "
					+ totalSprice);
			settle.setText(getActivity().getString(R.string.settle) + "("
					+ totalIndex + ")");
			break;
		case 804:
			// 804 follows a tick, quantity or delete change. itemNotify also sets boolXH back to
			// true, so the rows are bound again with the new values.
			shopcartParentAdapter.itemNotify();
			total.setText(getActivity().getString(R.string.total) + " "
					+ totalSprice);
			settle.setText(getActivity().getString(R.string.settle) + "("
					+ totalIndex + ")");
			showProgerssbar.cancel();
			break;
		case 990:
			showDialog("数据异常，请重试！");
			break;
		case 996:
			Toast.makeText(getActivity(), "未知错误，删除失败，请重试",
					Toast.LENGTH_SHORT).show();
			// boolXH is false only when a tap cleared it before starting the failed work, and
			// itemNotify is then needed to turn row binding back on.
			if (!boolXH) {
				shopcartParentAdapter.itemNotify();
			}
			showProgerssbar.cancel();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			if (!boolXH) {
				shopcartParentAdapter.itemNotify();
			}
			showProgerssbar.cancel();
			break;
		}
		// Every message, including codes with no case here such as 907, ends by hiding the
		// progress overlay.
		if (showProgerssbar != null) {
			showProgerssbar.cancel();
		}
	}

	@Override
	protected void init() {
		// Resets the flags whenever init runs, so the address panel starts hidden and the first
		// resume skips loading. addressId and area hold "-1" until getAddress finds a default.
		setLayoutRes(R.layout.shopcart_activity);
		address_bool = true;
		isFrist = true;
		isStart = true;
		addressId = "-1";
		area = "-1";
		// handler and showProgerssbar are created once and kept across later init calls.
		if (handler == null) {
			handler = new Myhandler(this);
		}
		if (showProgerssbar == null) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
	}

	@Override
	protected void initView(View rootview) {
		carriage = (TextView) rootview.findViewById(R.id.carriage);
		address_textview = (TextView) rootview
				.findViewById(R.id.address_textview);
		pull_down = (ImageView) rootview.findViewById(R.id.pull_down);
		address_relativeLayout = (RelativeLayout) rootview
				.findViewById(R.id.address_relativeLayout);
		address_listview = (ListView) rootview
				.findViewById(R.id.address_listview);
		textView3 = (TextView) rootview.findViewById(R.id.textView3);
		store_listView = (ListView) rootview.findViewById(R.id.store_listView);
		// The parent adapter is kept when the view is recreated and is attached to the new
		// ListView, so data already in shopCartData shows at once.
		if (shopcartParentAdapter == null) {
			shopcartParentAdapter = new ShopcartParentAdapter();
		} else {
			shopcartParentAdapter.notifyDataSetChanged();
		}
		store_listView.setAdapter(shopcartParentAdapter);
		total = (TextView) rootview.findViewById(R.id.total);
		settle = (Button) rootview.findViewById(R.id.settle);
	}

	@Override
	protected void initEvent() {
		address_textview.setOnClickListener(this);
		pull_down.setOnClickListener(this);
		textView3.setOnClickListener(this);
		settle.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		// Loads only when the value Checking reads from the cache file bool.b equals
		// MainActivity.bool and is 1, and a token exists. A mismatch or a missing token shows
		// Checking's dialog; a matching value other than 1 does nothing.
		File file = new File(getActivity().getCacheDir() + "/bool.b");
		if (MainActivity.bool != Checking.getString(file)) { // 比较两值是否相等,不相等则弹出提示
			Checking.showDialog(getActivity());
		} else if (Checking.getString(file) == 1
				&& Checking.getString(file) == MainActivity.bool) {
			if (UserInfo.token == null) {
				Checking.showDialog(getActivity());
			} else {
				showProgerssbar.showDialog(); // 显示对话框
				StartThread start = new StartThread();
				start.start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats getData's check on every resume after the first, because onPause has emptied
		// shopCartData.
		if (!isStart) {
			File file = new File(getActivity().getCacheDir() + "/bool.b");
			if (MainActivity.bool != Checking.getString(file)) { // 比较两值是否相等,不相等则弹出提示
				Checking.showDialog(getActivity());
			} else if (Checking.getString(file) == 1
					&& Checking.getString(file) == MainActivity.bool) {
				if (UserInfo.token == null) {
					Checking.showDialog(getActivity());
				} else {
					showProgerssbar.showDialog(); // 显示对话框
					StartThread start = new StartThread();
					start.start();
				}
			}
		}
		isStart = false;
		// The freight text is refreshed from UserInfo.psPrice on every resume.
		carriage.setText(getActivity().getString(R.string.carriage)
				+ UserInfo.psPrice); // 运费 的价格
	}

	@Override
	public void onPause() {
		super.onPause();
		shopCartData.clear(); // 清空购物车数据，返回时重新获取
		shopcartParentAdapter.notifyDataSetChanged();
		// Hiding the panel here keeps address_bool in step with what is shown when the fragment
		// comes back.
		address_relativeLayout.setVisibility(View.GONE);
		address_bool = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView3: // 关闭地址列表
			address_relativeLayout.setVisibility(View.GONE);
			address_bool = true;
			break;
		case R.id.address_textview:
		case R.id.pull_down:
			// The address text and the arrow share this toggle; address_bool decides which way the
			// next tap goes.
			if (address_bool) {
				address_relativeLayout.setVisibility(View.VISIBLE);
				address_bool = false;
			} else {
				address_relativeLayout.setVisibility(View.GONE);
				address_bool = true;
			}
			break;
		case R.id.settle: // 跳转支付页面
			if (totalIndex != 0) { // 选中数量不为0说明已经选中了商品
				if (GetApiData.isNetworkConnected(getActivity())) {
					// totalIndex is non-zero only when some item is selected, so totalList holds
					// at least one element for the get(0) below.
					if (totalList.size() <= 20) { // 判断是否大于20，单次最多购买20种商品
						// totalSprice includes freight, so freight is subtracted before it is
						// compared with the first selected item's minimum order amount (USAmount).
						// MyThread clears selections in other stores, so after a tick the selected
						// items share one store. Example: USAmount 20, psPrice "5" and totalSprice
						// 19 give 14, which is below 20, so only a toast appears.
						if ((totalList.get(0).getUSAmount()) > (totalSprice - Double
								.parseDouble(UserInfo.psPrice))) {
							Toast.makeText(
									getActivity(),
									"亲，您还没有达到起送金额哟，请再添加一些喜欢的商品吧...",
									Toast.LENGTH_SHORT).show();
						} else {
							// One ConfirmActivity is kept and given fresh totals and the default
							// address before each switch.
							if (confirm == null) { // 获取支付页面对象
								confirm = new ConfirmActivity();
							}
							confirm.setTotal(totalList, totalIndex, totalSprice,
									totalXprice, userAddressInfo); // 传值
							ShopCartFrameLayout.changeFragment(confirm); // 切换页面
						}
					} else {
						Toast.makeText(getActivity(), "亲，一次性最多只能购买20种商品哟...",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getActivity(),
							getActivity().getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast toast = Toast.makeText(getActivity(), "亲！您还未选择您想买的哟...",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		// Retrying from the error dialog reloads both the address and the cart, whatever the error
		// was.
		case R.id.determine: // 重新获取地址及购物车信息
			showProgerssbar.showDialog();
			StartThread start = new StartThread();
			start.start();
			dialog.cancel();
			break;
		case R.id.cancel:
			dialog.cancel();
			break;
		}
	}

	/**
	 * 地址列表适配器
	 * 
	 */
	class AddressAdapter extends BaseAdapter {
		/**
		 * Lists every address of the user; the click handling is attached in handlerMessage for
		 * code 803.
		 */
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		AddressHolder holder;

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
			// Standard holder reuse: a new row is inflated only when there is no view to recycle.
			if (convertView == null) {
				holder = new AddressHolder();
				convertView = inflater.inflate(
						R.layout.address_dialog_listview_item, null);
				holder.address_textview = (TextView) convertView
						.findViewById(R.id.address_textview);
				holder.state_textview = (TextView) convertView
						.findViewById(R.id.state_textview);
				convertView.setTag(holder);
			} else {
				holder = (AddressHolder) convertView.getTag();
			}
			// The label depends on Ifvalid and on whether the sid matches UserInfo.addrsid:
			// default, invalid (red), pending, or blank for any other case, including "2"
			// addresses that are not the default.
			if (addressList.get(position).getIfvalid().equals("2")
					&& addressList.get(position).getSid()
							.equals(UserInfo.addrsid)) {
				holder.address_textview.setText(addressList.get(position)
						.getAddress());
				holder.state_textview.setText("默认地址");
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(0xff595656);
			} else if (addressList.get(position).getIfvalid().equals("1")) {
				holder.address_textview.setText(addressList.get(position)
						.getAddress());
				holder.state_textview.setText("无效地址");
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(Color.RED);
			} else if (addressList.get(position).getIfvalid().equals("0")) {
				holder.address_textview.setText(addressList.get(position)
						.getAddress());
				holder.state_textview.setText("待确定");
				holder.address_textview.setTextColor(0xff595656);
				holder.state_textview.setTextColor(0xffff6501);
			} else {
				holder.address_textview.setText(addressList.get(position)
						.getAddress());
				holder.state_textview.setText("");
				holder.address_textview.setTextColor(0xff595656);
			}
			return convertView;
		}
	}

	/**
	 * Caches the two text views of an address row.
	 */
	static class AddressHolder {
		TextView address_textview, state_textview;
	}

	/**
	 * 启动线程
	 * 
	 */
	private class StartThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Each run starts with no result, so an earlier run's code is not sent again.
			err = 0;
			// 开始获取本地地址信息
			getAddress();
			// getAddress sets err: 803 when a default was found, 903 on a parse error, 998 when no
			// data came back, and it leaves err at 0 when the list loaded but none of its entries
			// is the default.
			if (err == 803) { // 获取地址信息成功
				if (handler != null) { // 显示默认地址
					handler.sendEmptyMessage(803);
				}
				// The cart is loaded only when a default address exists, because getShopCart
				// queries by its area. getShopCart reports its own failures, so 800 is sent only
				// on success.
				if (getShopCart()) { // 获取购物车信息。
					if (handler != null) {
						handler.sendEmptyMessage(800);
					}
				}
			} else if (err == 903) {
				if (handler != null) {
					handler.sendEmptyMessage(903);
				}
			} else if (err == 998) { // 请求地址信息err
				if (handler != null) { // 错误提示网络错误
					handler.sendEmptyMessage(998);
				}
			} else if (err == 0) { // 未找到默认地址
				// With no default address the list is still shown, and the cart stays empty.
				if (handler != null) {
					handler.sendEmptyMessage(803);
				}
			}
		}
	}

	/**
	 * 从服务器获取此会员的地址信息.
	 */
	private void getAddress() {
		// The request appends UserInfo.rid to the query. Any XmlPullParserException from
		// GetAddress becomes err 903.
		try {
			// 解析XML地址信息，获取此会员的地址集合。
			final ArrayList<UserAddressInfo> list = GetAddress
					.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"
							+ UserInfo.rid);
			// 列表在界面线程中替换并立即通知适配器
			handler.post(new Runnable() {
				public void run() {
					addressList = list;
					if (addressAdapter != null)
						addressAdapter.notifyDataSetChanged();
				}
			});
			// The default is the first entry whose Ifvalid is "2" and whose sid equals
			// UserInfo.addrsid. Its id, area, address and the object itself go into the fields
			// used by the cart query, the header text and checkout.
			if (list != null) { // 判断是否为null
				for (int i = 0; i < list.size(); i++) { // 遍历会员地址集合
					if (list.get(i).getIfvalid().equals("2")
							&& list.get(i).getSid()
									.equals(UserInfo.addrsid)) { // 如果相等就是默认地址
						addressId = list.get(i).getId(); // Id
						area = list.get(i).getArea(); // 地区
						address = list.get(i).getAddress(); // 地址
						userAddressInfo = list.get(i); // 传给支付页面使用
						err = 803;
						return; // 找到默认地址后返回
					}
				}
			} else {
				// A null list means nothing came back; StartThread reports it with the
				// network-error dialog.
				err = 998; // 地址数据为null提示
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析地址信息异常。。。");
			err = 903;
		}
	}

	/**
	 * 获取购物车新的集合数据。
	 * 
	 * @return 是否获取成功
	 */
	private boolean getShopCart() {
		// Returns true only when the stream was read and the merged stores were posted; failures
		// send 998 or 901 from here.
		boolean bool = false;
		InputStream in;
		try {
			in = GetApiData
					.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=spct_byKHID"
							+ UserInfo.sid + "_byPQID" + userAddressInfo.getArea());
			if (in != null) {
				ArrayList<ShopCartInfo> list = parseXML(in); // 解析返回的数据流集合
				in.close(); // 关闭流
				final ArrayList<ShopCartItemInfo> data = new ArrayList<ShopCartItemInfo>();
				// 按店家合并商品
				for (int i = 0; i < list.size(); i++) {
					ShopCartItemInfo item = new ShopCartItemInfo(); // item对象
					item.setStore(list.get(i).getMrchName()); // 设置店家名称
					item.addToList(list.get(i)); // 设置subList数据
					item.setUSAmount(list.get(i).getUSAmount()); // 设置起送金额
					for (int j = i + 1; j < list.size(); j++) {
						if (list.get(i).getMrchid().equals(list.get(j).getMrchid())) { // 如果是同一店家
							// When several items share a merchant, the store name and minimum
							// amount end up taken from the last merged item.
							item.setStore(list.get(j).getMrchName()); // 设置店家名称
							item.addToList(list.get(j)); // 设置subList数据
							item.setUSAmount(list.get(j).getUSAmount()); // 设置起送金额
							list.remove(j); // 删除已合并的商品
							j--; // 删除后下标回退一位
						}
					}
					data.add(item);// 添加到集合中
				}
				// shopCartData is only appended to, on the UI thread, never cleared here. Callers
				// clear it first (onPause, switching the default address), or stores would appear
				// twice.
				handler.post(new Runnable() {
					public void run() {
						shopCartData.addAll(data);
						getTotal(); // 获取总的合计
						shopcartParentAdapter.notifyDataSetChanged();
					}
				});
				bool = true;
			} else {
				if (handler != null) {
					handler.sendEmptyMessage(998);
				}
			}
		} catch (XmlPullParserException e) {
			if (handler != null) {
				handler.sendEmptyMessage(901);
			}
			System.out.println("XML解析购物车信息异常。。。");
		} catch (IOException e) {
			if (handler != null) {
				handler.sendEmptyMessage(901);
			}
			System.out.println("XML解析购物车信息异常。。。");
		}
		return bool;
	}

	/**
	 * 显示出错提示并可重试的对话框
	 */
	public void showDialog(String message) {
		// Each call inflates a new content view, so the message and the button listeners are fresh
		// while the Dialog object is reused.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		LayoutInflater factory = getActivity().getLayoutInflater();
		View view = factory.inflate(R.layout.timeout_dialog, null);
		determine = (Button) view.findViewById(R.id.determine);
		cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(message);
		determine.setOnClickListener(this);
		cancel.setOnClickListener(this);
		dialog.setContentView(view);
		// Not cancelable, so it closes only through the determine or cancel buttons, which onClick
		// handles.
		dialog.setCancelable(false);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * 解析购物车商品的XML
	 * 
	 * @param in
	 *            InputStream流
	 * @return 购物车商品集合
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private ArrayList<ShopCartInfo> parseXML(InputStream in)
			throws XmlPullParserException, IOException {
		// The parser's first event is START_DOCUMENT, which creates the list; each <item> start
		// tag then becomes one ShopCartInfo built from its attributes.
		ArrayList<ShopCartInfo> list = null;
		ShopCartInfo item = null;
		// 获取解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 解析xml，需要指定解析的xml内容，以及编码方式
		pullParser.setInput(in, "UTF-8");
		// 设置默认 的解析的事件
		int eventType = pullParser.getEventType();
		// 如果一直没解析到文件的末尾就一直读取标签
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list = new ArrayList<ShopCartInfo>();
				break;
			case XmlPullParser.START_TAG:
				if ("item".equals(pullParser.getName())) {
					item = new ShopCartInfo();
					item.setId(Integer.parseInt(pullParser.getAttributeValue(
							null, "id")));
					item.setSid(pullParser.getAttributeValue(null, "sid"));
					item.setXml(pullParser.getAttributeValue(null, "xml"));
					item.setUrl(pullParser.getAttributeValue(null, "url"));
					item.setApType(pullParser.getAttributeValue(null, "ApType"));
					item.setTitle(pullParser.getAttributeValue(null, "title"));
					item.setMrchid(pullParser.getAttributeValue(null, "Mrchid"));
					item.setGoodsid(pullParser.getAttributeValue(null,
							"Goodsid"));
					item.setGoodid(pullParser.getAttributeValue(null, "Goodid"));
					item.setMrchName(pullParser.getAttributeValue(null,
							"MrchName"));
					// USAmount alone falls back to 0 when the attribute is missing or not a
					// number.
					double USAmount = 0;
					try {
						USAmount = Double.parseDouble(pullParser
								.getAttributeValue(null, "USAmount"));
					} catch (Exception e) {
					}
					item.setUSAmount(USAmount);
					item.setNum(Integer.parseInt(pullParser.getAttributeValue(
							null, "num")));
					item.setImg(pullParser.getAttributeValue(null, "img"));
					item.setSPrice(Double.parseDouble(pullParser
							.getAttributeValue(null, "SPrice")));
					item.setXPrice(Double.parseDouble(pullParser
							.getAttributeValue(null, "XPrice")));
					// nextText reads the item's text content and leaves the parser on its end tag,
					// so the loop continues with the next element.
					item.setText(pullParser.nextText());
					list.add(item);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = pullParser.next();
		}
		return list;
	}

	/**
	 * 获取合计方法
	 */
	private void getTotal() {
		// Resets every total and totalList, then walks each store. Each selected item adds
		// SPrice*num to the store total and to totalSprice, XPrice*num to totalXprice, and num to
		// both counts.
		totalSprice = 0; // 初始化总价格
		totalXprice = 0;
		totalIndex = 0;
		totalList.clear();
		for (int i = 0; i < shopCartData.size(); i++) {
			int indexNB = 0;
			double indexPC = 0;
			for (int j = 0; j < shopCartData.get(i).getList().size(); j++) {
				if (shopCartData.get(i).getList().get(j).getIsCk()) { // 判断是否选中
					indexNB = indexNB
							+ shopCartData.get(i).getList().get(j).getNum(); // 店铺选中数量
					indexPC = indexPC
							+ shopCartData.get(i).getList().get(j).getSPrice()
							* shopCartData.get(i).getList().get(j).getNum(); // 店铺选中金额
					totalSprice = totalSprice
							+ shopCartData.get(i).getList().get(j).getSPrice()
							* shopCartData.get(i).getList().get(j).getNum();
					totalXprice = totalXprice
							+ shopCartData.get(i).getList().get(j).getXPrice()
							* shopCartData.get(i).getList().get(j).getNum();
					totalIndex = totalIndex
							+ shopCartData.get(i).getList().get(j).getNum();
					totalList.add(shopCartData.get(i).getList().get(j));
				}
			}
			// The store totals and totalXprice are rounded to two decimals with "#.##" and US
			// symbols, so the text parses back with Double.parseDouble whatever the device locale;
			// totalSprice stays unrounded until the end. Example: 2.5 x2 plus 1.333 x3 gives
			// 8.999, stored as 9.0.
			totalXprice = Double.parseDouble(new DecimalFormat("#.##",
					new DecimalFormatSymbols(Locale.US)).format(totalXprice));
			indexPC = Double.parseDouble(new DecimalFormat("#.##",
					new DecimalFormatSymbols(Locale.US)).format(indexPC));
			shopCartData.get(i).setTotalNb(indexNB);
			shopCartData.get(i).setTotalPrice(indexPC);
		}
		// Freight is added once for the whole cart, and rounding happens after the addition: 8.999
		// plus psPrice "5" becomes 14.0. An empty cart keeps totalSprice at 0.
		if (shopCartData.size() > 0) { // 运费只加一次
			totalSprice = Double
					.parseDouble(new DecimalFormat("#.##",
							new DecimalFormatSymbols(Locale.US)).format(totalSprice
									+ Double.parseDouble(UserInfo.psPrice)));
		}
	}

	/**
	 * 解析删除购物车返回的XML
	 * 
	 * @param in
	 *            InputStream流
	 * @return 返回的结果码
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private String parseDELXML(InputStream in) throws XmlPullParserException,
			IOException {
		// Starts at "500", so a reply without a result tag counts as a failure. The code of the
		// last result tag wins, and the callers treat only "200" as success.
		String code = "500";
		// 获取解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 解析xml，需要指定解析的xml内容，以及编码方式
		pullParser.setInput(in, "UTF-8");
		// 设置默认 的解析的事件
		int eventType = pullParser.getEventType();
		// 如果一直没解析到文件的末尾就一直读取标签
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) { // 判断是否成功
					code = pullParser.getAttributeValue(null, "code");
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = pullParser.next();
		}
		return code;
	}

	/**
	 * 更新选中状态并重新计算合计的线程
	 * 
	 */
	class MyThread extends Thread {
		/**
		 * position is the index of the store in shopCartData.
		 */
		private int position, subPosition;
		/**
		 * True for a tick or quantity change on one item, false for a tick on a whole store.
		 */
		private boolean bool;

		/**
		 * 店铺勾选线程
		 * 
		 * @param position
		 */
		public MyThread(int position) {
			this.position = position;
			bool = false;
		}

		/**
		 * 单个商品勾选线程
		 * 
		 * @param position
		 *            Parent的Position
		 */
		public MyThread(int position, int subPosition) {
			this.position = position;
			this.subPosition = subPosition;
			bool = true;
		}

		@Override
		public void run() {
			super.run();
			// The item's own tick or quantity was already changed on the UI thread before this
			// thread started. Here only the other stores are cleared, so afterwards the selected
			// items come from one store.
			if (bool) {
				for (int i = 0; i < shopCartData.size(); i++) { // 遍历第一数据集合
					for (int j = 0; j < shopCartData.get(i).getList().size(); j++) { // 遍历第一集合中的第二集合
						if (i != position) { // 其他店铺
							shopCartData.get(i).getList().get(j).setIsCk(false); // 其他店铺的商品全部取消选中
						}
					}
				}
			} else {
				// Store mode copies the store's new isCk to each of its items and clears the items
				// of every other store.
				for (int i = 0; i < shopCartData.size(); i++) { // 遍历第一数据集合
					for (int j = 0; j < shopCartData.get(i).getList().size(); j++) { // 遍历第一集合中的第二集合
						if (i == position) { // 判断第一集合的 ID是否是所需要 的ID
							shopCartData.get(i).getList().get(j)
									.setIsCk(shopCartData.get(i).getIsCk()); // 商品跟随店铺的选中状态
						} else {
							shopCartData.get(i).getList().get(j)
									.setIsCk(false); // 其他店铺的商品全部取消选中
						}
					}
				}
			}
			// getTotal runs first, so the totals are ready when 804 makes handlerMessage refresh
			// the lists and reset boolXH.
			getTotal(); // 调用 获取价格方法
			handler.sendEmptyMessage(804);
		}
	}

	/**
	 * 删除购物车商品的线程
	 * 
	 */
	class DelShopCartThread extends Thread {
		private Map<String, String> map;
		private int position, subPosition;
		private boolean bool;

		/**
		 * Deletes one item, sending "delt" with the item's sid.
		 */
		public DelShopCartThread(int position, int subPosition) {
			this.position = position;
			this.subPosition = subPosition;
			bool = true;
		}

		/**
		 * Deletes a whole store, sending "deltall" with the Mrchid of its first item.
		 */
		public DelShopCartThread(int position) {
			this.position = position;
			bool = false;
		}

		@Override
		public void run() {
			super.run();
			if (bool) {
				try {
					if (map == null) {
						map = new HashMap<String, String>();
					} else {
						map.clear();
					}
					map.put("cmd", "delt");
					map.put("sid",
							shopCartData.get(position).getList()
									.get(subPosition).getSid());
					InputStream in = HttpClientUtil.postRequest(
							"/CAPool/UpdSPCart.aspx", map).getContent();
					// A null stream is reported as 999, which shows the timeout toast.
					if (in == null) {
						if (handler != null) {
							handler.sendEmptyMessage(999);
						}
					} else {
						// Only code "200" counts as deleted. The local item is removed then, on the
						// UI thread, and its store too once empty, so no store is left without
						// items.
						if (parseDELXML(in).equals("200")) {
							// The removal is posted before 804 is sent on the same handler, so the
							// list has already changed when handlerMessage refreshes it.
							handler.post(new Runnable() {
								public void run() {
									shopCartData.get(position).getList().remove(
											subPosition);
									if (shopCartData.get(position).getList().size() == 0) { // 判断是否所有的数据都删完了，
										shopCartData.remove(position);
									}
									getTotal(); // 调用 获取价格方法
									shopcartParentAdapter.notifyDataSetChanged();
								}
							});
							if (handler != null) {
								handler.sendEmptyMessage(804); // 删除成功
							}
						} else {
							if (handler != null) {
								handler.sendEmptyMessage(996); // 未知错误
							}
						}
						in.close();
					}
				} catch (XmlPullParserException e) {
					System.out.println("删除购物车解析异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				} catch (IOException e) {
					System.out.println("删除购物车解析异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				} catch (IllegalStateException e) {
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				} catch (Exception e) {
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				}
			} else {
				if (map == null) {
					map = new HashMap<String, String>();
				} else {
					map.clear();
				}
				map.put("cmd", "deltall");
				// getShopCart grouped the items of a store by Mrchid, so the first item identifies
				// the whole store.
				map.put("sid", shopCartData.get(position).getList().get(0)
						.getMrchid());
				try {
					InputStream in = HttpClientUtil.postRequest(
							"/CAPool/UpdSPCart.aspx", map).getContent();
					System.out.println(shopCartData.get(position).getList()
							.get(0).getMrchid());
					if (in == null) {
						if (handler != null) {
							handler.sendEmptyMessage(999);
						}
						return;
					} else {
						if (parseDELXML(in).equals("200")) {
							// 列表在界面线程中删除并立即通知适配器
							handler.post(new Runnable() {
								public void run() {
									shopCartData.remove(position);
									getTotal(); // 调用 获取价格方法
									shopcartParentAdapter.notifyDataSetChanged();
								}
							});
							in.close();
						} else {
							if (handler != null) {
								handler.sendEmptyMessage(996); // 未知错误
							}
							return;
						}
					}
				} catch (XmlPullParserException e) {
					System.out.println("删除购物车解析异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
					return;
				} catch (IOException e) {
					System.out.println("删除购物车解析异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
					return;
				} catch (IllegalStateException e) {
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				} catch (Exception e) {
					System.out.println("请求异常。。。");
					if (handler != null) {
						handler.sendEmptyMessage(996); // 未知错误
					}
				}
				// Reached after success, and after the IllegalStateException and general catches,
				// which do not return; the other failure paths return before this point.
				if (handler != null) {
					handler.sendEmptyMessage(804); // 删除成功
				}
			}
		}
	}

	/**
	 * 更新默认地址方法
	 * 
	 */
	private class UpdateDefault extends Thread {
		Map<String, String> map;

		/**
		 * Builds the request form from the session token and the chosen address's sid as field_17;
		 * each instance gets its own map.
		 */
		public UpdateDefault(UserAddressInfo addressData) {
			if (map == null) {
				map = new HashMap<String, String>();
			} else {
				map.clear();
			}
			map.put("token", UserInfo.token);
			map.put("field_17", addressData.getSid());
		}

		@Override
		public void run() {
			super.run();
			InputStream in;
			try {
				in = HttpClientUtil.postRequest("/CAPool/UpdClienter.aspx", map)
						.getContent();
				// A null stream sends 907, which has no case in handlerMessage, so only the
				// progress overlay is hidden.
				if (in == null) {
					if (handler != null) {
						handler.sendEmptyMessage(907);
					}
				} else {
					// parseAddressXML sets bool_new and, on code 200, refreshes the static
					// UserInfo fields that the reload below depends on.
					parseAddressXML(in);
					in.close();
					// On success UserInfo.addrsid has been refreshed from the reply, so the reload
					// picks the newly chosen address as the default. The cart is cleared first on
					// the UI thread, because the reload appends to shopCartData rather than
					// replacing it; a failed change leaves the cart as it was.
					if (bool_new) {
						handler.post(new Runnable() {
							public void run() {
								shopCartData.clear();
								shopcartParentAdapter.notifyDataSetChanged();
							}
						});
						StartThread start = new StartThread();
						start.start();
					} else {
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
	 * 解析更新默认地址后返回的XML，更新用户信息并设置bool_new
	 * 
	 * @param in
	 *            InputStream流
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseAddressXML(InputStream in)
			throws XmlPullParserException, IOException {
		// 获取解析器
		XmlPullParser pullParser = Xml.newPullParser();
		// 解析xml，需要指定解析的xml内容，以及编码方式
		pullParser.setInput(in, "UTF-8");
		// 设置默认 的解析的事件
		int eventType = pullParser.getEventType();
		// 如果一直没解析到文件的末尾就一直读取标签
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					// A result code other than "200" stops parsing at once, and no userinf tag
					// after it is read.
					if (pullParser.getAttributeValue(null, "code").equals("200")) {
						bool_new = true;
					} else {
						bool_new = false;
						return;
					}
				}
				// userinf replaces the static UserInfo fields, including token and addrsid; the
				// address reload then uses addrsid to pick the new default.
				if ("userinf".equals(pullParser.getName())) {
					UserInfo.rid = Integer.parseInt(pullParser
							.getAttributeValue(null, "rid"));
					UserInfo.userid = pullParser.getAttributeValue(null,
							"userid");
					UserInfo.headimg = pullParser.getAttributeValue(null,
							"headimg");
					UserInfo.sexid = Integer.parseInt(pullParser
							.getAttributeValue(null, "sexid"));
					UserInfo.integral = Integer.parseInt(pullParser
							.getAttributeValue(null, "integral"));
					UserInfo.birthday = pullParser
							.getAttributeValue(null, "birthday");
					UserInfo.nickname = pullParser.getAttributeValue(null,
							"nickname");
					UserInfo.mobile = pullParser
							.getAttributeValue(null, "mobile");
					UserInfo.email = pullParser.getAttributeValue(null, "email");
					UserInfo.tjh = pullParser.getAttributeValue(null, "tjh");
					UserInfo.token = pullParser.getAttributeValue(null, "token");
					UserInfo.addrsid = pullParser.getAttributeValue(null,
							"addrsid");
					// balance is rounded to two decimals in the same way as the cart totals.
					UserInfo.balance = Double.parseDouble(new DecimalFormat(
							"#.##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(pullParser
							.getAttributeValue(null, "balance"))));
					UserInfo.sid = pullParser.getAttributeValue(null, "sid");
					UserInfo.text = pullParser.nextText().toString();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = pullParser.next();
		}
	}

	/**
	 * 店铺列表适配器
	 * 
	 */
	class ShopcartParentAdapter extends BaseAdapter {
		/**
		 * The holder of the row bound most recently; itemNotify reaches the sub adapter through
		 * it.
		 */
		ShopcartParentHolder holder;

		@Override
		public int getCount() {
			return shopCartData != null ? shopCartData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return shopCartData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * notify item 更新方法
		 */
		public void itemNotify() {
			// boolXH is set back to true before notifying, so both adapters bind the full row
			// content again.
			boolXH = true; // 设置更新验证状态
			holder.shopcartSubAdapter.itemNotify(); // 跟新子适配器
			notifyDataSetChanged(); // 更新父适配器
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ShopcartParentHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.shopcart_parent_item, null);
				holder.parent_checkbox = (CheckBox) convertView
						.findViewById(R.id.parent_checkbox);
				holder.parent_title = (TextView) convertView
						.findViewById(R.id.parent_title);
				holder.parent_del = (ImageView) convertView
						.findViewById(R.id.parent_del);
				holder.parent_listview = (ListView) convertView
						.findViewById(R.id.parent_listview);
				holder.parent_total_nm = (TextView) convertView
						.findViewById(R.id.parent_total_nm);
				holder.parent_total_mn = (TextView) convertView
						.findViewById(R.id.parent_total_mn);
				// Subitem 数据处理
				holder.shopcartSubAdapter = new ShopcartSubAdapter(shopCartData
						.get(position).getList(), position);
				holder.parent_listview.setAdapter(holder.shopcartSubAdapter);
				convertView.setTag(holder);
			} else {
				holder = (ShopcartParentHolder) convertView.getTag();
			}
			// While boolXH is true, the store's isCk comes from its items and is true only if
			// every item is selected. Items [true,false] end at false; an empty list leaves isCk
			// as it was.
			if (boolXH) { // 判断是否重新更新数据
				for (int i = 0; i < shopCartData.get(position).getList().size(); i++) {
					shopCartData.get(position).setIsCk(true); // 默认选中状态
					if (!shopCartData.get(position).getList().get(i).getIsCk()) { // 判断子集合中的所有选择状态
						shopCartData.get(position).setIsCk(false);
						break;
					}
				}
			}
			// Listeners are bound again on every bind, so they capture the current position.
			holder.parent_del.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (GetApiData.isNetworkConnected(getActivity())) {
						showProgerssbar.showDialog();
						DelShopCartThread parent = new DelShopCartThread(
								position);
						parent.start();
					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.network_error),
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			holder.parent_checkbox.setChecked(shopCartData.get(position)
					.getIsCk());
			holder.parent_checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// boolXH goes false, so rows are not bound again while MyThread runs. The
					// store's isCk is flipped here, and MyThread copies it to the items.
					boolXH = false; // 设置更新验证状态
					showProgerssbar.showDialog(); // 显示动画层
					if (shopCartData.get(position).getIsCk()) { // 判断店铺选中状态
						shopCartData.get(position).setIsCk(false); // 设置店铺选中状态
						MyThread parent = new MyThread(position); // 启动子线程
						parent.start();
					} else { // 全选
						shopCartData.get(position).setIsCk(true); // 设置店铺选中状态
						MyThread parent = new MyThread(position); // 启动子线程
						parent.start();
					}
				}
			});
			holder.parent_total_nm.setText("共"
					+ shopCartData.get(position).getTotalNb() + "件商品");
			holder.parent_total_mn.setText(getActivity().getString(
					R.string.total)
					+ " " + shopCartData.get(position).getTotalPrice());
			holder.parent_title.setText(shopCartData.get(position).getStore());
			holder.parent_listview.setAdapter(holder.shopcartSubAdapter);
			holder.shopcartSubAdapter.setItem(shopCartData.get(position)
					.getList(), position);
			holder.shopcartSubAdapter.notifyDataSetChanged();
			// 测量子listview高度
			if (holder.shopcartSubAdapter == null) {
				return null;
			}
			// Sizes the nested ListView to show all its rows: the first row is measured
			// unconstrained, and its height is used for every row. Example: 80 px rows, 3 items
			// and 1 px dividers give 3*80 + 1*2 = 242. Loaded and remaining stores always hold at
			// least one item, so row 0 exists.
			int len = holder.shopcartSubAdapter.getCount();
			View listItem = holder.shopcartSubAdapter.getView(0, null,
					holder.parent_listview);
			listItem.measure(0, 0);
			int totalHeight = listItem.getMeasuredHeight() * len;
			ViewGroup.LayoutParams params = holder.parent_listview
					.getLayoutParams();
			params.height = totalHeight
					+ holder.parent_listview.getDividerHeight()
					* (holder.shopcartSubAdapter.getCount() - 1);
			holder.parent_listview.setLayoutParams(params);
			return convertView;
		}
	}

	/**
	 * Caches the views of one store row, together with the sub adapter that belongs to that row.
	 */
	static class ShopcartParentHolder {
		TextView parent_title, parent_total_nm, parent_total_mn;
		ShopcartSubAdapter shopcartSubAdapter; // subList适配器声明
		ImageView parent_del;
		CheckBox parent_checkbox;
		ListView parent_listview;
	}

	/**
	 * Subitem适配器
	 * 
	 */
	class ShopcartSubAdapter extends BaseAdapter {
		private ArrayList<ShopCartInfo> subList;
		ShopcartSubHolder holder;
		private int parentPosition;

		public ShopcartSubAdapter(ArrayList<ShopCartInfo> subList,
				int parentPosition) {
			this.subList = subList;
			this.parentPosition = parentPosition;
		}

		/**
		 * 更新适配器数据的方法
		 * 
		 * @param subList
		 * @param parentPosition
		 */
		public void setItem(ArrayList<ShopCartInfo> subList, int parentPosition) {
			// Swaps in another store's list and index for a recycled row; parentPosition is the
			// store index that the delete and tick threads receive.
			this.subList = subList;
			notifyDataSetChanged();
			this.parentPosition = parentPosition;
		}

		@Override
		public int getCount() {
			return subList != null ? subList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return subList != null ? subList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 更新notify
		 */
		public void itemNotify() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				holder = new ShopcartSubHolder();
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.shopcart_sub_item, null);
				holder.sub_checkbox = (CheckBox) convertView
						.findViewById(R.id.sub_checkbox);
				holder.sub_goods_img = (ImageView) convertView
						.findViewById(R.id.sub_goods_img);
				holder.sub_goods_title = (TextView) convertView
						.findViewById(R.id.sub_goods_title);
				holder.sub_brief = (TextView) convertView
						.findViewById(R.id.sub_brief);
				holder.sub_price = (TextView) convertView
						.findViewById(R.id.sub_price);
				holder.sub_max = (TextView) convertView
						.findViewById(R.id.sub_max);
				holder.jian_button = (Button) convertView
						.findViewById(R.id.jian_button);
				holder.sub_max_edittext = (EditText) convertView
						.findViewById(R.id.sub_max_edittext);
				holder.jia_button = (Button) convertView
						.findViewById(R.id.jia_button);
				holder.sub_del = (ImageView) convertView
						.findViewById(R.id.sub_del);
				convertView.setTag(holder);
			} else {
				holder = (ShopcartSubHolder) convertView.getTag();
			}
			// While boolXH is false the row is returned without binding, so it keeps what it
			// showed until itemNotify sets boolXH back to true.
			if (boolXH) { // 判断是否是有数据增减而更新此适配器数据的
				// The image URL is the string resource url followed by the item's img path.
				imageLoader.displayImage(
						getActivity().getString(R.string.url)
								+ subList.get(position).getImg(),
						holder.sub_goods_img, options);
				holder.sub_checkbox.setChecked(subList.get(position)
						.getIsCk());
				holder.sub_del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (GetApiData.isNetworkConnected(getActivity())) {
							boolXH = false; // 设置更新验证状态
							showProgerssbar.showDialog(); // 显示动画层
							// Passes parentPosition and this row's position; DelShopCartThread
							// uses them to find the item's sid and to remove the item on success.
							DelShopCartThread subThread = new DelShopCartThread(
									parentPosition, position);
							subThread.start();
						} else {
							Toast.makeText(
									getActivity(),
									getActivity().getString(
											R.string.network_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				holder.sub_checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolXH = false; // 设置更新验证状态
						showProgerssbar.showDialog();
						// The item's isCk is flipped here on the UI thread. MyThread then clears
						// the other stores and recomputes the totals.
						if (subList.get(position).getIsCk()) { // 判断状态
							subList.get(position).setIsCk(false); // 设置子选中状态
							MyThread parent = new MyThread(parentPosition,
									position); // 启动子线程
							parent.start();
						} else { // 选中
							subList.get(position).setIsCk(true); // 设置子选中状态
							MyThread parent = new MyThread(parentPosition,
									position); // 启动子线程
							parent.start();
						}
					}
				});
				holder.sub_goods_title.setText(subList.get(position).getTitle());
				holder.sub_price.setText(getActivity().getString(
						R.string.price)
						+ " " + subList.get(position).getSPrice());
				holder.sub_max.setText("x " + subList.get(position).getNum());
				holder.sub_max_edittext.setText(subList.get(position).getNum()
						+ "");
				// The backgrounds mark the bounds: at 1 the minus button, and at 99 the plus
				// button, uses the _0 drawable.
				if (subList.get(position).getNum() == 1) {
					holder.jian_button.setBackgroundResource(R.drawable.jian_0);
					holder.jia_button
							.setBackgroundResource(R.drawable.jia_button);
				} else if (subList.get(position).getNum() == 99) {
					holder.jian_button
							.setBackgroundResource(R.drawable.jian_button);
					holder.jia_button.setBackgroundResource(R.drawable.jia_0);
				} else {
					holder.jian_button
							.setBackgroundResource(R.drawable.jian_button);
					holder.jia_button
							.setBackgroundResource(R.drawable.jia_button);
				}
				holder.jian_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Keeps the quantity in 1..99: minus acts only above 1 and plus only below
						// 99, so a quantity of 99 ignores plus and 1 ignores minus. The item
						// changes locally and MyThread recomputes the totals; these taps leave
						// boolXH unchanged.
						if (subList.get(position).getNum() > 1
								&& subList.get(position).getNum() <= 99) {
							showProgerssbar.showDialog();
							subList.get(position).setNum(
									subList.get(position).getNum() - 1);
							MyThread sub = new MyThread(parentPosition,
									position);
							sub.start();
						}
					}
				});
				holder.jia_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (subList.get(position).getNum() >= 0
								&& subList.get(position).getNum() < 99) {
							showProgerssbar.showDialog(); // 显示动画层
							subList.get(position).setNum(
									subList.get(position).getNum() + 1);
							MyThread sub = new MyThread(parentPosition,
									position);
							sub.start();
						}
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Caches the views of one item row, including the quantity buttons and the delete icon.
	 */
	static class ShopcartSubHolder {
		CheckBox sub_checkbox;
		ImageView sub_goods_img, sub_del;
		Button jian_button, jia_button;
		EditText sub_max_edittext;
		TextView sub_goods_title, sub_brief, sub_price, sub_max;
	}

}
