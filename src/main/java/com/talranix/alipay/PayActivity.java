/*
 * Lets the user pay an order either from the stored account balance or through the Alipay SDK,
 * reading the order from static fields that must be filled before the screen opens. onCreate
 * derives a two-decimal payment amount from price; each button click checks connectivity, shows a
 * progress dialog and starts a worker thread. Both workers report back only through numbered
 * messages to handler, which closes the dialog, shows a toast and, on success, raises a flag on
 * the screen named by back_bool before finishing. UserInfo.balance and UserInfo.token are read,
 * and the balance is overwritten after a successful balance payment.
 */
package com.talranix.alipay;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.talranix.entity.UserInfo;
import com.talranix.supermarket.ConfirmActivity;
import com.talranix.supermarket.ConfirmActivity1;
import com.talranix.supermarket.OrderInfoActivity;
import com.talranix.supermarket.R;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 订单支付：余额支付或支付宝支付
 * 调用者在打开本页前填好下面的静态字段。
 */
public class PayActivity extends Activity implements View.OnClickListener {
	public static String subject;// 所属店铺
	public static String nb;// 商品件数
	public static String price;// back_bool 0/1 为 "实付&优惠"，2 为实付金额
	public static String body;// 商品详情
	public static String orderID;// 订单id
	public static String odid;// 订单编号
	public static int back_bool;// 0 ConfirmActivity1，1 ConfirmActivity，2 OrderInfoActivity
	public static int isFive;// 订单原状态 0 或 5

	private ImageView back;
	private TextView pay_odid_tv, pay_subject_tv, pay_price_tv, pay_balance_tv;
	private Button yuezhifu, zhifubao;
	private ShowProgerssbar showProgerssbar;
	private String payPrice;// 实付金额，两位小数
	private volatile boolean aliPaid;// 支付宝已付款但未通知到服务器，再点只重发通知

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		showProgerssbar = new ShowProgerssbar(this);
		// "实付&优惠" 取 & 前的实付金额
		String s = price;
		// For example "12.5&3" keeps "12.5", while a plain "8" is used whole; price must hold
		// numeric text here or BigDecimal throws.
		int amp = s.indexOf("&");
		if (amp != -1) {
			s = s.substring(0, amp);
		}
		// Rounding half up to two places turns "12.5" into "12.50" and "3.456" into "3.46"; this
		// one string is shown, compared with the balance and sent to the server and to Alipay, so
		// all of them agree.
		payPrice = new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();

		back = (ImageView) findViewById(R.id.back_imageview);
		pay_odid_tv = (TextView) findViewById(R.id.pay_odid_tv);
		pay_subject_tv = (TextView) findViewById(R.id.pay_subject_tv);
		pay_price_tv = (TextView) findViewById(R.id.pay_price_tv);
		pay_balance_tv = (TextView) findViewById(R.id.pay_balance_tv);
		yuezhifu = (Button) findViewById(R.id.yuezhifu);
		zhifubao = (Button) findViewById(R.id.zhifubao);

		pay_odid_tv.setText(odid);
		pay_subject_tv.setText(subject + "（共" + nb + "件商品）");
		pay_price_tv.setText("￥" + payPrice);
		// The balance is shown with the same two-place rounding as the price.
		pay_balance_tv.setText("￥" + BigDecimal.valueOf(UserInfo.balance).setScale(2,
				RoundingMode.HALF_UP).toPlainString());

