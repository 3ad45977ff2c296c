/*
 * Runs a password change for two kinds of account, chosen by MainActivity.bool. For 2, it checks
 * the input against StoreInfo.oPwd and sends a GET whose data joins sid, old and new passwords;
 * the local XML parser reads the reply. For 1, it checks against UserInfo.pwd and posts token, new
 * password and addrsid through HttpClientUtil. Both run on a new thread with its own Looper. On a
 * "200" result they show a dialog that cannot be cancelled, and its button opens LoginActivity and
 * ends the process. Other failures reach the user through handler messages 999 and 100 or through
 * toasts.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.StoreInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 修改密码
 */
public class MoreModifyPw extends BaseFragment implements View.OnClickListener {

	private ImageView back;
	private EditText more_oldpw,more_newpw,more_confirepw;
	private Button more_confireupdate;
	private String parseResult;
	private Dialog dialog;
	private Button dialogfonfirm_btn;
	private TextView dialogfonfirm_tv;
	/**
	 * One map lives for the whole fragment, so each post overwrites the same three keys.
	 */
	private Map<String, String> map=new HashMap<String,String>();
	private View more_ly1;
	private ShowProgerssbar showProgerssbar;
	
	@Override
	protected void init() {
		this.setLayoutRes(R.layout.more_modifypw);
		if(handler==null)  handler=new Myhandler(this);
		if(showProgerssbar==null)  showProgerssbar=new ShowProgerssbar(getActivity());
	}

	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.mmodifyback_iv);
		more_oldpw = (EditText) rootview.findViewById(R.id.more_oldpw);
		more_newpw = (EditText) rootview.findViewById(R.id.more_newpw);
		more_confirepw = (EditText) rootview.findViewById(R.id.more_confirepw);
		more_confireupdate = (Button) rootview.findViewById(R.id.more_confireupdate);
		more_ly1 = rootview.findViewById(R.id.more_ly1);
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		more_confireupdate.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void handlerMessage(Message msg) {	
		switch (msg.what) {
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 100:
			// Only the bool == 1 path sends 100, after a reply other than "200". Success skips the
			// handler and shows the dialog directly.
			if(!"200".equals(parseResult)){
				Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case 901:
			Toast.makeText(getActivity(), "请输入密码！", Toast.LENGTH_SHORT).show();
			break;	
		}
		// Runs for every message, so the progress dialog closes whatever the outcome.
		showProgerssbar.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This button belongs to the success dialog. It starts LoginActivity and then
		// System.exit(0) ends the process.
		case R.id.dialogfonfirm_btn:
			dialog.dismiss();
			startActivity(new Intent(getActivity(),LoginActivity.class));
			System.exit(0);
			break;
		case R.id.mmodifyback_iv:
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
		case R.id.more_confireupdate:
			if(GetApiData.isNetworkConnected(getActivity())){
				setKeyBoardGone();
			   // Each branch does its network work on a new thread. That thread calls
			   // Looper.prepare first, so toasts from validation and from the catch blocks can be
			   // shown there.
			   if(MainActivity.bool == 2){
			   new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							Looper.prepare();
							// The success layout is inflated before validation and only shown if
							// the server answers "200".
							View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_upmodify, null);
				    		if(isStorePwdValid()){
				    			if(showProgerssbar==null)  showProgerssbar=new ShowProgerssbar(getActivity());
			    		    	showProgerssbar.showDialog();
				    			// data is sid, old password and new password, each URL-encoded as
				    			// UTF-8 and joined by "*". For example, sid 12, old "abc123" and
				    			// new "pass 99" give data=12*abc123*pass+99, since URLEncoder
				    			// writes a space as "+".
				    			String url = "/AMAPI/SimplePlanCmd.aspx?cmd=Merspwd&data="+URLEncoder.encode(String.valueOf(StoreInfo.sid), "UTF-8")+ "*"+ URLEncoder.encode(String.valueOf(StoreInfo.oPwd), "UTF-8")+"*"+URLEncoder.encode(more_newpw.getText().toString(), "UTF-8");
				    			InputStream in = GetApiData.getData(url);
					    		if(in==null) {
					    			if(handler!=null) handler.sendEmptyMessage(999);
					    			showProgerssbar.cancel();
					    			return;
					            } 
				    			// A result other than "200", including null from a failed parse,
				    			// only logs. The user sees nothing besides the progress dialog
				    			// closing.
				    			if("200".equals(parseResult(in))){
				    				in.close();
				    				showDialog(view);
				    			}else{
				    				in.close();
				    				System.out.println("失败");
				    			}
				    		}
						}catch(Exception e){
							System.out.println("错误123：" +e.getLocalizedMessage());
							Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT).show();
						}
						showProgerssbar.cancel();
						Looper.loop();
					}
			    }).start();
			   }else if(MainActivity.bool == 1){
				   new Thread(new Runnable() {
					@Override
					public void run() {
						InputStream in;
						try {
							Looper.prepare();
							if(isUserPwdValid()){  //验证密码
								
								View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_upmodify, null);
								if(showProgerssbar==null)  showProgerssbar=new ShowProgerssbar(getActivity());
								showProgerssbar.showDialog();
								// token, field_11 (the new password) and field_17
								// (UserInfo.addrsid) are the three keys the update post sends.
								map.put("token", UserInfo.token);
								map.put("field_11", more_newpw.getText().toString());
								map.put("field_17", UserInfo.addrsid);
								in = HttpClientUtil.postRequest("/CAPool/UpdClienter.aspx", map).getContent();
								if(in==null) {
									if(handler!=null) handler.sendEmptyMessage(999);
									showProgerssbar.cancel();
									return;
							    }
								parseResult = HttpClientUtil.parseResult(in);
								System.out.println("modify   ==-     "+parseResult);
								// A null result shows neither the dialog nor message 100. Only the
								// stream is closed.
								if(parseResult!=null){
									if("200".equals(parseResult)){
										showDialog(view);
									}else
										if(handler!=null) handler.sendEmptyMessage(100);
								}
								in.close();
							}
						}catch (IllegalStateException e) {
							System.out.println("不合法的：" + e.getMessage()); 
							Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT).show();
						}catch (IOException e) {
							System.out.println("流异常：" + e.getMessage()); 
							Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT).show();
						}catch (Exception e) { 
							System.out.println("异常：" + e.getMessage()); 
							Toast.makeText(getActivity(), "数据异常，请重试...", Toast.LENGTH_SHORT).show();
						}
						showProgerssbar.cancel();
						Looper.loop();
					}
					}).start();
			   }	
			}else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();	
			}
			break;
		default:
			break;
		}
	}
	
	//校验原密码、新密码及确认密码
	private boolean isStorePwdValid()throws Exception{
			// Checks run in this order: old password present, old matches StoreInfo.oPwd, new
			// present, new at least 6 characters, confirmation equals new. The first check that
			// fails shows its toast and returns false. For example, new "abc12" has length 5 and
			// gets the length message.
			String oPwd = more_oldpw.getText().toString();
			String nPwd = more_newpw.getText().toString();
			String cPwd = more_confirepw.getText().toString();
			boolean flag = false;
			if(oPwd==null||oPwd.length()==0){
				System.out.println("请输入原密码！");	
				Toast.makeText(getActivity(), "请输入密码！", Toast.LENGTH_SHORT).show();
			}else if(!StoreInfo.oPwd.equals(oPwd)){
				System.out.println("原密码错误！");
				Toast.makeText(getActivity(), "原密码错误！", Toast.LENGTH_SHORT).show();
			}else if((nPwd==null)||(nPwd.length()==0)){
				System.out.println("新密码错误！");
				Toast.makeText(getActivity(), "新密码错误！", Toast.LENGTH_SHORT).show();
			}else if(nPwd.length()>=6){
				if(nPwd.equals(cPwd)){
					flag = true;
				}else{
					System.out.println("两次输入的密码不一致，请重新输入！");
					Toast.makeText(getActivity(), "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
				}
			}else{ 
				System.out.println("新密码长度至少为6个字母或数字！");
				Toast.makeText(getActivity(), "新密码长度至少为6个字母或数字！", Toast.LENGTH_SHORT).show();
			}
			return flag;
	}
	
	/**
	 * Walks the XML pull events and keeps the code attribute of the last <result> start tag. For
	 * example, <result code="200" msg="ok"/> returns "200". It returns null if no result tag
	 * appears or if parsing or reading fails.
	 */
	private String parseResult(InputStream in) {
		String action = null;
		String code = null;
			try {			
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(in, "UTF-8"); // 为解析器添加XML数据
				int eventType = pullParser.getEventType(); // 获取解析事件
				while (XmlPullParser.END_DOCUMENT != eventType) { // 如果xml没有结束，则进行往下执行
					switch (eventType) { // 判断解析事件
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG: // 判断解析开始标签元素
						action = pullParser.getName();
						if ("result".equals(action)) { // 获取更新结果中的标签
							code = pullParser.getAttributeValue(null, "code");
							String msg = pullParser.getAttributeValue(null, "msg");
							System.out.println(msg);
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					}
					eventType = pullParser.next(); // 进入下一个元素并触发相应事件
				}
				return code;
			} catch (XmlPullParserException e) {
				System.out.println("解析xml错误!");
			} catch (IOException e) {
				System.out.println("读取xml错误!");
			}
			return null;
	}
	
	/**
	 * One Dialog is created once and reused. Each call wires the inflated view's button to this
	 * fragment, so onClick handles it. setCancelable(false) leaves that button as the only way
	 * out.
	 */
	public void showDialog(View view){
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		dialogfonfirm_btn = (Button) view.findViewById(R.id.dialogfonfirm_btn);
		dialogfonfirm_tv = (TextView) view.findViewById(R.id.dialogfonfirm_tv);
		dialogfonfirm_tv.setText("密码修改成功！");
		if (dialogfonfirm_btn != null) {
			dialogfonfirm_btn.setOnClickListener(this);
		}
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.getWindow().setGravity(Gravity.CENTER);		
		dialog.show();
	}
	
	//判断是否为空并校验密码
	private boolean isUserPwdValid(){
		// Any empty field, old, new or confirmation, gets a single shared message. Then the old
		// password must equal UserInfo.pwd, the new one must have at least 6 characters, and the
		// confirmation must match.
		String nPwd = more_newpw.getText().toString();
		String cPwd = more_confirepw.getText().toString();
		boolean flag = false;
		
		if(nPwd==null||nPwd.length()==0||
				more_oldpw.getText()==null|| more_oldpw.getText().toString().length()==0||
				cPwd==null||cPwd.length()==0){
			System.out.println("新密码不能为空！");	
			Toast.makeText(getActivity(), "以上不可为空！", Toast.LENGTH_SHORT).show();	
		}else if(!more_oldpw.getText().toString().equals(UserInfo.pwd)){
			Toast.makeText(getActivity(), "原密码不正确！", Toast.LENGTH_SHORT).show();
		}else if(nPwd.length()>=6){
			if(nPwd.equals(cPwd)){
				flag = true;
			}else{
				System.out.println("两次输入的密码不一致，请重新输入！");
				Toast.makeText(getActivity(), "两次输入的密码不一致，请重新输入！", Toast.LENGTH_SHORT).show();
			}
		}else{ 
			System.out.println("新密码长度至少为6个字母或数字！");
			Toast.makeText(getActivity(), "新密码长度至少为6个字母或数字！", Toast.LENGTH_SHORT).show();
		}
		return flag;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		setKeyBoardGone();
		// Only the old and confirmation fields are cleared here; the new-password field keeps its
		// text.
		more_oldpw.setText("");
		more_confirepw.setText("");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		more_oldpw.setText("");
		more_confirepw.setText("");
	}
	
	private void setKeyBoardGone() {
		InputMethodManager imm = (InputMethodManager) getActivity().
		getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding by each field's window token closes the soft keyboard whichever field had focus.
		imm.hideSoftInputFromWindow(more_oldpw.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(more_newpw.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(more_newpw.getWindowToken(), 0);
	}
}
