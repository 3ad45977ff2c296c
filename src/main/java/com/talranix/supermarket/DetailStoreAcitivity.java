/*
 * Shows one merchant product's details and lets the merchant restock it, reprice it, change its
 * preparation time or take it on or off the shelf. initEvent starts getMyGoodsData, which fetches
 * and parses the detail XML into gInfo, fills aiList with carousel image paths and posts status
 * codes; handlerMessage turns those codes into view updates. The timer thread started in init
 * posts page indexes through the same handler to rotate the carousel, pausing between onPause and
 * onResume. Action buttons open one shared dialog through showDialog; its confirm buttons build a
 * form map and start mythread, which posts it, updates goodsListInfo or gInfo on result code "200"
 * and posts 802 to 805. setGoodsListInfo must be called before init, because the view setup, the
 * fetch and every update read goodsListInfo.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.GoodsGvItem;
import com.talranix.entity.GoodsInfo;
import com.talranix.entity.GoodsListInfo;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 商家商品详情界面
 */
public class DetailStoreAcitivity extends BaseFragment implements OnClickListener  {
	private ImageView back,cai_img,close;
	private TextView goods_name,price,cost_price_textview,surplus,products_textview,share_number,
	pg_time,is_up,dialog_goods_name,dialog_goods_num,dialog_goods_dprice,dialog_goods_oprice,dialog_goods_time;
	private Button add_number,alter_time,alter_price,delete_goods,delete_goods_fonfirm,alter_price_confirm,
	alter_time_confirm,add_goods_confirm;
	private EditText alter_price_ed,alter_time_ed,add_goods_ed;
	private ViewPager detailStoreVp;
	private AdvertisementAdapter advertisementAdapter;
	private Dialog dialog;
	private ShowProgerssbar showProgerssbar;
	/**
	 * Image paths relative to the R.string.url base, filled by getMyGoodsData and read by the
	 * pager adapter, the timer and initAD; onResume clears it before a refetch so paths are not
	 * doubled.
	 */
	private ArrayList<String> aiList=new ArrayList<String>();	 
	private LinearLayout detail_store_layout;
	private GoodsInfo gInfo;
	/**
	 * Indicator dots built by initAD, one per aiList entry at build time; index i is the dot for
	 * pager page i.
	 */
	private List<ImageView> childrens;
	/**
	 * Form fields of the latest confirm; each confirm builds a new map and passes it to mythread,
	 * so a thread already running keeps its own map.
	 */
	private HashMap<String, String> map;
	/**是否刷新线程*/
	private boolean boolIsBack=true;
	/** The timer thread of the latest init; an older one, or any once the page is destroyed, ends. */
	private volatile Thread timer;
	/**
	 * Grows by one per timer tick while images exist; only its remainder modulo the image count is
	 * used.
	 */
	private int tick=0;
	/**
	 * True from init until the first onResume, so that resume skips the refetch that initEvent has
	 * just started.
	 */
	private boolean isStart=true;
	/**
	 * Its status "0" selects the off-shelf display, its sid keys the detail fetch and its id is
	 * sent as rid with every update.
	 */
	private GoodsListInfo goodsListInfo;
	public void setGoodsListInfo(GoodsListInfo goodsListInfo) {
		this.goodsListInfo = goodsListInfo;
	}
	/**
	 * The progress dialog shown here stays up until the first message reaches handlerMessage,
	 * which cancels it at the end of every message, carousel ticks included.
	 */
	@Override
	protected void init() {
		setLayoutRes(R.layout.detail_store_activity);
		// The handler is created once and kept when init runs again, so threads from an earlier
		// run still reach it.
		if (handler == null) {
			handler = new Myhandler(this);
		}
		isFrist=true;
		isStart=true;
		if(showProgerssbar==null){
			showProgerssbar=new ShowProgerssbar(getActivity());
		}
		showProgerssbar.showDialog();
		// timer is assigned before start() so that run sees itself in the loop condition; a later
		// init swaps in a new thread and this loop ends after its current sleep.
		timer = new Thread() {
			@Override
			public void run() {
				boolIsBack=true;
				while (timer == this) {
					// While paused, the loop polls every 100 ms without sending page changes, so
					// it resumes within that delay.
					if (boolIsBack) {
						try {
							Thread.sleep(1000);
							// With no images nothing is sent, so the progress dialog waits for the
							// loader's message.
							if(aiList.size()!=0){
								if(handler!=null){
									// Every tick sends the next page index as the message code,
									// e.g. with 3 images tick runs 1, 2, 3 and the codes are 1, 2, 0,
									// 1. These codes reach the default branch of handlerMessage
									// only while the image count stays below 200, the lowest
									// status code in use.
									handler.sendEmptyMessage(++tick % aiList.size());
								}
							}
						} catch (InterruptedException e) {
							// An interrupt is only logged; the loop keeps running as long as timer
							// still refers to this thread.
							System.out.println("new Thread(1)  "+e.getMessage());
						}
					} else {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							System.out.println("new Thread(2)   "+e.getMessage());
						}
					}
				}
			}
		};
		timer.start();
	}

	/**
	 * When the view is rebuilt while aiList already holds images, dots are rebuilt and the
	 * existing adapter is notified and attached again to the new pager.
	 */
	@Override
	protected void initView(View rootview) {
		back = (ImageView) rootview.findViewById(R.id.back_imageview);
		cai_img = (ImageView) rootview.findViewById(R.id.cai_img);
		is_up = (TextView) rootview.findViewById(R.id.is_up);
		detailStoreVp = (ViewPager) rootview.findViewById(R.id.detail_store_vp);
		add_number = (Button) rootview.findViewById(R.id.add_number);
		add_number.setOnClickListener(this);
		alter_time = (Button) rootview.findViewById(R.id.alter_time);
		alter_time.setOnClickListener(this);
		alter_price = (Button) rootview.findViewById(R.id.alter_price);
		alter_price.setOnClickListener(this);
		delete_goods = (Button) rootview.findViewById(R.id.delete_goods);
		delete_goods.setOnClickListener(this);
		cost_price_textview = (TextView) rootview.findViewById(R.id.cost_price_textview);
		pg_time = (TextView) rootview.findViewById(R.id.pg_time);
		surplus = (TextView) rootview.findViewById(R.id.surplus);
		goods_name = (TextView) rootview.findViewById(R.id.goods_name);
		share_number = (TextView) rootview.findViewById(R.id.share_number);
		price = (TextView) rootview.findViewById(R.id.price);
		products_textview = (TextView) rootview.findViewById(R.id.products_textview);
		detail_store_layout = (LinearLayout) rootview.findViewById(R.id.detail_store_layout);
		try {
		if(aiList.size()!=0){				
				initAD();
		}
		if(aiList.size()!=0) {
			if (advertisementAdapter == null) {
				advertisementAdapter = new AdvertisementAdapter();
			} else {
				advertisementAdapter.notifyDataSetChanged();
			}
			detailStoreVp.setAdapter(advertisementAdapter);
		}
		} catch (Exception e) {
			System.out.println("initView  "+e.getMessage());
		}
		// Status "0" means off shelf and any other value on shelf; getStatus must not return null
		// here.
		if(goodsListInfo.getStatus().equals("0")){
			is_up.setVisibility(View.VISIBLE);
			is_up.setText("该商品已下架");
			delete_goods.setText("上架商品");
		}else{
			is_up.setVisibility(View.GONE);
			delete_goods.setText("下架商品");
		}
		
	}

	@Override
	protected void initEvent() {
		// The fetch starts each time events are set up; its messages need views from initView,
		// which runs first.
		back.setOnClickListener(this);	
		new getMyGoodsData().start();
	}

	@Override
	protected void getData() {
		
	}
	/**
	 * Later resumes clear aiList and fetch again, for example after returning from another screen;
	 * boolIsBack lets the timer rotate again.
	 */
	public void onResume() {
	  super.onResume();
	  boolIsBack=true;
	  if(!isStart){
		  aiList.clear();
		  new getMyGoodsData().start();
	  }
	  isStart=false;
	}

	public void onPause() {
	  super.onPause();
	  // Stops the carousel while the page is not visible.
	  boolIsBack=false;
	}

	public void onDestroy() {
	  super.onDestroy();
	  // Ends the timer loop after its current sleep, at most one second later.
	  timer = null;
	}

