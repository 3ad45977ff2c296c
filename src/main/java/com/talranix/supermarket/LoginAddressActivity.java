/*
 * Shows swipeable help images after login while a background thread polls the user's address list.
 * Polling runs until the row matching UserInfo.addrsid is judged valid or invalid. getAddress runs
 * on that thread and posts 800 to open MainActivity, or 900 to show a dialog leading to
 * AddAddressActivity, and the handler acts on those messages. The flags querying and bool,
 * together with the static ServiceUser.querying, hand polling between this screen and ServiceUser:
 * onPause stops local queries and starts the service, and onResume takes them back.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talranix.entity.GetAddress;
import com.talranix.entity.UserAddressInfo;
import com.talranix.entity.UserInfo;
import com.talranix.utils.Checking;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 登录后的欢迎界面
 */
public class LoginAddressActivity extends Activity{
	/** 使用ViewPager加载 */
	private ViewPager help_vp;
	/**
	 * Nine drawables, set once in init, of which the last is loading. onDestroy nulls it.
	 */
	private int[] help_img;
	/**
	 * Holds the ServiceUser intent. A non-null value means this instance has already started the
	 * service.
	 */
	private Intent intent;
	/**
	 * bool keeps the polling thread alive. querying lets it query only while this screen is in the
	 * foreground.
	 */
	private volatile boolean querying,bool; 
	/**
	 * Written only by the polling thread, inside getAddress.
	 */
	private ArrayList<UserAddressInfo> userAddInfo ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logindialog_activity);
		init();
		initEvent();
		bool = true;
		querying = true;
			// Waits 1 s, then queries every 3 s while querying holds. The thread ends as soon as
			// getAddress returns true. While paused, it loops on 1 s sleeps until bool turns
			// false, at the latest in onDestroy.
			new Thread(){
					public void run() {
						super.run();
						while(bool){
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
							while(querying){
								boolean decided = getAddress();
								if(decided){
									return;
								}
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {

								}
							}
						}
					};
				}.start();
		}
		private void init() {
			help_vp = (ViewPager)findViewById(R.id.help_vp);
			if(help_img == null)
			help_img = new int[]{
					R.drawable.help_0,
					R.drawable.help_1,
					R.drawable.help_2,
					R.drawable.help_3,
					R.drawable.help_4,
					R.drawable.help_5,
					R.drawable.help_6,
					R.drawable.help_7,
					R.drawable.loading
			};
			
		}
		private void initEvent() {
			help_vp.setAdapter(new HelpAdapter(help_img, this));
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back sends the user to the home screen instead of closing this screen. Every key
			// returns true, so all key presses are consumed here.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
			return true;
		}
		class HelpAdapter extends PagerAdapter{
			/**
			 * The adapter keeps its own reference to the image array, and setItemNotify swaps in a
			 * new one and refreshes the pages.
			 */
			private int[] help_img;
			LayoutInflater inflater;
			public HelpAdapter(int[] help_img,Context context) {
				this.help_img = help_img;
				inflater= LayoutInflater.from(context);
			}
			public void setItemNotify(int[] help_img){
				this.help_img = help_img;
				notifyDataSetChanged();
			}
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View)object);
			}
			@Override
			public int getCount() {
				return help_img != null ? help_img.length : 0;
			}

			@Override
			public Object instantiateItem(ViewGroup view, int position) {
				View imageLayout = inflater.inflate(R.layout.help_item, view, false);
				assert imageLayout != null;
				ImageView imageView = (ImageView)imageLayout.findViewById(R.id.imageView1);
				imageView.setImageResource(help_img[position]);
				// Adds the page to the container and returns that same view, which
				// isViewFromObject matches and destroyItem removes.
				view.addView(imageLayout, 0);
			
				return imageLayout;
			}
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view.equals(object);
			}
			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}
			/**
			 * No page state is saved or restored.
			 */
			@Override
			public Parcelable saveState() {
				return null;
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			// Takes polling back from the service while this screen is visible.
			ServiceUser.querying = false;
			querying = true;
			// Without a token there is nothing to query. Both flags drop, so the polling thread
			// ends and onPause neither hands polling to the service nor starts it.
			if(UserInfo.token == null){
				querying =false;
				bool = false;
				Checking.showDialog(this);
			}
			
		}
		@Override
		protected void onPause() {
			super.onPause();
			// Polling moves to the service only while the local thread is still alive. Once bool
			// is false, the service is not asked to query.
			querying = false;
			if(bool){
				ServiceUser.querying = true;
			}
			// The service is started at most once per instance, at the first pause while polling goes on.
			if(intent == null && bool){
				intent = new Intent(LoginAddressActivity.this, ServiceUser.class);
				startService(intent);
			}
		}
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// If polling has already ended here, the service is told to stop too. Otherwise it
			// keeps the value onPause set.
			if(!bool){
				ServiceUser.querying = false;
			}
			// The polling thread ends with this screen (the service goes on in its place).
			bool = false;
			help_img = null;
		}
		/**
		 * Returns true only when a decision was posted. A null or empty list, a parse failure or
		 * no matching row all give false, so polling continues.
		 */
		private boolean getAddress(){
				try {
					userAddInfo = GetAddress.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byKHID"+UserInfo.rid);
					if(userAddInfo == null){
						return false;
					}
					if(userAddInfo.size() == 0){
						return false;
					}
					// Status "2" is checked over the whole list first. For example, a matching row
					// marked "1" at index 0 and one marked "2" at index 3 still lead to 800.
					for(int i=0; i<userAddInfo.size(); i++){
						if(userAddInfo.get(i).getIfvalid().equals("2")&&userAddInfo.get(i).getSid().equals(UserInfo.addrsid)){
							// Set before the message so that the outer loop also stops, even
							// though getAddress returns straight after.
							bool = false;
							MainActivity.bool = 1;
							handler.sendEmptyMessage(800);
							return true;
						}
					}
					for(int i=0; i<userAddInfo.size(); i++){
						if(userAddInfo.get(i).getIfvalid().equals("1")&&userAddInfo.get(i).getSid().equals(UserInfo.addrsid)){
							bool = false;
							handler.sendEmptyMessage(900);
							return true;
						}
					}
				} catch (XmlPullParserException e) {
				}
			return false;
		}
		/**
		 * Created while the activity is being built on the main thread, so handleMessage runs on
		 * the UI thread for messages from the polling thread.
		 */
		Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 800:
					startActivity(new Intent(LoginAddressActivity.this,MainActivity.class));
					finish();
					break;
				case 900:
					showDialog("亲，您的默认地址无效，请重新添加有效地址");
					break;
				default:
					break;
				}
			};
		};
		public void showDialog(String message) {
			final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
			View view = getLayoutInflater().inflate(R.layout.timeout_dialog, null);
			Button determine = (Button) view.findViewById(R.id.determine);
			Button cancel = (Button) view.findViewById(R.id.cancel);
			TextView msg = (TextView) view.findViewById(R.id.msg);
			msg.setText(message);
			// Only one button is offered and the dialog cannot be cancelled, so the user must go
			// on to add an address.
			cancel.setVisibility(ViewGroup.GONE);
			determine.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Set before AddAddressActivity starts; what the value means is decided in
					// that class.
					AddAddressActivity.bool_back = 2;
					dialog.cancel();
					startActivity(new Intent(LoginAddressActivity.this, AddAddressActivity.class));
					finish();
				}
			});
			dialog.setContentView(view);
			dialog.setCancelable(false);
			Window window = dialog.getWindow();
			window.getAttributes();
			window.setGravity(Gravity.CENTER);
			dialog.show();
		}
}
