/*
 * Shows one store's page: a header with store details read from LoginActivity.storeAllInfo, a
 * category list, a two-column paged goods grid and a keyword search bar. Network work runs on
 * background threads that call the store's list endpoint, parse the XML reply with a pull parser
 * and report back through handler message codes, which handlerMessage turns into adapter updates
 * or toasts. The field state chooses which goods query getGoodsData builds (1 all goods, 2 one
 * category via FLsid, 3 keyword via KWords), and index holds the page number. goodsData holds only
 * the latest page, while goodsAllData collects every page and backs the grid.
 */
package com.talranix.supermarket;

import android.content.Context;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.adapter.GoodsAdapter;
import com.talranix.entity.ClassificationInfo;
import com.talranix.entity.GoodsListInfo;
import com.talranix.entity.StoreInfo;
import com.talranix.mygridview.TotiPotentGridView;
import com.talranix.utils.GetApiData;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * As the grid's ICommViewListener it supplies paged goods through doInBackGround, callBackListData
 * and onHeadRefresh, and it handles the search icon click itself.
 */
public class MyStoreActivity extends BaseFragment implements View.OnClickListener,TotiPotentGridView.ICommViewListener{

	private ImageView mySearchImage;
	private RelativeLayout search_layout;
	private EditText search;
	private boolean searchBool;
	private ListView MyclassifyLv;
	private GridView gridView;
	private ArrayList<ClassificationInfo> classificationData=new ArrayList<ClassificationInfo>();
	private ClassificationAdapter classificationAdapter;
	private GoodsAdapter goodsAdapter;
	private TotiPotentGridView loadView;
	/**
	 * Accumulated pages for the current query; the same list instance is given to GoodsAdapter, so
	 * clearing it empties the grid on the next notify.
	 */
	private ArrayList<Object> goodsAllData = new ArrayList<Object>();
	/**
	 * Only the most recent page; getGoodsData clears or replaces it on every call, and case 800
	 * tests its size to decide whether anything new arrived.
	 */
	private ArrayList<Object> goodsData=new ArrayList<Object>();
	private DetailStoreAcitivity myDetailStore;
	/**
	 * False while paused or after leaving for the detail page; fetching in getData and
	 * onHeadRefresh is skipped then, and case 800 uses it to decide whether an empty page shows
	 * the "no more data" toast.
	 */
	private boolean boolIsBack = true;
	/**
	 * Set false by getGoodsData when a fetch fails, which stops the search and category threads
	 * from posting 800 for that failed fetch.
	 */
	private boolean isGetData;
	/**
	 * doInBackGround pre-increments this, so from 0 the first paged load asks for page 1; a failed
	 * fetch steps it back, e.g. index 2 fails, becomes 1, and the next scroll asks for page 2
	 * again.
	 */
	private int index=0;
	private double totalPrice = 0;
	private int max = 0;
	
	private boolean resumed;//判断是否是第一次执行onresume获取数据
	
	private ShowProgerssbar showProgerssbar;

	private TextView storeName,openState,openTime,upToAmount,storeAddress;

	private int state;//判断是获取全部商品、分类商品还是关键字商品
	private String FLsid;//分类id
	private String KWords;//关键字
	
	@Override
	protected void init() {
		setLayoutRes(R.layout.my_store_activity);
		if(handler==null){
			handler = new Myhandler(this);
		}
		isFrist=true;
		boolIsBack = true;
		resumed=false;
		searchBool=true;
		state=1;
		if(showProgerssbar==null){
			showProgerssbar=new ShowProgerssbar(getActivity());
		}
		showProgerssbar.showDialog();
		index = 0;
	}