/**
 * 广告轮播切换
 *
 */
	class AdvertisementAdapter extends PagerAdapter{
		/**
		 * Created with the adapter, so the adapter must be built while the fragment is attached to
		 * its activity.
		 */
		LayoutInflater inflater = LayoutInflater.from(getActivity());

		public AdvertisementAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return aiList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.advertisement_item,
					view, false);
			assert imageLayout != null;
			ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.imageView1);
			// Loads the page image from the server base URL plus the stored relative path, through
			// the shared imageLoader and options.
			imageLoader.displayImage(getActivity()
					.getString(R.string.url) + aiList.get(position), imageView, options);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		/**
		 * Pages are matched by identity with the layout returned from instantiateItem.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		/**
		 * Pager state is not saved, and restoreState ignores what it is given.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

	}

	/**
	 * 获取商品详情数据的线程
	 *
	 */
	private class getMyGoodsData extends Thread{
		@Override
		public void run() {
			super.run();
			try {
			// Prepares a Looper for this thread; quitLooperLater is called before Looper.loop(),
			// which blocks until that looper quits.
			Looper.prepare();
			// The product's sid is the data parameter of the GPdtInf command.
			InputStream data=GetApiData.getData("/AMAPI/SimplePlanCmd.aspx?cmd=GPdtInf&data="+goodsListInfo.getSid());
			gInfo = parseGoodsInfoXML(data);
			if(gInfo!=null){
				if (handler != null) {
					// 200 is sent before aiList is filled, so the text fields appear first and the
					// images follow with 300.
					handler.sendEmptyMessage(200);
				}
				// If the response has no closing root tag, cimglist is unset, this call throws and
				// the catch sends 999.
				if(gInfo.getCimglist().size()!=0){
					for(int i=0;i<gInfo.getCimglist().size();i++){
						if("轮换图组".equals(gInfo.getCimglist().get(i))){
							aiList.add(gInfo.getCimglist().get(i).getImg());
						}
					}
					if (handler != null) {
						handler.sendEmptyMessage(300);
					}
				}else{
					if (handler != null){
						handler.sendEmptyMessage(400);
					}
				}
			}else{
				if (handler != null){
					handler.sendEmptyMessage(999);
				}
			}

			quitLooperLater();
			Looper.loop();
			} catch (Exception e) {
				// A failed request or parse, including a malformed number in the XML, ends here
				// and shows the timeout toast through 999.
				if (handler != null){
					handler.sendEmptyMessage(999);
				}
			System.out.println("异常getMyGoodsData（）  "+e.getLocalizedMessage());
			}
				
		}
	}
	/**
	 * 此方法用于处理handler函数
	 */
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 200:
			goods_name.setText(gInfo.getTitleCN());
			price.setText(getActivity().getString(R.string.price)+gInfo.getSPrice()+"");			
			cost_price_textview.setText(gInfo.getXPrice()+"");			
			// Draws the original price struck through beside the current price.
			cost_price_textview.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			surplus.setText(getActivity().getString(R.string.surplus)+gInfo.getMax());			
			share_number.setText(gInfo.getMax()+getActivity().getString(R.string.share_number));			
			pg_time.setText(getActivity().getString(R.string.pg_time)+gInfo.getBtime());			
			products_textview.setText(gInfo.getThe());
			// Keeps the shelf button label in step with the status, which may have changed since
			// initView.
			if("0".equals(goodsListInfo.getStatus())){
				delete_goods.setText("上架商品");
			}else{
				delete_goods.setText("下架商品");
			}
			break;
		case 201:
			if("0".equals(goodsListInfo.getStatus())){
				delete_goods.setText("上架商品");
			}else{
				delete_goods.setText("下架商品");
			}
			break;
		case 300:	//如果有商品展示图		
			cai_img.setVisibility(View.GONE);
			// On the first image load the adapter is attached and the dots are built; later loads
			// only notify the adapter.
			if (advertisementAdapter == null) {
				advertisementAdapter = new AdvertisementAdapter();
				detailStoreVp.setAdapter(advertisementAdapter);
				initAD();
			} else {
				advertisementAdapter.notifyDataSetChanged();
			}
			break;
		case 400://没有商品展示图,取后台展示的图片
			// Falls back to the single main image and hides the carousel when no carousel images
			// came back.
			cai_img.setVisibility(View.VISIBLE);
			imageLoader.displayImage(getActivity().getString(R.string.url)+gInfo.getImg(), cai_img,options);
			detailStoreVp.setVisibility(View.GONE);
			break;
		case 802://下架或者上架成功，修改标题
			// goodsListInfo status was already changed by mythread, so this only mirrors it in the
			// banner and the button label.
			if(goodsListInfo.getStatus().equals("0")){
				is_up.setVisibility(View.VISIBLE);
				is_up.setText("该商品已下架");
				delete_goods.setText("上架商品");
			}else{
				is_up.setVisibility(View.GONE);
				delete_goods.setText("下架商品");
			}
			break;
		case 803://修改价格成功
			price.setText(gInfo.getSPrice()+"");
			cost_price_textview.setText(gInfo.getXPrice()+"");
			break;
		case 804://修改备货时间成功
			pg_time.setText(getActivity().getString(R.string.pg_time)+gInfo.getBtime()+"");
			break;
		case 805://添加货物数量成功
			surplus.setText(getActivity().getString(R.string.surplus)+gInfo.getMax()+"");
			break;
		case 901:	//获取商品信息异常
			Toast.makeText(getActivity(), "获取商品信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 990:	//异常
			Toast.makeText(getActivity(), "数据异常，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 998://获取商品分类数据失败
			Toast.makeText(getActivity(), "请求超时，获取商品分类信息失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		case 999://请求超时
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		// For example, with 3 images the timer sends 1, 2, 0, so the pager cycles through pages 1,
		// 2, 0.
		default:
				// The pager is null before initView, so early ticks are ignored.
				if (detailStoreVp != null) {
					detailStoreVp.setCurrentItem(msg.what);
				}	
			break;
		}
		showProgerssbar.cancel();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_imageview:
			// Pops this page from the static fragment manager and drops the last entry of
			// fragmentList so the list matches the back stack.
			MyStoreFrameLayout.fm.popBackStack();
			MyStoreFrameLayout.fragmentList.remove(MyStoreFrameLayout.fragmentList.size()-1);
			break;
		case R.id.delete_goods:
			/**下架商品**/
			if(GetApiData.isNetworkConnected(getActivity())){
				View view=getActivity().getLayoutInflater().inflate(R.layout.store_delete_goods_item, null);
				// Only the shelf dialog gets a title, which copies the button's current label.
				showDialog(view,true);
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}			
			break;
		case R.id.alter_price:
			if(GetApiData.isNetworkConnected(getActivity())){
				View view=getActivity().getLayoutInflater().inflate(R.layout.store_alter_price_item, null);
				showDialog(view,false);
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.alter_time:
			if(GetApiData.isNetworkConnected(getActivity())){
				View view=getActivity().getLayoutInflater().inflate(R.layout.store_alter_time_item, null);
				showDialog(view,false);
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.add_number:
			if(GetApiData.isNetworkConnected(getActivity())){
				View view=getActivity().getLayoutInflater().inflate(R.layout.store_add_number_item, null);
				showDialog(view,false);
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.close:
			dialog.dismiss();
			break;
		case R.id.add_goods_confirm:
			if(GetApiData.isNetworkConnected(getActivity())){
				String add_goods=add_goods_ed.getText().toString().trim();
				// Blank input is rejected, and up to 10 characters are accepted.
				if(add_goods!=""&&add_goods.length()!=0){
					if(add_goods.length()<=10){
						map=new HashMap<String, String>();
						map.put("rid", goodsListInfo.getId());
						map.put("cmd", "adit");
						// Sends the new total, not the increment: with 50 in stock, entering 20
						// sends field_7 = 70.
						map.put("field_7", (Long.parseLong(add_goods)+gInfo.getMax())+"");
						new mythread(map,"添加货物").start();
					}else{
						Toast.makeText(getActivity(), "输入的货物数量不合法!", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "请输入要添加的数量!", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.alter_price_confirm:
			if(GetApiData.isNetworkConnected(getActivity())){
				String alter_price=alter_price_ed.getText().toString().trim();			
				if(alter_price!=""&&alter_price.length()!=0){
					if(alter_price.length()<=10){
						map=new HashMap<String, String>();
						map.put("rid", goodsListInfo.getId());
						map.put("cmd", "adit");
						// The same value is sent as both price fields, so after success both
						// prices match.
						map.put("field_9", alter_price);
						map.put("field_10", alter_price);
						new mythread(map,"修改价格").start();
					}else{
						Toast.makeText(getActivity(), "输入的价格不合法!", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "请输入要修改的价格!", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.alter_time_confirm:
			if(GetApiData.isNetworkConnected(getActivity())){
				String alter_time=alter_time_ed.getText().toString().trim();			
				if(alter_time!=""&&alter_time.length()!=0){
					// The preparation time accepts at most 6 characters and is sent as field_8.
					if(alter_time.length()<=6){
						map=new HashMap<String, String>();
						map.put("rid", goodsListInfo.getId());
						map.put("field_8", alter_time);
						map.put("cmd", "adit");
						new mythread(map,"更改备货时间").start();
					}else{
						Toast.makeText(getActivity(), "输入的时间不合法!", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "请输入要修改的备货时间!", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delete_goods_fonfirm:
			if(GetApiData.isNetworkConnected(getActivity())){
				map=new HashMap<String, String>();
				map.put("cmd", "adit");
				map.put("rid", goodsListInfo.getId());
				// The direction comes from the button's current label; the label passed to
				// mythread must match one of its branches exactly or no local update follows.
				if(delete_goods.getText().toString().equals("下架商品")){
					map.put("field_6", "0");
					new mythread(map,"下架商品").start();
				}else{
					map.put("field_6","1");
					new mythread(map,"上架商品").start();
				}
			}else{
				Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}			
		break;
		default:
			break;
		}
		
	}
	
	/**
	 * One Dialog is reused for all four layouts, and each layout holds only some of the views
	 * looked up here. The confirm buttons are null-checked, but every layout passed in must
	 * contain close and the five dialog_goods_* views. When withTitle is true it must also contain
	 * company_topicdetail.
	 */
	public void showDialog(View view,boolean withTitle){
		if(dialog==null){
			dialog=new Dialog(getActivity(), R.style.Theme_dialog);
		} 
		TextView title=(TextView)view.findViewById(R.id.company_topicdetail);
		close=(ImageView)view.findViewById(R.id.close);
		dialog_goods_name=(TextView) view.findViewById(R.id.dialog_goods_name);
		dialog_goods_num=(TextView) view.findViewById(R.id.dialog_goods_num);
		dialog_goods_dprice=(TextView) view.findViewById(R.id.dialog_goods_dprice);
		dialog_goods_oprice=(TextView) view.findViewById(R.id.dialog_goods_oprice);
		dialog_goods_time=(TextView) view.findViewById(R.id.dialog_goods_time);
		delete_goods_fonfirm=(Button) view.findViewById(R.id.delete_goods_fonfirm);
		alter_price_confirm=(Button) view.findViewById(R.id.alter_price_confirm);
		alter_time_confirm=(Button) view.findViewById(R.id.alter_time_confirm);
		add_goods_confirm=(Button) view.findViewById(R.id.add_goods_confirm);
		alter_price_ed=(EditText) view.findViewById(R.id.alter_price_ed);
		alter_time_ed=(EditText) view.findViewById(R.id.alter_time_ed);
		add_goods_ed=(EditText) view.findViewById(R.id.add_goods_ed);
		// The dialog shows the values held in gInfo, so it needs a finished detail fetch.
		dialog_goods_name.setText(gInfo.getTitleCN());
		dialog_goods_num.setText(gInfo.getMax()+"");
		dialog_goods_dprice.setText(gInfo.getXPrice()+"");
		dialog_goods_oprice.setText(gInfo.getSPrice()+"");
		dialog_goods_time.setText(gInfo.getBtime()+"");
		if(withTitle){
			title.setText(delete_goods.getText().toString());
		}
		close.setOnClickListener(this);
		if(delete_goods_fonfirm!=null){
		delete_goods_fonfirm.setOnClickListener(this);
		}
		if(alter_price_confirm!=null){
		alter_price_confirm.setOnClickListener(this);
		}
		if(alter_time_confirm!=null){
		alter_time_confirm.setOnClickListener(this);
		}
		if(add_goods_confirm!=null){
		add_goods_confirm.setOnClickListener(this);
		}
		dialog.setContentView(view);
		// Not cancelable, so the dialog closes only through the close button or a successful
		// update.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		dialog.show();
	}
	/**
	 * Posts one update form; its label selects which local field to change after success, so the
	 * screen updates from the sent values without a refetch.
	 */
	private class mythread extends Thread{
		private HashMap<String, String> map;
		private String msg;
		private mythread(HashMap<String, String> map, String msg) {
			super();
			this.map = map;
			this.msg = msg;
		}
		@Override
		public void run() {
			// A Looper is prepared so the Toast calls on this thread can run; quitLooperLater
			// precedes the blocking Looper.loop().
			Looper.prepare();
			try {
				InputStream content=HttpClientUtil.postRequest("/CAPool/UpdCommodity.aspx", map).getContent();
				String code=parseResultCode(content);
				// Only the exact result code "200" counts as success; a null code from a reply
				// with no result element takes the failure path.
				if("200".equals(code)){
					dialog.dismiss();
					// 802 refreshes the shelf banner for both directions; the status is set before
					// posting so handlerMessage reads the new value.
					if(msg.equals("下架商品")){
						goodsListInfo.setStatus("0");
						if (handler != null) {
							handler.sendEmptyMessage(802);
						}
					}else if(msg.equals("上架商品")){						
						goodsListInfo.setStatus("1");
						if (handler != null) {
							handler.sendEmptyMessage(802);
						}
					}else if(msg.equals("修改价格")){
						// Values are parsed back from the strings that were sent, so gInfo matches
						// what was submitted.
						gInfo.setSPrice(Double.parseDouble(map.get("field_9")));
						gInfo.setXPrice(Double.parseDouble(map.get("field_10")));
						if (handler != null) {
							handler.sendEmptyMessage(803);
						}
					}else if(msg.equals("更改备货时间")){						
						gInfo.setBtime(Integer.parseInt(map.get("field_8")));
						if (handler != null) {
							handler.sendEmptyMessage(804);
						}
					}else if(msg.equals("添加货物")){						
						gInfo.setMax(Long.parseLong(map.get("field_7")));
						if (handler != null) {
							handler.sendEmptyMessage(805);
						}
					}
					Toast.makeText(getActivity(), msg+"成功!", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), msg+"失败!", Toast.LENGTH_SHORT).show();
				}
				quitLooperLater();
				Looper.loop();
			} catch (IllegalStateException e) {
				System.out.println("解析异常");
				if (handler != null) {
					handler.sendEmptyMessage(999);
				}
			} catch (IOException e) {
				System.out.println("数据读取错误");
				if (handler != null) {
					handler.sendEmptyMessage(999);
				}
			}  catch (Exception e) {
				if (handler != null) {
					handler.sendEmptyMessage(999);
				}
			}
		}
		
	}
/**
 * 解析提交结果，返回结果码
 * @throws XmlPullParserException 
 * @throws IOException 
 */
	
	private String parseResultCode(InputStream content) throws XmlPullParserException, IOException {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(content, "UTF-8");
		int event = pullParser.getEventType();
		String code = null;
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				if ("result".equals(pullParser.getName())) {
					 code=pullParser.getAttributeValue(null, "code");
					 String msg=pullParser.getAttributeValue(null,"msg");
					 System.out.println("msg     "+msg);
				}
				break;
			case XmlPullParser.END_TAG:			
				if ("root".equals(pullParser.getName())) {
				}
				break;

			}
			event = pullParser.next();
		}
		return code;
	}

	/**解析商品详情XML文件**/
	private GoodsInfo parseGoodsInfoXML(InputStream in)
			throws XmlPullParserException, IOException {
		XmlPullParser pullParser = Xml.newPullParser();
		pullParser.setInput(in, "UTF-8");
		int event = pullParser.getEventType();
		GoodsInfo gInfo = new GoodsInfo();
		List<GoodsGvItem> gvItems=new ArrayList<GoodsGvItem>();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:				
				break;
			case XmlPullParser.START_TAG:
				// status and id are read from attributes of the result element, not from child
				// text.
				if("result".equals(pullParser.getName())){
					String statu=pullParser.getAttributeValue(null, "statu");
					gInfo.setStatu(statu);
					String id=pullParser.getAttributeValue(null, "id");
					gInfo.setId(id);
				}
				if("titleCN".equals(pullParser.getName())){
					String titleCN=pullParser.nextText();
					gInfo.setTitleCN(titleCN);
				}
				if("max".equals(pullParser.getName())){
					int max=Integer.parseInt(pullParser.nextText());
					gInfo.setMax(max);
				}
				if("SPrice".equals(pullParser.getName())){
					double SPrice=Double.parseDouble(pullParser.nextText());
					gInfo.setSPrice(SPrice);
				}
				if("XPrice".equals(pullParser.getName())){
					double XPrice=Double.parseDouble(pullParser.nextText());
					gInfo.setXPrice(XPrice);
				}
				if("Btime".equals(pullParser.getName())){
					int Btime=Integer.parseInt(pullParser.nextText());
					gInfo.setBtime(Btime);
				}
				if("img".equals(pullParser.getName())){
					String img=pullParser.nextText();
					gInfo.setImg(img);
				}
				if("the".equals(pullParser.getName())){
					String the=pullParser.nextText();
					gInfo.setThe(the);
				}
				break;
			case XmlPullParser.END_TAG:
				// The image list is attached only at the closing root tag.
				if ("root".equals(pullParser.getName())) {
					gInfo.setCimglist(gvItems);
					gvItems=null;
				}
				break;	
			}
			event = pullParser.next();
		}
		return gInfo;
	}
		
	
	/**
	 * 初始化ViewPager广告栏、底部白色小点
	 */
	private void initAD() {
		try {
			childrens=new ArrayList<ImageView>();
			for(int i=0; i<aiList.size(); i++){
			LayoutParams mLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT,0);
			ImageView imageView=new ImageView(getActivity());
			imageView.setImageResource(R.drawable.ad_normal);  //未选中状态的小点
			imageView.setLayoutParams(mLayoutParams); 
			detail_store_layout.addView(imageView);
			childrens.add(imageView);
			final int num=i;
			imageView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					detailStoreVp.setCurrentItem(num);
				}
			});
			}
			try {
				// On an empty aiList this get throws, and the inner catch logs it; callers check
				// the size first.
				childrens.get(0).setImageResource(R.drawable.ad_selected);// 默认选中第一个
				detailStoreVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int position) {
						// Loops over the current image count and indexes childrens, so both must
						// hold the same number of entries.
						for(int i= 0 ;i< aiList.size() ;i++){
							if(i == position){
							childrens.get(i).setImageResource(R.drawable.ad_selected);// 选中状态
							}else{
								childrens.get(i).setImageResource(R.drawable.ad_normal);// 未选中状态
							}
							}
					}
					public void onPageScrolled(int positon, float arg1, int arg2) {
					}
					public void onPageScrollStateChanged(int arg0) {
					}
				});	
			} catch (Exception e) {
				System.out.println("aiLisl异常 "+e.getMessage());
			}
		} catch (IndexOutOfBoundsException e) {
			System.out.println("aiLisl异常 "+e.getMessage());
		}
		
	}
	
	/**
	 * 前三个按钮不可点击，第四个可点击
	 */
	private void clickAble(Button btn1,Button btn2,Button btn3,Button btn4){
		btn1.setClickable(false);
		btn2.setClickable(false);
		btn3.setClickable(false);
		btn4.setClickable(true);
	}
	/**
	 * 四个按钮均可点击
	 */
	private void clicktrue	(Button btn1,Button btn2,Button btn3,Button btn4){
		btn1.setClickable(true);
		btn2.setClickable(true);
		btn3.setClickable(true);
		btn4.setClickable(true);
	}
}
