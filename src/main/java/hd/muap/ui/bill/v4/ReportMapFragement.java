/*
 * Shows report rows as numbered markers on a Baidu map instead of a plain list, and opens a card
 * screen for the record behind a tapped marker. A list refresh redraws the markers from the
 * adapter rows, and each marker carries its row's head map in its extra bundle. Tapping a marker
 * copies that map into headVO and a new MenuVO. It then shows an info window whose detail button,
 * when a menu code is present, leads to getCardIntent. Bill templates are fetched once per bill
 * type and cached in a static map shared by all instances.
 */
package hd.muap.ui.bill.v4;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import hd.merp.muap.R;
import hd.muap.pub.adapter.BillListAdapter;
import hd.muap.pub.adapter.ReportMapListAdaptor;
import hd.muap.pub.tools.BillTools;
import hd.muap.pub.tools.HttpClientUtil;
import hd.muap.pub.tools.PubTools;
import hd.muap.vo.billtemplet.BillTempletVO;
import hd.muap.vo.pub.bill.BillData;
import hd.vo.muap.pub.BillVO;
import hd.vo.muap.pub.ConditionAggVO;
import hd.vo.muap.pub.ConditionVO;
import hd.vo.muap.pub.MenuListVO;
import hd.vo.muap.pub.MenuVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReportMapFragement extends BaseFragement implements BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {
	
	/**
	 * Static cache keyed by bill type and shared by every instance, so the template query runs
	 * once per type for the life of the process.
	 */
	private static HashMap<String,BillTempletVO> billTempletMap = new HashMap<String, BillTempletVO>();
	/**
	 * Static, so every new list adapter receives the template last loaded for a "Y" main table; it
	 * stays null until queryBillListTemplet runs with maintable "Y".
	 */
	protected static BillData billData = null;
	/**
	 * Set by onMarkerClick from the tapped marker's head fields; null when no marker was tapped or
	 * the tapped marker carried no extras.
	 */
	private MenuVO intentMenuVO = null;
	/**
	 * Computed in getCardIntent and read back through getIntentHeadBody: 1 when the record's
	 * maintable is empty or "N", otherwise 0.
	 */
	private int intentheadbody = 0;
	/**
	 * Head map of the last tapped marker; getCurrentVO wraps it and getCardIntent reads maintable
	 * and operatestatus from it, so a marker must be tapped before the detail button is used.
	 */
	private HashMap<String, Object> headVO = null;
	
	public ReportMapFragement(){
		
	}
	
	public ReportMapFragement(MenuVO menuVO,Serializable aggVO,ConditionAggVO conAggVO){
		super(menuVO,aggVO,conAggVO);
	}
	
	public ReportMapFragement(Serializable aggVO){
		super(aggVO);
	}

	@Override
	protected BillListAdapter createListAdapter() {
		return new ReportMapListAdaptor(this,billData,getMenuVO(), getContext(), getAdapterListData());
	}
	
	@Override
	protected int getListViewID() {
		return R.layout.frg_list_mapview;
	}
	
	@Override
	protected void updateListData() throws Exception {
		// A list refresh redraws the map markers from the adapter rows rather than rebinding list
		// cells.
		updateMapView();
	}
	
	@Override
	protected void initEventListener() {
		super.initEventListener();
		MapView mapView = (MapView) view.findViewById(R.id.mmap);
		BaiduMap mBaiduMap = mapView.getMap();
		// Registers this fragment for marker taps, which open the info window, and empty-map taps,
		// which close it.
		mBaiduMap.setOnMarkerClickListener(this);
		mBaiduMap.setOnMapClickListener(this);
	}
	
	@SuppressWarnings("deprecation")
	public void updateMapView() {
		 MapView mapView = (MapView) view.findViewById(R.id.mmap);
		 BaiduMap mBaiduMap = mapView.getMap();
		 
		 // Removes old markers and any open info window first, so a refresh never stacks markers
		 // from earlier data.
		 mBaiduMap.clear();
		 List<LatLng> points = new ArrayList<LatLng>();
		 List<OverlayOptions> textOptionList = new ArrayList<OverlayOptions>();
		 if(getAdapterListData()!=null&&getAdapterListData().size()!=0){
			 for (int i = 0; i <getAdapterListData().size(); i++) {
				 
	        	HashMap<String, Object> headVO = ((BillVO)getAdapterListData().get(i)).getHeadVO();
	        	Object signtime = headVO.get("signtime");
	        	Object jlongitude =headVO.get("jlongitude");
	        	Object wlatitude = headVO.get("wlatitude");
				BillTools.getString(headVO.get("location"));
				// Rows lacking longitude, latitude or sign time get no marker, but their index is
				// still used up, so labels follow list positions: with row 1 skipped, the markers
				// read 1 and 3.
				if(BillTools.isNull(jlongitude)||BillTools.isNull(wlatitude)||BillTools.isNull(signtime)){
					continue;
				}
				
				// LatLng takes latitude first, so wlatitude goes before jlongitude; a non-numeric
				// value makes parseDouble throw.
				LatLng p1 = new LatLng(Double.parseDouble(wlatitude.toString()),Double.parseDouble(jlongitude.toString()));
				points.add(p1);
				// Only list row 0 centres the follow-mode my-location dot on itself; if that row
				// was skipped above, no location dot is set.
				if(i==0){
					MyLocationConfiguration.LocationMode mCurrentMode;
					mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
					BitmapDescriptorFactory
			                .fromResource(R.drawable.redyuan);
					int accuracyCircleFillColor = 0xAAFFFF88;
			        int accuracyCircleStrokeColor = 0xAA00FF00;
					mBaiduMap
			            .setMyLocationConfiguration(new MyLocationConfiguration(
			                mCurrentMode, true, null,
			                accuracyCircleFillColor, accuracyCircleStrokeColor));
					mBaiduMap.setMyLocationEnabled(true);
				    MyLocationData locData = new MyLocationData.Builder()
					.direction(100).latitude(Double.parseDouble(wlatitude.toString()))
					.longitude(Double.parseDouble(jlongitude.toString())).build();
				    mBaiduMap.setMyLocationData(locData);
				}
				
				// view加载到BitmapDescriptor中，显示覆盖自定义的图标。
				TextView textView = new TextView(getContext());
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(10);
				// The label is the 1-based row position, drawn in white on the marker background
				// and rendered to a bitmap that becomes the icon.
				textView.setText(""+(i+1));
				
				textView.setBackgroundResource(R.drawable.marker);
				BitmapDescriptor bitmap = BitmapDescriptorFactory.fromView(textView);
				Bundle b = new Bundle();
				// The whole head map travels with the marker, so onMarkerClick can rebuild the
				// selection without searching the list.
				b.putSerializable("headVO", headVO);
				OverlayOptions option = new MarkerOptions()
				.position(p1).extraInfo(b)
				.icon(bitmap);
				textOptionList.add(option);
	          }
			  mBaiduMap.addOverlays(textOptionList);
          }else{
        	  // Null or empty data only clears the map.
        	  mapView.getMap().clear();
          }
	}
	
	@Override
	protected Serializable getCurrentVO() {
		// Wraps only the selected head map; the card's aggVO carries no body rows.
		BillVO vo = new BillVO();
		vo.setHeadVO(headVO);
		return vo;
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle b = marker.getExtraInfo();
		// Clears the previous selection first, so a marker without extras cannot reuse an earlier
		// record.
		headVO = null;
		intentMenuVO = null;
		if(b!=null){
			headVO = (HashMap<String, Object>) b.getSerializable("headVO");
	        intentMenuVO = new MenuVO();
	        String[] keys = headVO.keySet().toArray(new String[0]);
	        // Copies each head field onto the MenuVO by name; a field that fails is reported and
	        // skipped, and the rest still copy.
	        for (int i = 0; i < keys.length; i++) {
				try {
					BillTools.setAttributeValue(intentMenuVO, keys[i], headVO.get(keys[i]));
				} catch (Exception e) {
					PubTools.dealException(e);
				}
			}
		}		
		MapView mapView = (MapView) this.view.findViewById(R.id.mmap);
		BaiduMap mBaiduMap = mapView.getMap();
		View view = getLayoutInflater(null).inflate(R.layout.mapinfowindow, null);
		// The detail button is shown, and gets this fragment as its click listener, only when the
		// record has a menu code, which getCardIntent needs.
		if(intentMenuVO!=null&&intentMenuVO.getMenucode()!=null&&intentMenuVO.getMenucode().length()>0){
			view.findViewById(R.id.detail).setVisibility(View.VISIBLE);
			view.findViewById(R.id.detail).setOnClickListener(this);
		}else{
			view.findViewById(R.id.detail).setVisibility(View.GONE);
		}	

		if(headVO!=null){
			TextView v_signtime = (TextView)view.findViewById(R.id.signtime);
			v_signtime.setText(BillTools.getString(headVO.get("signtime")));
			
			TextView v_location = (TextView)view.findViewById(R.id.address);
			v_location.setText(BillTools.getString(headVO.get("location")));
			
			TextView v_custname = (TextView)view.findViewById(R.id.custname);
			v_custname.setText(BillTools.getString(headVO.get("custname")));
		}
		
	    LatLng pt =marker.getPosition();
	    // Places the popup at the marker position, shifted by the given pixel offset.
	    InfoWindow mInfoWindow = new InfoWindow(view,pt,-47);
	    mBaiduMap.showInfoWindow(mInfoWindow);
		// Returning true marks the marker tap as handled.
		return true;
	}

	@Override
	public boolean onMapPoiClick(MapPoi mapPoi) {
		return false;
	}
	@Override
	public void onMapClick(LatLng latLng) {
		MapView mapView = (MapView) view.findViewById(R.id.mmap);
		BaiduMap mBaiduMap = mapView.getMap();
		// Tapping empty map closes the popup opened by onMarkerClick.
		mBaiduMap.hideInfoWindow();
	}
	
    @Override
    public void onClick(View v) {
    	super.onClick(v);
    	if(v.getId()==R.id.detail){
    		// Detail is only reachable after a marker tap, so headVO and intentMenuVO are set when
    		// this runs.
    		startActivity(getCardIntent());
    	}
    }
	@Override
    protected Intent getCardIntent() {
		MenuVO menuVO = intentMenuVO;
		Object maintable = headVO.get("maintable");
		// A missing or "N" maintable is normalised to "N" and gives intentheadbody 1; any other
		// value, including "Y", gives 0.
		if(BillTools.isNull(maintable)||maintable.equals("N")){
			maintable = "N";
			intentheadbody=1;
		}else{
			intentheadbody=0;
		}
		Object op_status = headVO.get("operatestatus");
		MenuListVO menuListVO = new MenuListVO();
		menuListVO.setMenuVOs(new MenuVO[]{menuVO});
		
		Intent intent = super.getCardIntent();

		// Card-style menus, whose uistyle starts with C or B-C, that have a "Y" main table get the
		// MenuVO directly as both menu and parent; every other case passes a one-item MenuListVO.
		if (maintable.equals("Y")&&(menuVO.getUistyle().startsWith("C") || menuVO.getUistyle().startsWith("B-C"))) {
			intent.putExtra("menuVO", menuVO);
			intent.putExtra("pmenuVO", menuVO);
		} else {
			intent.putExtra("menu", menuListVO);
		}
		intent.putExtra("maintable", maintable.toString());
		intent.putExtra("aggVO", getCurrentVO());
		intent.putExtra("title", menuVO.getMenuname());
		if(op_status!=null)
		   intent.putExtra("operatestatus", Integer.parseInt(op_status.toString()));
		intent.removeExtra("btnListVO");
		// Written after the head's own value, so the card always receives operatestatus 3, along
		// with billstatus 1 and no btnListVO extra.
		intent.putExtra("operatestatus", 3);
		intent.putExtra("billstatus", 1);
		return intent;
	}

	@Override
	public MenuVO getIntentMenuVO() {
		return intentMenuVO;
	}

	@Override
	protected int getIntentHeadBody() {
		return intentheadbody;
	}

	@Override
	protected void queryBillListTemplet() throws Exception {
		// Fetches the template only on the first request for this bill type; later calls and
		// instances reuse the cached one.
		if(billTempletMap.get(getBillType())==null){
			BillTempletVO billTempletVO = queryBillTemplet();
			billTempletMap.put(getBillType(), billTempletVO);
		}
		// billData is rebuilt only for a "Y" main table; otherwise the static value from an
		// earlier load stays in place.
		if("Y".equals(maintable)){
			billData = new BillData();
			billData.setBilltempletVO(billTempletMap.get(getBillType()));
		}
	}
	@Override
	protected BillTempletVO queryBillTemplet() throws Exception {
		// Builds a single condition, pk_billtypecode equal to this fragment's bill type, posts it
		// to the BILLTEMPLET service with action QUERY, and casts the reply to BillTempletVO.
		ConditionAggVO conAggVO = new ConditionAggVO();
	    ConditionVO conVO = new ConditionVO();
	    conVO.setField("pk_billtypecode");
	    conVO.setOperate("=");
	    conVO.setDatatype(0);
		conVO.setValue(getBillType());
		conAggVO.setConditionVOs(new ConditionVO[] { conVO});
		BillTempletVO billTempletVO = (BillTempletVO) HttpClientUtil.post(conAggVO,
				"BILLTEMPLET", "QUERY");
		return billTempletVO;
	}
}
