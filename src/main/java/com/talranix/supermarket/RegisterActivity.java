/*
 * Runs the registration screen. It checks the phone number and requests an SMS verification code
 * while a background thread counts 60 seconds down on the code button. It then validates the form
 * and, on a Register worker thread, posts the details to the registration endpoint, parses the XML
 * reply into the static UserInfo fields, and logs in with the same credentials. Worker threads
 * report to handler with integer codes: 0 to 61 drive the countdown, and 90 to 999 report
 * outcomes. The fields vcode, message, userid, isRegister and countdownBool carry state between
 * the threads and handler, and a successful login opens a dialog whose button leads to
 * AddAddressActivity.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.ParseKSPXML;
import com.talranix.entity.UserInfo;
import com.talranix.utils.GetApiData;
import com.talranix.utils.GetMSGCode;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 用户注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private ImageView back;// 返回
	private EditText phone_nb, password_setting, password_determine,
			identifying_code_edittext, tjh_et;// 电话号码，密码，确认密码,验证码,推荐码

	/**
	 * Holds the code returned by GetMSGCode for the current phone number. It stays null until a
	 * fetch succeeds and is set back to null on the "exception" and "Y" replies, so registerData
	 * rejects every entered code until a usable one arrives.
	 */
	private String vcode;
	private Button get_button, immediately_register;// 获取验证码,立即注册
	private TextView read_and_agreed, clause, msg;// 阅读并同意,条款,弹出框文本
	private CheckBox read_and_agreed_checkbox;// 阅读并同意 复选框
	private Button proceed;// 继续

	private ShowProgerssbar showProgerssbar;

	/**
	 * message is the msg attribute of the register reply, shown by handler case 99; userid comes
	 * from the userinf element and is printed in the success dialog.
	 */
	private String message, userid;
	/**
	 * Set by parseXML from the result code ("200" gives true); it decides whether Register goes on
	 * to login and whether handler case 90 shows the dialog.
	 */
	private boolean isRegister;
	/**
	 * Created lazily in showDialog and reused; the next case in onClick cancels it, so that case
	 * depends on showDialog having run first.
	 */
	private Dialog dialog;
	/**
	 * Built by Register for the registration request and then edited in place into the login
	 * payload.
	 */
	private JSONObject param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		if (showProgerssbar == null)
			showProgerssbar = new ShowProgerssbar(this);
		// Lets the countdown loop run. The code-fetch thread clears this flag on failure to stop
		// the countdown early, and the countdown thread sets it back to true when it ends.
		countdownBool = true;

		initialization();
		click();
	}

	/** 初始化控件 **/
	private void initialization() {
		back = (ImageView) findViewById(R.id.back_imageview);
		phone_nb = (EditText) findViewById(R.id.phone_nb);
		password_setting = (EditText) findViewById(R.id.password_setting);
		password_determine = (EditText) findViewById(R.id.password_determine);
		identifying_code_edittext = (EditText) findViewById(R.id.identifying_code_edittext);
		tjh_et = (EditText) findViewById(R.id.tjh_et);
		get_button = (Button) findViewById(R.id.get_button);
		immediately_register = (Button) findViewById(R.id.immediately_register);
		read_and_agreed_checkbox = (CheckBox) findViewById(R.id.read_and_agreed_checkbox);
		read_and_agreed = (TextView) findViewById(R.id.read_and_agreed);
		clause = (TextView) findViewById(R.id.clause);
	}

	/** 物理键监听 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the login screen and finishes this one; the event is still passed to
		// super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 注册监听 **/
	private void click() {
		back.setOnClickListener(this);
		get_button.setOnClickListener(this);
		phone_nb.setOnTouchListener(this);
		password_setting.setOnTouchListener(this);
		password_determine.setOnTouchListener(this);
		identifying_code_edittext.setOnTouchListener(this);
		tjh_et.setOnTouchListener(this);
		immediately_register.setOnClickListener(this);
		read_and_agreed.setOnClickListener(this);
		clause.setOnClickListener(this);
		// Pressing done, or releasing Enter, in the confirm-password field submits the form the
		// same way as the register button; the listener returns true for every action.
		password_determine
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if ((actionId == EditorInfo.IME_ACTION_DONE)
								|| (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP)) {
							setKeyBoardGone();
							registerData();
						}
						return true; // Return true if you have consumed the
										// action, else false.
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		case R.id.get_button:
			// Only an entry exactly 11 characters long passes; no other format check is made here.
			if (phone_nb.getText().toString() != null
					&& phone_nb.getText().toString().length() == 11) {
				if (GetApiData.isNetworkConnected(this)) {
					// The button text doubles as the idle flag: during the countdown it shows a
					// number, and only handler case 61 restores the idle label, so a second press
					// during the countdown only shows a wait toast.
					if (get_button.getText().toString().equals("获  取")) {
						get_button
								.setBackgroundResource(R.drawable.pay_button_false);
						// Countdown thread: posts 60, 59, ... 0 one second apart, each written on
						// the button by handler's default case, and stops early once countdownBool
						// is cleared. It then resets the flag and posts 61 to restore the button.
						new Thread() {
							public void run() {
								super.run();
								Looper.prepare();

								// 倒计时
								for (int i = 60; i >= 0; i--) {
									try {
										if (i < 0 || !countdownBool) {
											break;
										}
										handler.sendEmptyMessage(i);
										sleep(1000);
									} catch (InterruptedException e) {
									}
								}

								countdownBool = true;
								handler.sendEmptyMessage(61);
							}
						}.start();

						// 获取验证码
						new Thread() {
							public void run() {
								super.run();

								vcode = GetMSGCode
										.getMSGCode(
												phone_nb.getText().toString(),
												"亲爱的用户你好，您正在注册懒人宝账号，注册验证码：$vcode$，请妥善保管，不要透露给他人。",
												true);
								if (vcode == null) {
									handler.sendEmptyMessage(999);
									countdownBool = false;
								} else if (vcode.equals("exception")) {
									vcode = null;// 不是验证码，不能用来通过校验
									handler.sendEmptyMessage(998);
									countdownBool = false;
								} else if (vcode.equals("Y")) {
									vcode = null;
									handler.sendEmptyMessage(996);
									countdownBool = false;
								}
							}
						}.start();
					} else {
						Toast.makeText(this, "请稍后...", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, getString(R.string.network_error),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "对不起，您输入的手机号码有误",
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Tapping the label text toggles the checkbox, as if the box itself had been tapped.
		case R.id.read_and_agreed:
			if (read_and_agreed_checkbox.isChecked())
				read_and_agreed_checkbox.setChecked(false);
			else
				read_and_agreed_checkbox.setChecked(true);
			break;
		case R.id.clause:
			startActivity(new Intent(this, CopyrightActivity.class));
			break;
		case R.id.immediately_register:
			setKeyBoardGone();
			registerData();
			break;
		// The next button belongs to the success dialog built in showDialog, which registers this
		// activity as its click listener; bool_back is set to 2 before AddAddressActivity starts.
		case R.id.next:
			AddAddressActivity.bool_back = 2;
			startActivity(new Intent(this, AddAddressActivity.class));
			dialog.cancel();
			finish();
			break;
		default:
			break;
		}
	}

	/** 输入框获取到焦点 **/
	private void setTouch() {
		phone_nb.setFocusable(true);
		phone_nb.setFocusableInTouchMode(true);

		password_setting.setFocusable(true);
		password_setting.setFocusableInTouchMode(true);

		password_determine.setFocusable(true);
		password_determine.setFocusableInTouchMode(true);

		identifying_code_edittext.setFocusable(true);
		identifying_code_edittext.setFocusableInTouchMode(true);

		tjh_et.setFocusable(true);
		tjh_et.setFocusableInTouchMode(true);
	}

	/**
	 * A touch on any of the five fields makes all of them focusable again. Returning false lets
	 * the field still handle the touch itself.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.phone_nb:
		case R.id.password_setting:
		case R.id.password_determine:
		case R.id.identifying_code_edittext:
		case R.id.tjh_et:
			setTouch();
			break;
		default:
			break;
		}

		return false;

	}

	// 验证码时间
	private boolean countdownBool = true;

	/**
	 * Created while the activity is constructed on the main thread, so messages posted by worker
	 * threads are handled on the UI thread. Codes 61, 90, 99 and 996 to 999 have their own cases;
	 * any other code is treated as a countdown value and written onto the button, so 42 shows
	 * "42". After every message, countdown ticks included, the progress dialog is cancelled if it
	 * exists.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 61:
				get_button.setText("获  取");
				get_button.setBackgroundResource(R.drawable.corner_buy_button);
				break;
			case 90:
				// Case 90 comes from login on success; the dialog appears only if the registration
				// reply also set isRegister.
				if (isRegister)
					showDialog();
				break;
			case 99:
				if (message != null)
					Toast.makeText(RegisterActivity.this, message,
							Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(RegisterActivity.this, "未知错误，请重试...",
							Toast.LENGTH_SHORT).show();
				break;
			case 999:
				Toast.makeText(RegisterActivity.this, "请求超时",
						Toast.LENGTH_SHORT).show();
				break;
			case 998:
				Toast.makeText(RegisterActivity.this, "数据异常，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 997:
				Toast.makeText(RegisterActivity.this,
						"注册成功但登陆失败，请返回登陆页面尝试重新登陆",
						Toast.LENGTH_SHORT).show();
				break;
			case 996:
				Toast.makeText(RegisterActivity.this,
						"该手机号已被使用，请填写新的手机号进行注册",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				get_button.setText(String.valueOf(msg.what));
				break;
			}

			if (showProgerssbar != null)
				showProgerssbar.cancel();
		}

	};

	/**
	 * Posts the registration from a worker thread and, on success, the follow-up login. A failure
	 * ends in one handler message: 999 when there is no stream, 99 when the server refuses (with
	 * its message), and 998 on a parse or I/O error. On success, control passes to login.
	 */
	private class Register extends Thread {
		Map<String, String> map;

		@Override
		public void run() {
			try {
				if (map == null)
					map = new HashMap<String, String>();
				else
					map.clear();
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				String pwd = password_setting.getText().toString();
				// Device id from TelephonyManager; when it is null or empty, the fixed zero string
				// is sent instead.
				String dwc = tm.getDeviceId();
				String mbp = phone_nb.getText().toString();
				// mbp and tfn both carry the phone number.
				String tfn = phone_nb.getText().toString();
				String tjh = tjh_et.getText().toString();

				param = new JSONObject();
				param.put("pwd", pwd);
				if (dwc == null || dwc.length() == 0)
					param.put("dwc", "000000000000");
				else
					param.put("dwc", dwc);
				param.put("mbp", mbp);
				param.put("tfn", tfn);
				param.put("tjh", tjh);
				// The whole JSON object travels as a single form field named data.
				map.put("data", param.toString());

				InputStream in = HttpClientUtil.postRequest(
						"/CAPool/ClientRegister.aspx", map).getContent();
				if (in == null) {// 获取流超时
					handler.sendEmptyMessage(999);
				} else {
					parseXML(in);
					if (in != null) {
						in.close();
					}

					// param is reused: uid is added as the phone number and tjh, tfn and mbp are
					// removed, so the login body holds only pwd, dwc and uid. UserInfo.pwd is
					// stored before the login call.
					if (isRegister) {
						// 注册成功，获取数据成功后将数据保存的UserInfo实体类中并自动登陆
						UserInfo.pwd = pwd;
						Map<String, String> loginMap = new HashMap<String, String>();
						param.put("uid", phone_nb.getText().toString());
						param.remove("tjh");
						param.remove("tfn");
						param.remove("mbp");
						loginMap.put("data", param.toString());
						login(loginMap);
					} else
						handler.sendEmptyMessage(99);
				}
			} catch (IllegalStateException e) {// 解析异常
				System.out.println("解析异常。。。");
				handler.sendEmptyMessage(998);
			} catch (IOException e) {
				System.out.println("流关闭异常。。。");
				handler.sendEmptyMessage(998);
			} catch (Exception e) {
				System.out.println("解析异常。。。");
				handler.sendEmptyMessage(998);
			}
		}
	}

	/** 解析服务端返回的xml **/
	private void parseXML(InputStream in) throws XmlPullParserException,
			IOException {
		// Walks the reply once with a pull parser and acts only on start tags: result sets message
		// and isRegister, and userinf fills the static UserInfo fields. A missing code attribute,
		// or a non-integer rid, sexid or integral, throws out to Register.
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					message = pullParser.getAttributeValue(null, "msg");
					if (pullParser.getAttributeValue(null, "code").equals("200"))
						isRegister = true;
					else
						isRegister = false;
				}

				if ("userinf".equals(pullParser.getName())) {
					UserInfo.rid = Integer.parseInt(pullParser
							.getAttributeValue(null, "rid"));
					userid = pullParser.getAttributeValue(null, "userid");
					UserInfo.userid = userid;
					UserInfo.headimg = pullParser.getAttributeValue(null,
							"headimg");
					UserInfo.sexid = Integer.parseInt(pullParser
							.getAttributeValue(null, "sexid"));
					UserInfo.integral = Integer.parseInt(pullParser
							.getAttributeValue(null, "integral"));// 积分
					UserInfo.birthday = pullParser.getAttributeValue(null,
							"birthday");
					UserInfo.nickname = pullParser.getAttributeValue(null,
							"nickname");
					UserInfo.mobile = pullParser.getAttributeValue(null,
							"mobile");
					UserInfo.email = pullParser.getAttributeValue(null, "email");
					UserInfo.tjh = pullParser.getAttributeValue(null, "tjh");
					UserInfo.token = pullParser.getAttributeValue(null, "token");
					UserInfo.addrsid = pullParser
							.getAttributeValue(null, "addrsid");

					// Rounds the balance to at most two decimals. US symbols keep the decimal
					// point as "." for Double.parseDouble whatever the device locale, so "3.14159"
					// becomes "3.14" and then 3.14.
					DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					double d = Double.parseDouble(pullParser.getAttributeValue(
							null, "balance"));
					UserInfo.balance = Double.parseDouble(df.format(d));
					UserInfo.sid = pullParser.getAttributeValue(null, "sid");
					// nextText reads the element's text and leaves the parser on its end tag,
					// which the next() below steps past.
					UserInfo.text = pullParser.nextText().toString();
				}
				break;
			default:
				break;
			}

			pullParser.next();
			eventType = pullParser.getEventType();
		}
	}

	/** 显示dialog **/
	public void showDialog() {
		// The dialog is reused, but its content view is inflated anew on each call, so msg and
		// proceed always point at the current layout. It is not cancelable, so the next button
		// handled in onClick is its only exit.
		if (dialog == null)
			dialog = new Dialog(this, R.style.Theme_dialog);
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.register_dialog, null);
		msg = (TextView) view.findViewById(R.id.msg);
		proceed = (Button) view.findViewById(R.id.next);
		dialog.setContentView(view);
		dialog.setCancelable(false);

		msg.setText("您的懒人宝帐号为：\n" + userid
				+ "\n该账号可用来代替手机号登录，同时您推荐其他用户使用懒人宝，在注册信息时，推荐码处填写您的懒人宝号，那么该用户以后的所有消费您都会有一定比例的奖励哟！实际金额根据对方的消费金额提取。");
		proceed.setOnClickListener(this);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		window.setGravity(Gravity.TOP);// 从顶部弹出
		// With top gravity, y = 200 moves the dialog 200 pixels down from the top edge.
		lp.y = 200; // 新位置Y坐标

		window.setAttributes(lp);
		dialog.show();// 显示对话框
	}

	/** 注册验证 **/
	private void registerData() {
		// Checks run in a fixed order and the first failure shows its toast and stops: network,
		// code present, code equal to vcode, phone and both passwords non-empty, passwords equal,
		// password length at least 6, terms checked. Only then is the progress dialog shown and
		// Register started; handler cancels that dialog when the outcome message arrives.
		if (GetApiData.isNetworkConnected(this)) {
			/** 手机发送的验证码与用户输入的相匹配 **/
			if (!(identifying_code_edittext.getText().toString() == null || identifying_code_edittext
					.getText().toString().length() == 0)) {
				// equals(vcode) is false while vcode is null, so no entered code can pass before a
				// fetch has returned one.
				if (identifying_code_edittext.getText().toString()
						.equals(vcode)) {
					if (!(phone_nb.getText() == null
							|| phone_nb.getText().length() == 0
							|| password_setting.getText() == null || password_setting
							.getText().length() == 0
							|| password_determine.getText() == null || password_determine
							.getText().length() == 0)) {
						if (password_setting.getText().toString()
								.equals(password_determine.getText().toString())) {
							if (password_setting.getText().length() >= 6) {
								if (read_and_agreed_checkbox.isChecked()) {
									showProgerssbar.showDialog();
									new Register().start();
								} else {
									Toast.makeText(this,
											"请同意相关条款与协议",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(this, "请输入6-12位的密码",
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(this, "密码与确认密码必须相同",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "手机号或密码不能为空",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "抱歉！您输入的验证码不正确，请重新输入！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "请输入验证码...", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
		}
	}

	/** 注册成功，使用注册数据登陆 **/
	private void login(Map<String, String> map) {
		// Runs on the Register thread right after a successful registration, and ParseKSPXML
		// decides the outcome. Success posts 90 and a missing stream posts 999. A refused login or
		// any parse or I/O failure posts 997, whose toast tells the user that registration itself
		// went through.
		try {
			InputStream instream = HttpClientUtil.postRequest(
					"/CAPool/ClientLogin.aspx", map).getContent();
			if (instream == null) {// 获取流超时
				handler.sendEmptyMessage(999);
			} else {
				boolean isLogin = ParseKSPXML.parseXML(instream);
				if (instream != null) {
					instream.close();
				}

				if (isLogin) {
					// 登陆成功
					handler.sendEmptyMessage(90);
				} else {
					// 登陆失败
					handler.sendEmptyMessage(997);
				}
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(997);
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(997);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(997);
		}
	}

	/** 隐藏软键盘 **/
	private void setKeyBoardGone() {
		// Called on both submit paths, the register button and the done key. The first three
		// fields use hideSoftInputFromWindow with their window tokens; the last two use
		// hideSoftInputFromInputMethod.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(phone_nb.getWindowToken(), 0);// 强制隐藏键盘
		imm.hideSoftInputFromWindow(password_setting.getWindowToken(), 0);// 强制隐藏键盘
		imm.hideSoftInputFromWindow(password_determine.getWindowToken(), 0);// 强制隐藏键盘

		imm.hideSoftInputFromInputMethod(
				identifying_code_edittext.getWindowToken(), 0);
		imm.hideSoftInputFromInputMethod(tjh_et.getWindowToken(), 0);
	}

}
