/*
 * Shows a one-product order for confirmation, submits it on a worker thread and hands the result
 * to the payment screen. The values come in through setTotal, which must run before initView,
 * since initView reads them and the address object straight away. Tapping the determine button
 * starts PostOrderThread, which posts a form and parses the XML reply. It reports back only
 * through handler message codes, and handlerMessage then either fills PayActivity's static fields
 * and starts it, or shows a toast. State shared with other screens goes through statics: pop_bool,
 * the PayActivity fields, UserInfo and the HomePageFrameLayout back stack.
 */
package com.talranix.supermarket;

import android.content.Intent;
import android.os.Message;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.alipay.PayActivity;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 名称:确认订单页面
 * 功能:显示确认订单页面
 */
public class ConfirmActivity1 extends BaseFragment implements View.OnClickListener {
	private ImageView back;
	private TextView goods_title,totalall,price,take_goods_address,contact_phone,take_goods_person,max,number,psprice_tv;
	private ImageView goods_img;
	private ListView goods_listView;
	private Button determine;
	/**
	 * totalIndex is the quantity: it is shown after "x " and sent as "m" in the order JSON, while
	 * id is sent as "i".
	 */
	private int id,totalIndex;
	private RelativeLayout confirm_relativelayout;
	/**
	 * Static flag: init clears it, and onResume pops this fragment when it is true.
	 */
	public static boolean pop_bool = false;
	/**
	 * 外来参数
	 */
	private UserAddressInfo userAddressInfo;
	/**
	 * SPrice is the unit price (order JSON "d"), and totalSPrice is the displayed total, also sent
	 * as field_6. totalXPrice only enters the net amount worked out for message 800.
	 */
	private double SPrice,totalSPrice,totalXPrice,XPrice;
	private String url,titleCN;
	private StoreAllInfo storeAllInfo;
	/**
	 * One map per fragment, reused across submits: the PostOrderThread constructor empties it
	 * before run fills it again.
	 */
	private Map<String, String> map = null;//订单提交时Post请求参数
	private ShowProgerssbar showProgerssbar;// 进度条实例
	/**
	 * 功能:向此页面传值
	 */
	public void setTotal(StoreAllInfo storeAllInfo,int index,double SPrice,double totalSPrice,double XPrice,double totalXPrice,UserAddressInfo userAddressInfo,int id,String url,String titleCN){
		this.storeAllInfo = storeAllInfo;
		this.totalIndex = index;
		this.SPrice = SPrice;
		this.totalSPrice = totalSPrice;
		this.XPrice = XPrice;
		this.totalXPrice = totalXPrice;
		this.userAddressInfo = userAddressInfo;
		this.id = id;
		this.url = url;
		this.titleCN = titleCN;
	}
	/**
	 * Handler运行
	 */
	@Override
	protected void handlerMessage(Message msg) {
		// Code 800 follows a successful parse and 991 any submit failure; the other codes only
		// show a toast.
		switch (msg.what) {
		case 800:
			// The original total less the price paid, plus the delivery fee, e.g. 50 - 30 + 5 = 25.
			// It is kept apart from totalXPrice, so each submit gives the same. psPrice must parse
			// as a double.
			double netXPrice = totalXPrice - totalSPrice + Double.parseDouble(UserInfo.psPrice);
			// PayActivity reads these statics when it starts. price joins the paid total and the
			// net amount with "&", for example "30.0&25.0".
			PayActivity.subject = storeAllInfo.getTitle();//所属店铺
			PayActivity.nb = totalIndex+"";
			PayActivity.price = totalSPrice+"&"+netXPrice;
			PayActivity.body = titleCN+"（"+SPrice+")" + " X " + totalIndex;
			PayActivity.back_bool = 0;
			PayActivity.isFive = 0;
			startActivity(new Intent(getActivity(),PayActivity.class));
			break;
		case 998:
			Toast.makeText(getActivity(), "亲！非常抱歉！您的订单已提交，但数据异常，如不能正常付款，请切换到“我的订单”进行“仔细确认再付款”", Toast.LENGTH_SHORT).show();
			break;
		case 991:
			Toast.makeText(getActivity(), "订单提交异常，或网络异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		// Runs after every code, unknown ones too, so the dialog shown on submit is always closed
		// here.
		if(showProgerssbar != null)
			showProgerssbar.cancel();
	}
	/**
	 * 初始化父Fragment的资源
	 */
	@Override
	protected void init() {
		setLayoutRes(R.layout.confirm_activity);
		// Created only when missing, so re-running init keeps the same handler.
		if (handler == null) {
			handler = new Myhandler(this);
		}
		if(showProgerssbar == null)
			showProgerssbar = new ShowProgerssbar(getActivity());
		// Cleared so a newly shown confirmation does not pop itself on its first onResume.
		pop_bool = false;
	}
	/**
	 * 初始化子Fragment的控件
	 */
	@Override
	protected void initView(View rootview) {
		 back = (ImageView) rootview.findViewById(R.id.back_imageview);
		 take_goods_address = (TextView) rootview.findViewById(R.id.take_goods_address);
		 contact_phone = (TextView) rootview.findViewById(R.id.contact_phone);
		 take_goods_person = (TextView) rootview.findViewById(R.id.take_goods_person);
		 goods_listView = (ListView) rootview.findViewById(R.id.goods_listView);//配货产品列表
		 // The list stays hidden; the single product is shown in confirm_relativelayout instead.
		 goods_listView.setVisibility(View.GONE);
		 totalall = (TextView) rootview.findViewById(R.id.totalall);
		 number = (TextView) rootview.findViewById(R.id.number);
		 determine = (Button) rootview.findViewById(R.id.determine);
		 
		 psprice_tv = (TextView) rootview.findViewById(R.id.psprice_tv);//配送费
		 confirm_relativelayout = (RelativeLayout) rootview.findViewById(R.id.confirm_relativelayout);
		 goods_img = (ImageView) rootview.findViewById(R.id.goods_img);//商品图片
		 goods_title = (TextView) rootview.findViewById(R.id.goods_title);//商品名称
		 price = (TextView) rootview.findViewById(R.id.price);//商品单价
		 max = (TextView) rootview.findViewById(R.id.max);//商品数量
		 

		 // Throws if setTotal was not called first, because userAddressInfo is still null then.
		 take_goods_address.setText(getActivity().getString(R.string.take_goods_address)+" "+userAddressInfo.getAddress());
		 contact_phone.setText(getActivity().getString(R.string.contact_phone)+" "+userAddressInfo.getCphone());
		 take_goods_person.setText(getActivity().getString(R.string.take_goods_person)+" "+userAddressInfo.getContact());
		 
		 totalall.setText(getActivity().getString(R.string.totalall)+" "+totalSPrice);
		 number.setText(getActivity().getString(R.string.number)+" "+totalIndex);
		 
		 
		 confirm_relativelayout.setVisibility(View.VISIBLE);
		 // Image address is the base URL string resource followed by the relative path in url.
		 imageLoader.displayImage(getActivity().getString(R.string.url)+url,goods_img,options);
		 goods_title.setText(titleCN);
		 price.setText(getActivity().getString(R.string.price)+" "+SPrice);
		 max.setText("x "+totalIndex);
		 
	}
	/**
	 * 注册点击事件
	 */
	@Override
	protected void initEvent() {
		determine.setOnClickListener(this);
		back.setOnClickListener(this);
	}
	/**
	 * 重写onResume，刷新配送费并校验登录状态
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume because UserInfo.psPrice is static and can change while this
		// screen is away.
		psprice_tv.setText(getActivity().getString(R.string.carriage)+UserInfo.psPrice);
		File file = new File(getActivity().getCacheDir()+"/bool.b");
		// Compares the flag cached in bool.b with MainActivity.bool. When they differ the dialog
		// shows; when both are 1 and there is no token it shows too.
		if(MainActivity.bool != Checking.getString(file))
			Checking.showDialog(getActivity());
		else{
			if(Checking.getString(file) == 1){
				if(Checking.getString(file) == MainActivity.bool){
					if(UserInfo.token == null)
						Checking.showDialog(getActivity());
				}
			}
		}
		// fm's back stack and fragmentList must shrink together so the list's last entry stays the
		// visible fragment.
		if (pop_bool) {
			HomePageFrameLayout.fm.popBackStack();
			HomePageFrameLayout.fragmentList.remove(HomePageFrameLayout.fragmentList.size() - 1);
		}
	}
	@Override
	protected void getData() {
	}
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			 HomePageFrameLayout.fm.popBackStack();
			 HomePageFrameLayout.fragmentList.remove(HomePageFrameLayout.fragmentList.size() - 1);
			break;
		case R.id.determine://确定并提交订单
			//网络操作放入线程中
			if(GetApiData.isNetworkConnected(getActivity())){
				showProgerssbar.showDialog();
				new PostOrderThread().start();//发送Post请求异步
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 发送Post异步请求，提交订单
	 */
	class PostOrderThread extends Thread {
		InputStream in;
		public PostOrderThread() {
			// The constructor runs on the clicking thread and empties the shared map, so no values
			// are left over from an earlier submit.
			if (map == null) {
				map = new HashMap<String, String>();
			} else {
				map.clear();
			}
		}
		@Override
		public void run() {
			super.run();
			try {
				map.put("ReId","0");
				map.put("field_2", "0");
				map.put("field_6", totalSPrice+"");//交易价格
				map.put("field_8", "0");
				// One-element array that describes the single product: unit price, quantity, image
				// path, id and name.
				JSONArray arr = new JSONArray();
				JSONObject obj = new JSONObject();
				obj.put("d",SPrice);
				obj.put("m",totalIndex);
				obj.put("p",url);
				obj.put("i",id);
				obj.put("n",titleCN);
				arr.put(obj);
				map.put("field_9",arr.toString());
				map.put("field_10",userAddressInfo.getSid());//地址表sid
				map.put("field_5", UserInfo.sid);//userinfo表sid
				map.put("field_13", storeAllInfo.getSid());//店铺表sid
				map.put("field_14",userAddressInfo.getPsyid());//配送员yid
				
				in = HttpClientUtil.postRequest("/AMAPI/UpdRecharge.aspx", map).getContent();
				if(in == null){
					if(handler != null)
						handler.sendEmptyMessage(991);
				}else{
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(in, "UTF-8");
					
					// Set once a result tag with code 200 has been read; inf tags are only used
					// after that.
					boolean bool = false;
					
					int event = pullParser.getEventType();
					while (event != XmlPullParser.END_DOCUMENT) {
						switch (event) {
						case XmlPullParser.START_TAG:
							if("result".equals(pullParser.getName())){
								// A result tag without a code attribute throws here, and the catch
								// below turns it into 991.
								if(!pullParser.getAttributeValue(null, "code").equals("200")){
									if(handler != null)
										handler.sendEmptyMessage(991);
									return;
								}
								bool = true;
							}
							if("inf".equals(pullParser.getName()) && bool){
								// Stored statically before 800 is sent, so PayActivity can read
								// them.
								PayActivity.orderID = pullParser.getAttributeValue(null, "id");//订单编号
								PayActivity.odid = pullParser.getAttributeValue(null, "odid");
								if(handler != null)
									handler.sendEmptyMessage(800);
							}
							break;
						default:
							break;
						}
						event = pullParser.next();
					}
				}
			} catch (Exception e) {
				System.out.println("提交订单异常。。。");
				if(handler != null)
					handler.sendEmptyMessage(991);
			}
		}
	}
}
