/*
 * Everything is done once in onCreate: the extras give one point, which serves both as the camera
 * target and as the marker position.
 */
package com.privelor.cuidaili;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

/**
 * Shows a hotel on the map: centred on the "latitude" / "longitude" extras (doubles) at zoom 14,
 * with a marker there. The map is set up as in RestaurantDetailActivity.
 */
public class MapActivity extends Activity {

	MapView mMapView = null;
	BaiduMap mBaiduMap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// Missing extras default to 0, which puts the centre and the marker at latitude 0,
		// longitude 0.
		double latitude = getIntent().getDoubleExtra("latitude", 0);
		double longitude = getIntent().getDoubleExtra("longitude", 0);

		//初始化地图
		mMapView = (MapView) findViewById(R.id.bmapView);
		// Hides the map's own zoom buttons.
		mMapView.showZoomControls(false);
		mBaiduMap = mMapView.getMap();

		LatLng cenpt = new LatLng(latitude, longitude);
		// Target and zoom are applied together in one status update, so the map opens centred at
		// zoom 14.
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(cenpt).zoom(14).build());
		mBaiduMap.setMapStatus(mMapStatusUpdate);

		//标识
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marker);
		// The marker uses the same LatLng as the centre, so it sits in the middle of the opening
		// view.
		OverlayOptions option = new MarkerOptions().position(cenpt).icon(bitmap);
		mBaiduMap.addOverlay(option);

		findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

}
