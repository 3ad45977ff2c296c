/*
 * Builds the delivery courier's "more" settings page as a fragment: it shows the account, app
 * version, balance, work status and accident-cover state, and routes taps to other fragments, an
 * update check, logout or server calls. Network work runs on background threads. Each thread
 * reports back by sending a message code to the inherited handler, and handlerMessage applies it
 * to the views on the UI thread. Server results are also written into the static fields of
 * PeiSongInfo, which both this page and onResume's refresh read. The switchBool flag and the
 * parseResult field carry state between the click handlers, the worker threads and the message
 * handler.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.ParseKSPXML;
import com.talranix.entity.PeiSongInfo;
import com.talranix.update.UpdateManager;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 配送管理项目
 * 此页面-更多
 * 添加跟新、客户反馈、注销登录、修改密码等
 * 
 * */

public class MoreDeliveryActivity extends BaseFragment implements View.OnClickListener{
	//显示界面
	private Button balanceBtn,settingBtn,modifypassBtn,serviceagreementBtn,
		userguideBtn,updateBtn,feedbackBtn,aboutBtn,more_quit,delevery_more_accdientbtn;
	private TextView deliverybalancetv,updatetv,tjm_tv;
	private ImageView delevery_more_swdown,delevery_more_swup;
	
	/**
	 * Request body for the last work-status switch. It is rebuilt on each allowed tap and handed
	 * to an IsWorkAccident thread.
	 */
	private Map<String,String> param;
	/**
	 * Guard against overlapping status switches. A tap clears it before starting a thread, and
	 * IsWorkAccident sets it back when it finishes, so taps in between are ignored.
	 */
	private boolean switchBool = true;
	private Button accdient_cancel,accdient_yes;
	/**
	 * Created on the first showDialog call and reused afterwards; the accident-cover confirm and
	 * cancel buttons close it.
	 */
	private Dialog dialog;
	private ShowProgerssbar showProgerssbar;
	
	//点击跳转页面
	private MoreBalance mb;//余额
	private PeiSongSettingActivity ms;//设置
	private MoreModifyPw modifyPw;//修改密码
	private MoreServiceAgree sa;//服务协议
	private MoreUserGuide ug;//用户指南
	private MoreFeedback feedback;//客户反馈
	private MoreAboutUs about;//关于我们
	/**
	 * Code from the last accident-cover request. The worker thread writes it before sending
	 * PEISONGACCDIENT, and handlerMessage reads it.
	 */
	private String parseResult;

