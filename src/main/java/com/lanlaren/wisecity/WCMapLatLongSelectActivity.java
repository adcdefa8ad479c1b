/*
 * Lets the user pick a place on a map and hands its coordinates and address back to the calling
 * activity. The map opens on the current region's centre (or a Beijing default), and both the
 * first location fix and every finished camera move reset lp and run a 3000 m nearby POI search
 * that fills the lower list. Tapping an entry there returns the place through setResult. A keyword
 * search, bounded to 10000 m around the region centre, fills a second list that overlays the
 * first; tapping one of its entries moves the camera, which triggers a fresh nearby search. Both
 * searches share one PoiSearch field and one callback, which tells them apart by the query each
 * result carries.
 */
package com.lanlaren.wisecity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.LocationSource.OnLocationChangedListener;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.SearchBound;
import com.lanlaren.wisecity.adapter.WCMapLatLongSelectAdapter;
import com.lanlaren.wisecity.model.item.WCRegion;
import com.lanlaren.wisecity.utils.Constants;
import com.lanlaren.wisecity.utils.FastClickUtil;
import com.lanlaren.wisecity.utils.GLog;
import com.lanlaren.wisecity.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the map's LocationSource, so the map itself calls activate and deactivate to start and
 * stop location updates.
 */
public class WCMapLatLongSelectActivity extends FragmentActivity implements LocationSource,
AMapLocationListener, AMap.OnMapLoadedListener, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener, OnClickListener {
	
    private static String TAG = "MAP";
	private AMap aMap; 
	private LocationManagerProxy mAMapLocationManager;
	private RelativeLayout netErrorRelativeLayout;
	private ProgressBar mProgressBar;
	private OnLocationChangedListener mListener;
	private PoiSearch poiSearch;
	/**
	 * Kept so onPoiSearched can compare a result's query against it and route the result to the
	 * nearby list.
	 */
	private PoiSearch.Query queryForMapCenter;
	/**
	 * Kept so onPoiSearched can route keyword results to the overlay list.
	 */
	private PoiSearch.Query queryWithKeyword;
	/**
	 * Starts at the current region's centre only if a region exists and its latitude is more than
	 * 0.1 from zero; for example, a latitude of 0.05 falls back to the Beijing constant. The first
	 * fix and each camera stop later overwrite it.
	 */
	private LatLonPoint lp = ( WCRegion.instance().getCurrentRegionItem() != null && Math.abs(WCRegion.instance().getCurrentRegionItem().getLatitude()) > 0.1) ? new LatLonPoint(WCRegion.instance().getCurrentRegionItem().getLatitude(), WCRegion.instance().getCurrentRegionItem().getLongitude()) : new LatLonPoint(Constants.Map_Center_Beijing.latitude, Constants.Map_Center_Beijing.longitude);
	
	/**
	 * Set after the first usable fix and never cleared, so later fixes only move the location dot
	 * and do not re-run the nearby search.
	 */
	private boolean hasInitialLocationSuccess = false;
	private ListView listViewCurrentLocations;
	private ListView listViewForSearch;
	private WCMapLatLongSelectAdapter adapterCurrentLocations;
	private WCMapLatLongSelectAdapter adapterForSearch;
	private List<PoiItem> poiItemsCurrentLocation;
	private List<PoiItem> poiItemsForSearch;
	private EditText etTitle;
	private ProgressDialog progDialog = null;
	
	/**
	 * Shared by the back key, the back button and the choice of a search entry, so that afterwards
	 * the next back press leaves the activity.
	 */
	private void clearAndHideListViewForSearch(){
		etTitle.setText("");
		listViewForSearch.setVisibility(View.GONE);
		poiItemsForSearch.clear();
		adapterForSearch.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// The back key first closes an open search overlay and only exits when none is showing.
		if(listViewForSearch.getVisibility() == View.VISIBLE){
			clearAndHideListViewForSearch();
		}else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Clicks that FastClickUtil reports as a fast double click are dropped entirely.
		if(!FastClickUtil.isFastDoubleClick()){
			switch (v.getId()) {
			case R.id.nav_title_search_for_key_imagebtn_back:
				if(listViewForSearch.getVisibility() == View.VISIBLE){
					clearAndHideListViewForSearch();
				}else 
					finish();
				break;
			
			case R.id.nav_title_search_for_key_btn_right:
				String keyword = etTitle.getText().toString().trim();
				// Input that is blank after trimming shows a toast and starts no search.
				if(Constants.CHECK_VALID_STRING(keyword)){
					SystemUtil.hideKeyboard(etTitle);
					doSearchQueryWithKeyword(keyword);
				}else {
					WCApplication.showToast("请输入地址");
				}
				break;
			default:
				break;
			}
		}
		
	}

	private void getAllWidgets(Bundle savedInstanceState)
	{
		ImageButton btnBack = (ImageButton) findViewById(R.id.nav_title_search_for_key_imagebtn_back);
		btnBack.setOnClickListener(this);

		Button btnRight = (Button) findViewById(R.id.nav_title_search_for_key_btn_right);
		btnRight.setOnClickListener(this);
		
		etTitle = (EditText) findViewById(R.id.nav_title_search_for_key_et_keyword);
		etTitle.setHint("请输入地址...");
		
		netErrorRelativeLayout = (RelativeLayout) findViewById(R.id.no_net_click_to_reload_relativelayout_main);
		netErrorRelativeLayout.setVisibility(View.GONE);
		// The error panel doubles as a retry button for the nearby search around the current lp.
		netErrorRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doSearchQuery();
			}
		});
		
		mProgressBar = (ProgressBar) findViewById(R.id.map_latlong_select_progressbar);
		
		listViewCurrentLocations = (ListView) findViewById(R.id.map_latlong_select_listview_current_locations);
		listViewCurrentLocations.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions outside the current list are ignored.
				if(position >= 0 && position < poiItemsCurrentLocation.size()){
					PoiItem poiItem = poiItemsCurrentLocation.get(position);
					Intent intent = new Intent();
					intent.putExtra("latitude", poiItem.getLatLonPoint().getLatitude());
					intent.putExtra("longitude", poiItem.getLatLonPoint().getLongitude());
					// Title and snippet are joined with one space; for example, a title "A" and a
					// snippet "B" give "A B".
					String address = Constants.VALID_STRING(poiItem.getTitle()) + " " + Constants.VALID_STRING(poiItem.getSnippet());
					intent.putExtra("address", address);
					// The caller receives double extras "latitude" and "longitude" plus a String
					// "address".
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		// Both lists are refilled in place in onPoiSearched and never reassigned, and each refill
		// is followed by notifyDataSetChanged.
		poiItemsCurrentLocation = new ArrayList<PoiItem>();
		adapterCurrentLocations = new WCMapLatLongSelectAdapter(this, poiItemsCurrentLocation);
		listViewCurrentLocations.setAdapter(adapterCurrentLocations);
		
		listViewForSearch = (ListView) findViewById(R.id.map_latlong_select_listview_forsearch);
		listViewForSearch.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position >= 0 && position < poiItemsForSearch.size()){
					PoiItem poiItem = poiItemsForSearch.get(position);
					LatLng ll = new LatLng(poiItem.getLatLonPoint().getLatitude(),poiItem.getLatLonPoint().getLongitude());
					// Centres and zooms to 19; once the camera settles, onCameraChangeFinish takes
					// the new centre as lp and re-runs the nearby search.
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(ll));
					aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
					clearAndHideListViewForSearch();
				}
			}
		});
		poiItemsForSearch = new ArrayList<PoiItem>();
		adapterForSearch = new WCMapLatLongSelectAdapter(this, poiItemsForSearch);
		listViewForSearch.setAdapter(adapterForSearch);
		// Runs last because it looks up the map fragment in the layout set by onCreate.
		init();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and its layout can
        // only be set afterwards.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_map_latlong_select);
        getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.nav_title_search_for_key);
        getAllWidgets(savedInstanceState);
    }

    private void init() {
        // Guards against setting the map up twice.
        if (aMap == null) {
            aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map_latlong_select_map)).getMap();
            setUpMap();
        }
    }
    
    /**
     * Setting this activity as the location source leads the map to call activate once my-location
     * is enabled. The progress dialog shown at the end is closed by onMapLoaded, onPoiSearched or
     * onDestroy.
     */
    private void setUpMap() {
    	aMap.setOnMapLoadedListener(this);
    	aMap.setOnCameraChangeListener(this);
    	MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.TRANSPARENT);
		myLocationStyle.strokeWidth(1.0f);
        aMap.setMyLocationStyle(myLocationStyle);
		// Starting angle only; each later fix replaces it with the camera's bearing.
		aMap.setMyLocationRotateAngle(180);
		aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(true);
        aMap.setMyLocationEnabled(true);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        
        // Opens on the initial lp at zoom 19 before any fix arrives.
        LatLng ll = new LatLng(lp.getLatitude(), lp.getLongitude());
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(ll));
        aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
        
        showProgressDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates stop and the manager is released whenever the activity pauses.
        deactivate();
    }
    
    @Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
	protected void onDestroy() {
		// Dismissed first so the dialog window does not outlive the activity.
		dissmissProgressDialog();
		super.onDestroy();
	}

    @Override
    public void onLocationChanged(AMapLocation aLocation) {
        // After deactivate mListener is null, so fixes that still arrive are ignored.
        if (mListener != null && aLocation != null) {
            mListener.onLocationChanged(aLocation);
            // Keeps the location icon aligned with the map's current bearing.
            float bearing = aMap.getCameraPosition().bearing;
            aMap.setMyLocationRotateAngle(bearing);
            // Only the first successful fix re-centres the nearby search
            if(!hasInitialLocationSuccess){
            	GLog.d(TAG, aLocation.getAddress());
                aMap.moveCamera(CameraUpdateFactory.zoomTo(19));
                lp = new LatLonPoint( aLocation.getLatitude(), aLocation.getLongitude());
                doSearchQuery();
            }
            hasInitialLocationSuccess = true;
        }
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        // Creates the manager only once per activation. Updates come from the "lbs" provider at
        // most every 5000 ms and only after 10 m of movement.
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(this);
            mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, this);
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mAMapLocationManager != null) {
            mAMapLocationManager.removeUpdates(this);
            mAMapLocationManager.destory();
        }
        // Nulled so the next activate builds a fresh manager.
        mAMapLocationManager = null;
    }
    
	@Override
    public void finish() {
    	super.finish();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMapLoaded() {
		dissmissProgressDialog();
	}

	/**
	 * Plain Android location callback; it only logs, because fixes are handled in the AMapLocation
	 * overload.
	 */
	@Override
	public void onLocationChanged(Location location) {
		GLog.d(TAG, "onLocationChanged... -> location");
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	private void showProgressDialog() {
		// One dialog is reused across calls and reconfigured each time.
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		// The user cannot dismiss it; only dissmissProgressDialog hides it.
		progDialog.setCancelable(false);
		progDialog.setMessage("加载中...");
		progDialog.show();
	}

	private void dissmissProgressDialog() {
		if (progDialog != null) {
			progDialog.dismiss();
		}
	}
	
    private void doSearchQuery() {
    	if(lp != null){
	    	// While searching, the spinner replaces both the list and the error panel.
	    	mProgressBar.setVisibility(View.VISIBLE);
	    	listViewCurrentLocations.setVisibility(View.GONE);
	    	netErrorRelativeLayout.setVisibility(View.GONE);
	    	// A pipe-separated category filter, the same one the keyword search uses.
	    	String deepType = "商务住宅|住宿服务|地名地址信息|公司企业|道路附属设施|餐饮服务|生活服务|体育休闲服务|政府机构及社会团体|公共设施|汽车服务|汽车销售|汽车维修|摩托车服务|购物服务|医疗保健服务|风景名胜|科教文化服务|交通设施服务|金融保险服务";
			// Empty keyword and city, so results depend only on the categories and the bound set
			// below.
			queryForMapCenter = new PoiSearch.Query("", deepType, "");
			// One page of up to 100 results, starting at page 0; no further pages are requested.
			queryForMapCenter.setPageSize(100);
			queryForMapCenter.setPageNum(0);
			queryForMapCenter.setLimitDiscount(false);
			queryForMapCenter.setLimitGroupbuy(false);
			poiSearch = new PoiSearch(this, queryForMapCenter);
			poiSearch.setOnPoiSearchListener(this);
			// Radius of 3000 m around lp, with true asking for results sorted by distance, so the
			// nearest place ends up at the top of the list.
			poiSearch.setBound(new SearchBound(lp, 3000,true));
			poiSearch.searchPOIAsyn();
    	}
    }
    
    private void doSearchQueryWithKeyword(String keyword) {
    	if(Constants.CHECK_VALID_STRING(keyword)){
    		showProgressDialog();
    		listViewForSearch.setVisibility(View.GONE);
    		String deepType = "商务住宅|住宿服务|地名地址信息|公司企业|道路附属设施|餐饮服务|生活服务|体育休闲服务|政府机构及社会团体|公共设施|汽车服务|汽车销售|汽车维修|摩托车服务|购物服务|医疗保健服务|风景名胜|科教文化服务|交通设施服务|金融保险服务";
    		queryWithKeyword = new PoiSearch.Query(Constants.VALID_STRING(keyword), deepType, "");
    		queryWithKeyword.setPageSize(100);
    		queryWithKeyword.setPageNum(0);
    		queryWithKeyword.setLimitDiscount(false);
    		queryWithKeyword.setLimitGroupbuy(false);
    		
    		// Centred on the region (or Beijing), not on lp or the camera, so the keyword search
    		// ignores where the map has been dragged.
    		LatLonPoint latlong = new LatLonPoint(Constants.Map_Center_Beijing.latitude, Constants.Map_Center_Beijing.longitude);
    		if(WCRegion.instance().getCurrentRegionItem() != null && Math.abs(WCRegion.instance().getCurrentRegionItem().getLatitude()) > 0.1){
				latlong = new LatLonPoint(WCRegion.instance().getCurrentRegionItem().getLatitude(), WCRegion.instance().getCurrentRegionItem().getLongitude()) ;
			}
    		
    		poiSearch = new PoiSearch(this, queryWithKeyword);
    		poiSearch.setOnPoiSearchListener(this);
    		poiSearch.setBound(new SearchBound(latlong, 10000,true));
			poiSearch.searchPOIAsyn();
    	}
    }

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Runs for every result, including nearby searches that never showed the dialog.
		dissmissProgressDialog();
		// Only rCode 0 counts as success; any other code falls through to the last branch.
		if (rCode == 0) {
			if (result != null && result.getQuery() != null) {
				if (result.getQuery().equals(queryForMapCenter)) {
					List<PoiItem> poiItems = result.getPois();
					if (poiItems != null && poiItems.size() > 0) {
						poiItemsCurrentLocation.clear();
						for(PoiItem poiItem : poiItems){
							poiItemsCurrentLocation.add(poiItem);
						}
						adapterCurrentLocations.notifyDataSetChanged();
						listViewCurrentLocations.setSelection(0);
						
						mProgressBar.setVisibility(View.GONE);
						listViewCurrentLocations.setVisibility(View.VISIBLE);
						netErrorRelativeLayout.setVisibility(View.GONE);
					} else {
						mProgressBar.setVisibility(View.GONE);
						listViewCurrentLocations.setVisibility(View.GONE);
						netErrorRelativeLayout.setVisibility(View.VISIBLE);
					}
				}else if(result.getQuery().equals(queryWithKeyword)){
					List<PoiItem> poiItems = result.getPois();
					if (poiItems != null && poiItems.size() > 0) {
						poiItemsForSearch.clear();
						for(PoiItem poiItem : poiItems){
							poiItemsForSearch.add(poiItem);
						}
						adapterForSearch.notifyDataSetChanged();
						listViewForSearch.setSelection(0);
						listViewForSearch.setVisibility(View.VISIBLE);
					}else {
						listViewForSearch.setVisibility(View.GONE);
					}
				}
				
			}else {
				mProgressBar.setVisibility(View.GONE);
				if(poiItemsCurrentLocation.size() > 0){
					netErrorRelativeLayout.setVisibility(View.GONE);
					listViewCurrentLocations.setVisibility(View.VISIBLE);
				}else {
					listViewCurrentLocations.setVisibility(View.GONE);
				}
			}
		}else {
			mProgressBar.setVisibility(View.GONE);
			// On failure, earlier nearby results stay visible if there are any; otherwise the
			// retry panel appears.
			if(poiItemsCurrentLocation.size() > 0){
				netErrorRelativeLayout.setVisibility(View.GONE);
				listViewCurrentLocations.setVisibility(View.VISIBLE);
			}else {
				netErrorRelativeLayout.setVisibility(View.VISIBLE);
				listViewCurrentLocations.setVisibility(View.GONE);
			}
		}
	}
    
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}

	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		GLog.d(TAG, "onCameraChangeFinish");
		// Every camera stop re-centres the nearby search, whether it comes from a drag, a zoom,
		// the my-location button or a picked search entry. For example, dragging to a new spot
		// replaces the list with places within 3000 m of the new centre.
		lp = new LatLonPoint( cameraPosition.target.latitude, cameraPosition.target.longitude);
		doSearchQuery();
	}

}
