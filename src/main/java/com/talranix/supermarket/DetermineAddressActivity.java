/*
 * Shows the addresses waiting for review in one delivery area and lets the user settle each one.
 * onResume starts GetIsAddressThread, which fetches and parses the XML list through getIsAddress
 * and parseXML and posts it as message 800. DefinAdapter renders that list, and its buttons call
 * updateAddress on new threads, posting 801 to drop the row on success or an error code otherwise.
 * isAddressData is shared by the adapter, the click handlers and the message cases, and is
 * replaced, shrunk or cleared only on the UI thread. isBack lets a trip to BaiDuMapActivity keep
 * the list across onPause and onResume instead of clearing and refetching it.
 */
package com.talranix.supermarket;

import android.app.Dialog;
import android.content.Intent;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talranix.entity.IsAddressInfo;
import com.talranix.entity.PeiSongInfo;
import com.talranix.utils.GetApiData;
import com.talranix.utils.HttpClientUtil;
import com.talranix.utils.ShowProgerssbar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the addresses of the area in PeiSongInfo.area. Each row can be marked invalid (field_6 =
 * 1) or confirmed with coordinates (field_6 = 2 plus field_8). Worker threads report back only
 * through handler message codes, and handlerMessage acts on them.
 */
public class DetermineAddressActivity extends BaseFragment {

	/**
	 * Created once in init and shown before every request. handlerMessage hides it whatever
	 * message arrives, so each request path ends by sending some message.
	 */
	private ShowProgerssbar showProgerssbar;
	/**
	 * Read by position in DefinAdapter and in the click handlers. Message 800 replaces it, 801
	 * removes one entry and onPause clears it.
	 */
	private ArrayList<IsAddressInfo> isAddressData = new ArrayList<IsAddressInfo>();
	private ListView define_listview;
	private DefinAdapter definAdapter;
	/**
	 * Both dialogs are built once and reused, and each show inflates a new content view into them.
	 */
	private Dialog dialog,baiduMapDialog;
	/**
	 * These point at the text fields of the latest map dialog, so onResume can write lng and lat
	 * into them after returning from the map screen.
	 */
	private EditText edit_lng_et,edit_lat_et;
	/**
	 * Public and static, so any class can set them. The admit button seeds them from the row's
	 * jwd, and onResume copies them into the open dialog.
	 */
	public static String lng,lat;
	/**
	 * True only between tapping the map image and the next onResume. While true, onPause does not
	 * clear the list and onResume does not refetch it.
	 */
	private boolean isBack;
	
	@Override
	protected void handlerMessage(Message msg) {
		switch (msg.what) {
		case 800:
			// The fetched list is swapped in here on the UI thread. An empty result leaves the
			// adapter as it was and only shows a toast.
			isAddressData = (ArrayList<IsAddressInfo>) msg.obj;
			if(isAddressData.size() != 0){
				if(definAdapter == null){
					definAdapter = new DefinAdapter();
				}else{
					definAdapter.notifyDataSetChanged();
				}
				define_listview.setAdapter(definAdapter);
			}else{
				Toast.makeText(getActivity(), "没有更多数据了", Toast.LENGTH_SHORT).show();
			}
			break;
		case 801:
			// arg1 is the position the clicked row had when its view was bound.
			isAddressData.remove(msg.arg1);
			definAdapter.notifyDataSetChanged();
			break;
		// 990 comes from a parse or stream failure in getIsAddress and 999 from a missing stream.
		// Both offer a reload through showDialog.
		case 990:
			showDialog("数据异常，请重试");
			break;
		// 997 covers a non-200 or missing result code and any exception from updateAddress. 998
		// covers a missing response stream.
		case 997:
			Toast.makeText(getActivity(), "修改失败，或者服务器没有此地址", Toast.LENGTH_SHORT).show();
			break;
		case 998:
			Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
			break;
		case 999:
			showDialog("您的网络不给力，是否重新加载");
			break;
		default:
			break;
		}
		// Runs after every message, so the spinner and the map dialog close on success and failure
		// alike.
		if(showProgerssbar != null){
			showProgerssbar.cancel();
		}
		if(baiduMapDialog != null){
			baiduMapDialog.cancel();
		}
	}

	@Override
	protected void init() {
		setLayoutRes(R.layout.determine_addrees_activity);
		// Starts false so the first onResume fetches the list.
		isBack = false;
		if(handler == null){
			handler = new Myhandler(this);
		}
		if(showProgerssbar == null){
			showProgerssbar = new ShowProgerssbar(getActivity());
		}
		
	}

