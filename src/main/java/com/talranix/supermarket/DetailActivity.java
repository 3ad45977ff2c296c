/*
 * Shows one product's details and lets the user favourite it, add it to the cart or buy it.
 * setData must run before the view is built, because initView and the click handlers read the
 * goods, store and address objects it stores. onResume starts a worker thread that fetches and
 * parses the product XML into fields and checks the favourites list. Results reach the views only
 * as handler message codes that handlerMessage turns into text, images or toasts. collect_bool and
 * bdsid are shared by getCollect, postCollect and the favourite click, and they carry the
 * favourite state between them.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.CollectStoreInfo;
import com.talranix.entity.GoodsListInfo;
import com.talranix.entity.ParseCollectXML;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs as a fragment inside either the home-page or the collection container, chosen by
 * collectBool. It is its own click listener for the back, favourite, buy and cart controls.
 */
public class DetailActivity extends BaseFragment implements View.OnClickListener{
	
	private ImageView back;
	private ImageView auto_play;
	private ImageView collect;
	private TextView goods_name;
	private TextView surplus;
	private TextView pg_time;
	private TextView cost_price_textview;
	private TextView price;
	private TextView products;
	private TextView is_up;
	private Button buy;
	private Button shopping_cart;
	private TextView psprice_tv;
	private TextView collect_tv;
	
	private GoodsListInfo goodsListInfo;
	private UserAddressInfo userAddressInfo;
	private StoreAllInfo storeAllInfo;
	/**
	 * True when opened from the collection container; it hides the buy and cart buttons and picks
	 * which back stack the back button pops.
	 */
	private boolean collectBool;
	private Dialog dialog;
	private ConfirmActivity1 confirm1;
	private int id;//商品ID
	
	private String bdsid = null;//绑定sid
	private boolean collect_bool;//是否收藏该商品
	
	private String titleCN = "";//商品名称
	private String max = "";//商品剩余数量
	private String Btime = "";//保鲜时间
	private String img = "";//展示图片
	private String the = "";//商品描述
	private double XPrice = 0.0d;//商品原价
	private double SPrice = 0.0d;//商品售价
	
