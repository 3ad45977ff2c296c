/*
 * Hosts the app's main tab bar and picks its tabs from the static role value bool: 1 gives five
 * customer tabs, 2 gives four merchant tabs and 3 gives four delivery tabs, each tab running its
 * own child activity through the ActivityGroup's local activity manager. onCreate writes the role
 * to a cache file that the fragments later compare against bool, starts a background update check
 * and then builds the tabs. For roles 2 and 3, onResume and onPause start that role's background
 * service once per instance and onDestroy stops it. bool and isQuit are static so other screens
 * can read and set them.
 */
package com.talranix.supermarket;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talranix.update.UpdateManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class MainActivity extends ActivityGroup{

	private TabHost mTabHost;

	private LayoutInflater layoutInflater;
	/**
	 * Non-null only once this instance has started the delivery service; it is the start-once
	 * guard and the handle onDestroy uses to stop that service.
	 */
	private Intent intent = null;//开启或关闭配送服务
	
	/**
	 * Plays the same start-once and stop role for the merchant service.
	 */
	private Intent storeIntent;//开启或关闭商户服务
	/**
	 * Static so fragments can read the role; 0 means no role was chosen yet, and onCreate turns it
	 * into 1.
	 */
	public static int bool=0;//1、用户端 2、商户端 3、配送端
	/**
	 * Set true by the quit button in MoreActivity and reset to false in onCreate; onPause starts
	 * no service while it is true.
	 */
	public static boolean isQuit=false;//是否退出登录
	private Dialog dialog;
	
	/**
	 * Cache file bool.b that holds the role as text; the fragments rebuild the same path in
	 * onResume and compare its content with bool.
	 */
	File file;
	/**
	 * Indicator strip of mTabHost, assigned only inside the role branches of onCreate.
	 */
	TabWidget tabWidget;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (file==null) {
			file = new File(getCacheDir()+"/bool.b");	
		}
		// Creates an empty file when it is missing, so the write below and the fragments' reads
		// have a file to open; a failure is only printed.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				System.out.println("新建存储bool值文件异常。。。");
			}
		}
		// Write errors are ignored, and the tabs are still built from the in-memory bool.
		try {
			// A role of 0 is promoted to customer (1) without writing, so the file keeps what it
			// held before; any other role overwrites the file, for example bool 2 becomes the
			// single text byte "2".
			if (MainActivity.bool==0) {
				MainActivity.bool=1;
			}else{
				// Opening without append truncates the file, so only the current role remains in
				// it.
				FileOutputStream outStream = new FileOutputStream(file);	
				outStream.write(String.valueOf(MainActivity.bool).getBytes("utf-8"));	
				if (outStream!=null) {
					outStream.close();
				}
			}
		} catch (FileNotFoundException e1) {
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e1) {
		}
		// Keeps the screen from turning off while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		layoutInflater = LayoutInflater.from(this); // 初始化layoutInflater

		try {
			// Marks this as the automatic startup check; the manual check in MoreActivity sets the
			// same flag to true instead.
			UpdateManager.isFirst=false;
			// 检查版本更新
			new Thread(new Runnable() {
				public void run() {
					// The worker thread gets its own Looper so UpdateManager code that needs one
					// can run on it; loop() then blocks and keeps the thread alive.
					Looper.prepare();
					// The version file URL is the configured server base string with
					// /xml/Version.xml appended.
					UpdateManager update = new UpdateManager(
							MainActivity.this,getString(R.string.url)+"/xml/Version.xml");
					update.checkUpdate();
					Looper.loop();
				}
			}).start();
		} catch (Exception e) {
		}
		
		// Clears a logout flag left from an earlier session, so onPause can start services again.
		MainActivity.isQuit=false;
		if (MainActivity.bool==1) {
			mTabHost = (TabHost) findViewById(R.id.tabhost);
			// Setup with the local activity manager is required before adding tabs whose content
			// is an Intent.
			mTabHost.setup(getLocalActivityManager());
			
			tabWidget=mTabHost.getTabWidget();

			// 首页
			Intent homeIntent = new Intent(this,HomePageFrameLayout.class);
			// Customer tabs in order: home, favourites, cart, orders, more; no current tab is set,
			// so the first one shows.
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab1")
					.setIndicator(composeLayout("首页",R.drawable.tab_home_btn))
					.setContent(homeIntent));

			// 收藏
			Intent favouriteIntent = new Intent(this, CollectionFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab2")
					.setIndicator(composeLayout("收藏",R.drawable.tab_collection_btn))
					.setContent(favouriteIntent));

			// 购物车标签
			Intent shopcartIntent = new Intent(this, ShopCartFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab3")
					.setIndicator(composeLayout("购物车",R.drawable.tab_shopcart_btn))
					.setContent(shopcartIntent));

			// 订单信息
			Intent shopinfoIntent = new Intent(this, OrderInfoFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("tab4")
					.setIndicator(composeLayout("订单信息",R.drawable.tab_orderinfo_btn))
					.setContent(shopinfoIntent));

			// 更多
			Intent MoreIntent = new Intent(this,MoreFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab5")
					.setIndicator(composeLayout("更多",R.drawable.tab_more_btn))
					.setContent(MoreIntent));
		} else if(MainActivity.bool==2){
			mTabHost = (TabHost) findViewById(R.id.tabhost);
			mTabHost.setup(getLocalActivityManager());
			
			tabWidget=mTabHost.getTabWidget();

			// 共享地图
			Intent gxdtIntent = new Intent(this,SharemapFrameLayout.class);
			// Merchant tabs in order: share map, my store, orders, more.
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab1")
					.setIndicator(composeLayout("共享地图",R.drawable.share_map))
					.setContent(gxdtIntent));

			// 我的店铺
			Intent myshopIntent = new Intent(this, MyStoreFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab2")
					.setIndicator(composeLayout("我的店铺",R.drawable.tab_home_btn))
					.setContent(myshopIntent));

			
			// 订单信息
			Intent shopinfoIntent = new Intent(this, MyStoreOrderInfoFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab3")
					.setIndicator(composeLayout("订单信息",R.drawable.tab_orderinfo_btn))
					.setContent(shopinfoIntent));

			// 更多
			Intent MoreIntent = new Intent(this,MoreStoreFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("tab4")
					.setIndicator(composeLayout("更多",R.drawable.tab_more_btn))
					.setContent(MoreIntent));
			// Index 1 opens on the store tab rather than the map.
			mTabHost.setCurrentTab(1);
		} else if(MainActivity.bool==3){
			mTabHost = (TabHost) findViewById(R.id.tabhost);
			mTabHost.setup(getLocalActivityManager());
			
			tabWidget=mTabHost.getTabWidget();

			// 共享地图
			Intent gxdtIntent = new Intent(this,PeiSongMapFramelayout.class);
			// Delivery tabs in order: map, home, confirm address, more.
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab1")
					.setIndicator(composeLayout("共享地图",R.drawable.share_map))
					.setContent(gxdtIntent));

			// 首页
			Intent homeIntent = new Intent(this, HomeDistributionFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab2")
					.setIndicator(composeLayout("首页",R.drawable.tab_home_btn))
					.setContent(homeIntent));
			// 确认地址
			Intent shopinfoIntent = new Intent(this, DetermineAddressFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("Tab3")
					.setIndicator(composeLayout("确认地址",R.drawable.address))
					.setContent(shopinfoIntent));
			
			// 更多
			Intent MoreIntent = new Intent(this,MoreDeliveryFrameLayout.class);
			mTabHost.addTab(mTabHost
					.newTabSpec("tab4")
					.setIndicator(composeLayout("更多",R.drawable.tab_more_btn))
					.setContent(MoreIntent));
			// Index 1 opens on the delivery home tab rather than the map.
			mTabHost.setCurrentTab(1);
		}
		// Hides the divider strip drawn under the tab indicators.
		tabWidget.setStripEnabled(false);
		
		// 初始化所有tab项的背景
		updateTabBackground(mTabHost);
		// Backgrounds are painted once before this and again after every switch, because
		// updateTabBackground is what swaps the selected and unselected drawables.
		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// 当切换时刷新所有tab项的背景
				updateTabBackground(mTabHost);
			}
		});
	}

	// 自定义标签视图
	private View getTabItemView(int index, int[] mImageViewArray,
			String[] mTextviewArray) {
		// Builds an indicator from the index-th entries of the two parallel arrays, so index must
		// be valid for both.
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);
		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(mTextviewArray[index]);
		return view;
	}

	/**
	 * Walks every indicator child: the current tab gets selector_tab_background and the rest get
	 * button_false, so with tab 1 current in a four-tab bar, children 0, 2 and 3 get button_false.
	 */
	private void updateTabBackground(final TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			// 设置每个tab项的背景图片
			View tab = tabHost.getTabWidget().getChildAt(i);
			if (tabHost.getCurrentTab() == i) {// 选中
				tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_tab_background));
			} else {// 不选中
				tab.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_false));
			}
		}
	}
	
	
	/**
	 * Builds a tab indicator in code, a vertical LinearLayout with the icon on top and a centred
	 * single-line label below, both full width.
	 */
	public View composeLayout(String text,int drawableResID) {
		// Logs at error level on every call, so once per tab built.
		Log.e("Error", "composeLayout");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		ImageView iv = new ImageView(this);
		iv.setImageResource(drawableResID);

		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(iv, p1);

		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setSingleLine(true);
		tv.setText(text);
		// setTextSize(float) uses scaled pixels, so the label is 12sp.
		tv.setTextSize(12);
		tv.setTextColor(Color.WHITE);

		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		layout.addView(tv, p2);

		return layout;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets both service classes' static flags to true on every resume, before deciding whether
		// to start a service.
		ServicePeiSong.bool=true;
		ServiceSH.bool=true;
		if (MainActivity.bool==2) {
			// The null check makes startService run once per instance, and the kept intent lets
			// onDestroy stop the same service.
			if (storeIntent==null) {
				storeIntent = new Intent(MainActivity.this,ServiceSH.class);
				startService(storeIntent);
			}
		}
		
		if (MainActivity.bool==3) {//配送端
			if (intent==null) {
				intent = new Intent(MainActivity.this,ServicePeiSong.class);
				startService(intent);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// During a logout no service is started; otherwise a service that onResume has not yet
		// started is started here.
		if (!isQuit) {
			if (MainActivity.bool==2) {
				if (storeIntent==null) {
					storeIntent = new Intent(this,ServiceSH.class);
					startService(storeIntent);
				}
			}
			
			if (MainActivity.bool==3) {//配送端
				if (intent==null) {
					intent = new Intent(this,ServicePeiSong.class);
					startService(intent);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both services' static flags, then stops only the service for the current role and
		// drops its intent.
		ServicePeiSong.bool=false;
		ServiceSH.bool=false;
		// The customer role starts no service in this class, so there is nothing to stop.
		if (MainActivity.bool==1) {
			
		}else if (MainActivity.bool==2) {
			if (storeIntent!=null) {
				stopService(storeIntent);
				storeIntent=null;
			}
		}else if (MainActivity.bool==3) {
			if (intent!=null) {
				stopService(intent);
				intent=null;
			}
		}
		// Only requests a garbage collection as the activity goes away; the VM may ignore it.
		System.gc();
	}
	

}