		back.setOnClickListener(this);
		yuezhifu.setOnClickListener(this);
		zhifubao.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			finish();
			break;
		case R.id.yuezhifu:
			// Compared as BigDecimal, so balance 12.3 against "12.50" is less and stops here
			// without a request; the server can still answer 501 later.
			if (BigDecimal.valueOf(UserInfo.balance).compareTo(new BigDecimal(payPrice)) < 0) {
				Toast.makeText(this, "余额不足", Toast.LENGTH_SHORT).show();
				break;
			}
			if (!GetApiData.isNetworkConnected(this)) {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog stays up until handler receives a message, so every path in the workers
			// must send one.
			showProgerssbar.showDialog();
			new BalancePay().start();
			break;
		case R.id.zhifubao:
			if (!GetApiData.isNetworkConnected(this)) {
				Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				break;
			}
			showProgerssbar.showDialog();
			new AliPay().start();
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views and finish the
	 * activity; the worker threads only post codes to it.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			showProgerssbar.cancel();
			switch (msg.what) {
			case 90:// 支付成功
				// back_bool picks which caller's static flag is set; a value outside 0 to 2 sets
				// none but the screen still finishes.
				if (back_bool == 0) {
					ConfirmActivity1.pop_bool = true;
				} else if (back_bool == 1) {
					ConfirmActivity.pop_bool = true;
				} else if (back_bool == 2) {
					OrderInfoActivity.back_bool = true;
				}
				Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 91:
				Toast.makeText(PayActivity.this, "余额不足", Toast.LENGTH_SHORT).show();
				break;
			case 92:
				Toast.makeText(PayActivity.this, "支付未完成", Toast.LENGTH_SHORT).show();
				break;
			case 996:
				Toast.makeText(PayActivity.this, "支付失败，请重试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/** 余额支付 **/
	private class BalancePay extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", UserInfo.token);
				map.put("id", orderID);
				map.put("odid", odid);
				map.put("price", payPrice);
				InputStream in = HttpClientUtil.postRequest(
						"/CAPool/PayByBalance.aspx", map).getContent();
				// <result code="..." balance="新余额"/>
				String code = null, balance = null;
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(in, "UTF-8");
				// Walks the whole response; if several result elements appear, the attributes of
				// the last one win.
				for (int type = pullParser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = pullParser.next()) {
					if (type == XmlPullParser.START_TAG && "result".equals(pullParser.getName())) {
						code = pullParser.getAttributeValue(null, "code");
						balance = pullParser.getAttributeValue(null, "balance");
					}
				}
				in.close();
				// Only code 200 with a balance attribute counts as paid; the new balance replaces
				// the cached one so later screens show it.
				if ("200".equals(code) && balance != null) {
					UserInfo.balance = new BigDecimal(balance).setScale(2,
							RoundingMode.HALF_UP).doubleValue();
					handler.sendEmptyMessage(90);
				} else if ("501".equals(code)) {
					handler.sendEmptyMessage(91);
				} else {
					handler.sendEmptyMessage(996);
				}
			} catch (Exception e) {
				System.out.println("余额支付异常。。。");
				handler.sendEmptyMessage(996);
			}
		}
	}

	/** 支付宝支付，付款后通知服务器 **/
	private class AliPay extends Thread {
		@Override
		public void run() {
			try {
				// On a retry after Alipay already succeeded, the SDK step is skipped and only the
				// server notification is sent again.
				if (!aliPaid) {
					String orderInfo = "out_trade_no=\"" + odid + "\"&subject=\""
							+ subject + "\"&body=\"" + body + "\"&total_fee=\""
							+ payPrice + "\"";
					// pay blocks until the Alipay flow returns, which is why this runs on a worker
					// thread rather than in onClick.
					String result = new PayTask(PayActivity.this).pay(orderInfo, true);
					// Only a resultStatus of 9000 moves on to notify the server; any other status,
					// or none, reports the payment as unfinished.
					if (!"9000".equals(getResultStatus(result))) {
						handler.sendEmptyMessage(92);
						return;
					}
					aliPaid = true;
				}
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", orderID);
				map.put("odid", odid);
				map.put("price", payPrice);
				InputStream in = HttpClientUtil.postRequest(
						"/CAPool/PayNotify.aspx", map).getContent();
				String code = HttpClientUtil.parseResult(in);
				in.close();
				if ("200".equals(code)) {
					handler.sendEmptyMessage(90);
				} else {
					handler.sendEmptyMessage(996);
				}
			} catch (Exception e) {
				System.out.println("支付宝支付异常。。。");
				handler.sendEmptyMessage(996);
			}
		}
	}

	/** 取支付结果中的 resultStatus={...} **/
	private String getResultStatus(String result) {
		// A null result or a missing marker gives null, which the caller treats as not paid.
		if (result == null)
			return null;
		String key = "resultStatus={";
		int start = result.indexOf(key);
		if (start == -1)
			return null;
		// Skipping the key leaves start on the first status character; for
		// "resultStatus={9000};memo={}" the slice up to the next "}" is "9000".
		start += key.length();
		int end = result.indexOf("}", start);
		if (end == -1)
			return null;
		return result.substring(start, end);
	}
}
