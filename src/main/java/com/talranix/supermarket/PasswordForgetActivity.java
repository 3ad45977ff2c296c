/*
 * Resets a password by SMS code in two steps. The get button checks for an 11-digit phone number,
 * then starts a 60-second countdown thread and a GetThread that requests a code into vcode. The
 * confirm button checks that the code and two matching passwords of at least six characters are
 * filled in. PostThread then compares the typed code with vcode, trades it for a token, and posts
 * the new password with that token. Both worker threads report only through handler integers: 0–60
 * are countdown ticks, 61 restores the button, and higher values show toasts or the success
 * dialog.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.utils.GetApiData;
import com.talranix.utils.GetMSGCode;
import com.talranix.utils.HttpClientUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PasswordForgetActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	private ImageView back;
	private Button get_button;
	private Button determine_button;
	private EditText phone_nb_edittext;
	private EditText identifying_code_edittext;
	private EditText password_setting;
	private EditText password_determine;

	/**
	 * Holds the code from the last good request; null means no usable code, so PostThread's equals
	 * check fails and shows the wrong-code toast.
	 */
	private String vcode = null;
	private String code;
	private String token;

	/**
	 * GetThread clears this on failure, which stops the countdown loop at its next tick; the loop
	 * then sends 61 and sets it back to true.
	 */
	private boolean countdownBool = true;
	/**
	 * Picks what parseXML reads: 1 takes the result element's code, 2 takes the userinf element's
	 * token; each caller sets it just before parsing.
	 */
	private int bool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_forget_activity);

		countdownBool = true;

		initialization();
		click();
		onTouch();

		password_determine
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// IME_NULL comes with a KeyEvent for Enter, so only key-up is acted on to
						// hide the keyboard once; returning true consumes every action either way.
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| (actionId == EditorInfo.IME_NULL && KeyEvent.ACTION_UP == event
										.getAction())) {
							setKeyBoardGone();
						}
						return true;
					}
				});
	}

	private void initialization() {
		back = (ImageView) findViewById(R.id.back_imageview);
		phone_nb_edittext = (EditText) findViewById(R.id.phone_nb_edittext);
		identifying_code_edittext = (EditText) findViewById(R.id.identifying_code_edittext);
		password_setting = (EditText) findViewById(R.id.password_setting);
		password_determine = (EditText) findViewById(R.id.password_determine);

		get_button = (Button) findViewById(R.id.get_button);
		determine_button = (Button) findViewById(R.id.determine_button);
	}

	private void click() {
		back.setOnClickListener(this);
		get_button.setOnClickListener(this);
		determine_button.setOnClickListener(this);
	}

	private void onTouch() {
		phone_nb_edittext.setOnTouchListener(this);
		identifying_code_edittext.setOnTouchListener(this);
		password_setting.setOnTouchListener(this);
		password_determine.setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			finish();
			break;

		case R.id.get_button:
			if (GetApiData.isNetworkConnected(this)) {
				// The button label doubles as a busy flag: during the countdown it shows a number,
				// so only the idle label (set again by message 61) lets a new request start.
				if (get_button.getText().toString().equals("获  取")) {
					if (phone_nb_edittext.getText().toString() != null && !phone_nb_edittext.getText().toString().equals("")) {
						// Only the length is checked, so any 11 characters pass here.
						if (phone_nb_edittext.getText().toString().length() == 11) {
							get_button.setBackgroundResource(R.drawable.pay_button_false);

							new Thread() {
								public void run() {
									super.run();
									try {
										// Sends 60, 59, … 0 one second apart, about 61 seconds in
										// all, then 61; if countdownBool drops at, say, tick 45,
										// the loop breaks and 61 follows at once.
										for (int i = 60; i >= 0; i--) {
											if (countdownBool) {
												handler.sendEmptyMessage(i);
											} else {
												break;
											}
											Thread.sleep(1000);
										}
										handler.sendEmptyMessage(61);
										countdownBool = true;
									} catch (InterruptedException e) {
									}
								};
							}.start();

							// Runs alongside the countdown, so a failed request can cut the
							// countdown short through countdownBool.
							new GetThread().start();
						} else {
							Toast.makeText(this, "对不起，您输入的手机号码有误",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "请稍后...", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.network_error),
						Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.determine_button:
			if (GetApiData.isNetworkConnected(this)) {
				if (identifying_code_edittext.getText().toString() != null && !identifying_code_edittext.getText().toString().equals("")) {
					if (password_setting.getText().toString() != null && !password_setting.getText().toString().equals("")) {
						if (password_determine.getText().toString() != null && !password_determine.getText().toString().equals("")) {
							if (password_setting.getText().toString().equals(password_determine.getText().toString())) {
								// This is the minimum-length rule; only the lower bound is tested.
								if (password_setting.getText().toString().length() >=6 && password_determine.getText().toString().length() >=6) {
									new PostThread().start();
								}else {
									Toast.makeText(this, "请输入6-12位密码", Toast.LENGTH_SHORT).show();
								}
							}else {
								Toast.makeText(this, "两次密码必须相同", Toast.LENGTH_SHORT).show();
							}
						}else {
							Toast.makeText(this, "请再输入一次密码", Toast.LENGTH_SHORT).show();
						}
					}else {
						Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(this, "请输入六位数验证码", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "当前网络不可用", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/** 获取验证码 */
	class GetThread extends Thread {
		@Override
		public void run() {
			super.run();
			// The result is either a code or one of the markers null, "exception" or "W", which
			// are handled below; a real code is kept as-is in vcode.
			vcode = GetMSGCode
					.getMSGCode(
							phone_nb_edittext.getText().toString(),
							"亲爱的用户，您正在使用懒人宝密码找回功能，手机验证码：$vcode$，请妥善保管，不要透露给他人。",
							false);

			// A null result is shown as a timeout and ends the countdown early.
			if (vcode == null) {
				handler.sendEmptyMessage(999);
				countdownBool = false;
			} else {
				if (vcode.equals("exception")) {
					vcode = null;// 不是验证码，不能用来通过校验
					handler.sendEmptyMessage(990);
					countdownBool = false;
				} else if (vcode.equals("W")) {
					vcode = null;
					handler.sendEmptyMessage(99);
					countdownBool = false;
				}
			}
		}
	}

	class PostThread extends Thread {
		@Override
		public void run() {
			super.run();
			token = null;// 不沿用上一次取得的token

			// The code is first checked locally against vcode; a mismatch, or vcode still null,
			// stops here with 991 before any request is made.
			if (identifying_code_edittext.getText().toString().equals(vcode)) {
				InputStream is = GetApiData.getData(
						"/CAPool/GetTokenBySMS.aspx?mphone=" + phone_nb_edittext.getText().toString() + 
						"&smscode=" + identifying_code_edittext.getText().toString());

				if (is == null) {
					handler.sendEmptyMessage(999);
					return;
				} else {
					// Tells parseXML to take the token from userinf rather than a result code.
					bool = 2;
					try {
						parseXML(is);
						is.close();
					} catch (IOException e) {
						System.out.println("data流关闭异常。。。");
						handler.sendEmptyMessage(990);
					} catch (XmlPullParserException e) {
						System.out.println("解析异常。。。");
						handler.sendEmptyMessage(990);
					}
				}
			} else {
				handler.sendEmptyMessage(991);
				return;
			}

			// The token stays null if the reply had no userinf element or parsing failed, and that
			// case is reported as 990.
			if (token != null) {
				try {
					Map<String, String> paramsMap = new HashMap<String, String>();
					paramsMap.put("token", token);
					// The confirm field is sent as the new password; onClick already required it
					// to equal the first field.
					paramsMap.put("field_11", password_determine.getText()
							.toString());

					InputStream is = HttpClientUtil
							.postRequest(
									"/CAPool/UpdClienter.aspx", paramsMap)
							.getContent();
					if (is == null) {
						handler.sendEmptyMessage(999);
					} else {
						// Switches parseXML to reading the result element's code attribute.
						bool = 1;
						parseXML(is);
						if (code != null) {
							// Success is any code containing "200", e.g. "200" gives message 80
							// and the dialog; a missing or other code gives 992.
							if (code.contains("200")) {
								handler.sendEmptyMessage(80);
							} else {
								handler.sendEmptyMessage(992);
							}
						} else {
							handler.sendEmptyMessage(992);
						}
						is.close();
					}
				} catch (Exception e) {
					System.out.println("修改密码异常。。。");
					handler.sendEmptyMessage(992);
				}
			} else {
				handler.sendEmptyMessage(990);
			}
		}
	}

	/**
	 * Created on the activity's thread, so handleMessage runs on the UI thread; this is how the
	 * worker threads get their results onto the widgets.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 99:
				Toast.makeText(PasswordForgetActivity.this, "该用户不存在",
						Toast.LENGTH_SHORT).show();
				break;
			case 61:
				get_button.setBackgroundResource(R.drawable.corner_buy_button);
				get_button.setText("获  取");
				break;
			case 80:
				showDialog();
				break;

			case 990:
				Toast.makeText(PasswordForgetActivity.this, "数据异常，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 991:
				Toast.makeText(PasswordForgetActivity.this, "验证码错误，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 992:
				Toast.makeText(PasswordForgetActivity.this, "密码修改失败",
						Toast.LENGTH_SHORT).show();
				break;
			case 999:
				Toast.makeText(PasswordForgetActivity.this, "请求超时",
						Toast.LENGTH_SHORT).show();
				break;
			// Countdown ticks 0–60 land here and are shown on the get button.
			default:
				get_button.setText(String.valueOf(msg.what));
				break;
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.phone_nb_edittext:
		case R.id.identifying_code_edittext:
		case R.id.password_setting:
		case R.id.password_determine:
			// Touching any one field makes all four focusable again; returning false lets normal
			// touch handling (focus, cursor) go on.
			phone_nb_edittext.setFocusable(true);
			phone_nb_edittext.setFocusableInTouchMode(true);
			identifying_code_edittext.setFocusable(true);
			identifying_code_edittext.setFocusableInTouchMode(true);
			password_setting.setFocusable(true);
			password_setting.setFocusableInTouchMode(true);
			password_determine.setFocusable(true);
			password_determine.setFocusableInTouchMode(true);
			break;
		}
		return false;
	}

	/** 隐藏键盘 */
	private void setKeyBoardGone() {
		// Called with each field's window token so the keyboard is hidden whichever field holds
		// focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(phone_nb_edittext.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(identifying_code_edittext.getWindowToken(),
				0);
		imm.hideSoftInputFromWindow(password_setting.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(password_determine.getWindowToken(), 0);
	}

	private void parseXML(InputStream is) throws XmlPullParserException,
			IOException {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(is, "UTF-8");

		int event = pullParser.getEventType();
		// Walks every event but inspects only start tags; a later matching tag overwrites the
		// value from an earlier one.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName()) && bool == 1) {
					code = pullParser.getAttributeValue(null, "code");
				}

				if ("userinf".equals(pullParser.getName()) && bool == 2
						&& vcode != null) {
					token = pullParser.getAttributeValue(null, "token");
				}
				break;
			}
			event = pullParser.next();
		}
	}

	/** 弹出修改成功提示框 */
	public void showDialog() {
		// Shown only for message 80; its button closes both the dialog and the activity, while
		// setCancelable lets the back key close just the dialog.
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.pwd_dialog, null);

		Button back_button = (Button) view.findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				finish();
			}
		});

		dialog.setContentView(view);
		dialog.setCancelable(true);

		final Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		dialog.show();
	}
}
