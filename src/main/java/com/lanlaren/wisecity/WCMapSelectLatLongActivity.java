/*
 * Lets the user pick a point on an AMap map and returns its latitude and longitude to the calling
 * activity. onCreate reads the theme colour and any starting coordinates from the extras, then
 * builds the title bar and the map. setupMap registers this activity as the map's listeners and
 * location source, and shows a progress dialog until onMapLoaded moves the camera. Map taps and
 * long taps overwrite the stored coordinates and recentre the map; the confirm button returns
 * them. The map starts location updates through activate, and onPause stops them through
 * deactivate.
 */
package com.lanlaren.wisecity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MyLocationStyle;

import util.AppState;
import util.ClickFilter;
import util.DialogUtils;
import util.MapConstants;
import util.StringUtils;

/**
 * 选取地理位置信息的Activity
 */
public class WCMapSelectLatLongActivity extends Activity implements View.OnClickListener,
	AMapLocationListener, AMap.InfoWindowAdapter, AMap.OnMapClickListener, AMap.OnMapLoadedListener, 
	AMap.OnMapLongClickListener, AMap.OnMarkerClickListener, LocationSource {
	
	/** 地图视图 */
	private MapView mapView;
	
	/** 在activity stop时候停止定位 */
	private LocationSource.OnLocationChangedListener locationChangedListener; 
	/**
	 * Created in activate and destroyed and nulled in deactivate; the null check in activate stops
	 * it from asking twice for updates.
	 */
	private LocationManagerProxy locationManager;
	
	/** 地图是否已经显示好了定位的初始位置 */
	boolean showInitialPosition = true;
	
	private int themeColor;
	private ProgressDialog progressDialog;
	
	AMap map;
	
	/** 之前是否有保存的经纬度数据？ */
	private boolean hasInitialData = false;
	
	/**
	 * A value of 0.0 means no point has been chosen; moveToSelectedPosition then shows the default
	 * position.
	 */
	double latitude = 0.0D;
	double longitude = 0.0D;
	
	//获取定位位置，并显示到图上的位置
	private void moveToSelectedPosition() {
		//经度或纬度接近0时视为没有有效坐标，移动到默认位置
		if (Math.abs(latitude) < 0.1 || Math.abs(longitude) < 0.1) {
			// Both coordinates must be at least 0.1 in absolute value; for example (0.05, 116.4)
			// still goes to the default position because the latitude is below 0.1. The camera
			// jumps there at zoom 16 with no tilt or bearing.
			LatLng latLng = MapConstants.DEFAULT_LAT_LNG;
			map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
					latLng, 16, 0, 0)));
		} else {
			// A Handler made here uses the current thread's looper, so the animated move runs
			// after the current callback returns.
			Handler handler = new Handler();
			handler.post(new Runnable(){
	            @Override
	            public void run() {
	                map.animateCamera(CameraUpdateFactory.newCameraPosition(
	                		new CameraPosition(new LatLng(latitude, longitude), 16, 0, 0)));
	            }
	        });
		}
	}
	
	private void initViews(Bundle savedInstanceState) {
		/* 设置背景颜色 */
		RelativeLayout backLayoutRv = (RelativeLayout)findViewById(R.id.nav_title_rl);
		backLayoutRv.setBackgroundColor(themeColor);
		
		/* 左边返回按钮 */
		ImageButton leftButton = (ImageButton)findViewById(R.id.nav_title_imagebtn_back);
		leftButton.setOnClickListener(this);
		
		/* 标题 */
		TextView titleTextView = (TextView)findViewById(R.id.nav_title_title_text);
		titleTextView.setText("选取位置");
		
		/* 右侧按钮 */
		Button rightBttton = (Button)findViewById(R.id.nav_title_btn_right);
		rightBttton.setVisibility(View.VISIBLE);
		rightBttton.setText("确定");
		rightBttton.setOnClickListener(this);
		
		/* 地图视图 */
		mapView = (MapView)findViewById(R.id.map_select_latlong_map);
		// The MapView needs the activity lifecycle forwarded to it: onCreate here, and onResume,
		// onPause, onSaveInstanceState and onDestroy below.
		mapView.onCreate(savedInstanceState);
		
		initMap();
	}
	
	private void initMap() {
		//不实例化地图，则地图不显示
		if (map == null) {
			// getMap and setupMap run only once, while map is still null.
			map = mapView.getMap();
			setupMap();
		}
	}
	
	private void setupMap() {
		map.setOnMapLoadedListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setInfoWindowAdapter(this);
        
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        myLocationStyle.strokeColor(Color.TRANSPARENT);
        myLocationStyle.strokeWidth(1);
        map.setMyLocationStyle(myLocationStyle); // 设置小蓝点的图标
        map.setMyLocationRotateAngle(180);
        // With this activity as the location source and the location layer enabled, the map calls
        // activate and deactivate.
        map.setLocationSource(this);
        map.getUiSettings().setMyLocationButtonEnabled(true); // 设置默认定位按钮是否显示
        map.getUiSettings().setZoomControlsEnabled(false); //设置是否显示+-缩放按钮
        map.setMyLocationEnabled(true); // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        map.getUiSettings().setRotateGesturesEnabled(false); //设置是否可以旋转地图，默认为true
        map.getUiSettings().setTiltGesturesEnabled(false); //设置是否可以改变地图倾角
        // Dismissed in onMapLoaded, or in finish if the activity closes first.
        progressDialog = DialogUtils.createProgressDialog(this, "地图加载中");
        progressDialog.show();
	}
	
	@Override
	public void activate(
			com.amap.api.maps.LocationSource.OnLocationChangedListener listener) {
		locationChangedListener = listener;
		
		//每5秒或移动10米更新一次位置
		if (locationManager == null) {
			locationManager = LocationManagerProxy.getInstance(this);
			// This activity is the listener, so fixes arrive in onLocationChanged(AMapLocation).
			locationManager.requestLocationUpdates(
					"lbs", 5000, 10, this);
		}
	}

	@Override
	public void deactivate() {
		locationChangedListener = null;
		
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// After the proxy is released it is nulled, so the next activate creates a new one.
			locationManager.destory();
		}
		
		locationManager = null;
	}
	
	@Override
	public void finish() {
		//关闭前先关闭进度对话框
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.finish();
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated for each marker, showing its title through
		// StringUtils.toDisplayText.
		View infoWindow = getLayoutInflater().inflate(R.layout.custom_info_window_convenience, null);
		TextView titleView = (TextView)infoWindow.findViewById(R.id.custom_info_window_conv_title);
		String title = marker.getTitle();
		titleView.setText(StringUtils.toDisplayText(title));
		
		return infoWindow;
	}

	@Override
	public void onClick(View v) {
		if (ClickFilter.isFastDoubleClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.nav_title_imagebtn_back:
			// No result is set here, so the caller receives the default RESULT_CANCELED.
			finish();
			break;
		case R.id.nav_title_btn_right: { //返回经纬度数据给前一个activity
			Intent intent = new Intent(); 
			// The values may be 0.0 when the user tapped nothing and no starting data was given.
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();
			// The colour defaults to 0 when the extra is missing.
			themeColor = bundle.getInt("currentThemeColor");
			// Defaults to true, so starting coordinates are read when the key is absent, and
			// missing ones come back as 0.0.
			hasInitialData = bundle.getBoolean("hasInitialData", true);
			if (hasInitialData) {
				latitude = bundle.getDouble("latitude");
				longitude = bundle.getDouble("longitude");
			}
		}
		
		// The custom title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_map_select_latlong);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.nav_title_common);
		
		//创建mapView的时候使用，创建地图
		initViews(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy(); //销毁地图
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (locationChangedListener != null && location != null) {
			// The fix is passed to the map so it draws the location icon, and the icon is then
			// turned to the current camera bearing.
			locationChangedListener.onLocationChanged(location);
			//当前地图位置
			CameraPosition currentPosition = map.getCameraPosition();
			//地图方向角度，即地图旋转的角度，顺时针增加。
			float currentBearing = currentPosition.bearing;
			map.setMyLocationRotateAngle(currentBearing);
		}
	}

	@Override
	public void onMapClick(LatLng cameraStatus) {
		// A tap replaces the chosen point and recentres the map on it.
		latitude = cameraStatus.latitude;
		longitude = cameraStatus.longitude;
		showInitialPosition = false;
		moveToSelectedPosition();
	}

	@Override
	public void onMapLoaded() { //地图加载完毕时，调用此方法
		// The loading dialog is closed once the map has drawn, and the camera then moves to the
		// chosen or default position.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		//移动到选取的位置或默认位置
		moveToSelectedPosition();
	}

	@Override
	public void onMapLongClick(LatLng point) {
		latitude = point.latitude;
		longitude = point.longitude;
		showInitialPosition = false;
		moveToSelectedPosition();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}


	@Override
	protected void onPause() {
		super.onPause();
		AppState.onPagePause(this, "map选取地点");
		mapView.onPause();
		// Stops location updates while the page is not visible.
		deactivate();
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppState.onPageResume(this, "map选取地点");
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
