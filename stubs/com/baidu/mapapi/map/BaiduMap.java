// Stand-in for the Baidu map SDK's BaiduMap: keeps the markers and the info window that MapView shows,
// and hands marker and map clicks to the listeners.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);

		boolean onMapPoiClick(MapPoi mapPoi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	final List<Marker> markers = new ArrayList<Marker>();
	InfoWindow infoWindow;
	private OnMarkerClickListener markerListener;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Unlike the SDK, which also takes lines and shapes, this stub casts each option to
	 * MarkerOptions and fails on any other kind.
	 */
	public void addOverlays(List<OverlayOptions> options) {
		for (OverlayOptions o : options) {
			final Marker marker = new Marker((MarkerOptions) o);
			markers.add(marker);
			marker.options.icon.view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (markerListener != null)
						markerListener.onMarkerClick(marker);
				}
			});
			mapView.add(marker.options.icon.view);
		}
	}

	public void clear() {
		for (Marker m : markers)
			mapView.removeView(m.options.icon.view);
		markers.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		// A click inside the window is not a click on the map.
		window.view.setClickable(true);
		mapView.add(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null)
			mapView.removeView(infoWindow.view);
		infoWindow = null;
	}

	public void setMyLocationConfiguration(MyLocationConfiguration configuration) {
	}

	/**
	 * Location display does nothing in this stub, unlike the SDK.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void setOnMapClickListener(final OnMapClickListener listener) {
		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMapClick(mapView.touched());
			}
		});
	}
}
