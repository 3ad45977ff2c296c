/*
 * Drives the login screen: on start it records the screen size in UserInfo, shows a help pager on
 * the first launch only, and restores the saved user name and remember flag from a JSON file in
 * the cache directory. The login button or the keyboard Done key checks the input and starts a
 * Login thread, which tries the customer login first, then the delivery-staff login, then the
 * merchant login through loginPeiSongOrShangHu. Each outcome reaches the handler as a message
 * code, which opens MainActivity, an address screen or the invalid-address dialog, or shows a
 * toast. isLoginButton is the shared busy flag: it is set false when a request starts and set true
 * again by the handler after any message, and every navigation click checks it. A remembered
 * password is kept in the file after Encipher.jiaMi, and the password box shows a random 8-digit
 * placeholder instead; the thread compares the box text with that placeholder to decide whether to
 * use the saved value.
 */
package com.talranix.supermarket;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.GetAddress;
import com.talranix.entity.ParseKSPXML;
import com.talranix.entity.PeiSongInfo;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Encipher;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText name_login,password_login;//输入用户名、密码
	private CheckBox password_rb;//勾选记住密码按钮
	private TextView password_rb_textview,name_register,password_forget;//记录忘记密码和注册
	private Button login;//登录
	private Dialog dialog;
	private Button determine;//确定按钮
	/**
	 * Result of parsing the last login response; handler case 90 opens MainActivity only while
	 * this is true.
	 */
	private boolean isLogin=false;
	/**
	 * True while no request is running; when false, clicks, the back key and Done only show a
	 * toast.
	 */
	private boolean isLoginButton=true;
	/**
	 * Value of "pwd" from the login file; an empty string when the remember box was unchecked at
	 * the last successful login.
	 */
	private String savedPwd;//本地保存的加密密码
	/**
	 * Holds "true" or "false" from the login file; stays null if the file is missing or its JSON
	 * lacks the key.
	 */
	private String isCkd;//查看是否记住密码
	private String pwd;//登录使用的密码
	private String uid;//用户名
	private FrameLayout help_fl;//进入应用第一次显示help界面
	private ViewPager help_vp;//help界面ViewPager
	private HelpAdapter helpAdapter;//help界面适配器
	private int[] help_img;//help界面图片
	File file;//保存用户名和密码
	private Random random;
	private ImageView enter_bt;
	/**
	 * Set only when a remembered password was restored, otherwise null; because
	 * String.equals(null) is false, a null placeholder means the typed text is always used as the
	 * password.
	 */
	String pwdPlaceholder;//记住密码后密码框中显示的随机替代字符串
	
	/**
	 * Filled by getStoreMsg after a merchant login succeeds; static so other screens can read it
	 * without a reference to this activity.
	 */
	public static StoreAllInfo storeAllInfo;//商家的基本信息
	private ArrayList<UserAddressInfo> userAddInfo;//用户登录后的地址
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored in UserInfo statics so other screens can size their views without measuring
		// again.
		UserInfo.view_h = dm.heightPixels;
		UserInfo.view_w = dm.widthPixels;
		
		//百度地图设置
		newSDPath();
		
		// Holds the JSON object {uid, pwd, ckd} written after each successful login and read back
		// by getString(File) below.
		file = new File(getCacheDir() + "/login.nb");
		initialization();
		click();

		//判读是否是进入应用后的第一次显示help页面
		File startFile = new File(getCacheDir() + "/start1.start");
		// The marker file's absence means this is the first launch; it is created at once, so the
		// help pager appears only once unless the cache is cleared.
		if (!startFile.exists()) {
			try {
				startFile.createNewFile();
			} catch (IOException e) {
			}
			
			help_fl.setVisibility(View.VISIBLE);
			
			if (help_img == null) {
				help_img = new int[] {R.drawable.help_0, R.drawable.help_1, R.drawable.help_2, R.drawable.help_3, 
						R.drawable.help_4, R.drawable.help_5, R.drawable.help_6, R.drawable.help_7};
			}
			
			if (helpAdapter == null) {
				helpAdapter = new HelpAdapter(help_img, this);
			}
			
			help_vp.setAdapter(helpAdapter);
			help_vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// The enter button shows only on the last page; with 8 images, that is
					// position 7.
					if (position == help_img.length-1) {
						enter_bt.setVisibility(View.VISIBLE);
					} else {
						enter_bt.setVisibility(View.GONE);
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {}

				@Override
				public void onPageScrollStateChanged(int arg0) {}
			});
		}
		
		//读取用户名和密码
		if (file.exists()) {
			// getString(File) parses the file through Json, filling uid, savedPwd and isCkd.
			getString(file);
			if (uid != null) {
				name_login.setText(uid);
			}
			if (isCkd != null) {
				if (isCkd.equals("true")) {
					if (savedPwd != null) {
						if (random == null) {
							random = new Random();	
						} 
						// Each nextInt(9000)+1000 yields 1000..9999, so two of them give eight
						// digits, for example 4821 and 3377 give "48213377"; that length also
						// passes the 5–12 check in loginData.
						pwdPlaceholder = String.valueOf(random.nextInt(9000)+1000) 
										+ String.valueOf(random.nextInt(9000)+1000);	
					}
					// When ckd is "false" the checkbox is left untouched; only a null isCkd
					// unchecks it explicitly.
					password_rb.setChecked(true);
				}
			} else {
				password_rb.setChecked(false);
			}
		}
	}
	

	@Override
	protected void onResume() {
		// Runs after onCreate and on every return to this screen, so the placeholder reappears in
		// the password box each time.
		if (isCkd != null) {
			if (isCkd.equals("true")) {
				if (savedPwd != null) {
					password_login.setText(pwdPlaceholder);
				}
			}
		}
		super.onResume();
	}


	/**
	 * 返回键：登录中时不退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key code, so the default key handling is skipped for all keys and
		// back only closes the screen while idle.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isLoginButton) {
				finish();
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
		}
		return true;
	}

	/**
	 * 初始化控件
	 */
	private void initialization() {
		name_login = (EditText) findViewById(R.id.name_login);
		password_login = (EditText) findViewById(R.id.password_login);
		password_rb = (CheckBox) findViewById(R.id.password_rb);
		password_rb_textview = (TextView) findViewById(R.id.password_rb_textview);
		name_register = (TextView) findViewById(R.id.name_register);
		login = (Button) findViewById(R.id.login);
		password_forget = (TextView) findViewById(R.id.password_forget);
		help_fl = (FrameLayout) findViewById(R.id.help_fl);
		help_vp = (ViewPager) findViewById(R.id.help_vp);
		enter_bt = (ImageView) findViewById(R.id.enter_bt);
	}

	/**
	 * 给控件添加点击事件
	 */
	private void click() {
		name_register.setOnClickListener(this);
		login.setOnClickListener(this);
		password_rb_textview.setOnClickListener(this);
		password_forget.setOnClickListener(this);
		enter_bt.setOnClickListener(this);
		
		// Touching a field gives back the focusability that setKeyBoardGone removed, but only
		// while idle; returning false lets the EditText still handle the touch itself.
		name_login.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (isLoginButton) {
					name_login.setFocusable(true);
					name_login.setFocusableInTouchMode(true);
					name_login.setSelectAllOnFocus(true);
					password_login.setFocusable(true);
					password_login.setFocusableInTouchMode(true);
				}
				return false;
			}
		});
		
		password_login.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isLoginButton) {
					name_login.setFocusable(true);
					name_login.setFocusableInTouchMode(true);
					password_login.setFocusable(true);
					password_login.setFocusableInTouchMode(true);
					password_login.setSelectAllOnFocus(true);
				}
				return false;
			}
		});
		
		password_login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL with ACTION_UP covers an Enter key press; either way it starts the same
				// path as the login button.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(actionId == EditorInfo.IME_NULL 
						&& event.getAction() == KeyEvent.ACTION_UP)) { // 键盘回车
					if (isLoginButton) {
						isLoginButton = false;
						login.setText("登录中...");
						setKeyBoardGone();
						loginData();  
					}else{
						Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
					}
				}
				return true;
			}
		});
	}

	/**
	 * 点击事件
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.determine://去添加地址界面
			// The determine button lives in the invalid-address dialog from showDialog; bool_back
			// is set to 2 before AddAddressActivity starts.
			if (isLoginButton) {
				AddAddressActivity.bool_back = 2;
				startActivity(new Intent(this,AddAddressActivity.class));
				finish();
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.name_register://去注册界面
			if (isLoginButton) {
				startActivity(new Intent(this,RegisterActivity.class));
				finish();
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.login://登录按钮
			if (isLoginButton) {
				isLoginButton = false;
				login.setText("登录中...");
				setKeyBoardGone();
				loginData();
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.password_forget://去忘记密码界面
			if (isLoginButton) {
				startActivity(new Intent(this,PasswordForgetActivity.class));
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.password_rb_textview://Textview字同时触发点击事件
			if (isLoginButton) {
				if (password_rb.isChecked()) {
					password_rb.setChecked(false);
				} else {
					password_rb.setChecked(true);
				}
			}else{
				Toast.makeText(LoginActivity.this, "登录中...", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.enter_bt:
			// Hides the help pager and passes null to the adapter so getCount drops to 0 and its
			// pages are removed, then drops the pager and adapter references.
			help_fl.setVisibility(View.GONE);
			help_img = null;
			helpAdapter.setItemNotify(help_img);
			help_vp = null;
			helpAdapter = null;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Background login: reads the fields, posts the customer login, saves the login file on
	 * success and picks the next screen from the user's addresses; on failure it falls through to
	 * the delivery and merchant logins.
	 */
	private class Login extends Thread{
		Map<String, String> map;
		@Override
		public void run() {
			try {
				// The map is cleared rather than rebuilt when this thread object is run again.
				if (map == null) {
					map = new HashMap<String, String>();
				}else{
					map.clear();
				}
				
				//获取手机信息:
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				uid = name_login.getText().toString().trim();
				
				//获取密码（记住的密码需解密）
				if (password_login.getText().toString().equals(pwdPlaceholder)) {
					pwd = Encipher.jieMi(savedPwd);
				} else {
					pwd = password_login.getText().toString();
				}
				// Kept in UserInfo so other screens can reuse the password after login.
				UserInfo.pwd = pwd;
				String dwc = tm.getDeviceId();

				//发送服务器数据
				JSONObject param = new JSONObject();
				param.put("uid",uid);
				param.put("pwd",pwd);
				// When the device ID is null or empty, a fixed twelve-zero string is sent in its
				// place.
				if (dwc == null || dwc.length() == 0) {
					param.put("dwc","000000000000");
				} else {
					param.put("dwc",dwc);
				}
				
				map.put("data", param.toString());
				// The whole request is one form field, "data", holding the JSON text of uid, pwd
				// and dwc.
				InputStream data = HttpClientUtil.postRequest("/CAPool/ClientLogin.aspx", map).getContent();
				if (data == null) {
					handler.sendEmptyMessage(999);
				} else {
					isLogin = ParseKSPXML.parseXML(data);
					if (data != null) {
						data.close();
					}
					// Success writes the file in the same key layout that Json reads on the next
					// launch.
					if (isLogin) {
						if (!file.exists()) {
							try {
								file.createNewFile();
							} catch (IOException e) {
								System.out.println("新建文件异常。。。");
							}
						}
						JSONObject obj = new JSONObject();
						obj.put("uid", uid);
						// The password is stored only when remember is checked; otherwise "" is
						// saved, so the next launch sets no placeholder.
						obj.put("pwd", password_rb.isChecked() ? Encipher.jiaMi(pwd) : "");//不记住密码时不保存密码
						if (password_rb.isChecked()) {
							obj.put("ckd", "true");
						}else{
							obj.put("ckd", "false");
						}
						
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(obj.toString().getBytes("utf-8"));
						if (fos != null) {
							fos.close();
						}

						//请求用户的地址
						String userAddr = "/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"
								+UserInfo.rid;
						// The address list request appends UserInfo.rid to the query; a null
						// result is reported as 999.
						userAddInfo = GetAddress.getData(userAddr);

						if (userAddInfo == null) {
							handler.sendEmptyMessage(999);
						} else {
							// The first pass wins: an address with ifvalid "2" whose sid equals
							// UserInfo.addrsid sends 90 with MainActivity.bool = 1.
							if (userAddInfo.size() != 0) {
								for (int i = 0; i < userAddInfo.size(); i++) {
									System.out.println(userAddInfo.get(i).getIfvalid());
									System.out.println(UserInfo.addrsid);
									System.out.println(userAddInfo.get(i).getSid());
									if (userAddInfo.get(i).getIfvalid().equals("2") 
											&& (userAddInfo.get(i).getSid().equals(UserInfo.addrsid))) {
										MainActivity.bool = 1;
										handler.sendEmptyMessage(90);
										return ;
									}
								}
								
								// The second pass: a matching sid with ifvalid "0" sends 92, which
								// opens LoginAddressActivity.
								for (int i = 0; i < userAddInfo.size(); i++) {
									if (userAddInfo.get(i).getIfvalid().equals("0") 
											&& (userAddInfo.get(i).getSid().equals(UserInfo.addrsid))) {
										handler.sendEmptyMessage(92);
										return ;
									}
								}
								
								// No match in either pass: this loop sends 91 once and breaks,
								// which shows the invalid-address dialog; an empty list sends 91
								// as well.
								for (int i = 0; i < userAddInfo.size(); i++) {
									handler.sendEmptyMessage(91);
									break;
								}
							} else {
								handler.sendEmptyMessage(91);
							}
						}
					} else {
						// A failed customer login falls back to the delivery-staff login, still on
						// this thread.
						loginPeiSongOrShangHu(true);
					}
				}
			} catch(Exception e) {
				handler.sendEmptyMessage(999);
				System.out.println("请求、关闭流或解析等异常。。。");
			}
		}
	}
	
	/**
	 * 判断是配送员还是商家登录并进行请求
	 *  bool: true配送员登录、false商家登录
	 */
	private void loginPeiSongOrShangHu(boolean bool) {
		// Called on the Login thread with true first: a failed delivery-staff login calls itself
		// with false for the merchant login, and a failed merchant login sends 99; any exception
		// sends 999.
		try {
			Map<String, String> param = new HashMap<String, String>();
			
			//获取手机信息:
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			uid = name_login.getText().toString().trim();
			
			//获取密码（记住的密码需解密）
			if (password_login.getText().toString().equals(pwdPlaceholder)) {
				pwd = Encipher.jieMi(savedPwd);
			} else {
				pwd = password_login.getText().toString();
			}

			tm.getDeviceId();
			InputStream data = null;
			// The two endpoints take different field names for the same uid and pwd.
			if (bool) {
				//发送服务器数据
				param.put("field_2",uid);
				param.put("field_3",pwd);
				// PeiSongInfo receives the credentials before the response is known, even if this
				// login then fails.
				PeiSongInfo.uid = uid;
				PeiSongInfo.pwd = pwd;
				data = HttpClientUtil.postRequest("/AMAPI/DeviLogin.aspx", param).getContent();
			} else {
				//发送服务器数据
				param.put("field_16", uid);
				param.put("field_17", pwd);
				data = HttpClientUtil.postRequest("/AMAPI/MertLogin.aspx", param).getContent();
			}
			if (data == null) {
				handler.sendEmptyMessage(999);
			} else {
				if (bool) {
					isLogin = ParseKSPXML.parsePeiSongXML(data);
				} else {
					isLogin = ParseKSPXML.parseShangHuXML(data);
					System.out.println();
				}

				if (data != null) {
					data.close();
				}
				if (isLogin) {
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (IOException e) {
							System.out.println("新建文件异常。。。");
						}
					}
					JSONObject obj = new JSONObject();
					obj.put("uid", uid);
					obj.put("pwd", password_rb.isChecked() ? Encipher.jiaMi(pwd) : "");//不记住密码时不保存密码
					if (password_rb.isChecked()) {
						obj.put("ckd", "true");
					}else{
						obj.put("ckd", "false");
					}

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(obj.toString().getBytes("utf-8"));
					if (fos != null) {
						fos.close();
					}
					// A delivery-staff success sends 90 at once with MainActivity.bool = 3, while
					// a merchant success first loads the store record in getStoreMsg.
					if (bool) {
						MainActivity.bool = 3;//配送员登录成功标志
						handler.sendEmptyMessage(90);
					} else {
						getStoreMsg();
					}
				} else {//登录失败请求商户登录（否则跳转到原界面提示）
					if (bool) {
						loginPeiSongOrShangHu(false);
					} else {
						handler.sendEmptyMessage(99);
					}
				}
			}
		} catch(Exception e) {
			handler.sendEmptyMessage(999);
			System.out.println("请求、关闭流、解析、加密或解密等异常。。。");
		}
	}
	
	/**
	 * 请求商户的信息
	 */
	private void getStoreMsg() {
		//商家信息请求
		String shop = "/AMAPI/DataListCenter.aspx?pos=1&psize=8&AppType=Merchant_byMeid"+StoreInfo.uid;
		// Requests the merchant record with StoreInfo.uid appended to the query; a null stream
		// sends 999.
		InputStream in = GetApiData.getData(shop);
		if (in == null) {
			if (handler != null) {
				handler.sendEmptyMessage(999);
			}
		} else {
			try {
				storeAllInfo = parseXMLStore(in);
				if (storeAllInfo == null) {
					handler.sendEmptyMessage(999);
				}
				if (in != null) {
					in.close();
				}
				// Sets the merchant flag and sends 90 once parsing and closing have finished.
				MainActivity.bool = 2;//商家登录成功标志
				handler.sendEmptyMessage(90);
			} catch (XmlPullParserException e) {
				System.out.println("解析异常。。。");
				handler.sendEmptyMessage(999);
			} catch (IOException e) {
				System.out.println("流关闭异常。。。");
				handler.sendEmptyMessage(999);
			}
		}
	}
	
	/**
	 * 商户XML数据解析
	 * StoreInfo
	 */
	private StoreAllInfo parseXMLStore(InputStream in) throws XmlPullParserException, IOException {
		// Walks the pull events and copies the attributes and text of each "item" element into one
		// StoreAllInfo, so a later item overwrites an earlier one. A missing or non-numeric "id"
		// throws NumberFormatException, which getStoreMsg does not catch, so it reaches the catch
		// in loginPeiSongOrShangHu and becomes 999.
		StoreAllInfo store = new StoreAllInfo();
		XmlPullParser pullParser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例 
		pullParser.setInput(in, "UTF-8"); //设置输入流 并指明编码方式
		int event = pullParser.getEventType(); //产生第一个事件 
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if("result".equals(pullParser.getName())){ 
						String resultCode = pullParser.getAttributeValue(1);
						resultCode.equals("200");
					}
					if("item".equals(pullParser.getName())){ 
						// item标签：读取商家信息
						int id=Integer.parseInt(pullParser.getAttributeValue(null, "id"));
						store.setId(id);
						String sid=pullParser.getAttributeValue(null, "sid");
						store.setSid(sid);
						String xml=pullParser.getAttributeValue(null, "xml");
						store.setXml(xml);
						String  url=pullParser.getAttributeValue(null, "url");
						store.setUrl(url);
						String title=pullParser.getAttributeValue(null, "title");
						store.setTitle(title);
						String SendMoney=pullParser.getAttributeValue(null, "SendMoney");
						store.setSendMoney(SendMoney);
						String statuDate=pullParser.getAttributeValue(null, "statuDate");
						store.setStatuDate(statuDate);
						String img=pullParser.getAttributeValue(null, "img");
						store.setImg(img);
						String bstatus=pullParser.getAttributeValue(null, "Bstatus");
						store.setBstatus(bstatus);
						String address=pullParser.getAttributeValue(null, "Address");
						store.setAddress(address);
						// nextText moves the parser to the item's end tag, so the next() below
						// continues after the item.
						String content = pullParser.nextText();
						store.setText(content);
					}
					break;
				case XmlPullParser.END_TAG:
					break;
			}
			event = pullParser.next();
		}
		return store;
	}

	/**
	 * json解析
	 */
	private void Json(String result) {
		JSONObject obj;
		try {
			// getString throws on the first missing key, leaving the fields after it unset; for
			// example, a file without "ckd" leaves isCkd null and the checkbox unchecked.
			obj = new JSONObject(result);
			uid = obj.getString("uid");
			savedPwd = obj.getString("pwd");
			isCkd = obj.getString("ckd");
		} catch (JSONException e) {
			System.out.println("本地数据解析异常。。。");
		}
	}
	private void getString(File filepath) {
		InputStream inputStream = null;
		try {
			// A missing file is ignored, so the fields stay null and the screen starts empty.
			inputStream = new FileInputStream(filepath);
			String result = getString(inputStream);
			Json(result);
		} catch (FileNotFoundException e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * inputstream to string
	 */
	private String getString(InputStream is) {
		// Joins the lines with "\n" after each one, so the result ends with a newline, which
		// JSONObject ignores.
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(is, "utf-8");
		} catch (UnsupportedEncodingException e1) {
		}
		BufferedReader br = new BufferedReader(isr);
		StringBuffer sbuf = new StringBuffer("");
		String line;
		try {
			while((line = br.readLine()) != null) {
				sbuf.append(line);
				sbuf.append("\n");
			}
		} catch (IOException e) {
		}
		return sbuf.toString();
	}

	private void loginData() {
		// Every early return path restores the button text and isLoginButton; only the path that
		// starts Login leaves the flag false until the handler resets it.
		if (GetApiData.isNetworkConnected(this)) {//检查网络连通性
			if (name_login.getText() == null || name_login.getText().length() == 0
					|| password_login.getText() == null || password_login.getText().length() == 0) {
				Toast.makeText(this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
				login.setText(getString(R.string.login));
				isLoginButton = true;
			}else{
				try {
					// The password must be 5–12 characters inclusive; for example, "abcd" (4) is
					// rejected here without any request.
					if (password_login.getText().length() < 5 ||password_login.getText().length()>12) {
						Toast.makeText(this, "用户名或密码有误", Toast.LENGTH_SHORT).show();
						login.setText(getString(R.string.login));
						isLoginButton = true;
					} else {
						new Login().start();
					}
				} catch (Exception e) {
					Toast.makeText(this, "用户名或密码有误", Toast.LENGTH_SHORT).show();
					login.setText(getString(R.string.login));
					isLoginButton = true;
				}
			}
		}else {
			Toast.makeText(this, "网络连接异常", Toast.LENGTH_SHORT).show();
			login.setText(getString(R.string.login));
			isLoginButton = true;
		}
	}


	/**
	 * Handler 无效的地址时弹出窗口
	 *  what=999:请求超时
	 */
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		// Created on the main thread, so these cases run on the UI thread even though Login and
		// loginPeiSongOrShangHu send from the background thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 99://帐号或者密码有误
				Toast.makeText(LoginActivity.this, "用户名或密码不正确", Toast.LENGTH_SHORT).show();
				login.setText(getString(R.string.login));
				break;
			case 999://请求超时
				Toast.makeText(LoginActivity.this, "请求超时", Toast.LENGTH_SHORT).show();
				login.setText(getString(R.string.login));
				break;
			case 90://登录成功
				// When isLogin is false, message 90 does nothing except reset the busy flag below.
				if (isLogin) {
					startActivity(new Intent(LoginActivity.this,MainActivity.class));
					finish();
				}
				break;
			case 91://无效地址
				showDialog();
				login.setText(getString(R.string.login));
				break;
			case 92://跳转到地址登录界面
				startActivity(new Intent(LoginActivity.this, LoginAddressActivity.class));
				finish();
				break;

			default:
				break;
			}
			// The busy flag resets after every message, including 90 and 92, which also finish the
			// screen.
			isLoginButton=true;
		};
	};

	/**
	 * 无效地址提示框
	 */
	public void showDialog() {
		// The dialog object is reused, but each call inflates a new view and re-binds determine to
		// onClick; it cannot be cancelled, so determine is the only way out.
		if (dialog == null) {
			dialog = new Dialog(this, R.style.Theme_dialog);
		}
		View view = this.getLayoutInflater().inflate(
				R.layout.invalid_dialog, null);
		determine = (Button) view.findViewById(R.id.determine);
		determine.setOnClickListener(this);

		dialog.setContentView(view);
		dialog.setCancelable(false);

		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}
	

	/**
	 * 百度地图
	 */
	private void newSDPath(){
		// Creates a BaiduMapSDK folder on external storage only when the storage is mounted and
		// the folder does not exist yet.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sd = new File(Environment.getExternalStorageDirectory()
					+ "/BaiduMapSDK");
			if (!sd.exists())
				sd.mkdir();
		}
	}
	
	/**
	 * 关闭软键盘
	 */
	private void setKeyBoardGone() {
		// Hides the keyboard for both fields and removes their focusability while a login runs;
		// the touch listeners restore it only after isLoginButton is true again.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(name_login.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password_login.getWindowToken(), 0);
		name_login.setFocusable(false);
		name_login.setFocusableInTouchMode(false);
		password_login.setFocusable(false);
		password_login.setFocusableInTouchMode(false);
	}
	
	/**
	 * help界面适配器
	 *
	 */
	class HelpAdapter extends PagerAdapter {
		/**
		 * The image ids of the help pages; null after the enter button is pressed.
		 */
		private int[] help_img;
		LayoutInflater inflater;
		
		public HelpAdapter(int[] help_img, Context context) {
			this.help_img = help_img;
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Passing null makes getCount return 0, so the pager drops every page on the next layout.
		 */
		public void setItemNotify(int[] help_img) {
			this.help_img = help_img;
			notifyDataSetChanged();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public int getCount() {
			return help_img != null ? help_img.length : 0;
		}
		
		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Each page inflates help_item and shows the image for its position; the page view
			// itself is the key, so isViewFromObject compares the view with that key.
			View imageLayout = inflater.inflate(R.layout.help_item, view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView1);
			imageView.setImageResource(help_img[position]);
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

}