	/**
	 * Only stores references; nothing is fetched here. onResume later uses the goods sid to load
	 * details.
	 */
	public void setData(GoodsListInfo listItem,StoreAllInfo storeInfo,UserAddressInfo addrInfo,boolean isCollection){
		collectBool = isCollection;
		goodsListInfo = listItem;
		storeAllInfo = storeInfo;
		userAddressInfo = addrInfo;
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.detail_activity);
		// The handler is created once and kept, so worker threads started later can still post
		// results to this fragment.
		if(handler==null){
			handler = new Myhandler(this);
		}
		isFrist = true;
	}

	@Override
	protected void initView(View view) {
		back = (ImageView) view.findViewById(R.id.back_imageview);
		psprice_tv = (TextView) view.findViewById(R.id.psprice_tv);
		is_up = (TextView) view.findViewById(R.id.is_up);
		auto_play = (ImageView) view.findViewById(R.id.auto_play);
		goods_name = (TextView) view.findViewById(R.id.goods_name);
		surplus = (TextView) view.findViewById(R.id.surplus);
		pg_time = (TextView) view.findViewById(R.id.pg_time);
		price = (TextView) view.findViewById(R.id.price);
		cost_price_textview = (TextView) view.findViewById(R.id.cost_price_textview);
		products = (TextView) view.findViewById(R.id.products_text);
		buy = (Button) view.findViewById(R.id.buy);
		shopping_cart = (Button) view.findViewById(R.id.shopping_cart);
		collect = (ImageView) view.findViewById(R.id.collect);
		collect_tv = (TextView) view.findViewById(R.id.collect_tv);
		// Opened from favourites, the page only views and toggles the favourite, so both purchase
		// buttons are hidden.
		if(collectBool){
			buy.setVisibility(View.GONE);
			shopping_cart.setVisibility(View.GONE);
		}else{
			buy.setVisibility(View.VISIBLE);
			shopping_cart.setVisibility(View.VISIBLE);
		}
		
		// A status of "0" shows the off-shelf banner; the buy click rejects the same status again.
		if(goodsListInfo.getStatus().equals("0")){//下架
			is_up.setVisibility(View.VISIBLE);
			is_up.setText("此商品已下架");
		}else{
			is_up.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initEvent() {
		back.setOnClickListener(this);
		buy.setOnClickListener(this);
		shopping_cart.setOnClickListener(this);
		collect.setOnClickListener(this);
		collect_tv.setOnClickListener(this);
	}

	@Override
	protected void getData() {
	}

	@Override
	protected void handlerMessage(Message message) {
		// Codes come from the worker threads: 800 after a successful parse, 990 on a parse or IO
		// error, 999 when no stream came back, 803 after a favourite state change, 802/902 for the
		// cart request.
		switch (message.what) {
		case 800://商品详细信息
			// Fields start as empty strings and parseXML only overwrites them with nextText
			// results, so the placeholder covers a null value only.
			if(titleCN!=null){
				goods_name.setText(titleCN);
			}else{
				goods_name.setText(getActivity().getString(R.string.dian));
			}
			if(max!=null){
				surplus.setText(getActivity().getString(R.string.surplus)+max);
			}else{
				surplus.setText(getActivity().getString(R.string.surplus)+getActivity().getString(R.string.dian));
			}
			// XPrice is the crossed-out original price; the strike-through flag is set each time
			// the message arrives.
			cost_price_textview.setText(getActivity().getString(R.string.price)+String.valueOf(XPrice));
			cost_price_textview.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			price.setText(getActivity().getString(R.string.price)+String.valueOf(SPrice));
			if(Btime!=null){
				pg_time.setText(getActivity().getString(R.string.pg_time)+Btime);
			}else{
				pg_time.setText(getActivity().getString(R.string.pg_time)+getActivity().getString(R.string.dian));
			}
			if(the!=null){
				products.setText(the);
			}else{
				products.setText(getActivity().getString(R.string.dian));
			}
			// img holds a path relative to the base URL string resource.
			imageLoader.displayImage(getActivity().getString(R.string.url) + img,auto_play,options);//设置商品展示图片
			break;
		case 901:
			Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 902:
			Toast.makeText(getActivity(), "加入购物车失败", Toast.LENGTH_SHORT).show();
			break;
		// Paints the icon and label from collect_bool at the moment the message is handled,
		// whether the toggle added or removed the favourite.
		case 803:
			if(collect_bool){
				collect_tv.setTextColor(0xFFFF6600);//橘黄色
				collect.setImageResource(R.drawable.collect_true);
			}else{
				collect_tv.setTextColor(0xFF595959);//灰色
				collect.setImageResource(R.drawable.collect_false);
			}
			break;
		case 802:
			Toast.makeText(getActivity(), "成功加入购物车", Toast.LENGTH_SHORT).show();
			break;

		case 990:// 解析异常
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 999:// 请求超时
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		//更新配送费
		psprice_tv.setText(getActivity().getString(R.string.carriage)+UserInfo.psPrice);
		// The cached value in this file is compared with MainActivity.bool. A mismatch shows the
		// Checking dialog. Details load only when both equal 1 and a token exists.
		File bfile = new File(getActivity().getCacheDir() + "/bool.b");
		// 判断传进来的boolean值是否和缓存中boolean值一致
		if (MainActivity.bool != Checking.getString(bfile)) {
			Checking.showDialog(getActivity());
		} else if (Checking.getString(bfile) == 1
				&& Checking.getString(bfile) == MainActivity.bool) {
			if (UserInfo.token == null) {
				Checking.showDialog(getActivity());
			} else {
				// Both network calls block, so they run off the main thread; getGoodsData reports
				// its own result, and 803 is sent here only when the goods are already favourited.
				new Thread() {
					public void run() {
						//从服务器拉数据
						getGoodsData(goodsListInfo.getSid());
						//判断当前商品是否被收藏
						boolean isCollection =  getCollect(UserInfo.sid,goodsListInfo.getSid());
						if(isCollection){
							if(handler!=null){
								handler.sendEmptyMessage(803);
							}
						}
					}
				}.start();
			}
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Resetting max to empty makes the buy click report missing details until a later parse
		// fills it again.
		titleCN = "";//商品名称
		max = "";//商品剩余数量
		XPrice = 0.0d;//商品原价
		SPrice = 0.0d;//商品售价
		Btime = "";//保鲜时间
		img = "";//展示图片
		the = "";//商品描述
	}
	
	
 
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			
			// Each container keeps a fragment list alongside its back stack, so the pop and the
			// removal of the last entry must happen together.
			if(collectBool){
				CollectionFrameLayout.fm.popBackStack();
				CollectionFrameLayout.fragmentList.remove(CollectionFrameLayout.fragmentList.size()-1);
			}else{
				HomePageFrameLayout.fm.popBackStack();
				HomePageFrameLayout.fragmentList.remove(HomePageFrameLayout.fragmentList.size()-1);
			}
			
			break;
		case R.id.collect:
		case R.id.collect_tv:
			if (GetApiData.isNetworkConnected(getActivity())) {
				// bdsid stays null until getCollect or postCollect sets it. A favourites list
				// without these goods sets it to the text "null", which passes this check.
				if (bdsid != null) {// 绑定id不为空，可以发送相对应信息
					// postCollect blocks on the network and updates collect_bool and bdsid itself.
					// The thread only decides whether to repaint through 803.
					new Thread() {
						public void run() {
							
							// The action follows the state last known here: favourited goods send
							// "delt" with the stored bdsid, others send "adit".
							if (collect_bool) {// 已收藏，发送删除命令
								boolean postSuccess = postCollect(UserInfo.sid,
										goodsListInfo.getSid(), "delt");
								if(postSuccess){
									if(handler!=null){
										handler.sendEmptyMessage(803);
									}
								}
							} else { // 未收藏，发送收藏命令
								boolean postSuccess = postCollect(UserInfo.sid,
										goodsListInfo.getSid(), "adit");
								if(postSuccess){
									if(handler!=null){
										handler.sendEmptyMessage(803);
									}
								}
							}
						}
					}.start();
				} else {
					Toast.makeText(getActivity(), "拉取绑定信息失败，请重新进入该页面获取", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.buy:
			if (GetApiData.isNetworkConnected(getActivity())) {// 有网络
				// The store open check comes first, then the off-shelf status, then stock. The
				// dialog opens only when all three pass.
				if(storeAllInfo.getBstatus().equals("0")){//店铺没营业
					Toast.makeText(getActivity(), "抱歉，店铺还未营业，您不可购买", Toast.LENGTH_SHORT).show();
				}else{//店铺营业
					if(goodsListInfo.getStatus().equals("0")){//此商品已下架
						Toast.makeText(getActivity(), "抱歉，此商品已下架", Toast.LENGTH_SHORT).show();
					}else{
						// max holds the parsed stock; it stays empty until the details have loaded.
						if(max.length()==0){
							Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
						}else if(Integer.parseInt(max)<=0){//此商品已卖完
							Toast.makeText(getActivity(), "抱歉，此商品已卖完", Toast.LENGTH_SHORT).show();
						}else{
							showDialog();
						}
					}
				}
			} else {
				Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.shopping_cart:
			if (GetApiData.isNetworkConnected(getActivity())) {// 有网络
				// Reuses the titleCN loaded by parseXML. Before the details arrive it is still an
				// empty string, and field_2 is always "1".
				Map<String, String> map = new HashMap<String, String>();
				map.put("cmd", "adit");
				map.put("rid", "0");
				map.put("field_1", titleCN);
				map.put("field_2", "1");
				map.put("field_3", goodsListInfo.getSid());
				map.put("field_5", UserInfo.sid + "");
				map.put("field_6", storeAllInfo.getSid() + "");
				map.put("field_7",
						userAddressInfo.getArea());
				// Runs the POST on its own thread; AddShoppingThread reports 802 or 902 back
				// through the handler.
				new AddShoppingThread(map).start();
			} else {
				Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		}
		
	}
    
	/********************
	 * 拉取并解析商品详情
	 ******************/
    private void getGoodsData(String uid){
    	//从服务器拉取数据
    	InputStream ins = GetApiData.getData("/AMAPI/SimplePlanCmd.aspx?cmd=GPdtInf&data="+uid);
    	// A null stream is reported as a timeout (999). Otherwise the parse fills the fields
    	// before 800 tells the handler to display them.
    	if(ins==null){
    		if(handler!=null){
    			handler.sendEmptyMessage(999);
    		}
    	}else{
    		try {
    			// The stream is closed only after a successful parse; either exception type is
    			// reported as 990.
    			parseXML(ins);
    			ins.close();
				if(handler!=null){
					handler.sendEmptyMessage(800);
				}
			} catch (XmlPullParserException e1) {
				if(handler!=null){
					handler.sendEmptyMessage(990);
				}
				System.out.println("解析XML数据异常。。。");
			} catch (IOException e1) {
				if(handler!=null){
					handler.sendEmptyMessage(990);
				}
				System.out.println("解析XML数据异常。。。");
			}
    	}
    	
	}
	
    
    //解析XML
  	private void parseXML(InputStream ins) throws XmlPullParserException, IOException{
  		// Walks the pull events once and reacts only to start tags. Each known tag name writes one
  		// field, and a later tag with the same name overwrites the earlier value.
  		XmlPullParser xmlPullParser = Xml.newPullParser();
  		// 初始化xmlpullparser(pull解析器)，并指定流文档编码格式
  		xmlPullParser.setInput(ins, "UTF-8");
  		// 得到当前的事件类型
  		int eventType = xmlPullParser.getEventType();
  		while (eventType != XmlPullParser.END_DOCUMENT) {
  			switch (eventType) {
  			case XmlPullParser.START_DOCUMENT:// 文档的开始,可以进行初始化操作,在此不进行操作

  				break;
  			case XmlPullParser.START_TAG:// 读取的标签是<xxx>或者<xxx/>
  				String tagName = xmlPullParser.getName();// 获取的标签名（元素名）
  				// The id attribute of result becomes the goods id passed to the confirm page; a
  				// missing or non-numeric value throws NumberFormatException, which getGoodsData
  				// does not catch.
  				if ("result".equals(tagName)) {
  					id = Integer.parseInt(xmlPullParser
  							.getAttributeValue(null, "id"));
  				}
  				if ("titleCN".equals(tagName)) {
  					titleCN = xmlPullParser.nextText();
  				}
  				if ("max".equals(tagName)) {
  					max = xmlPullParser.nextText();
  				}
  				if ("XPrice".equals(tagName)) {
  					XPrice = Double.parseDouble(xmlPullParser.nextText());
  					// Formatting with US symbols keeps a dot as the decimal separator, so
  					// parseDouble can read it back. "#.##" rounds half-even, so 2.678 becomes 2.68
  					// and 5.0 becomes "5".
  					DecimalFormat form = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
  					XPrice = Double.parseDouble(form.format(XPrice));//截取两位小数
  				}
  				if ("SPrice".equals(tagName)) {
  					SPrice = Double.parseDouble(xmlPullParser.nextText());
  					DecimalFormat form = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
  					SPrice = Double.parseDouble(form.format(SPrice));//截取两位小数
  				}
  				if ("Btime".equals(tagName)) {
  					Btime = xmlPullParser.nextText();
  				}
  				if ("img".equals(tagName)) {
  					img = xmlPullParser.nextText();
  				}
  				if ("the".equals(tagName)) {
  					the = xmlPullParser.nextText();
  				}
  				break;
  			case XmlPullParser.END_TAG:// 元素结束是</xxx>
  				break;
  			default:
  				break;
  			}
  			// 命令解析器继续接着往下走
  			eventType = xmlPullParser.next();
  		}
  	}
  	
    
   /********************
    * 验证是否收藏
    *******************/
    private boolean getCollect(final String userSid,
			final String spSid) {
		// Returns true only when the fetched favourites list holds an entry whose id matches this
		// goods id. In that case bdsid takes that entry's binding sid.
		try {
			collect_bool = false;// 默认为未收藏状态
			// The query is built from the global user sid and the goods sid; the userSid and spSid
			// parameters are not used in it.
			InputStream ins = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=bdlb_byUseType" + UserInfo.sid + "_byAppType"+ goodsListInfo.getSid());

			if (ins == null) {
				collect_bool = false;
				return false;
			} else {
				ArrayList<CollectStoreInfo> collData = new ArrayList<CollectStoreInfo>();
				collData = ParseCollectXML.parseStoreXML(ins);

				if (collData.size() == 0) {
					// The text "null", not a null reference, marks a fetched list without these
					// goods, so adding a favourite is allowed.
					bdsid = "null";
					collect_bool = false;
					return false;
				} else {
					// Ids are compared as strings, so the numeric goods id is turned into text
					// before equals.
					for (int i = 0; i < collData.size(); i++) {
						if (collData.get(i).getId().equals(goodsListInfo.getId()+"")) {//当前商品已收藏
							bdsid = collData.get(i).getBdsid();
							collect_bool = true;//服务器中该商品已收藏
							return true;
						}
					}
					// 已拉取到收藏列表但其中没有本商品
					bdsid = "null";
				}
				ins.close();
			}
		} catch (XmlPullParserException e) {
			collect_bool = false;
		} catch (IOException e) {
			collect_bool = false;
		}
		// Reached after a parse or IO error, or after a full list without a match. Every path that
		// reaches here reports the goods as not favourited.
		collect_bool = false;
		return false;
	}

   /********************
    * 发送收藏或者删除命令
    *******************/
   private boolean postCollect(final String userSid, final String spSid,
			String option) {
		// Builds the form for "adit" (add) or for any other option, which sends only the command
		// and the stored bdsid. The response is then parsed for a result code.
		Map<String, String> map = new HashMap<String, String>();
		String code = null;
		try {
			if (option.equals("adit")) {// 发送收藏命令
				map.put("cmd", option);
				map.put("rid", "0");
				map.put("field_5", userSid);
				map.put("field_3", "500");
				map.put("field_6", spSid);
			} else {// 发送取消收藏命令
				map.put("cmd", option);
				map.put("sid", bdsid);
			}

			// getContent is called directly on the returned entity, so a null entity throws here
			// and lands in the catch that sends 997.
			InputStream ins = HttpClientUtil.postRequest(
					"/CAPool/UpdUABinder.aspx", map).getContent();
			if (ins != null) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				// 初始化xmlpullparser(pull解析器)，并指定流文档编码格式
				xmlPullParser.setInput(ins, "UTF-8");
				// 得到当前的事件类型
				int eventType = xmlPullParser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:// 文档的开始,可以进行初始化操作,在此不进行操作
						break;
					case XmlPullParser.START_TAG:// 读取的标签是<xxx>或者<xxx/>
						String tagName = xmlPullParser.getName();// 获取的标签名（元素名）
						// A code other than "200" puts collect_bool back to its state before the
						// request and returns false. A "200" code flips it to match the command.
						if ("result".equals(tagName)) {
							code = xmlPullParser.getAttributeValue(null, "code");
							if (!code.equals("200")) {// 操作不成功
								if (option.equals("adit")) {// 未进行收藏
									collect_bool = false;
								} else {// 已经收藏
									collect_bool = true;
								}
								return false;
							}else{//操作成功
								if(option.equals("adit")){//收藏商品
									collect_bool = true;
								}else{//取消收藏
									collect_bool = false;
								}
							}
						}
						// After a successful add, an inf tag carries the new binding sid. Storing
						// it lets the next toggle send "delt" for this binding.
						if (code != null && code.equals("200")) {// 操作成功
							if (collect_bool) {//已收藏
								if ("inf".equals(tagName)) {// 收藏
									bdsid = xmlPullParser
											.getAttributeValue(null, "sid");
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:// 元素结束是</xxx>
						break;
					default:
						break;
					}
					// 命令解析器继续接着往下走
					eventType = xmlPullParser.next();
				}
				// Reaching the end of the document returns true once no failing code has returned
				// early, including when no result tag appeared.
				ins.close();
				//代表添加或者删除成功
				return true;
			} else {
				if(handler!=null){
					handler.sendEmptyMessage(999);
				}
			}
		} catch (IllegalStateException e) {
			System.out.println("请求异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(997);
			}
		} catch (Exception e) {
			System.out.println("请求异常。。。");
			if (handler != null) {
				handler.sendEmptyMessage(997);
			}
		}
		return false;
	}
  	
   /**
    * Posts the prepared cart form once. Success is judged by "200" appearing anywhere in the
    * response text; a null entity or any exception counts as failure (902).
    */
   class AddShoppingThread extends Thread {
		Map<String, String> map;

		AddShoppingThread(Map<String, String> map) {
			this.map = map;
		}

		public void run() {
			super.run();
			try {
				HttpEntity entity = HttpClientUtil.postRequest(
						"/CAPool/UpdSPCart.aspx", map);
				if (entity != null) {
					String result = EntityUtils.toString(entity, "utf-8");

					if (handler != null) {
						if (result.contains("200")) {
							handler.sendEmptyMessage(802);
						} else {
							handler.sendEmptyMessage(902);
						}
					}
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(902);
					}
				}

			} catch (Exception e) {
				System.out.println("加入购物车异常。。。");
				if (handler != null) {
					handler.sendEmptyMessage(902);
				}
			}
		}
	}


	/**
	 * 购买数量操作框
	 *******/

	public void showDialog() {
		// The Dialog object is created once and reused. A fresh layout and fresh listeners are
		// inflated on every call, and both close the same dialog instance.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.update_nm, null);
		Button deter = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		final EditText nm_et = (EditText) view.findViewById(R.id.nm_et);

		deter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double SendMoney = 0.0d;
				
				
				// The quantity must be 1 to 99 and no more than the parsed stock; with max "5",
				// entering 7 is refused.
				if(nm_et.getText()!=null&&nm_et.getText().toString().length()!=0){
					if(Integer.parseInt(nm_et.getText().toString())<=0){
						Toast.makeText(getActivity(), "购买数量不可小于 1", Toast.LENGTH_SHORT).show();
					}else if(Integer.parseInt(nm_et.getText().toString())>99){
						Toast.makeText(getActivity(), "购买数量不可大于 99", Toast.LENGTH_SHORT).show();
					}else{
						int num = Integer.parseInt(nm_et.getText().toString());
						
						if(num>Integer.parseInt(max)){
							Toast.makeText(getActivity(), "购买当前数量已经大于剩余数量，请重新填写购买数量", Toast.LENGTH_SHORT).show();
						}else{
							
							SendMoney = Double.parseDouble(storeAllInfo.getSendMoney());//起送金额
							
							// The minimum order compares the goods total without the delivery fee.
							// With SPrice 12.5 and num 3, totalSPrice is 37.5, which passes a SendMoney
							// of 30. The total passed on is 37.5 + psPrice; with psPrice 5 that is
							// 42.5.
							double totalSPrice = SPrice*num;
							double totalXPrice = XPrice*num;
							// Only meeting the store's minimum moves to the confirm page. Smaller
							// orders are sent toward the cart with a toast.
							if( SendMoney<= totalSPrice){
								if(confirm1==null){
									confirm1 = new ConfirmActivity1();
								}
								
								// Passes the unit and total prices, the goods id from the result
								// tag, the image path and the title. The confirm fragment is
								// created once and refilled on each purchase.
								confirm1.setTotal(storeAllInfo, num, SPrice, totalSPrice+Double.parseDouble(UserInfo.psPrice), XPrice, totalXPrice, userAddressInfo, id, img, titleCN);
								
								// The confirm page always opens in the home-page container, even
								// when this page was opened from favourites.
								HomePageFrameLayout.changeFragment(confirm1);
								
								dialog.cancel();
							}else{
								Toast.makeText(getActivity(), "购买当前数量无法达到起送金额，如需购买，请放入购物车，再另行选择其他商品！", Toast.LENGTH_SHORT).show();
							}
							
						}
					}
				}else{
					Toast.makeText(getActivity(), "亲！您还没有输入购买数量哟！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();

			}
		});

		dialog.setContentView(view);
		// Not cancelable, so only the determine or cancel buttons close the dialog.
		dialog.setCancelable(false);
		Window justwindow = dialog.getWindow();
		justwindow.getAttributes();
		justwindow.setGravity(Gravity.CENTER);
		dialog.show();
	}

}