	@Override
	protected void initView(View rootview) {
		define_listview = (ListView)rootview.findViewById(R.id.define_listview);
	}

	@Override
	protected void initEvent() {
		
	}

	@Override
	protected void getData() {
		
	}

	@Override
	public void onResume() {
		super.onResume();

		// Closes any error dialog left from before so it does not sit over the fresh fetch.
		if (dialog != null) {
			dialog.cancel();
		}
		// Skipped when coming back from the map screen, so the list and the open map dialog stay
		// as they were.
		if(!isBack){
			if(GetApiData.isNetworkConnected(getActivity())){
					showProgerssbar.showDialog();
					new GetIsAddressThread().start();
			}else{
				Toast.makeText(getActivity(), this.getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}
		// Both fields exist only once a map dialog has been shown. A null lng or lat leaves the
		// text already in the field alone.
		if (edit_lng_et != null && lng != null) {
			edit_lng_et.setText(lng);
		}
		if (edit_lat_et != null && lat != null) {
			edit_lat_et.setText(lat);
		}
		// Cleared after every resume so the next pause without a map trip clears the list again.
		isBack = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Because the list is cleared while hidden, returning from elsewhere shows an empty list
		// until the new fetch posts 800.
		if(!isBack && isAddressData != null){
			isAddressData.clear();
			if(definAdapter != null){
				definAdapter.notifyDataSetChanged();
			}
		}
	}

	class GetIsAddressThread extends Thread{
		@Override
		public void run() {
			super.run();
			getIsAddress();
		}
	}
	/**
	 * 拿到有效地址
	 */
	private void getIsAddress() {
		InputStream in;
		try {
			in = GetApiData.getData("/AMAPI/DataListCenter.aspx?pos=1&psize=0&AppType=useraddr_byStatu0_byPQID"+PeiSongInfo.area);
			if (in != null) {
				// The new list goes to the UI thread with 800, which replaces the list the adapter
				// reads.
				ArrayList<IsAddressInfo> list = parseXML(in);
				if(in != null){
					in.close();
				}
				if(handler != null){
					handler.obtainMessage(800, list).sendToTarget();
				}
			} else {
				// A null stream means no response and is reported as 999, so the user can retry.
				if(handler != null){
					handler.sendEmptyMessage(999);
				}
			}

		} catch (XmlPullParserException e) {
			// Both parse and stream errors become 990, and handlerMessage then closes the spinner.
			System.out.println("解析异常。。。");
			if(handler != null)
				handler.sendEmptyMessage(990);
		}catch (IOException e) {
			System.out.println("流关闭异常。。。");
			if(handler != null)
				handler.sendEmptyMessage(990);
		}
	}
	/**
	 * 解析地址信息
	 */
	private ArrayList<IsAddressInfo> parseXML(InputStream in) throws XmlPullParserException, IOException{

				// A local list, separate from the field of the same name. The caller hands it to
				// the UI thread rather than writing the field here.
				ArrayList<IsAddressInfo> isAddressData = new ArrayList<IsAddressInfo>();
				IsAddressInfo isAddressInfo = null;
				XmlPullParser pullParser = Xml.newPullParser();
				pullParser.setInput(in, "UTF-8");

				int eventType = pullParser.getEventType();
				// Only start tags are acted on, and every item element adds one entry. A document
				// with no item elements yields an empty list, which handlerMessage reports with a
				// toast.
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:

						if ("result".equals(pullParser.getName())) {
							pullParser.getAttributeValue(null, "code").equals("200");
						}
						if ("item".equals(pullParser.getName())) {
							isAddressInfo = new IsAddressInfo();
							// parseInt throws NumberFormatException on a missing or non-numeric id
							// attribute.
							isAddressInfo.setId(Integer.parseInt(pullParser
									.getAttributeValue(null, "id")));
							isAddressInfo.setSid(pullParser.getAttributeValue(
									null, "sid"));
							isAddressInfo.setXml(pullParser.getAttributeValue(
									null, "xml"));
							isAddressInfo.setUrl(pullParser.getAttributeValue(
									null, "url"));
							isAddressInfo.setAddress(pullParser
									.getAttributeValue(null, "Address"));
							isAddressInfo.setIfvalid(pullParser
									.getAttributeValue(null, "Ifvalid"));
							isAddressInfo.setArea(pullParser.getAttributeValue(
									null, "Area"));
							isAddressInfo.setJwd(pullParser.getAttributeValue(null, "jwd"));
							isAddressInfo.setPsyid(pullParser.getAttributeValue(null, "psyid"));
							isAddressInfo.setPsynm(pullParser.getAttributeValue(null, "psynm"));
							// nextText reads the element body and leaves the parser on the item's
							// end tag, so the following next moves past it.
							isAddressInfo.setText(pullParser.nextText());
							isAddressData.add(isAddressInfo);
						}
						break;
					}
					eventType = pullParser.next();
				}
				return isAddressData;
	}