	@Override
	protected void init() {
		// The handler and progress bar are created only when null, so repeated init calls keep the
		// same instances.
		setLayoutRes(R.layout.delivery_more_activity);
		if(handler==null){
			handler = new Myhandler(this);
		}
		if(showProgerssbar==null){
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
	}

	@Override
	protected void initView(View rootview) {
		// The modify-password row is hidden before the buttons are looked up, so modifypassBtn
		// still gets its listener but is not shown.
		rootview.findViewById(R.id.more_modifypass).setVisibility(View.GONE);
		balanceBtn = (Button) rootview//配送余额
				.findViewById(R.id.delevery_more_balance);
		settingBtn = (Button) rootview//设置
				.findViewById(R.id.more_setting);
		modifypassBtn = (Button) rootview//修改密码
				.findViewById(R.id.more_modifypass);
		serviceagreementBtn = (Button) rootview//服务协议
				.findViewById(R.id.more_serviceagreement);
		userguideBtn = (Button) rootview//用户指南
				.findViewById(R.id.more_userguide);
		updateBtn = (Button) rootview//版本跟新
				.findViewById(R.id.more_update);
		feedbackBtn = (Button) rootview//客户反馈
				.findViewById(R.id.more_feedback);
		more_quit = (Button) rootview//注销登录
				.findViewById(R.id.more_quit);
		aboutBtn = (Button) rootview//关于我们
				.findViewById(R.id.more_about);

		deliverybalancetv = (TextView) rootview//配送余额
				.findViewById(R.id.delevery_more_balanceTV);
		updatetv = (TextView) rootview//版本号
				.findViewById(R.id.more_update_tv);
		delevery_more_accdientbtn= (Button) rootview//是否接受意外保险
				.findViewById(R.id.delevery_more_accdientbtn);
		delevery_more_swdown= (ImageView) rootview//工作状态，忙状态
				.findViewById(R.id.delevery_more_swdown);
		delevery_more_swup= (ImageView) rootview//工作状态，空闲状态
				.findViewById(R.id.delevery_more_swup);
		tjm_tv = (TextView) rootview//账号
				.findViewById(R.id.tjm_tv);
	}

	@Override
	protected void initEvent() {
		tjm_tv.setText(PeiSongInfo.Account);
		// A positive versionCode in UpdateManager wins. Otherwise the installed package's
		// versionName is shown through getVersion.
		if(UpdateManager.versionCode>0){
			updatetv.setText("当前版本"+UpdateManager.versionCode);
		}else{
			updatetv.setText(getVersion());
		}
		// whether "0" shows the swdown image, and any other value, including null, shows swup.
		// Only one of the two images is visible at a time, and tapping it asks the server for the
		// other state.
		if("0".equals(PeiSongInfo.whether)){
			delevery_more_swdown.setVisibility(View.VISIBLE);
			delevery_more_swup.setVisibility(View.GONE);
		}else{
			delevery_more_swup.setVisibility(View.VISIBLE);
			delevery_more_swdown.setVisibility(View.GONE);
		}
		
		balanceBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		modifypassBtn.setOnClickListener(this);
		serviceagreementBtn.setOnClickListener(this);
		userguideBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		aboutBtn.setOnClickListener(this);
		delevery_more_accdientbtn.setOnClickListener(this);
		delevery_more_swdown.setOnClickListener(this);
		more_quit.setOnClickListener(this);
		delevery_more_swup.setOnClickListener(this);
	}

	@Override
	protected void getData() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, the login request is sent again with the stored uid and pwd so the
		// parser can refresh PeiSongInfo. The balance and accident state are then redrawn from
		// those fields.
		new Thread() {
			public void run() {
				super.run();
				Map<String, String> params = new HashMap<String, String>();
				params.put("field_2", PeiSongInfo.uid);
				params.put("field_3", PeiSongInfo.pwd);
				// Errors from the caught exception types are swallowed, so the refresh message is
				// still sent and the views show whatever PeiSongInfo already held.
				try {
					InputStream inputstream = HttpClientUtil.postRequest("/AMAPI/DeviLogin.aspx", params).getContent();
					if (inputstream != null) {
						ParseKSPXML.parsePeiSongXML(inputstream);
						inputstream.close();
					}
				} catch (IllegalStateException e) {
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				} catch (XmlPullParserException e) {
				}
				if (handler != null) {
					handler.sendEmptyMessage(SHOW_PEISONG_BALANCE_SWITCH);
				}
			}
		}.start();
	}

