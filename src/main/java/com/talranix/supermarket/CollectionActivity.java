/*
 * Shows the user's saved goods or saved stores in a paged pull-to-refresh list, with a panel above
 * it for picking the default delivery address. onResume checks the login flag, then StartThread
 * loads the addresses on a worker thread, finds the current default and fetches the first page of
 * the active tab. Worker threads send numeric codes to the handler, and handlerMessage updates the
 * views from them. Each fetched page lands in collectGoodsData or collectStoreData and is appended
 * to the matching "All" list that CollectAdapter shows. collectBool picks the tab and index is the
 * page number; both are shared by the click, refresh and load-more paths.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.CollectGoodsInfo;
import com.talranix.entity.CollectStoreInfo;
import com.talranix.entity.GetAddress;
import com.talranix.entity.GoodsListInfo;
import com.talranix.entity.ParseCollectXML;
import com.talranix.entity.StoreAllInfo;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.mylistview.XListView;
import com.talranix.utils.Checking;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 功能说明：我的收藏页面
 * 
 * */
public class CollectionActivity extends BaseFragment implements View.OnClickListener,XListView.IXListViewListener{

	private ImageView pull_down;
	private TextView address_textview,textView4;
	private UserAddressInfo userAddressInfo=new UserAddressInfo();
	private RelativeLayout address_relativeLayout;
	private ListView address_listview;
	/**
	 * True while the address panel is hidden; each tap on the address text or the pull_down arrow
	 * flips it along with the panel's visibility.
	 */
	private boolean address_bool=true;
	private AddressAdapter addressAdapter;
	private Button goods,store,determine,cancel;
	private XListView collect_listView;
	private boolean collectBool;//true收藏的商品列表---false收藏的商家列表
	/**
	 * Holds only the latest parsed page; handlerMessage appends it to collectGoodsDataAll, which
	 * is the list CollectAdapter actually shows.
	 */
	private ArrayList<CollectGoodsInfo> collectGoodsData=new ArrayList<CollectGoodsInfo>();//收藏商品数据集合
	private ArrayList<CollectGoodsInfo> collectGoodsDataAll=new ArrayList<CollectGoodsInfo>();//收藏列表的商品数据集合
	private ArrayList<CollectStoreInfo> collectStoreData=new ArrayList<CollectStoreInfo>();//收藏商家数据集合
	private ArrayList<CollectStoreInfo> collectStoreDataAll=new ArrayList<CollectStoreInfo>();//收藏列表的商家数据集合
	/**
	 * Page number sent as pos in collection requests. Tab switches, onRefresh and a found default
	 * address reset it to 1, onLoadMore adds one, and a fetch that gets no stream takes one back
	 * off.
	 */
	private int index;
	private CollectAdapter collectAdapter=new CollectAdapter();
	/**
	 * getAddress sets it and StartThread reads it: 803 means the default address was found, 903 an
	 * address parse error, 998 no address list, and 0 no matching default.
	 */
	private int err;//用于判断错误退出的状态
	/**
	 * Set by parseAddressXML from the response's result code and read by UpdateDefault right after
	 * parsing.
	 */
	private boolean updateSucceeded;
	private DetailActivity detailActivity;//商品详情
	private StoreActivity storeActivity;//商家详情
	private ShowProgerssbar showProgerssbar;//转圈圈
	private ArrayList<UserAddressInfo> addressList;//用户已有地址数据集合
	private Dialog dialog;//登录超时出现的提示框
	private String timeData;
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 800://加载更多--商品
			// A non-empty page is appended to what is already shown. For example, a first page of
			// 16 goods grows collectGoodsDataAll from 0 to 16; if the next load-more returns 0
			// items, the list stays at 16 and the "no more data" toast appears.
			if (collectGoodsData.size() != 0) {
				collectGoodsDataAll.addAll(collectGoodsData);
				// The adapter is attached only if the list has none yet; otherwise notifying it is
				// enough to redraw the new rows.
				if (collect_listView.getAdapter()==null) {
					if (collectAdapter==null) {
						collectAdapter=new CollectAdapter();
					}
					collect_listView.setAdapter(collectAdapter);
				}else{
					collectAdapter.notifyDataSetChanged();
				}
			}else{
				if (collectAdapter!=null) {
					collectAdapter.notifyDataSetChanged();
				}
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			}
			// The same message ends either a pull-to-refresh or a load-more, so both indicators
			// are stopped and the header time is updated.
			collect_listView.stopRefresh();
			collect_listView.stopLoadMore();
			timeData=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
			collect_listView.setRefreshTime(timeData);
			break;
		case 801://加载更多--商家
			// Same as 800, but here the adapter is only attached when collectAdapter is null;
			// otherwise it is just notified.
			if (collectStoreData.size()!=0) {
				collectStoreDataAll.addAll(collectStoreData);
				if (collectAdapter==null) {
					collectAdapter=new CollectAdapter();
					collect_listView.setAdapter(collectAdapter);
				}else{
					collectAdapter.notifyDataSetChanged();
				}
			}else{
				if (collectAdapter!=null) {
					collectAdapter.notifyDataSetChanged();
				}
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			}
			collect_listView.stopRefresh();
			collect_listView.stopLoadMore();
			timeData=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date());
			collect_listView.setRefreshTime(timeData);
			break;
		// Empties only the list of the tab selected by collectBool, so the page loaded next starts
		// on an empty list instead of being added after old rows.
		case 802:
			if (collectBool) {
				collectGoodsDataAll.clear();
			}else{
				collectStoreDataAll.clear();
			}
			collectAdapter.notifyDataSetChanged();
			break;
		case 803:
			// userAddressInfo is the default found by getAddress, or the earlier value when no
			// default matched.
			address_textview.setText(userAddressInfo.getAddress());
			//地址对话框
			if (addressAdapter==null) {
				// A new adapter reads addressList directly, so the freshly downloaded list shows
				// up either way; the item listener is rebuilt on each 803.
				addressAdapter=new AddressAdapter();
			}else{
				addressAdapter.notifyDataSetChanged();
			}
			address_listview.setAdapter(addressAdapter);
			address_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// The ifvalid codes decide the outcome: unconfirmed (0) and invalid (1)
					// addresses only show a toast.
					if (GetApiData.isNetworkConnected(getActivity())) {
						//ifvalid  1-无效  2-默认  0-未确认
						if (addressList.get(position).getIfvalid().equals("0")) {
							Toast.makeText(getActivity(), "您的地址未确认，请等待确认后再选择", Toast.LENGTH_SHORT).show();
						}else if(addressList.get(position).getIfvalid().equals("1")){
							Toast.makeText(getActivity(), "对不起！您选择的地址无效", Toast.LENGTH_SHORT).show();
						}else if(addressList.get(position).getSid().equals(UserInfo.addrsid) && addressList.get(position).getIfvalid().equals("2")){
							address_relativeLayout.setVisibility(View.GONE);
							address_bool=true;
						}else if(addressList.get(position).getIfvalid().equals("2")){
							// Any other valid address is posted as the new default; on success
							// UpdateDefault reruns StartThread, which reloads the addresses and
							// the list.
							new UpdateDefault(addressList.get(position)).start();
							address_relativeLayout.setVisibility(View.GONE);
							address_bool=true;
						}
					}else{
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		case 901://收藏列表解析异常
			Toast.makeText(getActivity(), "获取收藏信息失败，请重试", Toast.LENGTH_SHORT).show();
			collect_listView.stopLoadMore();
			collect_listView.stopRefresh();
			break;
		case 903://地址解析异常
			Toast.makeText(getActivity(), "获取地址信息失败，或者没有地址信息", Toast.LENGTH_SHORT).show();
			break;
		case 904://更改默认地址异常
			Toast.makeText(getActivity(), "更改默认地址失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		// Sent when the default-address update has no network.
		case 997:
			Toast.makeText(getActivity(), getActivity().getString(R.string.network_error)+"，更换默认地址失败", Toast.LENGTH_SHORT).show();
			break;
		case 998:
			// Opens the dialog whose confirm button reruns StartThread for a full reload.
			showDialog();
			break;
		case 999:
			// Sent when a refresh, load-more or tab switch gets no response; the first load after
			// an address check sends 998 instead.
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			collect_listView.stopRefresh();
			collect_listView.stopLoadMore();
			break;
		default:
			break;
		}
		// Closed after every message, so any path that calls showDialog must end by sending some
		// code.
		if (showProgerssbar!=null) {
			showProgerssbar.cancel();
		}
	}
	
	/**
	 * 初始化
	 * */
	protected void init(){
		// Runs before the view exists. It starts on the goods tab with the address panel hidden,
		// and creates the handler and progress bar only once so later calls reuse them.
		setLayoutRes(R.layout.collection_activity);
		address_bool=true;
		collectBool=true;
		if (handler==null) {
			handler=new Myhandler(this);
		}
		if (showProgerssbar==null) {
			showProgerssbar=new ShowProgerssbar(getActivity());
		}
	}
	
	/**
	 * 初始化view
	 * */
	protected void initView(View rootview){
		pull_down=(ImageView)rootview.findViewById(R.id.pull_down);
		address_textview=(TextView)rootview.findViewById(R.id.address_textview);
		address_relativeLayout=(RelativeLayout)rootview.findViewById(R.id.address_relativeLayout);
		address_listview=(ListView)rootview.findViewById(R.id.address_listview);
		textView4=(TextView)rootview.findViewById(R.id.textView4);
		goods=(Button)rootview.findViewById(R.id.goods);
		store=(Button)rootview.findViewById(R.id.store);
		collect_listView=(XListView)rootview.findViewById(R.id.collect_listView);
		// Turns on the pull-up loading that calls onLoadMore; this fragment also receives
		// onRefresh through setXListViewListener.
		collect_listView.setPullLoadEnable(true);
		collect_listView.setXListViewListener(this);
		//初始化颜色
		if (collectBool) {
			goods.setTextColor(0xFFFF6600);
			store.setTextColor(0xFF585755);
		}else{
			store.setTextColor(0xFFFF6600);
			goods.setTextColor(0xFF585755);
		}
	}
	
	/**
	 * 初始化事件
	 * */
	protected void initEvent(){
		pull_down.setOnClickListener(this);
		address_textview.setOnClickListener(this);
		textView4.setOnClickListener(this);
		// One adapter serves both tabs, because getCount and getView check collectBool on every
		// call.
		collect_listView.setAdapter(collectAdapter);
		goods.setOnClickListener(this);
		store.setOnClickListener(this);
		collect_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Rows are read at position-1, so a list position is one more than the index in
				// the accumulated lists. For example, tapping position 1 opens element 0.
				if (GetApiData.isNetworkConnected(getActivity())) {
					if (collectBool) {//商品
						// The saved goods' fields are copied into a GoodsListInfo for the detail
						// fragment, which is created once and reused with new data each time.
						GoodsListInfo goodsData=new GoodsListInfo();
						goodsData.setId(collectGoodsDataAll.get(position-1).getId());
						goodsData.setSid(collectGoodsDataAll.get(position-1).getSid());
						goodsData.setXml(collectGoodsDataAll.get(position-1).getXml());
						goodsData.setUrl(collectGoodsDataAll.get(position-1).getUrl());
						goodsData.setTitle(collectGoodsDataAll.get(position-1).getTitle());
						goodsData.setImg(collectGoodsDataAll.get(position-1).getImg());
						goodsData.setSPrice(collectGoodsDataAll.get(position-1).getSPrice());
						goodsData.setXPrice(collectGoodsDataAll.get(position-1).getXPrice());
						goodsData.setStatus(collectGoodsDataAll.get(position-1).getStatus());
						goodsData.setMertid(collectGoodsDataAll.get(position-1).getMertid());
						if (detailActivity==null) {
							detailActivity=new DetailActivity();
						}
						detailActivity.setData(goodsData, null,userAddressInfo,true);
						CollectionFrameLayout.changeFragment(detailActivity);
					}else{//店铺
						StoreAllInfo data=new StoreAllInfo();
						// The store id is parsed from a string to an int, so a non-numeric id
						// throws NumberFormatException here.
						data.setId(Integer.parseInt(collectStoreDataAll.get(position-1).getId()));
						data.setSid(collectStoreDataAll.get(position-1).getSid());
						data.setXml(collectStoreDataAll.get(position-1).getXml());
						data.setUrl(collectStoreDataAll.get(position-1).getUrl());
						data.setTitle(collectStoreDataAll.get(position-1).getTitle());
						data.setSendMoney(collectStoreDataAll.get(position-1).getSendMoney());
						data.setStatuDate(collectStoreDataAll.get(position-1).getStatuDate());
						data.setImg(collectStoreDataAll.get(position-1).getImg());
						data.setBstatus(collectStoreDataAll.get(position-1).getBstatus());
						data.setAddress(collectStoreDataAll.get(position-1).getAddress());
						data.setText(collectStoreDataAll.get(position-1).getText());
						if (storeActivity==null) {
							storeActivity=new StoreActivity();
						}
						storeActivity.setData(data,userAddressInfo,true);
						CollectionFrameLayout.changeFragment(storeActivity);
					}
				}else{
					Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 初始化数据
	 * */
	protected void getData(){
		
	}
	
	public void onResume() {
		super.onResume();
		// Compares the login flag kept in the cache file bool.b with MainActivity.bool. A mismatch
		// shows the Checking dialog. When both are 1, the page loads if a token exists and shows
		// the dialog if not. When they are equal but not 1, nothing happens.
		File file=new File(getActivity().getCacheDir()+"/bool.b");
		if (MainActivity.bool!=Checking.getString(file)) {
			Checking.showDialog(getActivity());
		}else if (Checking.getString(file)==1 && Checking.getString(file)==MainActivity.bool) {
			if (UserInfo.token==null) {
				Checking.showDialog(getActivity());
			}else{
				showProgerssbar.showDialog();
				new StartThread().start();
			}
		}
	};
	
	
	public void onPause() {
		super.onPause();
		// Leaving the page closes the address panel so it starts hidden on return.
		address_relativeLayout.setVisibility(View.GONE);
		address_bool=true;
	};
	
	/**
	 * 获取地址信息
	 * 判断下载的地址信息有效
	 * ifvalid-是否有效-- 1-无效 2-默认 0-未确认
	 * */
	private void getAddress(){
		try {
			addressList=GetAddress.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"+UserInfo.rid);
			if (addressList!=null) {//判断是否有未被删除的地址
				for (int i = 0; i < addressList.size(); i++) {
					//addrsid为用户默认的地址Id
					//判断新传过来的地址集合中是否存在和本机缓存的一样为默认地址
					if (addressList.get(i).getIfvalid().equals("2") && addressList.get(i).getSid().equals(UserInfo.addrsid)) {
						userAddressInfo=addressList.get(i);
						// 802 empties the current tab's list on the UI thread
						if (handler!=null) {
							handler.sendEmptyMessage(802);
						}
						if (handler!=null) {
							handler.sendEmptyMessage(802);
						}
						index=1;
						err=803;
						return;
					}
				}
			}else{
				err=998;
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析地址信息异常。。。");
			err=903;
		}
	}
	
	
	/**
	 * 获取用户收藏的商品
	 * */
	private void getCollectGoods(boolean isFirst){
		try {
			// Asks for page index with 16 rows per page; the 500 suffix selects goods, and
			// getCollectStore uses 400 for stores.
			InputStream inputStream=GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="+index+"&psize=16&AppType=bdlb_byUseType"+UserInfo.sid+"_byUseKind500");
			
			if (inputStream==null) {//查询无数据--无网络
				// The first load after an address check sends 998 to offer a retry dialog; later
				// loads send 999 and only show a timeout toast.
				if (isFirst) {
					if (handler!=null) {
						handler.sendEmptyMessage(998);
					}
				}else{
					if (handler!=null) {
						handler.sendEmptyMessage(999);
					}
				}
				// Undoes onLoadMore's increment, so the next pull asks for the same page again.
				// For example, index 3 that gets no stream goes back to 2, and the next load-more
				// asks for 3 again.
				index--;
			}else{
				// Replaces the page holder rather than adding to it; handlerMessage does the
				// appending when it receives 800.
				collectGoodsData=ParseCollectXML.parseGoodsXML(inputStream);
				inputStream.close();
				if (handler!=null) {
					handler.sendEmptyMessage(800);
				}
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析异常。。。");
			if (handler!=null) {
				handler.sendEmptyMessage(901);
			}
		} catch (IOException e) {
			System.out.println("IO流处理异常。。。");
			if (handler!=null) {
				handler.sendEmptyMessage(901);
			}
		}
	}
	
	
	/**
	 * 获取用户收藏的商家
	 * */
	private void getCollectStore(boolean isFirst){
		try {
			// Same paging scheme as getCollectGoods, using the store kind and answering with 801.
			InputStream inputStream=GetApiData.getData("/AMAPI/DataListCenter.aspx?pos="+index+"&psize=16&AppType=bdlb_byUseType"+UserInfo.sid+"_byUseKind400");
			if (inputStream==null) {//查询无数据--无网络
				if(isFirst){
					if (handler!=null) {
						handler.sendEmptyMessage(998);
					}
				}else{
					if (handler!=null) {
						handler.sendEmptyMessage(999);
					}
				}
				index--;
			}else{
				collectStoreData=ParseCollectXML.parseStoreXML(inputStream);
				inputStream.close();
				if (handler!=null) {
					handler.sendEmptyMessage(801);
				}
			}
		} catch (XmlPullParserException e) {
			System.out.println("解析异常。。。");
			if (handler!=null) {
				handler.sendEmptyMessage(901);
			}
		} catch (IOException e) {
			System.out.println("IO流处理异常。。。");
			if (handler!=null) {
				handler.sendEmptyMessage(901);
			}
		}
	}
	
	/**
	 * 描述：更改默认地址的解析方法
	 * */
	private void parseAddressXML(InputStream inputStream) throws XmlPullParserException,IOException{
		// Reads the default-address update response. A result code of "200" marks success. The
		// userinf element then overwrites the static UserInfo fields, including token and addrsid,
		// so the StartThread that follows matches the newly chosen default.
		XmlPullParser pullParser=Xml.newPullParser();//初始化pull解析器
		pullParser.setInput(inputStream, "UTF-8");//初始化解析器
		int eventType=pullParser.getEventType();//开始解析xml
		while(eventType!=XmlPullParser.END_DOCUMENT){
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				// Any result code other than "200" stops parsing at once with updateSucceeded false, so
				// the userinf element is never read.
				if ("result".equals(pullParser.getName())) {
					if (pullParser.getAttributeValue(null, "code").equals(("200"))) {
						updateSucceeded=true;
					}else{
						updateSucceeded=false;
						return;
					}
				}
				if ("userinf".equals(pullParser.getName())) {
					UserInfo.rid=Integer.parseInt(pullParser.getAttributeValue(null, "rid"));//用户客户号
					UserInfo.userid=pullParser.getAttributeValue(null, "userid");//用户号
					UserInfo.headimg=pullParser.getAttributeValue(null, "headimg");//用户头像
					UserInfo.sexid=Integer.parseInt(pullParser.getAttributeValue(null, "sexid"));
					UserInfo.integral=Integer.parseInt(pullParser.getAttributeValue(null, "integral"));//用户积分
					UserInfo.birthday=pullParser.getAttributeValue(null, "birthday");//用户出生日期
					UserInfo.nickname=pullParser.getAttributeValue(null, "nickname");//用户昵称
					UserInfo.mobile=pullParser.getAttributeValue(null, "mobile");//登录用户手机号
					UserInfo.email=pullParser.getAttributeValue(null, "email");//常用邮箱
					UserInfo.tjh=pullParser.getAttributeValue(null, "tjh");//推荐人号
					UserInfo.token=pullParser.getAttributeValue(null, "token");//登录标识
					UserInfo.addrsid=pullParser.getAttributeValue(null, "addrsid");//用户在线默认的收货地址
					// The price is rounded to at most two decimals with US symbols, so the
					// formatted text always uses '.' and parses back as a double. For example,
					// "3.14159" becomes 3.14.
					UserInfo.balance=Double.parseDouble(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(Double.parseDouble(pullParser.getAttributeValue(null, "price"))));//该用户的账户余额
					UserInfo.sid=pullParser.getAttributeValue(null, "sid");//内部序列号，用户的区分ID
					// nextText reads the element's text content and moves the parser to its end
					// tag.
					UserInfo.text=pullParser.nextText().toString();
				}
				break;
			case XmlPullParser.END_TAG:
				
				break;

			default:
				break;
			}
			// Each loop pass handles one event; the loop stops at END_DOCUMENT or at a failed
			// result code.
			eventType=pullParser.next();//进入下一个元素并触发相应事件
		}
	}
	
	/**
	 * 功能说明：显示无网或者登录超时提醒框
	 * */
	public void showDialog() {
		// The Dialog object is reused, but its content view is inflated again each time, so
		// determine and cancel always point to the current buttons.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(R.layout.timeout_dialog,null);
		determine = (Button) view.findViewById(R.id.determine);
		cancel = (Button) view.findViewById(R.id.cancel);
		determine.setOnClickListener(this);
		cancel.setOnClickListener(this);
		dialog.setContentView(view);
		// Not cancelable, so the user has to press determine or cancel to close it.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textView4:
			address_relativeLayout.setVisibility(View.GONE);
			address_bool=true;
			break;
		case R.id.address_textview:
		case R.id.pull_down:
			// The address text and the arrow share this toggle, which is kept in step with
			// address_bool.
			if (address_bool) {
				address_relativeLayout.setVisibility(View.VISIBLE);
				address_bool=false;
			}else{
				address_relativeLayout.setVisibility(View.GONE);
				address_bool=true;
			}
			break;
		case R.id.goods://收藏商品列表
			if (GetApiData.isNetworkConnected(getActivity())) {
				// Acts only when leaving the store tab. It resets the page, clears the store data
				// and notifies the adapter so the list empties before the goods fetch starts.
				if (!collectBool) {
					collectBool=true;
					index=1;
					collectStoreData.clear();
					collectStoreDataAll.clear();
					showProgerssbar.showDialog();
					collectAdapter.notifyDataSetChanged();
					goods.setTextColor(0xFFFF6600);
					store.setTextColor(0xFF585755);
					new Thread(){
						public void run() {
							super.run();
							// isFirst is false, so a missing response shows a timeout toast
							// instead of the retry dialog.
							getCollectGoods(false);
						}
					}.start();
				}
			}else{
				Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.store://收藏商家列表
			if (GetApiData.isNetworkConnected(getActivity())) {
				if (collectBool) {
					collectBool=false;
					index=1;
					collectGoodsData.clear();
					collectGoodsDataAll.clear();
					showProgerssbar.showDialog();
					collectAdapter.notifyDataSetChanged();
					store.setTextColor(0xFFFF6600);
					goods.setTextColor(0xFF585755);
					new Thread(){
						public void run() {
							super.run();
							getCollectStore(false);
						};
					}.start();
				}
			}else{
				Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.determine:
			// Retries the whole address-then-list load that failed.
			showProgerssbar.showDialog();
			new StartThread().start();
			dialog.cancel();
			break;
		case R.id.cancel:
			dialog.cancel();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Resets to page 1 and clears both tabs' data. The adapter is not notified here; the 800
		// or 801 reply redraws the list.
		index=1;
		if (GetApiData.isNetworkConnected(getActivity())) {
			collectGoodsData.clear();
			collectGoodsDataAll.clear();
			collectStoreData.clear();
			collectStoreDataAll.clear();
			if (collectBool) {
				new Thread(){
					public void run() {
						super.run();
						getCollectGoods(false);
					};
				}.start();
			}else{
				new Thread(){
					public void run() {
						super.run();
						getCollectStore(false);
					};
				}.start();
			}
		}else{
			Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			collect_listView.stopLoadMore();
			collect_listView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore() {
		if (GetApiData.isNetworkConnected(getActivity())) {
			// Moves to the next page before fetching; the fetch steps back if it gets no stream.
			index++;
			if (collectBool) {
				new Thread(){
					public void run() {
						super.run();
						getCollectGoods(false);
					};
				}.start();
			}else{
				new Thread(){
					public void run() {
						super.run();
						getCollectStore(false);
					};
				}.start();
			}
			
		}else{
			Toast.makeText(getActivity(),getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			collect_listView.stopLoadMore();
			collect_listView.stopRefresh();
		}
	}
	
	/**
	 * 收藏列表适配器
	 * */
	class CollectAdapter extends BaseAdapter{
		CollectHolder holder;
		@Override
		public int getCount() {
			int count=0;
			if (collectBool) {
				if (collectGoodsDataAll!=null) {
					count=collectGoodsDataAll.size();
				}
			}else{
				if (collectStoreDataAll!=null) {
					count=collectStoreDataAll.size();
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return collectBool?collectGoodsDataAll.get(position):collectStoreDataAll.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView=getActivity().getLayoutInflater().inflate(R.layout.collect_item, null);
				holder=new CollectHolder();
				holder.img=(ImageView)convertView.findViewById(R.id.img);
				holder.title_tv=(TextView)convertView.findViewById(R.id.title_tv);
				holder.msg_tv=(TextView)convertView.findViewById(R.id.msg_tv);
				convertView.setTag(holder);
			}else{
				holder=(CollectHolder)convertView.getTag();
			}
			
			if (collectBool) {
				// Goods rows show the price after the R.string.price prefix in orange, and store
				// rows show the store text in dark grey. In both cases the image URL is
				// R.string.url followed by the item's image path.
				holder.title_tv.setText(collectGoodsDataAll.get(position).getTitle());
				holder.msg_tv.setText(getActivity().getString(R.string.price)+collectGoodsDataAll.get(position).getSPrice());
				holder.msg_tv.setTextColor(0xFFFD8002);
				imageLoader.displayImage(getActivity().getString(R.string.url)+collectGoodsDataAll.get(position).getImg(), holder.img, options);
			}else{
				holder.title_tv.setText(collectStoreDataAll.get(position).getTitle());
				holder.msg_tv.setText(collectStoreDataAll.get(position).getText());
				holder.msg_tv.setTextColor(0xFF2F2F2F);
				imageLoader.displayImage(getActivity().getString(R.string.url)+collectStoreDataAll.get(position).getImg(), holder.img, options);
			}
			
			return convertView;
		}
		
	}
	static class CollectHolder{
		ImageView img;
		TextView title_tv;
		TextView msg_tv;
	}
	
	/**
	 * 更换默认地址适配器
	 * */
	class AddressAdapter extends BaseAdapter{
		AddressHolder holder;
		LayoutInflater inflater=LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			return addressList!=null?addressList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return addressList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				holder=new AddressHolder();
				convertView=inflater.inflate(R.layout.address_dialog_listview_item, null);
				holder.address_textview=(TextView)convertView.findViewById(R.id.address_textview);
				holder.state_textview=(TextView)convertView.findViewById(R.id.state_textview);
				convertView.setTag(holder);
			}else{
				holder=(AddressHolder)convertView.getTag();
			}
			if (addressList.get(position).getIfvalid().equals("2") && addressList.get(position).getSid().equals(UserInfo.addrsid)) {
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("默认地址");
				holder.address_textview.setTextColor(0xFF595656);
				holder.state_textview.setTextColor(0xFF595656);
			}else if(addressList.get(position).getIfvalid().equals("1")){
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("无效地址");
				holder.address_textview.setTextColor(0xFF595656);
				holder.state_textview.setTextColor(0xFFFF0000);
			}else if(addressList.get(position).getIfvalid().equals("0")){
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("待确定");
				holder.address_textview.setTextColor(0xFF595656);
				holder.state_textview.setTextColor(0xFFFF6501);
			}else{
				holder.address_textview.setText(addressList.get(position).getAddress());
				holder.state_textview.setText("");
				holder.address_textview.setTextColor(0xFF595656);
			}
			return convertView;
		}
		
	}
	static class AddressHolder{
		TextView address_textview;
		TextView state_textview;
	}
	
	/**
	 * 获取地址信息
	 * */
	private class StartThread extends Thread{
		@Override
		public void run() {
			super.run();
			// Each run starts with no result, so an earlier run's code is not sent again.
			err=0;
			getAddress();
			// Sends 803 first so the default address and panel are filled in, then loads the first
			// page of the active tab with isFirst true.
			if (err==803) {
				if (handler!=null) {
					handler.sendEmptyMessage(803);
				}
				if (collectBool) {
					getCollectGoods(true);
				}else{
					getCollectStore(true);
				}
			}else if(err==903){
				if (handler!=null) {
					handler.sendEmptyMessage(903);
				}
			}else if(err==998){
				if (handler!=null) {
					handler.sendEmptyMessage(998);
				}
			}
			else if (err==0) {
				if (handler!=null) {
					handler.sendEmptyMessage(803);
				}
			}
		}
	}
	
	/**
	 * Posts the chosen address's sid as field_17, together with the login token, to change the
	 * user's default address.
	 */
	private class UpdateDefault extends Thread{
		Map<String, String> map;
		public UpdateDefault(UserAddressInfo data){
			// map has no initializer, so each new instance builds its own map here.
			if (map==null) {
				map=new HashMap<String,String>();
			}else{
				map.clear();
			}
			map.put("token", UserInfo.token);
			map.put("field_17", data.getSid());
		}
		
		@Override
		public void run() {
			super.run();
			InputStream in;
			try {
				in = HttpClientUtil.postRequest("/CAPool/UpdClienter.aspx", map).getContent();
				if (in==null) {
					if (handler!=null) {
						handler.sendEmptyMessage(907);
					}
				}else{
					parseAddressXML(in);
					in.close();
					// After a successful update, UserInfo.addrsid holds the new default, so
					// rerunning StartThread reloads the addresses, marks the new default and loads
					// the list again from page 1.
					if (updateSucceeded) {
						new StartThread().start();
					}else{
						if (handler!=null) {
							handler.sendEmptyMessage(904);
						}
					}
				}
			} catch (IllegalStateException e) {
				// Any failure while posting or parsing sends 904, which shows the "update failed"
				// toast.
				System.out.println("解析地址异常。。。");
				if (handler!=null) {
					handler.sendEmptyMessage(904);
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("流关闭异常。。。");
				if (handler!=null) {
					handler.sendEmptyMessage(904);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("解析地址异常。。。");
				if (handler!=null) {
					handler.sendEmptyMessage(904);
				}
			}
		}
	}
}
