/*
 * Map screen for picking a location: it opens on coordinates shared as static strings in
 * DetermineAddressActivity, lets the user drag a marker, and on the confirm button writes the
 * dragged coordinates back to those statics before closing. Dragging only updates the local lat
 * and lng fields, so nothing is written until the button is pressed. Map lifecycle calls are
 * forwarded to the MapView.
 */
package com.talranix.supermarket;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.talranix.utils.Checking;
import com.talranix.utils.HttpClientUtil;

import java.io.File;

public class BaiDuMapActivity extends Activity implements android.view.View.OnClickListener{
	
	MapView mMapView;
	BaiduMap mBaiduMap;
	private String lat,lng;
    private Button define_bt;
	private Marker mMarker;
	BitmapDescriptor bd = BitmapDescriptorFactory
			.fromResource(R.drawable.lat_lng);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.peisong_map_activity);
		
		// Null means no drag has ended yet; onClick uses this to leave the shared coordinates
		// untouched.
		lat=null;
		lng=null;
		define_bt=(Button) findViewById(R.id.define_bt);
		define_bt.setText("确 定");
		define_bt.setOnClickListener(this);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
			public void onMarkerDragStart(Marker marker) {
			}
			public void onMarkerDragEnd(Marker marker) {
				// The position text is stripped of spaces and given an end sentinel so getContent
				// can cut out each number between fixed delimiters, e.g.
				// latitude:31.2,longitude:121.4end yields 31.2 and 121.4.
				String ll=marker.getPosition().toString().replace(" ","");
				ll=ll+"end";
				 
				lat=HttpClientUtil.getContent(ll, "latitude:", ",longitude");
				lng=HttpClientUtil.getContent(ll, "longitude:", "end");
				Toast.makeText(BaiDuMapActivity.this, lat+","+lng, Toast.LENGTH_SHORT).show();
			}
			public void onMarkerDrag(Marker marker) {
			}
		});
		addCustomElementsDemo();

	}
	public void onPause() {
		mMapView.onPause();
		super.onPause();
	}
	public void onResume() {
		File file=new File(getCacheDir()+"/bool.b");
		// Closes the screen when MainActivity.bool differs from the value Checking reads from
		// bool.b in the cache directory.
		if(MainActivity.bool!=Checking.getString(file)){
			finish();
		}
		mMapView.onResume();
		super.onResume();
	}
	public void onDestroy() {
		// The marker stays over pause and resume; the map's overlays go with the screen.
		mMapView.getMap().clear();
		bd.recycle();
		mMapView.onDestroy();
		super.onDestroy();
	}
	
    //经纬度定位
	public void addCustomElementsDemo() {
		// With no saved coordinates the map just shows a fixed area at zoom 11 and adds no marker,
		// so no drag can set lat and lng.
		if(DetermineAddressActivity.lat==null&&DetermineAddressActivity.lng==null){
	        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng( 31.235852931573,121.47953994445),11);
			mBaiduMap.setMapStatus(msu);
	        
		}else{
			LatLng p1 = new LatLng(Double.parseDouble(DetermineAddressActivity.lat),Double.parseDouble(DetermineAddressActivity.lng));
			OverlayOptions oo = new MarkerOptions().position(p1).icon(bd).zIndex(9).draggable(true);
			mMarker = (Marker) (mBaiduMap.addOverlay(oo));
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(p1,18f);
			mBaiduMap.setMapStatus(msu);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.define_bt:
			if(lat!=null&&lng!=null){
            DetermineAddressActivity.lat=lat;
    	    DetermineAddressActivity.lng=lng;
			}
			finish();
			break;
		default:
			break;
		}
	}
}