	/**
	 * Message codes shared by the worker threads and handlerMessage. Each one selects a view
	 * change or a toast.
	 */
	protected static final int PEISONGSWITCHFALSE = 800;
	protected static final int PEISONGSWITCHTRUE = 801;
	protected static final int PEISONGACCDIENT = 802;
	protected static final int PEISONGERROR = 803;
	protected static final int SHOW_PEISONG_BALANCE_SWITCH = 804;
	protected static final int PEISONG_ERROR_TEXT = 900;
	protected static final int PEISONGSWITCHERROR = 997;
	protected static final int PEISONGACCDIENTERROR = 998;
	protected static final int TIMEOUT = 999;
	@SuppressWarnings("deprecation")
	@Override
	protected void handlerMessage(Message msg) {
		// Runs on the handler's thread. After any case, and also for codes not listed, the
		// progress bar is cancelled.
		switch (msg.what) {
		case PEISONGSWITCHFALSE:
			delevery_more_swdown.setVisibility(View.GONE);
			delevery_more_swup.setVisibility(View.VISIBLE);
			break;
		case PEISONGSWITCHTRUE:
			delevery_more_swup.setVisibility(View.GONE);
			delevery_more_swdown.setVisibility(View.VISIBLE);
			break;
		case PEISONGERROR:
			Toast.makeText(getActivity(), "操作失败！", Toast.LENGTH_SHORT).show();
			break;
		case PEISONGACCDIENTERROR:
			Toast.makeText(getActivity(), "数据异常，开启失败，请重试...", Toast.LENGTH_SHORT).show();
			break;
		case PEISONGSWITCHERROR:
			Toast.makeText(getActivity(), "数据异常，切换状态失败，请重试...", Toast.LENGTH_SHORT).show();
			break;
		// The cover is marked on only when the server code is exactly "200". A null result means
		// parsing failed or no result tag came back.
		case PEISONGACCDIENT:
			if(parseResult!=null){
				if("200".equals(parseResult)){
					delevery_more_accdientbtn.setBackgroundResource(R.drawable.pay_button_false);
					delevery_more_accdientbtn.setText("已开启");
					Toast.makeText(getActivity(), "开启成功！", Toast.LENGTH_SHORT).show();
					// Setting Accident to "1" makes the next SHOW_PEISONG_BALANCE_SWITCH redraw
					// keep the "已开启" look.
					PeiSongInfo.Accident = "1";
				}else{
					Toast.makeText(getActivity(), "开启失败！", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), "开启失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case TIMEOUT:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case PEISONG_ERROR_TEXT:
			Toast.makeText(getActivity(), "错误！", Toast.LENGTH_SHORT).show();
			break;
		case SHOW_PEISONG_BALANCE_SWITCH:
			// Button text and background follow Accident: "1" shows the enabled state, and
			// anything else shows the enable prompt.
			if(PeiSongInfo.Accident.equals("1")){
				delevery_more_accdientbtn.setText("已开启");
				delevery_more_accdientbtn.setBackgroundResource(R.drawable.pay_button_false);
			}else{
				delevery_more_accdientbtn.setText("开 启");
				delevery_more_accdientbtn.setBackgroundResource(R.drawable.corner_buy_button);
			}
			
			deliverybalancetv.setText("￥"+PeiSongInfo.price);
			break;
		}
		
		showProgerssbar.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delevery_more_swup://空闲状态
			//更改配送员状态
			if(GetApiData.isNetworkConnected(getActivity())){
				// Both status branches send the same body except field_13. Tapping swup sends "0"
				// tagged "down", and tapping swdown sends "1" tagged "up".
				if(switchBool){
					switchBool = false;
					param = new HashMap<String, String>();
					param.put("id", new StringBuilder().append(PeiSongInfo.rid).toString());
					param.put("field_1", "");
					param.put("field_6", "");
					param.put("field_7", "");
					param.put("field_8", "");
					param.put("field_9", "");
					param.put("field_10", "");
					param.put("field_13", "0");
					param.put("field_14", "");
					new IsWorkAccident(param,"down").start();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delevery_more_swdown://忙状态
			if(GetApiData.isNetworkConnected(getActivity())){
				if(switchBool){
					switchBool = false;
					param = new HashMap<String, String>();
					param.put("id", new StringBuilder().append(PeiSongInfo.rid).toString());
					param.put("field_1", "");
					param.put("field_6", "");
					param.put("field_7", "");
					param.put("field_8", "");
					param.put("field_9", "");
					param.put("field_10", "");
					param.put("field_13", "1");
					param.put("field_14", "");
					new IsWorkAccident(param,"up").start();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delevery_more_accdientbtn://是否接受意外划保
			// The check uses the button's current text. When the cover already shows as enabled,
			// only a toast appears and no dialog is shown.
			if(delevery_more_accdientbtn.getText().toString().equals("已开启")){
				Toast.makeText(getActivity(), "已开启状态", Toast.LENGTH_SHORT).show();
			}else{
				// 取消/开启 意外划保
				showDialog();
			}
			break;
		case R.id.delevery_more_balance://余额
			// Each page fragment is created on first tap and then reused, so returning to it shows
			// the same instance.
			if(mb==null){
				mb = new MoreBalance();
			}
			MoreDeliveryFrameLayout.changeFragment(mb);
			break;
		case R.id.more_setting://设置
			if(ms==null){
				ms = new PeiSongSettingActivity();
			}
			MoreDeliveryFrameLayout.changeFragment(ms);
			break;
		case R.id.more_modifypass://修改密码
			// The fragment is created, but no changeFragment call follows for this button.
			if(modifyPw==null){
				modifyPw = new MoreModifyPw();
			}
			break;
		case R.id.more_serviceagreement://服务协议
			if(sa==null){
				sa = new MoreServiceAgree();
			}
			MoreDeliveryFrameLayout.changeFragment(sa);
			break;
		case R.id.more_userguide://用户指南
			if(ug==null){
				ug = new MoreUserGuide();
			}
			MoreDeliveryFrameLayout.changeFragment(ug);
			break;
		case R.id.more_update://版本更新
			if(GetApiData.isNetworkConnected(getActivity())){
				try {
					UpdateManager.isFirst = true;
					// The check runs on a new thread that prepares its own Looper, so code inside
					// checkUpdate that needs a looper on the current thread can work. Looper.loop
					// then keeps this thread alive.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							Looper.prepare();
							final UpdateManager update = new UpdateManager(getActivity(),getActivity().getString(R.string.url)+"/xml/Version.xml");
							update.checkUpdate();
							Looper.loop();
						}
					}).start();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "请求超时...", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.more_feedback://客户反馈
			if(feedback==null){
				feedback = new MoreFeedback();
			}
			MoreDeliveryFrameLayout.changeFragment(feedback);
			break;
		case R.id.more_quit://注销登录//跳回到登录界面。
			// The flag is set before LoginActivity starts and the host activity finishes.
			MainActivity.isQuit = true;
			startActivity(new Intent(getActivity(),
					LoginActivity.class));
			getActivity().finish();
			break;
		case R.id.more_about://关于我们
			if(about==null){
				about = new MoreAboutUs();
			}
			MoreDeliveryFrameLayout.changeFragment(about);
			break;
		// The dialog buttons share this listener because showDialog registers this fragment on
		// them.
		case R.id.accdient_cancel://取消
			dialog.dismiss();
			break;
		case R.id.accdient_yes://确定
			//切换意外保险状态
			if(GetApiData.isNetworkConnected(getActivity())){
				// The request asks for the opposite of the stored state. With Accident "1" it
				// sends field_14 "0", and otherwise "1". field_13 stays empty, so the work status
				// is not sent here.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							Map<String, String> param = new HashMap<String, String>();
								param.put("id", new StringBuilder().append(PeiSongInfo.rid).toString());
								param.put("field_1", "");
								param.put("field_6", "");
								param.put("field_7", "");
								param.put("field_8", "");
								param.put("field_9", "");
								param.put("field_10", "");
								param.put("field_13", "");
							if("1".equals(PeiSongInfo.Accident)){
								param.put("field_14", "0");
							}else{
								param.put("field_14", "1");
							}
							InputStream inputStream = HttpClientUtil.postRequest("/AMAPI/UPDelivery.aspx", param).getContent();
							if(inputStream==null){
								if(handler!=null)handler.sendEmptyMessage(TIMEOUT);
							}else{
								// The code is stored before the message is sent, so handlerMessage
								// sees the new value.
								parseResult = parseResult(inputStream);
								if(handler!=null)handler.sendEmptyMessage(PEISONGACCDIENT);
								if(inputStream!=null){	
									inputStream.close();
									inputStream = null;
								}
							}
						} catch (IllegalStateException e) {
							System.out.println("MoreDeliveryActivity1错误："+e.getMessage());
							if(handler!=null)handler.sendEmptyMessage(PEISONGACCDIENTERROR);
						} catch (Exception e) {
							System.err.println("MoreDeliveryActivity3错误："+e.getLocalizedMessage()+"\n"+e.getMessage()+"\n"+e.getCause());
							if(handler!=null)handler.sendEmptyMessage(PEISONGACCDIENTERROR);
						}
					}
				}).start();
				// The dialog closes as soon as the thread starts, without waiting for the server
				// reply.
				dialog.cancel();
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Posts one work-status change and reports the result. The mg tag, "up" or "down", decides
	 * which status code is sent to the handler and which whether value is stored.
	 */
	private class IsWorkAccident extends Thread{
		private Map<String, String> map;
		private String mg;//消息
		
		public IsWorkAccident(Map<String, String> map,String mg){
			this.map = map;
			this.mg = mg;
		}
		public void run() {
			super.run();
			try {
				InputStream inputStream = null;
				System.out.println(" map  "+map.toString());
				// Without an id, no request is made and the thread only resets switchBool.
				if(map.get("id")!=null){
					inputStream = HttpClientUtil.postRequest("/AMAPI/UPDelivery.aspx", map).getContent();
					// A null stream is treated as a timeout. switchBool must be reset here because
					// the early return skips the reset at the end of run.
					if(inputStream==null){
						if(handler!=null)handler.sendEmptyMessage(TIMEOUT);
						switchBool = true;
						return;
					}else{
						String code = HttpClientUtil.parseResult(inputStream);
						if("200".equals(code)){
							if(handler!=null){
								System.out.println("mg----------  "+mg);
								// With code "200" and mg "up", PEISONGSWITCHFALSE shows swup and
								// whether becomes "1". With mg "down", PEISONGSWITCHTRUE shows
								// swdown and whether becomes "0", which matches the initEvent
								// mapping.
								if("up".equals(mg)){//空闲状态
									handler.sendEmptyMessage(PEISONGSWITCHFALSE);
									PeiSongInfo.whether = "1";
								}else if("down".equals(mg)){//忙状态
									handler.sendEmptyMessage(PEISONGSWITCHTRUE);
									PeiSongInfo.whether = "0";
								}
							}
						}else{//切换失败
							if(handler!=null)handler.sendEmptyMessage(PEISONGERROR);
						}
					}
				}
				if(inputStream!=null){
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				System.out.println("MoreDeliveryActivity错误："+e.getLocalizedMessage());
				if(handler!=null)handler.sendEmptyMessage(PEISONGSWITCHERROR);
			}
			// Reached after success, a non-200 code or an exception, so another switch can then be
			// started.
			switchBool = true;
		}
	}
	/**
	 * 获取当前版本
	 */
	public String getVersion() {
		// Returns "当前版本号 " followed by the package's versionName. Any failure returns the fixed
		// failure text instead of throwing.
		String version = "";
		String preversion = "当前版本号 ";
		try {
			// ---get the package info---
			PackageManager packageManager = getActivity()
					.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			version = packInfo.versionName;
			return preversion + version;
		} catch (Exception e) {
			e.printStackTrace();
			return "获取版本号失败";
		}
	}
	
	// 显示dialog
	public void showDialog() {
		// A fresh view is inflated on every call, while the Dialog object is reused. The button
		// fields are therefore re-bound to the new view each time.
		View dialog_view = getActivity().getLayoutInflater().inflate(
				R.layout.moredelievery_accdient_dialog, null);
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		accdient_yes = (Button) dialog_view.findViewById(R.id.accdient_yes);
		accdient_cancel = (Button) dialog_view
				.findViewById(R.id.accdient_cancel);
		if (accdient_yes != null) {
			accdient_yes.setOnClickListener(this);
		}
		if (accdient_cancel != null) {
			accdient_cancel.setOnClickListener(this);
		}
		dialog.setContentView(dialog_view);
		// The dialog cannot be cancelled, so only the two buttons close it, both through onClick.
		dialog.setCancelable(false);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		dialog.show();
	}
	
	/**
	 * Reads the stream as UTF-8 and takes the code attribute of each result start tag. If there
	 * are several, the last one wins. It returns null if no such tag or attribute is present, or
	 * if reading or parsing fails.
	 */
	private String parseResult(InputStream inputstream) {
		String code = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputstream, "UTF-8");
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("result".equals(parser.getName())) {
						code = parser.getAttributeValue(null, "code");
						String	msg = parser.getAttributeValue(null, "msg");
						System.out.println("msg---          "+msg);
					}
					break;
				}
				event = parser.next();
			}
			return code;
		} catch (XmlPullParserException e) {
			System.out.println("解析xml错误!");
		} catch (IOException e) {
			System.out.println("读取xml错误!");
		}
		return null;
	}

}