	/**
	 * 控件信息设置
	 */
	@Override
	protected void initView(View rootview) {

		rootview.findViewById(R.id.back_imageview).setVisibility(View.GONE);

		///////////////店铺信息开始控件
		storeName=(TextView) rootview.findViewById(R.id.store_name);//店铺名
		openState=(TextView) rootview.findViewById(R.id.open_state);//营业状态
		storeAddress=(TextView) rootview.findViewById(R.id.store_address);//地址
		openTime=(TextView) rootview.findViewById(R.id.open_time);//营业时间
		upToAmount=(TextView) rootview.findViewById(R.id.up_to_the_amount);//起送金额
		///////////////店铺信息结束控件
		
		
		search=(EditText) rootview.findViewById(R.id.search_m_edittext);//搜索edittext和搜索image
		mySearchImage=(ImageView) rootview.findViewById(R.id.search_imageview);
		search_layout=(RelativeLayout) rootview.findViewById(R.id.search_layout);
		MyclassifyLv=(ListView) rootview.findViewById(R.id.classification_listview);//商品分类listview
		loadView = (TotiPotentGridView) rootview.findViewById(R.id.dish_gridview);
		loadView.setCommViewListener(this);
		// The GridView is owned by the TotiPotentGridView wrapper, which gets this fragment as its
		// listener.
		gridView = loadView.getGridView();
		gridView.setNumColumns(2);
	}

