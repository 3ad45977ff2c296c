/*
 * Shows delivery points from the static psMapData on a Baidu map and can import offline map
 * packages. On each resume it redraws one draggable marker per point, joins the points with a
 * polyline and centers on the first point. On pause it clears those overlays so the next resume
 * does not stack duplicates. Its lifecycle calls are forwarded to the MapView, and the offline map
 * is set up in init and destroyed in onDestroy.
 */
package com.talranix.supermarket;

import android.os.Message;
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
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.talranix.entity.OrderPXInfo;

import java.util.ArrayList;
import java.util.List;

public class PeiSongMapActivity extends BaseFragment implements
        MKOfflineMapListener {
	/**
	 * Static and shared across instances; it is read again on every resume, so changes made
	 * elsewhere show up the next time the screen returns.
	 */
	public static ArrayList<OrderPXInfo> psMapData = new ArrayList<OrderPXInfo>();
    MapView mMapView;
    BaiduMap mBaiduMap;

    private Marker mMarker;
    /**
     * One descriptor reused for every marker.
     */
    BitmapDescriptor bd = BitmapDescriptorFactory
            .fromResource(R.drawable.latlng);

    private MKOfflineMap mOffline = null;

    private Button daoRu;
    
    @Override
    protected void init() {
        setLayoutRes(R.layout.peisong_map_activity);

        mOffline = new MKOfflineMap();
        // Registers this fragment as the offline-map listener before any view exists, so
        // onGetOfflineMapState can fire from the start.
        mOffline.init(this);
    }

    @Override
    protected void initView(View rootview) {
        mMapView = (MapView) rootview.findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        daoRu = (Button) rootview.findViewById(R.id.define_bt);
        daoRu.setText("导 入");

        mBaiduMap.setOnMarkerDragListener(new BaiduMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
            }
        });

    }

    @Override
    protected void initEvent() {
        daoRu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                importFromSDCard(v);
            }
        });
    }

    @Override
    protected void getData() {

    }

    @Override
    public void onPause() {
        // Clearing before the map pauses keeps markers and polylines from piling up, since
        // onResume adds them all again.
        mMapView.getMap().clear();
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMapView.onResume();
        addCustomElementsDemo();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mOffline.destroy();
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void handlerMessage(Message msg) {

    }

    public void addCustomElementsDemo() {

        // With no points the camera goes to a fixed coordinate at zoom 11; otherwise each point
        // becomes a LatLng in list order.
        if (psMapData.size() != 0) {
            List<LatLng> points = new ArrayList<LatLng>();
            for (int i = 0; i < psMapData.size(); i++) {
                LatLng p = new LatLng(psMapData.get(i).getLat(), psMapData
                        .get(i).getLog());
                points.add(p);

            }
            // A polyline needs at least two points, so a single point gets only its marker.
            if (points.size() > 1) {
                OverlayOptions ooPolyline = new PolylineOptions().width(3)
                        .color(0xAAFF0000).points(points);
                mBaiduMap.addOverlay(ooPolyline);
            }
            for (int i = 0; i < points.size(); i++) {
                OverlayOptions oo = new MarkerOptions().position(points.get(i))
                        .icon(bd).zIndex(9).draggable(true);
                // Only the last marker added is kept in mMarker.
                mMarker = (Marker) (mBaiduMap.addOverlay(oo));
            }
            
            // Centers on the first point at close zoom 18, e.g. the first entry of psMapData.
            MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(points.get(0), 18.0f);
            mBaiduMap.setMapStatus(msu);
        }else {
			MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(new LatLng(31.235852931573, 121.47953994445), 11.0f);
        	mBaiduMap.setMapStatus(msu);
		}
    }


    public void importFromSDCard(View view) {
        // Returns the number of packages imported; 0 covers both a misplaced package and one
        // already imported, which is why the message names both causes.
        int num = mOffline.importOfflineData();
        String msg = "";
        if (0 == num) {
            msg = "没有导入离线包，这可能是离线包放置位置不正确，或离线包已经导入过";
        } else {
            msg = String.format("成功导入 %d 个离线包", num);
        }
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetOfflineMapState(int type, int cityId) {
        switch (type) {
            // On a download update, the update info for that city is fetched; every other event
            // type is ignored.
            case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
                mOffline.getUpdateInfo(cityId);
            }
            break;
            case MKOfflineMap.TYPE_NEW_OFFLINE:
                break;
            case MKOfflineMap.TYPE_VER_UPDATE:
                break;
            default:
                break;
        }
    }

}
