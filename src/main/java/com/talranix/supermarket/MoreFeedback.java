/*
 * Runs a feedback form that sends the typed contact and message to the server. A tap on submit
 * builds a parameter map, and a Commit worker thread posts it. The map holds a user id and appid
 * chosen by MainActivity.bool, plus the static deviceId. The worker stores the reply in
 * parseResult and sends message 800, or 999 when no stream came back. handlerMessage turns that
 * into a toast and closes the shared progress dialog. The back button pops the fragment from one
 * of three container layouts, also picked by MainActivity.bool.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talranix.entity.PeiSongInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 反馈界面
 */
public class MoreFeedback extends BaseFragment implements View.OnClickListener {

	private ImageView back;
	private Button more_feedback_commit;
	private EditText more_feedback_advice;
	private EditText more_feedback_phone;
	private Map<String, String> params;
	private String parseResult;
	private static String deviceId;
	/**
	 * Set to false on a "200" reply and to true otherwise, but nothing in this class reads it.
	 */
	private static boolean  isCommit;
	private ShowProgerssbar showProgerssbar;

	@Override
	protected void init() {
		this.setLayoutRes(R.layout.more_feedbacks);
		if(handler==null)  handler=new Myhandler(this);
	    if(showProgerssbar==null)  showProgerssbar=new ShowProgerssbar(getActivity());
		//设备的识别号
		TelephonyManager tm = (TelephonyManager) getActivity().
		getSystemService(Context.TELEPHONY_SERVICE);
		// deviceId is static, so every instance shares the last value read here. It is later sent
		// as "dtoken" through String.valueOf, which turns a null id into the text "null".
		deviceId = tm.getDeviceId();	
	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.more_feedback_iv);
		more_feedback_commit = (Button) rootview.findViewById(R.id.more_feedback_commit);
		more_feedback_advice = (EditText) rootview.findViewById(R.id.more_feedback_advice);
		more_feedback_phone = (EditText) rootview.findViewById(R.id.more_feedback_phone);
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		more_feedback_commit.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message msg) {	
		// 999 means the request gave no stream. 800 means parseResult now holds the server code.
		// Any other value only closes the progress dialog.
		switch (msg.what) {
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 800:
			// The constant comes first, so a null parseResult falls into the failure branch
			// instead of throwing.
			if("200".equals(parseResult)){			
				Toast.makeText(getActivity(), "提交成功，感谢您的反馈！", Toast.LENGTH_SHORT).show();
				isCommit = false;	
			}else {
				Toast.makeText(getActivity(), "提交失败！", Toast.LENGTH_SHORT).show();
				isCommit = true;
			}
		}
		showProgerssbar.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each pop is paired with removing the last fragmentList entry, so the list keeps step
		// with the back stack. A bool value other than 1, 2 or 3 does nothing.
		case R.id.more_feedback_iv:
			if(1==MainActivity.bool){
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList.size()-1);
			} else if(2==MainActivity.bool){
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList.remove(MoreStoreFrameLayout.fragmentList.size()-1);
			} else if(3==MainActivity.bool){
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList.remove(MoreDeliveryFrameLayout.fragmentList.size()-1);
			}
			break;
		case R.id.more_feedback_commit:
			if(GetApiData.isNetworkConnected(getActivity())){
				// A fresh map is made on each tap and handed to Commit, so a second tap cannot
				// change a map a running thread still uses.
				params = new HashMap<String, String>();
				// For a bool value outside 1 to 3, no userid or appid is added, yet dtoken,
				// contact and message are still posted.
				if(MainActivity.bool == 2){
					params.put("userid", StoreInfo.uid);
					params.put("appid", "2");
				}else{
					if(MainActivity.bool == 1){
						params.put("userid", String.valueOf(UserInfo.rid));
						params.put("appid", "1");
					}else{
						if(MainActivity.bool == 3){
							params.put("userid", PeiSongInfo.sid);
							params.put("appid", "3");
						}				
					}
				}
				params.put("dtoken", String.valueOf(deviceId));
				params.put("contact", more_feedback_phone.getText().toString());
				params.put("message", more_feedback_advice.getText().toString());
				setKeyBoardGone();
				new Commit(params).start();
			}else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();	
			}
			break;
		}
	}
	
	private class Commit extends Thread{
		private Map<String, String> map;
		
		
		Commit(Map<String, String> map){
			this.map = map;
		}
		
		public void run() {
			// Looper.prepare gives this worker its own message queue, which the Toast in the catch
			// block needs. Looper.loop at the end then blocks the thread on that queue.
			Looper.prepare();
			InputStream in;
			try{
				if(showProgerssbar==null)  showProgerssbar=new ShowProgerssbar(getActivity());
				showProgerssbar.showDialog();
				String url = "/CAPool/PostCGMessage.aspx";
				System.out.println(map.toString());
				in = HttpClientUtil.postRequest(url, map).getContent();
				// With no stream, the handler gets 999 and the thread returns at once, before it
				// reaches Looper.loop.
				if(in==null) {
					if(handler!=null) handler.sendEmptyMessage(999);
					showProgerssbar.cancel();
					return;
		        }
				// parseResult is assigned before 800 is sent, so handlerMessage reads the reply of
				// this request.
				parseResult = HttpClientUtil.parseResult(in);
				System.out.println("ssssss   "+parseResult);
				if(handler!=null) handler.sendEmptyMessage(800);
				in.close();
				showProgerssbar.cancel();
			}catch(Exception e){
				showProgerssbar.cancel();
				System.out.println("错误123:" +e.getMessage());
				Toast.makeText(getActivity(), "提交异常，请重试...", Toast.LENGTH_SHORT).show();
			}
			super.run();
			quitLooperLater();
		    Looper.loop();
		}	
	}
	
	@Override
	public void onResume() {
		// Checking.getString returns an int read from the cache file bool.b. A mismatch with
		// MainActivity.bool shows Checking's dialog. So does a match on 1 while UserInfo.token is
		// null.
		File file = new File(getActivity().getCacheDir()+"/bool.b");

		if(MainActivity.bool!=Checking.getString(file)){
			Checking.showDialog(getActivity());
		}else if((Checking.getString(file)==1)&&(Checking.getString(file)==MainActivity.bool)){
			if(UserInfo.token==null){
				Checking.showDialog(getActivity());
			}
		}
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		setKeyBoardGone();
		// Both fields are cleared when the fragment pauses, so old text does not reappear when the
		// user returns.
		if(more_feedback_advice.getText().toString()!=null){
			more_feedback_advice.setText("");
		}
		if(more_feedback_phone.getText().toString()!=null)
			more_feedback_phone.setText("");
	}
	
	private void setKeyBoardGone() {
		InputMethodManager imm = (InputMethodManager) getActivity().
		getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(more_feedback_advice.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(more_feedback_phone.getWindowToken(), 0);
	}
}