	/** 确定有效和无效的适配器 */
	class DefinAdapter extends BaseAdapter{
		/**
		 * One holder field is shared by all rows. getView reassigns it on each call before use,
		 * and the click listeners capture position, not the holder.
		 */
		Holder holder;
		@Override
		public int getCount() {
			// Reads the outer field on each call, so the list swapped in by message 800 is seen on
			// the next notify or setAdapter.
			return isAddressData != null ? isAddressData.size() : 0;
		}
		@Override
		public Object getItem(int position) {
			return isAddressData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled. A new view is inflated only when none is offered; otherwise the
			// holder tagged on the offered view is reused.
			if(convertView == null){
				holder = new Holder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.d_address_item, null);
				holder.isdetermine_tv = (TextView)convertView.findViewById(R.id.isdetermine_tv);
				holder.address_tv = (TextView)convertView.findViewById(R.id.address_tv);
				holder.time_tv = (TextView)convertView.findViewById(R.id.time_tv);
				holder.invalid_bt = (Button)convertView.findViewById(R.id.invalid_bt);
				holder.admit_bt = (Button)convertView.findViewById(R.id.admit_bt);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			holder.address_tv .setText(isAddressData.get(position).getAddress());
			
			// Marks the row invalid. Only on code 200 does message 801 remove the row from the
			// list on the UI thread and refresh.
			holder.invalid_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(GetApiData.isNetworkConnected(getActivity())){
						showProgerssbar.showDialog();
						// The request runs off the UI thread, and its outcome returns only through
						// the handler.
						new Thread(){
								@Override
								public void run() {
									super.run();
									try {
										Map<String, String> map = new HashMap<String, String>();
										map.put("cmd", "adit");
										// rid is the row's server id and field_6 is the status
										// written: "1" here, "2" from the admit button.
										map.put("rid", isAddressData.get(position).getId()+"");
										map.put("field_6", "1");
										//将地址无效
										int code = updateAddress(map);
										// Non-200 codes were already reported as 997 inside
										// updateAddress, so nothing more is sent here.
										if(code == 200){
											if(handler != null)
											handler.obtainMessage(801, position, 0).sendToTarget();
										}
									} catch (IllegalStateException e) {
										System.out.println("请求异常。。。");
										if(handler != null)
										handler.sendEmptyMessage(997);
									}catch (Exception e) {
										System.out.println("请求异常。。。");
										if(handler != null)
										handler.sendEmptyMessage(997);
									}
								}
						}.start();
					}else{
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Opens the map dialog instead of sending at once. The request goes out from that
			// dialog's confirm button, with the coordinates added.
			holder.admit_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Map<String, String> map = new HashMap<String, String>();
					// jwd is "lng,lat". For example, "116.40,39.90" gives lng "116.40" and lat
					// "39.90". An address with no coordinates yet (no comma) gives null for both,
					// so the fields start empty and the map its default place.
					String jwd = isAddressData.get(position).getJwd();
					String[] latlng = jwd != null && jwd.contains(",") ? jwd.split(",") : new String[2];
					lat = latlng[1];
					lng = latlng[0];
					map.put("cmd", "adit");
					map.put("rid", isAddressData.get(position).getId()+"");
					map.put("field_6", "2");
					showBaiduMapDialog(map,position);
				}
			});
			return convertView;
		}
	}
	static class Holder{
		TextView isdetermine_tv,address_tv,time_tv;
		Button invalid_bt,admit_bt;
	}
	
	/**
	 * 更新地址（是否有效,用来确定地址）
	 * 
	 */
	private int updateAddress(Map<String, String> map) throws IllegalStateException, Exception {
			// Stays 0 unless a result tag is read, so a return of 0 means no code arrived.
			int code = 0;
			// Posts the map as form fields and reads the XML reply for the code attribute of its
			// first result element.
			InputStream in = HttpClientUtil.postRequest("/CAPool/UpdUAddress.aspx", map).getContent();
				if (in != null) {
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(in, "UTF-8");
					int eventType = pullParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							// Returns at the first result element. For example, code="200" returns
							// 200 with no message, while code="500" sends 997 and returns 500.
							if ("result".equals(pullParser.getName())) {
								code = Integer.parseInt(pullParser.getAttributeValue(null, "code"));
								if(code != 200){
									if(handler != null)
									handler.sendEmptyMessage(997);
								}
								return code;
							}
							break;
						}
						eventType = pullParser.next();
					}
					// Reached only when the reply has no result element. That case is reported as
					// 997, and 0 is returned.
					if(in != null){
						in.close();
					}
					if(handler != null)
					handler.sendEmptyMessage(997);
				} else {
					// A null stream is reported as 998, which the user sees as a timeout.
					if(handler != null)
					handler.sendEmptyMessage(998);
			}
			return code;
	}
	/**
	 * 显示提示框
	 */
	private void showDialog(String message) {
		// Built once and reused, and setContentView swaps in a fresh view on each call.
		if (dialog == null) {
			dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.timeout_dialog, null);
		Button determine = (Button) view.findViewById(R.id.determine);
		Button cancel = (Button) view.findViewById(R.id.cancel);
		TextView msg = (TextView) view.findViewById(R.id.msg);
		msg.setText(message);
		// Confirm starts a full refetch with the spinner shown.
		determine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				showProgerssbar.showDialog();
				new GetIsAddressThread().start();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(view);
		// Back and outside touches do not cancel it, so only the two buttons close it.
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.getAttributes();

		window.setGravity(Gravity.CENTER);
		dialog.show();
	}
	
	/**
	 * 显示百度地图提示框
	 */
	private void showBaiduMapDialog(final Map<String, String> map, final int position) {
		// Reused the same way as in showDialog. This dialog is cancelable, so back closes it
		// without sending anything.
		if (baiduMapDialog == null) {
			baiduMapDialog = new Dialog(getActivity(), R.style.Theme_dialog);
		}
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.determine_baidu_dialog, null);
		// Kept in fields so onResume can fill them after the map screen returns.
		edit_lng_et = (EditText)view.findViewById(R.id.edit_lng_et);
		edit_lat_et = (EditText)view.findViewById(R.id.edit_lat_et);
		ImageView baidu_iv = (ImageView)view.findViewById(R.id.baidu_iv);
		Button cancel_bt = (Button)view.findViewById(R.id.cancel_bt);
		Button determine_bt = (Button)view.findViewById(R.id.determine_bt);
		// The admit button set lng and lat just before this call, so the fields open with the
		// row's coordinates or empty.
		edit_lng_et.setText(lng);
		edit_lat_et.setText(lat);
		baidu_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					if(GetApiData.isNetworkConnected(getActivity())){
						// Set before leaving, so the coming onPause keeps the list and onResume
						// only fills the coordinate fields.
						isBack = true;
						startActivity(new Intent(getActivity(), BaiDuMapActivity.class));
					}else{
						Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
					}
			}
		});
		cancel_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				baiduMapDialog.cancel();
			}
		});
		determine_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(GetApiData.isNetworkConnected(getActivity())){
					// The map dialog stays open while the request runs. handlerMessage closes it
					// together with the spinner when any reply arrives.
					showProgerssbar.showDialog();
					new Thread(){
							public void run() {
								super.run();
								// field_8 is built from the two fields at send time, as "lng,lat":
								// the row's or the map screen's values, or what the user typed.
								map.put("field_8", edit_lng_et.getText().toString().trim()+","+edit_lat_et.getText().toString().trim());
								try {
									// On 200, message 801 removes the confirmed row, the same path
									// used when marking a row invalid.
									int code = updateAddress(map);
									if(code == 200){
										if(handler != null){
											handler.obtainMessage(801, position, 0).sendToTarget();
										}
									}
								} catch (IllegalStateException e) {
									System.out.println("请求异常。。。");
									if (handler != null)
										handler.sendEmptyMessage(997);
								} catch (Exception e) {
									System.out.println("请求异常。。。");
									if (handler != null)
										handler.sendEmptyMessage(997);
								}
							};
					}.start();
				}else{
					Toast.makeText(getActivity(), getActivity().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				}
			}
		});
		baiduMapDialog.setContentView(view);
		baiduMapDialog.setCancelable(true);
		Window window = baiduMapDialog.getWindow();
		window.getAttributes();
		window.setGravity(Gravity.CENTER);
		baiduMapDialog.show();
	}

}