	@Override		
	protected void initEvent() {
		
		//店铺信息开始
		storeAddress.setText(this.getActivity().getString(R.string.address_store)+LoginActivity.storeAllInfo.getAddress());
		storeName.setText(LoginActivity.storeAllInfo.getTitle());
		//店铺信息结束
		
		
		mySearchImage.setOnClickListener(this);
		search.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// setKeyBoardGone makes the field unfocusable, so focus is turned back on at touch
				// time. Without this the field could not be typed into again. Returning false lets
				// the touch go on to the EditText.
				search.setFocusable(true);
				search.setFocusableInTouchMode(true);
				return false;
			}
		});
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {//软键盘enter响应事件
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true for every action, so the editor's default handling of any key
				// action is consumed here.
				if ((actionId == EditorInfo.IME_ACTION_SEARCH)||(actionId == KeyEvent.ACTION_DOWN&&event.getAction() == KeyEvent.KEYCODE_SEARCH )) {

					setKeyBoardGone();
					if(GetApiData.isNetworkConnected(getActivity())){
						// Keyword mode starts at index 1 because this thread loads page 1 itself;
						// the next scroll then pre-increments to page 2.
						state=3;
						index=1;
						goodsAllData.clear();
						if(handler!=null){
							// 802 redraws the grid empty before the search's first page arrives.
							handler.sendEmptyMessage(802);
						}
						try {
							// Encoding keeps spaces and non-ASCII text intact inside the query
							// string; if it throws, KWords keeps the previous keyword.
							KWords = URLEncoder.encode(search.getText().toString(),"utf-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The request runs off the UI thread; the page is merged into goodsAllData
						// here and the grid is refreshed only through message 800.
						new Thread(){
							public void run() {
								super.run();
								getGoodsData(StoreInfo.sid,1);
								if(goodsData==null){
									goodsData=new ArrayList<Object>();
								}
								goodsAllData.addAll(goodsData);
		    					// After a failed fetch isGetData is false, so no 800 is posted; it
		    					// is then set true again so the next query can report normally.
		    					if(isGetData&&handler!=null){
		    						handler.sendEmptyMessage(800);
		    					}
		    					isGetData=true;
							};
						}.start();
					}else{
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}


				}
				return true;
			}
		});
		
		//初始化适配器
		if(classificationAdapter==null){
			classificationAdapter=new ClassificationAdapter();
		}else{
			classificationAdapter.notifyDataSetChanged();
		}
		MyclassifyLv.setAdapter(classificationAdapter);
		
		try {
			// GoodsAdapter is bound to goodsAllData; on a rebuilt view the old adapter is
			// reattached and handed the list again. Any exception here is only logged.
			if(goodsAdapter == null){
				goodsAdapter = new GoodsAdapter(this.getActivity(), imageLoader, options, goodsAllData);
				gridView.setAdapter(goodsAdapter);
				loadView.initData();
			}else{
				gridView.setAdapter(goodsAdapter);
				goodsAdapter.setGrid(goodsAllData);
				loadView.initData();
			}
		} catch (Exception e) {
			System.out.println("goodsAdapter报错："+e.getMessage());
		}
		
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {

				if(GetApiData.isNetworkConnected(getActivity())){
					// Leaving for the detail page marks the fragment as away and resets paging, so
					// coming back starts again from page 1.
					boolIsBack = false;
					index = 0;
					if(myDetailStore == null){
						myDetailStore = new DetailStoreAcitivity();
					}
					
					myDetailStore.setGoodsListInfo(((GoodsListInfo)goodsAllData.get(position)));
					MyStoreFrameLayout.changeFragment(myDetailStore);
					// The lists are cleared only after the selected item has been handed to the
					// detail fragment. Clearing them earlier would break the get(position) lookup.
					if(goodsData!=null){
						goodsData.clear();
					}
					if(goodsAllData!=null){
						goodsAllData.clear();
					}
					if(classificationData!=null){
						classificationData.clear();
					}
				}else{
					Toast.makeText(getActivity(), "网络连接异常", Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		
		
		MyclassifyLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {//分类listview响应事件

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {

				if(GetApiData.isNetworkConnected(getActivity())){
					// Category mode: state 2, page 1 loaded here, and FLsid taken from the sid of
					// the tapped row.
					state=2;
					index=1;
					goodsAllData.clear();
					if(handler!=null){
						handler.sendEmptyMessage(802);
					}
					FLsid=classificationData.get(position).getSid();
					new Thread(){
						public void run() {
							super.run();
							getGoodsData(StoreInfo.sid,1);
							if(goodsData==null){
								goodsData=new ArrayList<Object>();
							}
							goodsAllData.addAll(goodsData);
							if(isGetData&&handler!=null){
								handler.sendEmptyMessage(800);
							}
							isGetData=true;
						};
					}.start();
				}else{
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * 数据更新
	 */
	@Override
	protected void getData() {
		// Loads only the category list; goods pages arrive through the grid's doInBackGround.
		new Thread(){
			public void run() {
				super.run();
				getClassificationData();
			};
		}.start();
	}
	
	/**
	 * 消息处理机制
	 */
	@Override
	protected void handlerMessage(Message msg) {
		// Runs on the handler's thread, so it may touch views; every message, the default case
		// included, ends by cancelling the progress dialog.
		switch (msg.what) {
		case 901:
			Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 802:
			goodsAdapter.notifyDataSetChanged();
			break;
		case 801:
			// 分类列表在界面线程中替换并通知适配器
			classificationData = (ArrayList<ClassificationInfo>) msg.obj;
			// An empty result still replaces the old list before the notify, so the side list is
			// emptied and a toast explains it.
			if(classificationData.size()!=0){
				if(classificationAdapter==null){
					classificationAdapter=new ClassificationAdapter();
				}else{
					classificationAdapter.notifyDataSetChanged();
				}
				MyclassifyLv.setAdapter(classificationAdapter);
			}else{
				classificationAdapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "获取店铺分类信息异常或者没有分类信息", Toast.LENGTH_SHORT).show();
			}
			break;
		case 800:
			// Checks the latest page, not the total: a page with items rebinds the grid to
			// goodsAllData, an empty page means the end of the list or a failed fetch.
			if(goodsData.size()!=0){//有数据
			
				if(goodsAdapter==null){
					goodsAdapter=new GoodsAdapter(getActivity(),imageLoader,options,goodsAllData);
					gridView.setAdapter(goodsAdapter);
					loadView.initData();
				}else{
					goodsAdapter.setGrid(goodsAllData);
				}
				boolIsBack=true;
			}else{//没数据
				// The toast appears only while the fragment is active and online; otherwise the
				// flag is just reset to true, as after returning from the detail page.
				if(boolIsBack){
					if (GetApiData.isNetworkConnected(getActivity())) {
						Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
					}
				}else{
					boolIsBack = true;
					}
			}
			break;
		case 999:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 998:
			Toast.makeText(getActivity(), "请求超时，获取商品分类信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 990:
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
		showProgerssbar.cancel();
	}
	
	

	@Override
	public void onClick(View v) {
		// The search icon toggles the search bar; hiding it also hides the keyboard and makes the
		// field unfocusable.
		switch (v.getId()) {
		case R.id.search_imageview://搜索
			if(searchBool){
				search_layout.setVisibility(View.VISIBLE);
				searchBool=false;
			}else{
				search_layout.setVisibility(View.GONE);
				searchBool=true;
				setKeyBoardGone();
			}
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		//动态刷新营业时间、起送金额以及营业状态信息
		openTime.setText(this.getActivity().getString(R.string.open_time)+LoginActivity.storeAllInfo.getStatuDate());
		upToAmount.setText(this.getActivity().getString(R.string.up_to_the_amount)+LoginActivity.storeAllInfo.getSendMoney());
		if("1".equals(LoginActivity.storeAllInfo.getBstatus())){
			openState.setText("(正在营业)");
		}else{
			openState.setText("(休息中)");
		}
		boolIsBack = true;
		if(resumed){
			new getData().start();
			if(showProgerssbar==null){
				showProgerssbar=new ShowProgerssbar(getActivity());
			}
			showProgerssbar.showDialog();
		}
		resumed=true;
	}
	@Override
	public void onPause() {
		super.onPause();
		// Marking the fragment as away makes a running getData thread skip the category fetch.
		setKeyBoardGone();
		boolIsBack = false;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both lists are emptied so a recreated fragment starts without stale goods.
		goodsAllData.clear();
		goodsData.clear();
	}
	
	
	
	/**
	 * 获得分类数据
	 */
	private void getClassificationData(){
		// A null stream or an IOException posts 998 with no list; a parse error posts 998 and then
		// still posts 801 with the current categories, so the list shown is kept.
		try {
			InputStream in = null;
			try {
				in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=bdlb_byUseType"+StoreInfo.sid);
			} catch (Exception e) {
				System.out.println("请求异常："+e.getLocalizedMessage());
			}
			if(in==null){
				if(handler!=null){
					handler.sendEmptyMessage(998);
				}
			}else{
				// Defaults to the list already shown, so a parse failure re-sends the existing
				// categories in 801.
				ArrayList<ClassificationInfo> list = classificationData;
				try {
					list = parseClassificationXML(in);
					in.close();
				} catch (XmlPullParserException e) {
					System.out.println("解析分类异常。。。");
					if(handler!=null){
						handler.sendEmptyMessage(998);
					}
				}
				if(handler!=null){
					handler.obtainMessage(801, list).sendToTarget();
				}
			}
		} catch (IOException e) {
			System.out.println("解析分类异常。。。");
			if(handler!=null){
				handler.sendEmptyMessage(998);
			}
		}
	}
	
	
	
	/**
	 * 解析商品分类列表
	 */
	private ArrayList<ClassificationInfo> parseClassificationXML(InputStream inputStream) throws XmlPullParserException, IOException{
		// A pull parser always starts at START_DOCUMENT, where the list is created; each item
		// element then becomes one ClassificationInfo built from its attributes.
		ArrayList<ClassificationInfo> list=null;
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(inputStream, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				list=new ArrayList<ClassificationInfo>();
				break;
			case XmlPullParser.START_TAG:
				if("result".equals(pullParser.getName())){
					if(pullParser.getAttributeValue(1).equals("200")){
					
					}
				}
				if ("item".equals(pullParser.getName())) {
					ClassificationInfo classificationInfo=new ClassificationInfo();
					 // A missing or non-numeric id makes parseInt throw NumberFormatException,
					 // which neither the catch blocks here nor those in getClassificationData
					 // handle.
					 int id=Integer.parseInt(pullParser.getAttributeValue(null, "id"));
					 classificationInfo.setId(id);
					 String sid=pullParser.getAttributeValue(null, "sid");
					 classificationInfo.setSid(sid);
					 String xml=pullParser.getAttributeValue(null, "xml");
					 classificationInfo.setXml(xml);
					 String url=pullParser.getAttributeValue(null, "url");
					 classificationInfo.setUrl(url);
					 String title=pullParser.getAttributeValue(null, "title");
					 classificationInfo.setTitle(title);
					 String cmd=pullParser.getAttributeValue(null, "cmd");
					 classificationInfo.setCmd(cmd);
					 String img=pullParser.getAttributeValue(null, "img");
					 classificationInfo.setImg(img);
					 String imgbig=pullParser.getAttributeValue(null, "imgbig");
					 classificationInfo.setImgbig(imgbig);
					 // nextText reads the item's text content and moves the parser to its end tag.
					 String text=pullParser.nextText();
					 classificationInfo.setText(text);
					list.add(classificationInfo);
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = pullParser.next();
		}
		return list;
	}
	
	
	/**
	 * 商品分类适配器
	 */
	class ClassificationAdapter extends BaseAdapter{
		/**
		 * A single holder field is reused; each getView call points it at the holder of the row
		 * being bound.
		 */
		Holder holder;
		@Override
		public int getCount() {
			return classificationData!=null?classificationData.size():0;
		}

		@Override
		public Object getItem(int position) {
			return classificationData!=null?classificationData.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and the TextView is cached in the view's tag, so recycled
			// rows skip findViewById.
			if(convertView==null){
				holder=new Holder();
				convertView=getActivity().getLayoutInflater().inflate(R.layout.classification_listview_item, null);
				holder.classification_item=(TextView) convertView.findViewById(R.id.classification_textview);
				convertView.setTag(holder);
			}else{
				holder=(Holder) convertView.getTag();
			}
			holder.classification_item.setText(classificationData.get(position).getTitle());
			
			return convertView;
		}
	}
	static class Holder{
		TextView classification_item;
	}
	

	/**
	 * Fetches categories only when online and the fragment is active, but always posts 800, so the
	 * grid check runs on whatever goodsData holds.
	 */
	private class getData extends Thread{

		@Override
		public void run() {
			//网络环境监测
			if (GetApiData.isNetworkConnected(getActivity())&&boolIsBack) {
				getClassificationData();
				isGetData=true;
			}
			handler.sendEmptyMessage(800);
		}
	}
	
	/**
	 * Fetches page curpage, appends it to goodsAllData and returns the whole accumulated list;
	 * offline, the list is returned unchanged.
	 */
	private List<Object> getSecondData(int curpage){
		if (GetApiData.isNetworkConnected(getActivity())) {
			
			getGoodsData(StoreInfo.sid,curpage);
			if(goodsData==null){
				goodsData=new ArrayList<Object>();
			}
			goodsAllData.addAll(goodsData);
			return goodsAllData;
		}else{
			return goodsAllData;
		}
	}
	
	@Override
	public List<Object> doInBackGround(int CurrentPage) {
		isGetData=true;
		return getSecondData(++index);
	}

	@Override
	public void callBackListData(List<Object> list) {
		if(isGetData&&handler!=null){
			handler.sendEmptyMessage(800);
		}
	}
	
	@Override
	public void onHeadRefresh() {
		if (GetApiData.isNetworkConnected(getActivity())&&boolIsBack) {
			isGetData=true;
			index=0;
			goodsAllData.clear();
		}
	
	}
	
	/**
	 * 获取商品
	 * @param sid
	 * @param pos 页码
	 */
	private void getGoodsData(String sid,int pos){
		// goodsData is emptied first, so after a failed request it stays empty and case 800 sees
		// size 0.
		if(goodsData==null){
			goodsData=new ArrayList<Object>();
		}else{
			goodsData.clear();
		}
		String URL=null;
		// The filter is appended to AppType after the store sid; pos carries the page number.
		if(state==1){//全部商品
			URL = "/AMAPI/DataListCenter.aspx?pos="+pos+"&psize=16&AppType=cmdt_bySDID"+sid;
		}else if(state==2){
			URL = "/AMAPI/DataListCenter.aspx?pos="+pos+"&psize=16&AppType=cmdt_bySDID"+sid+"_byFLID"+FLsid;
		}else{
			URL = "/AMAPI/DataListCenter.aspx?pos="+pos+"&psize=16&AppType=cmdt_bySDID"+sid+"_byKWords"+KWords;
		}
		
		
		// No stream posts 999, steps the page back and clears isGetData so callers skip posting
		// 800.
		InputStream in = GetApiData.getData(URL);
		if(in==null){
			if(handler!=null){
				handler.sendEmptyMessage(999);
			}
			if(index>=1){
				index--;
			}
			isGetData=false;
		}else{
			try {
				// On success the parsed page replaces goodsData; both parse and read failures post
				// 901 and step the page back the same way.
				goodsData = parseXML(in);
				in.close();
			} catch (XmlPullParserException e) {
				if(handler!=null){
					handler.sendEmptyMessage(901);
				}
				isGetData=false;
				if(index>=1){
					index--;
				}
				System.out.println("解析商品列表数据异常。。。");
			} catch (IOException e) {
				if(handler!=null){
					handler.sendEmptyMessage(901);
				}
				isGetData=false;
				if(index>=1){
					index--;
				}
				System.out.println("解析商品列表数据异常。。。");
			}
		}
	}
	
	/**
	 * Builds one GoodsListInfo per item element from its attributes; both prices are rounded to at
	 * most two decimals, e.g. "3.456" becomes 3.46 and "5.00" becomes 5.0.
	 */
	private ArrayList<Object> parseXML(InputStream in) throws XmlPullParserException, IOException {

		ArrayList<Object> info = new ArrayList<Object>();
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int eventType = pullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:// 判断当前事件是否是文档开始事件
				break;
			case XmlPullParser.START_TAG:// 判断当前事件是否是标签元素开始事件
				if("result".equals(pullParser.getName())){//(parser.getName())返回节点名称
					String code = pullParser.getAttributeValue(null, "code");//取code属性值
					if(code.equals("200")){
					
					}else if(code.equals("201")){
						
					}
				}
				if ("item".equals(pullParser.getName())) {
					GoodsListInfo goodsListInfo = new GoodsListInfo();
					String id = pullParser.getAttributeValue(null, "id");
					goodsListInfo
							.setId(id);
					String sid = pullParser.getAttributeValue(null, "sid");
					goodsListInfo.setSid(sid);
					String xml = pullParser.getAttributeValue(null, "xml");
					goodsListInfo.setXml(xml);
					String url = pullParser.getAttributeValue(null, "url");
					goodsListInfo.setUrl(url);
					String title = pullParser.getAttributeValue(null, "title");
					goodsListInfo.setTitle(title);
					String img = pullParser.getAttributeValue(null, "img");
					goodsListInfo.setImg(img);
					String mertid = pullParser.getAttributeValue(null, "Mertid");
					goodsListInfo.setMertid(mertid);
					String SPrice = pullParser.getAttributeValue(null, "SPrice");
					
					//保留两位小数
					DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
					double d=Double.parseDouble(df.format(Double.parseDouble(SPrice)));
					goodsListInfo.setSPrice(d);
					
					
					String XPrice = pullParser.getAttributeValue(null, "XPrice");
					goodsListInfo.setXPrice((Double.parseDouble(df.format(Double.parseDouble(XPrice)))));
					
					String Status = pullParser.getAttributeValue(null, "Status");
					goodsListInfo.setStatus(Status);

					info.add(goodsListInfo);

				}
				break;
			case XmlPullParser.END_TAG:// 判断当前事件是否是标签元素结束事件
				break;
			}
			eventType = pullParser.next();// 进入下一个元素并触发相应事件
		}
		return info;
	}
	
	
	/**
	 * Hides the soft keyboard for the search field's window, then makes the field unfocusable; the
	 * onTouch listener turns focus back on.
	 */
	private void setKeyBoardGone(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(search.getWindowToken(), 0); //强制隐藏键盘 
		
		search.setFocusable(false);
		search.setFocusableInTouchMode(false);
	}

}
