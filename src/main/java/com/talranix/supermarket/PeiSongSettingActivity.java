/*
 * Shows and edits one delivery worker's details, which are held in the static fields of
 * PeiSongInfo. onResume copies those fields into the form. The save button validates the form on a
 * worker thread, posts the editable fields to /AMAPI/UPDelivery.aspx and sends a result code
 * through handler. handlerMessage turns that code into a Toast and, when the server answered
 * "200", copies the form back into PeiSongInfo so the next onResume shows the saved values. The
 * back button pops this fragment from whichever container MainActivity.bool selects and drops that
 * container's last fragmentList entry.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.PeiSongInfo;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 配送员信息设置
 *
 */
public class PeiSongSettingActivity extends BaseFragment implements
		View.OnClickListener {

	private ImageView peisong_back;
	private Button peisong_save;
	private TextView peisong_account;// 配送员账号
	private TextView peisong_num;// 工号
	private EditText peisong_name;// 姓名
	private EditText peisong_address;// 住址
	private EditText peisong_mobilephone;// 手机
	private EditText peisong_zjphone;// 座机
	private EditText peisong_idcard;// 身份证
	private EditText peisong_email;// 邮箱
	/**
	 * Request parameters reused by every save; each save overwrites the same nine keys put in
	 * onClick, so the map never grows beyond them.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	/**
	 * Text parsed from the server reply by the save thread and read later in handlerMessage; only
	 * the exact string "200" counts as success.
	 */
	private String parseResult;
	private ShowProgerssbar showProgerssbar;

	@Override
	protected void handlerMessage(Message msg) {
		// Code 999 is what the save thread sends when no stream comes back, and 800 is what it
		// sends when a parse result exists.
		switch (msg.what) {
		case 900:
			Toast.makeText(getActivity(), "错误！", Toast.LENGTH_SHORT).show();
			break;
		case 999:// 请求超时
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 800:// 提交数据成功返回
			// A non-null reply other than "200", for example "500", takes the failure branch; a
			// null reply never reaches here because the thread then sends no message.
			if ("200".equals(parseResult)) {
				// Copying the form into PeiSongInfo is what keeps the edit: onResume refills the
				// fields from these values, so skipping this would show the old data on return.
				PeiSongInfo.Account = peisong_account.getText().toString();
				PeiSongInfo.No = peisong_num.getText().toString();
				PeiSongInfo.dename = peisong_name.getText().toString();
				PeiSongInfo.address = peisong_address.getText().toString();
				PeiSongInfo.phone = peisong_mobilephone.getText().toString();
				PeiSongInfo.Plane = peisong_zjphone.getText().toString();
				PeiSongInfo.Idnumber = peisong_idcard.getText().toString();
				PeiSongInfo.email = peisong_email.getText().toString();

				Toast.makeText(getActivity(), "修改成功！", Toast.LENGTH_SHORT).show();
				setKeyBoardGone();
			} else {
				Toast.makeText(getActivity(), "修改失败！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
		// Runs for every code, unknown ones included, so the progress bar is cancelled whatever
		// message arrived.
		showProgerssbar.cancel();
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.peisong_setting_activity);
		// Created only when absent, so calling init again keeps the existing handler and progress
		// bar.
		if (null == handler) {
			handler = new Myhandler(PeiSongSettingActivity.this);
		}
		if (null == showProgerssbar) {
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
	}

	@Override
	protected void initView(View rootview) {
		peisong_back = (ImageView) rootview.findViewById(R.id.peisong_back);
		peisong_save = (Button) rootview.findViewById(R.id.peisong_save);
		peisong_account = (TextView) rootview
				.findViewById(R.id.peisong_account);
		peisong_num = (TextView) rootview.findViewById(R.id.peisong_num);
		peisong_name = (EditText) rootview.findViewById(R.id.peisong_name);
		peisong_address = (EditText) rootview.findViewById(R.id.peisong_address);
		peisong_mobilephone = (EditText) rootview
				.findViewById(R.id.peisong_mobilephone);
		peisong_zjphone = (EditText) rootview.findViewById(R.id.peisong_zjphone);
		peisong_idcard = (EditText) rootview.findViewById(R.id.peisong_idcard);
		peisong_email = (EditText) rootview.findViewById(R.id.peisong_email);

	}

	@Override
	protected void initEvent() {
		peisong_back.setOnClickListener(this);
		peisong_save.setOnClickListener(this);
	}

	@Override
	protected void getData() {

	}

	@Override
	public void onResume() {
		// Refills every field from PeiSongInfo on each resume, so unsaved edits are replaced by
		// the last saved values.
		peisong_account.setText(PeiSongInfo.Account);
		peisong_num.setText(PeiSongInfo.No);
		peisong_name.setText(PeiSongInfo.dename);
		peisong_address.setText(PeiSongInfo.address);
		peisong_mobilephone.setText(PeiSongInfo.phone);
		peisong_zjphone.setText(PeiSongInfo.Plane);
		peisong_idcard.setText(PeiSongInfo.Idnumber);
		peisong_email.setText(PeiSongInfo.email);
		super.onResume();
	}

	@Override
	public void onPause() {
		// Hides the keyboard before the fragment leaves the screen.
		setKeyBoardGone();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.peisong_back: // 返回，关闭当前界面
			// MainActivity.bool picks which container's back stack is popped, and that same
			// container's last fragmentList entry is removed with it; values other than 1, 2 or 3
			// do nothing.
			if (MainActivity.bool == 1) {
				MoreFrameLayout.fm.popBackStack();
				MoreFrameLayout.fragmentList.remove(MoreFrameLayout.fragmentList
						.size() - 1);
			} else if (MainActivity.bool == 2) {
				MoreStoreFrameLayout.fm.popBackStack();
				MoreStoreFrameLayout.fragmentList
						.remove(MoreStoreFrameLayout.fragmentList.size() - 1);
			} else if (MainActivity.bool == 3) {
				MoreDeliveryFrameLayout.fm.popBackStack();
				MoreDeliveryFrameLayout.fragmentList
						.remove(MoreDeliveryFrameLayout.fragmentList.size() - 1);
			}
			break;
		case R.id.peisong_save:// 保存
			new Thread(new Runnable() {

				@Override
				public void run() {
					// Toast needs a Looper on the calling thread, and this worker thread shows
					// Toasts from isInputComplete and the catch blocks, so the Looper is prepared
					// before any of them run.
					Looper.prepare();
					try {
						// isInputComplete runs on this worker thread and may show a Toast, which depends
						// on the Looper prepared above.
						if (isInputComplete()) {
							// PeiSongInfo.rid is turned into text through StringBuilder; account
							// and staff number are not sent, only the editable fields plus two
							// keys that are always empty.
							params.put("id", new StringBuilder().append(PeiSongInfo.rid).toString());
							params.put("field_1", peisong_name.getText().toString());
							params.put("field_6", peisong_address.getText().toString());
							params.put("field_7", peisong_mobilephone.getText().toString());
							params.put("field_8", peisong_zjphone.getText().toString());
							params.put("field_9", peisong_idcard.getText().toString());
							params.put("field_10", peisong_email.getText().toString());
							params.put("field_13", "");
							params.put("field_14", "");
							InputStream inputStream = null;
							try {
								// 通过HttpClicent请求网络获取数据
								inputStream = HttpClientUtil
										.postRequest(
												"/AMAPI/UPDelivery.aspx", params)
										.getContent();
							} catch (Exception e) {
								Toast.makeText(getActivity(), "请求时出现异常，请重试...",
										Toast.LENGTH_SHORT).show();
								return;
							}
							// 如果请求超时，直接返回超时信息
							if (null == inputStream) {
								if (null != handler) {
									handler.sendEmptyMessage(999);
								}
								return;
							}
							// 解析获取到的数据
							parseResult = HttpClientUtil
									.parseResult(inputStream);
							// A null parse result sends nothing, so handlerMessage is not called
							// for this save.
							if (null != parseResult) {
								if (null != handler) {
									handler.sendEmptyMessage(800);
								}
							}
							if (null != inputStream) {
								inputStream.close();
							}
						}
					} catch (Exception e) {
						System.out.println("PeiSongSettingActivity错误："
								+ e.getLocalizedMessage());
						Toast.makeText(getActivity(), "数据异常，请重试...",
								Toast.LENGTH_SHORT).show();
					}

					// Runs this thread's message queue so the Toasts posted above can be
					// displayed; the call blocks here until the loop quits, once the longest
					// Toast has gone.
					quitLooperLater();
					Looper.loop();
				}
			}).start();
			break;
		default:
			break;
		}
	}

	/**
	 * 确认输入信息不为空
	 */
	private boolean isInputComplete() {
		// Returns true only when name and address are both non-empty and at least one contact is
		// given; every failing case shows a Toast and returns false.
		boolean bool = false;
		String name = peisong_name.getText().toString();
		String address = peisong_address.getText().toString();
		String phone = peisong_mobilephone.getText().toString();
		String zjphone = peisong_zjphone.getText().toString();
		peisong_idcard.getText().toString();
		String email = peisong_email.getText().toString();
		if (!"".equals(name)) {
			if (!"".equals(address)) {
				// At least one of landline, mobile or email must be filled; for example name "A",
				// address "B", mobile "", landline "" and email "x" returns true.
				if (!"".equals(zjphone) || !"".equals(phone) || !"".equals(email)) {// 至少填一个
					bool = true;
				} else {
					Toast.makeText(getActivity(), "至少要填一种联系方式！",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "用户名不能为空！", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(getActivity(), "用户名不能为空！", Toast.LENGTH_SHORT)
					.show();
		}
		return bool;
	}

	// 关闭小键盘
	private void setKeyBoardGone() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The soft keyboard is hidden through each field's window token in turn, with flag 0.
		imm.hideSoftInputFromWindow(peisong_account.getWindowToken(), 0); // 强制隐藏键盘
		imm.hideSoftInputFromWindow(peisong_num.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_name.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_address.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_mobilephone.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_zjphone.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_idcard.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(peisong_email.getWindowToken(), 0);

	}
}
