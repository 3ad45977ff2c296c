/*
 * Runs a form for entering or editing a delivery address, then submits it in two network stages.
 * startShopping validates the fields on the UI thread and starts a PostThread. That thread
 * geocodes the combined address through GetLngLat and parseXML, which leave their results in the
 * shared fields err, lng and lat. It then posts the form, plus the coordinates, to
 * UpdUAddress.aspx; in mode 2 it also posts to UpdClienter.aspx, and parseAddressXML refreshes the
 * static UserInfo fields. The worker reports every outcome only as a Handler message, and the
 * Handler shows a toast, may finish the activity, cancels the progress dialog and clears err. The
 * static bool_back selects the mode and is saved to a cache file so it survives a restart.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 添加，修改收货地址（百度API获取经纬度，发送post请求）
 */
public class AddAddressActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	private ImageView back_imageview;
	private Button start_shopping;
	/************************** 上个界面传过值，查看地址详细信息 **************************/
	public static int bool_back = 0; // 跳转来源标识，3 : 修改地址列表中的已有地址
	/**
	 * Filled only when bool_back is 3; its id is sent as rid so the server edits that record
	 * instead of creating a new one.
	 */
	private UserAddressInfo addressInfo;

	private EditText contact_edittext, phone_nb_edittext,
			complete_address_edittext, address_comments_edittext, area_et;

	private TextView city_tv, area_tv;
	private ShowProgerssbar showProgressbar;
	/**
	 * Written by parseAddressXML on the worker thread and read right after it to choose between
	 * message 802 and 904.
	 */
	private boolean addressBool = false;

	/**
	 * The district names offered by the picker dialog. Before sending, "崇明" gets the suffix 县 and
	 * every other name gets 区, so "徐汇" becomes "徐汇区".
	 */
	private String[] areaList =new String[]{"黄浦","卢湾","徐汇","长宁","静安","普陀","闸北","虹口","杨浦","闵行","宝山","嘉定","浦东新","金山","松江","青浦","南汇","奉贤","崇明"};
	
	/**************** 百度地图API经纬度 ****************/
	private String lonLatURL = "https://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderOption&output=xml&address=";
	/**
	 * Holds the geocoder status text. Only "0" lets the save go ahead; other values become toasts
	 * under message 993, and the Handler sets it back to null after each message.
	 */
	private String err;
	private String lng;
	private String lat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addaddress_activity);

		// A static field starts at 0 again in a new process, so the mode is also written to this
		// cache file and read back when needed.
		File boolBackFile = new File(getCacheDir() + "/bool_back.bb"); // 保存跳转来源标识
		if (!boolBackFile.exists()) {
			try {
				boolBackFile.createNewFile();
			} catch (IOException e1) {
				System.out.println("新建bool_back文件异常。。。");
			}
		}
		// Mode 0 means no caller set a mode, so the saved value is restored; otherwise the
		// caller's mode overwrites the saved one.
		if (bool_back == 0) {
			bool_back = Checking.getString(boolBackFile);
		} else {
			/*********************************** 识别标识位 ***********************************/
			try {
				FileOutputStream fos = new FileOutputStream(boolBackFile);
				fos.write(String.valueOf(bool_back).getBytes("utf-8"));
				if (fos != null) {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The address object is read from the intent only in edit mode; other modes leave
		// addressInfo null.
		if (bool_back == 3) {
			// 接收地址列表传过来的值
			addressInfo = (UserAddressInfo) getIntent().getSerializableExtra(
					"address");
		}

		initialization();
		click();
		onTouch();

		// The same progress dialog is shown by startShopping and cancelled by the Handler.
		if (showProgressbar == null) {
			showProgressbar = new ShowProgerssbar(AddAddressActivity.this);
		}

		/*********************************** 获取用户的手机号和用户昵称 ***********************************/
		if (contact_edittext.getText().toString() != null
				&& contact_edittext.getText().toString().length() == 0) {
			contact_edittext.setText(UserInfo.nickname);
		}
		// The phone field is filled whenever a mobile number is known, replacing any text already
		// in it.
		if (UserInfo.mobile != null) {
			phone_nb_edittext.setText(UserInfo.mobile);
		}

		// 键盘的监听(增加立即购物响应事件)
		address_comments_edittext
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// A Done action, or an Enter key-up with no IME action, submits the form
						// just like the button, using the existing id in edit mode or "0" for a
						// new address.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (actionId == EditorInfo.IME_NULL && event
										.getAction() == KeyEvent.ACTION_UP)) {
							setKeyBoardGone();
							if (bool_back == 3) { // 从地址列表跳转修改： 3 : 修改已有地址 ；
								startShopping(addressInfo.getId());
							} else { // 新增地址
								startShopping("0"); // 按钮点击响应事件
							}

						}
						// Returning true consumes every editor action, so the keyboard never takes
						// its own default step.
						return true;
					}

				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In modes 1 and 3, the activity closes when MainActivity.bool differs from the flag
		// stored in bool.b, or when that flag is 1 and no token is held. In the other modes, a
		// missing token shows Checking.showDialog instead.
		if (bool_back == 1 || bool_back == 3) {
			back_imageview.setVisibility(View.VISIBLE);
			File file = new File(getCacheDir() + "/bool.b");
			if (MainActivity.bool != Checking.getString(file)) {
				finish();
			} else if (Checking.getString(file) == 1
					&& Checking.getString(file) == MainActivity.bool
					&& UserInfo.token == null) {
				finish();
			}
		} else {
			back_imageview.setVisibility(View.GONE);
			if (UserInfo.token == null) { // 更新token
				Checking.showDialog(AddAddressActivity.this);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns true, so no key reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back leaves only in modes 1 and 3; in the other modes the user must finish entering
			// the address.
			if (bool_back == 1 || bool_back == 3) {
				finish();
			} else {
				Toast.makeText(AddAddressActivity.this, "请完成当前输入",
						Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	private void initialization() {
		back_imageview = (ImageView) findViewById(R.id.back_imageview);
		contact_edittext = (EditText) findViewById(R.id.contact_edittext);
		phone_nb_edittext = (EditText) findViewById(R.id.phone_nb_edittext);
		complete_address_edittext = (EditText) findViewById(R.id.complete_address_edittext);
		address_comments_edittext = (EditText) findViewById(R.id.address_comments_edittext);
		city_tv = (TextView) findViewById(R.id.city_tv);
		area_tv = (TextView) findViewById(R.id.area_tv);
		area_et = (EditText) findViewById(R.id.area_et);

		start_shopping = (Button) findViewById(R.id.start_shopping);
		// The button label follows the mode: "determine" when editing or adding from a list,
		// "start shopping" otherwise.
		if (bool_back == 1 || bool_back == 3) {
			start_shopping.setText(getString(R.string.determine));
		} else {
			start_shopping.setText(getString(R.string.start_shopping));
		}
	}

	private void click() {
		back_imageview.setOnClickListener(this);
		start_shopping.setOnClickListener(this);
		city_tv.setOnClickListener(this);
		area_et.setOnClickListener(this);
	}

	private void onTouch() {
		contact_edittext.setOnTouchListener(this);
		phone_nb_edittext.setOnTouchListener(this);
		complete_address_edittext.setOnTouchListener(this);
		address_comments_edittext.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			finish();
			break;
		case R.id.city_tv:
			Toast.makeText(AddAddressActivity.this,
					"目前本软件只支持上海市区内，给您带来不便敬请谅解",
					Toast.LENGTH_SHORT).show();
			break;
		// The district is picked from the dialog, which writes the chosen name into area_et.
		case R.id.area_et:
			showDialog();
			
			break;
			
		case R.id.start_shopping: // 按钮点击响应事件

			setKeyBoardGone();
			if (bool_back == 3) { // 从地址列表跳转修改 | 3 : 修改已有地址 ；
				startShopping(addressInfo.getId());
			} else { // 新增地址 | id 为 0；
				startShopping("0"); // 按钮点击响应事件
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Touching any of the four text fields makes all four focusable. Returning false lets the
	 * field still handle the touch itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.contact_edittext:
		case R.id.phone_nb_edittext:
		case R.id.complete_address_edittext:
		case R.id.address_comments_edittext:
			contact_edittext.setFocusable(true);
			contact_edittext.setFocusableInTouchMode(true);
			phone_nb_edittext.setFocusable(true);
			phone_nb_edittext.setFocusableInTouchMode(true);
			complete_address_edittext.setFocusable(true);
			complete_address_edittext.setFocusableInTouchMode(true);
			address_comments_edittext.setFocusable(true);
			address_comments_edittext.setFocusableInTouchMode(true);
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Created on the UI thread, so PostThread can show toasts and finish the activity only through
	 * messages to this Handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 999:
				Toast.makeText(AddAddressActivity.this, "请求超时",
						Toast.LENGTH_SHORT).show();
				break;

			case 990:
				Toast.makeText(AddAddressActivity.this, "无效地址，请重试", Toast.LENGTH_SHORT).show();
				break;
			case 993:
				// Here err holds a non-"0" geocoder status. Status "2" asks the user for a more
				// detailed address, the other listed statuses show a general server error and log
				// the cause, and any unlisted status shows nothing.
				if (err.equals("1")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("百度服务器内部错误。。。");
				} else if (err.equals("2")) {
					Toast.makeText(AddAddressActivity.this, "请填写详细地址", Toast.LENGTH_SHORT).show();
					System.out.println("请求参数非法。。。");
				} else if (err.equals("3")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("权限效验失败。。。");
				} else if (err.equals("4")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("配额效验失败。。。");
				} else if (err.equals("5")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("ak不存在或者非法。。。");
				} else if (err.equals("101")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("服务禁用。。。");
				} else if (err.equals("102")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("不通过白名单或者安全码不对。。。");
				} else if (err.equals("2xx")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("无权限。。。");
				} else if (err.equals("3xx")) {
					Toast.makeText(AddAddressActivity.this, "服务器出错", Toast.LENGTH_SHORT).show();
					System.out.println("配额错误。。。");
				}
				break;
			case 998:
				Toast.makeText(AddAddressActivity.this, getString(R.string.network_error) + "，地址添加失败",
						Toast.LENGTH_SHORT).show();
				break;

			case 902:
				Toast.makeText(AddAddressActivity.this, "添加收货信息失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 502:
				Toast.makeText(AddAddressActivity.this, "抱歉，当前输入的地址我们的服务还没有覆盖到，敬请期待...",
						Toast.LENGTH_SHORT).show();
				break;
			case 503:
				Toast.makeText(AddAddressActivity.this, "抱歉，服务器更新数据失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;

			// The save succeeded. Mode 1 confirms and closes, mode 2 opens LoginAddressActivity,
			// and every other mode confirms an edit and closes.
			case 802:
				if (bool_back == 1) { // 新地址添加成功
					Toast.makeText(AddAddressActivity.this, "新地址添加成功，请等待确认...", Toast.LENGTH_SHORT).show();
					AddAddressActivity.this.finish();
				} else if (bool_back == 2) {
					startActivity(new Intent(AddAddressActivity.this,
							LoginAddressActivity.class));
					AddAddressActivity.this.finish();
				} else {
					Toast.makeText(AddAddressActivity.this, "地址修改成功，请等待确认...",
							Toast.LENGTH_SHORT).show();
					AddAddressActivity.this.finish(); // 地址修改成功后完成
				}
				break;

			case 904:
				Toast.makeText(AddAddressActivity.this, "设置成默认地址失败，请重新添加", Toast.LENGTH_SHORT).show();
				break;
			}
			// Runs after every message, matched or not, so the progress dialog opened in
			// startShopping is closed.
			if (showProgressbar != null) {
				showProgressbar.cancel();
			}
			// Cleared so the status from one submission is not read by the next one.
			err = null;
		}
	};

	/**
	 * 
	 * 功能：校验输入并提交地址信息 ；
	 * 
	 * 参数id : 地址 rid， 0 : 新增一条信息
	 */
	private void startShopping(String id) {

		// Checks run in this order: network, then required fields, then an 11-character phone
		// number, then an address containing 路 together with 弄 or 号. For example, "淮海路100号" passes
		// and "淮海路" fails.
		if (GetApiData.isNetworkConnected(AddAddressActivity.this)) {
			if (contact_edittext.getText() == null
					|| contact_edittext.getText().toString().length() == 0
					|| phone_nb_edittext.getText() == null
					|| phone_nb_edittext.getText().toString().length() == 0
					|| area_et.getText() == null
					|| area_et.getText().length() == 0
					|| complete_address_edittext.getText() == null
					|| complete_address_edittext.getText().length() == 0) {
				Toast.makeText(AddAddressActivity.this, "以上必填项不可为空",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Only the length is checked, so any 11 characters are accepted.
			if (phone_nb_edittext.getText().toString().length() == 11) {

				if (complete_address_edittext.getText().toString().contains("路")
						&& (complete_address_edittext.getText().toString().contains("弄") || complete_address_edittext
								.getText().toString().contains("号"))) {
					
					
					String area = area_et.getText().toString();
					if(area.equals("崇明")){
						area= area+"县";
					}else{
						area= area+"区";
					}

					// 提交地址信息
					Map<String, String> map = new HashMap<String, String>();
					map.put("cmd", "adit");
					map.put("rid", id);
					map.put(
							"field_1",
							(city_tv.getText().toString() + area + complete_address_edittext
									.getText().toString()).replace(" ", ""));				//拼接地址
					map.put("field_5", UserInfo.sid + "");
					map.put("field_6", "0");
					map.put("field_12", address_comments_edittext.getText()
							.toString());
					map.put("field_13", contact_edittext.getText().toString());
					map.put("field_14", phone_nb_edittext.getText().toString());
					// The dialog stays open until the Handler receives whichever message the
					// worker sends.
					showProgressbar.showDialog();

					// 开启线程，提交地址信息，并跳转
					new PostThread(map).start();

				} else {
					Toast toast = Toast.makeText(AddAddressActivity.this,
							"详细地址名必须包含 X X X 路 X X 弄/ X X号", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}

			} else {
				Toast.makeText(
						AddAddressActivity.this,
						getString(R.string.phone_no_error),
						Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(AddAddressActivity.this,
					getString(R.string.network_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 
	 * 功能：获取经纬度后发送post请求，提交地址信息
	 */
	class PostThread extends Thread {
		/**
		 * Replaced by the map from startShopping; the worker later adds field_8 to it.
		 */
		Map<String, String> map = new HashMap<String, String>();

		public PostThread(Map<String, String> map) {
			this.map = map;
		}

		@Override
		public void run() {
			super.run();

			try { 
				
				// Rebuilds the same combined address as field_1 and URL-encodes it in UTF-8 for
				// the geocoder query.
				String area = area_et.getText().toString();
				if(area_et.getText().toString().equals("崇明")){
					area= area+"县";
				}else{
					area= area+"区";
				}
				
				// URL编码
				String address = URLEncoder.encode(
						(city_tv.getText() + area + complete_address_edittext
								.getText().toString())
								.replace(" ", ""), "utf-8");

				
				
				// GetLngLat runs on this worker thread and leaves its results in the fields err,
				// lng and lat, which the next lines read. On a null response it has already sent
				// 999 itself, and err stays null; on a parse error it has sent 990 and cleared err.
				// Either way no further message is sent.
				GetLngLat(lonLatURL + address);

				// code comes from the result element of the save reply, and sid from its inf
				// element.
				String code = null, sid = null;
				if (err != null) {
					if (err.equals("0")) {
						// The coordinates are sent as one "lng,lat" string, for example
						// "121.47,31.23".
						map.put("field_8", lng + "," + lat);

						// 通过post方式提交客户端信息并获取服务器端数据
						InputStream in = HttpClientUtil.postRequest(
								"/CAPool/UpdUAddress.aspx", map).getContent();

						// A null stream from postRequest is reported as the timeout message 999.
						if (in != null) { // 请求超时判断
							XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例

							parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式

							int eventType = parser.getEventType(); // 获得事件类型

							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_DOCUMENT:

									break;
								case XmlPullParser.START_TAG:

									// code takes the result code attribute. From inf only sid is
									// kept, and the id value is discarded.
									if ("result".equals(parser.getName())) { // 判断开始标签元素是否是result
										// 放入网络访问码
										code = parser.getAttributeValue(
												null, "code");
									}

									if ("inf".equals(parser.getName())) {    // 判断开始标签元素是否是inf
										// 得到地址信息
										parser.getAttributeValue(null, "id");
										sid = parser.getAttributeValue(null,
												"sid");
									}

									break;
								}

								eventType = parser.next(); // 进入下一个元素并触发相应事件
							}

							in.close();

							if (handler != null) {
								// contains is used, so any code text holding "200" counts as
								// success. "502" and "503" have their own messages, and any other
								// code gives 902.
								if (code.contains("200")) {
									// 添加成功(将服务器修改好的默认地址id赋值给本地)
									if (bool_back == 2) { // 来自于登录获取地址信息接口，将新添加的地址设为默认地址
										Map<String, String> defaultAddrMap = new HashMap<String, String>();
										defaultAddrMap.put("token", UserInfo.token);
										defaultAddrMap.put("field_17", sid);
										
										System.out.println(UserInfo.token);
										System.out.println(sid);
										
										InputStream is = HttpClientUtil
												.postRequest(
														"/CAPool/UpdClienter.aspx",
														defaultAddrMap).getContent();
										if (is == null) {// 请求超时判断
											handler.sendEmptyMessage(999);
											return;
										}

										parseAddressXML(is);
										is.close();
										if (addressBool) {
											handler.sendEmptyMessage(802);
										} else {
											handler.sendEmptyMessage(904);
										}
									} else {
										handler.sendEmptyMessage(802);
									}
								} else if(code.contains("502")){
									handler.sendEmptyMessage(502);
								} else if(code.contains("503")){
									handler.sendEmptyMessage(503);
								}else {
									handler.sendEmptyMessage(902);
								}
							}

						} else {
							if (handler != null) {
								handler.sendEmptyMessage(999);
							}
							return;
						}
					} else {
						// The geocoder answered with a status other than "0"; the Handler turns it
						// into a specific toast.
						handler.sendEmptyMessage(993);
					}

				}

			} catch (UnsupportedEncodingException e) {
				System.out.println("URL编码异常。。。");
				e.printStackTrace();
			} catch (Exception e) {
				System.out.println("提交地址异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(998);
				}
			}

		}
	}

	/**
	 * 
	 * 功能：隐藏edittext焦点，隐藏软键盘
	 */
	private void setKeyBoardGone() {
		// The soft keyboard is hidden through each field's window token, one field after another.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(contact_edittext.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(phone_nb_edittext.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(complete_address_edittext.getWindowToken(),
				0);
		imm.hideSoftInputFromWindow(
				address_comments_edittext.getWindowToken(), 0);
	}

	/***
	 * 
	 * 功能：百度地图返回经纬度
	 */
	private void GetLngLat(String url) {

		System.out.println(url + "。。。。。。。。。。。。。。");

		/*********************************** 发请求到服务器 ***********************************/
		InputStream entity = GetApiData.getLngLat(url);
		if (entity == null) { // 请求超时判断
			handler.sendEmptyMessage(999);
		} else {
			// 得到服务器返回的经纬度
			parseXML(entity);
			try {
				entity.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * 功能：解析百度地图返回的状态码和经纬度
	 */
	private void parseXML(InputStream in) {
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例

		try {
			parser.setInput(in, "UTF-8");

			int eventType = parser.getEventType(); // 获得事件类型

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					if ("status".equals(parser.getName())) { // 判断开始标签元素是否是status
						// 获取请求结果
						err = parser.nextText();

					}

					if ("lat".equals(parser.getName())) { // 判断开始标签元素是否是lat
						// 獲取经纬度
						lat = parser.nextText();

					}
					if ("lng".equals(parser.getName())) { // 判断开始标签元素是否是lng
						// 獲取经纬度
						lng = parser.nextText();

					}
					break;
				}
				eventType = parser.next(); // 进入下一个元素并触发相应事件
			}

		} catch (XmlPullParserException e) {
			System.out.println("解析异常。。。");
			err = null;
			handler.sendEmptyMessage(990);
		} catch (IOException e) {
			System.out.println("解析异常。。。");
			err = null;
			handler.sendEmptyMessage(990);
		}

	}

	/**
	 * 
	 * 功能：解析地址
	 * 
	 */
	private void parseAddressXML(InputStream in)
			throws XmlPullParserException, IOException {

		// 由android.util.Xml创建一个XmlPullParser实例
		XmlPullParser parser = Xml.newPullParser();

		// 设置输入流以及编码
		parser.setInput(in, "UTF-8");

		// 获得事件类型
		int eventType = parser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				if ("result".equals(parser.getName())) { // 判断开始标签元素是否是result
					// 获取请求结果
					String code = parser.getAttributeValue(null, "code");
					if (!code.equals("200")) {
						addressBool = false;
						return;
					} else {
						addressBool = true;
					}

				}
				if ("userinf".equals(parser.getName())) { // 判断开始标签元素是否是userinf

					// 放入用户信息
					UserInfo.rid = Integer.parseInt(parser.getAttributeValue(
							null, "rid"));
					UserInfo.userid = parser.getAttributeValue(null, "userid");
					UserInfo.headimg = parser.getAttributeValue(null, "headimg");
					UserInfo.sexid = Integer.parseInt(parser.getAttributeValue(
							null, "sexid"));
					UserInfo.integral = Integer.parseInt(parser
							.getAttributeValue(null, "integral"));
					UserInfo.birthday = parser
							.getAttributeValue(null, "birthday");
					UserInfo.nickname = parser.getAttributeValue(null,
							"nickname");
					UserInfo.mobile = parser.getAttributeValue(null, "mobile");
					UserInfo.email = parser.getAttributeValue(null, "email");
					UserInfo.tjh = parser.getAttributeValue(null, "tjh");

					UserInfo.token = parser.getAttributeValue(null, "token");
					UserInfo.addrsid = parser.getAttributeValue(null, "addrsid");
					// 精度处理
					DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					UserInfo.balance = Double.parseDouble(decimalFormat
							.format(Double.parseDouble(parser
									.getAttributeValue(null, "balance")))); // 余额保留小数点后两位
					UserInfo.sid = parser.getAttributeValue(null, "sid");

					// nextText moves the parser to the userinf end tag, and the loop goes on from
					// there.
					UserInfo.text = parser.nextText().toString();
				}

				break;

			}
			// 进入下一个元素并触发相应事件
			eventType = parser.next();
		}
	}

	/**
	 * Builds a centered, cancelable dialog that lists areaList. Tapping an item writes that name
	 * into area_et and closes the dialog.
	 */
	private void showDialog() {
		/*********************************** 自定义dialog ***********************************/
		final Dialog dialog = new Dialog(AddAddressActivity.this, R.style.Theme_dialog);
		View dialogView = getLayoutInflater()
				.inflate(R.layout.dialog_area, null);
		ListView area_lv = (ListView) dialogView.findViewById(R.id.area_lv);
		area_lv.setAdapter(new AreaAdapter());
		area_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				area_et.setText(areaList[position]);
				
				dialog.cancel();
				
			}

		});
		
		dialog.setContentView(dialogView);
		dialog.setCancelable(true);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * Supplies the areaList names to the dialog's ListView and reuses recycled rows through the
	 * Holder kept in each view's tag.
	 */
	class AreaAdapter extends BaseAdapter{
		
		Holder holder;

		@Override
		public int getCount() {
			// Returns 0 when the array is null, so the list is simply empty.
			return areaList!=null? areaList.length:0;
		}

		@Override
		public Object getItem(int position) {
			return areaList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated only when no recycled view is offered; otherwise its cached
			// Holder is reused.
			if(convertView==null){
				holder= new Holder();
				convertView= getLayoutInflater().inflate(R.layout.area_item, null);
				holder.area_item_tv=(TextView)convertView.findViewById(R.id.area_item_tv);
				convertView.setTag(holder);
			}else{
				holder=(Holder)convertView.getTag();
			}
			
			holder.area_item_tv.setText(areaList[position]);
			
			return convertView;
		}
		
	}
	
	
	/**
	 * Caches the row's TextView so getView does not look it up again for each position.
	 */
	static class Holder{
			TextView area_item_tv;
	}
}
