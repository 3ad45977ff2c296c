/*
 * Drives the More screen shown under MoreFrameLayout: it shows the app version, refreshes the
 * balance and routes each menu button. Sub-screens are created on the first tap, kept in fields
 * and reused through MoreFrameLayout.changeFragment. onResume checks the stored role and the
 * token, then a worker thread fetches user data, parses it with ParseKSPXML and sends message 800,
 * on which handlerMessage writes UserInfo.balance into the balance text. The update button runs
 * the same check as MainActivity but flagged as manual, and quit sets MainActivity.isQuit before
 * opening the login screen.
 */
package com.talranix.supermarket;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.ParseKSPXML;
import com.talranix.entity.UserInfo;
import com.talranix.update.UpdateManager;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class MoreActivity extends BaseFragment implements OnClickListener{
	
	/**
	 * 余额、设置、修改密码、用户服务条款、用户使用指南、升级、用户反馈、关于我们、退出登录
	 */
	private Button balanceBtn,settingBtn,modifypassBtn,serviceagreementBtn,userguideBtn,updateBtn,feedbackBtn,aboutBtn,more_quit;
	
	/**
	 * more_balance_tv is filled when message 800 arrives, and updatetv shows the text returned by
	 * getVersion.
	 */
	private TextView more_balance_tv,updatetv;
	
	@Override
	protected void init() {
		setLayoutRes(R.layout.more_activity);
		
		// Creates the handler only once; the balance thread sends message 800 through it.
		if (handler==null){
			handler=new Myhandler(this);
		}
	}

	@Override
	protected void initView(View rootview) {
		balanceBtn = (Button) rootview.findViewById(R.id.more_balance);
		settingBtn = (Button) rootview.findViewById(R.id.more_setting);
		modifypassBtn = (Button) rootview.findViewById(R.id.more_modifypass);
		serviceagreementBtn = (Button) rootview.findViewById(R.id.more_serviceagreement);
		userguideBtn = (Button) rootview.findViewById(R.id.more_userguide);
		updateBtn = (Button) rootview.findViewById(R.id.more_update);
		feedbackBtn = (Button) rootview.findViewById(R.id.more_feedback);
		more_quit = (Button) rootview.findViewById(R.id.more_quit);
		aboutBtn = (Button) rootview.findViewById(R.id.more_about);
		more_balance_tv = (TextView) rootview.findViewById(R.id.more_balance_tv);
		updatetv = (TextView) rootview.findViewById(R.id.more_update_tv);
		// The version text is set while the view is built, so getVersion needs the fragment to be
		// attached to its activity at this point.
		updatetv.setText(getVersion());
	}

	@Override
	protected void initEvent() {
		balanceBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		modifypassBtn.setOnClickListener(this);
		serviceagreementBtn.setOnClickListener(this);
		userguideBtn.setOnClickListener(this);
		updateBtn.setOnClickListener(this);
		feedbackBtn.setOnClickListener(this);
		more_quit.setOnClickListener(this);
		aboutBtn.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		File file = new File(getActivity().getCacheDir()+"/bool.b");
		// A mismatch between the stored role and bool asks Checking for its dialog; only a
		// matching customer with a token goes on to fetch the balance.
		if (MainActivity.bool!=Checking.getString(file)) {
			Checking.showDialog(getActivity());
		}else if (Checking.getString(file)==1&&Checking.getString(file)==MainActivity.bool) {
			if (UserInfo.token==null) {
				Checking.showDialog(getActivity());
			}else{
				// 刷新用户信息后显示余额
				new Thread(){
					@Override
					public void run() {
						super.run();
						// Runs off the main thread; the token is placed in the query string of the
						// refresh request.
						InputStream in = GetApiData.getData("/CAPool/UpdClienter.aspx?token="+UserInfo.token);
						if (in!=null) {
							try {
								// Parse and IO errors are ignored, so a bad reply leaves UserInfo
								// as it was.
								ParseKSPXML.parseXML(in);
								in.close();
							} catch (XmlPullParserException e) {
							} catch (IOException e) {
							}
						}
						// Sent even when the request or parse fails, so the text then shows
						// whatever UserInfo.balance already holds.
						handler.sendEmptyMessage(800);
					};
				}.start();
			}
		}
	}
	
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 800:
			// Prefixes the yuan sign, so a balance of 12.5 shows as ￥12.5.
			more_balance_tv.setText("￥"+UserInfo.balance);
			break;

		default:
			break;
		}
	}


	/**
	 * Lazily created sub-screens; keeping them means repeated taps reuse the same fragment
	 * instance.
	 */
	private MoreBalance mb;//余额
	private MoreSetting ms;//设置
	private MoreModifyPw modifyPw;//修改密码
	private MoreServiceAgree sa;//服务条款
	private MoreUserGuide ug;//使用指南
	private MoreFeedback feedback;//反馈
	private MoreAboutUs about;//关于
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Every menu target goes through MoreFrameLayout, whatever MainActivity.bool is.
		case R.id.more_balance:
			if (mb==null) {
				mb=new MoreBalance();
			}
			MoreFrameLayout.changeFragment(mb);
			break;
		case R.id.more_setting:
			if (ms==null) {
				ms=new MoreSetting();
			}
			MoreFrameLayout.changeFragment(ms);
			break;
		case R.id.more_modifypass:
			if (modifyPw==null) {
				modifyPw=new MoreModifyPw();
			}
			MoreFrameLayout.changeFragment(modifyPw);
			break;
		case R.id.more_serviceagreement:
			if (sa==null) {
				sa=new MoreServiceAgree();
			}
			MoreFrameLayout.changeFragment(sa);
			break;
		case R.id.more_userguide:
			if (ug==null) {
				ug=new MoreUserGuide();
			}
			MoreFrameLayout.changeFragment(ug);
			break;
		case R.id.more_update://检查更新
			// Checks only when GetApiData reports a connection; otherwise the network_error string
			// is shown as a toast.
			if (GetApiData.isNetworkConnected(getActivity())) {		
				// Marks a user-requested check, unlike the false set at startup in MainActivity.
				UpdateManager.isFirst=true;
				// The catch sees only errors from creating or starting the thread; exceptions
				// inside run happen on the worker thread.
				try {
					// 检查版本更新
					new Thread(new Runnable() {
						public void run() {
							// Gives the worker thread a Looper for UpdateManager, and loop() then
							// keeps the thread alive.
							Looper.prepare();
							UpdateManager update = new UpdateManager(
									getActivity(),getActivity().getString(R.string.url)+"/xml/Version.xml");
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
		case R.id.more_feedback:
			if (feedback==null) {
				feedback=new MoreFeedback();
			}
			MoreFrameLayout.changeFragment(feedback);
			break;
		case R.id.more_quit:
			// Set before leaving so MainActivity.onPause starts no service during logout; the
			// login screen then opens and the host activity finishes.
			MainActivity.isQuit=true;
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
			break;
		case R.id.more_about:
			if (about==null) {
				about=new MoreAboutUs();
			}
			MoreFrameLayout.changeFragment(about);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Reads this package's versionName and prefixes the label; any exception, such as a missing
	 * package, returns the failure label instead.
	 */
	public String getVersion() {

		try {

			PackageManager manager = getActivity().getPackageManager();
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			String version = info.versionName;
			return "当前版本号 " + version;

		} catch (Exception e) {
			e.printStackTrace();
			return "获取版本号失败";
		}
	}
}
