// Stand-in for the Baidu map SDK's MapView: no map tiles; the markers are placed by a plain linear
// projection of their bounding box onto the view, each info window above its point.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private float touchX, touchY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xFFE8EEE4);
	}

	public BaiduMap getMap() {
		return map;
	}

	void add(View v) {
		addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** {minLat, maxLat, minLng, maxLng} of the markers. */
	private double[] bounds() {
		double[] b = null;
		for (Marker m : map.markers) {
			LatLng p = m.getPosition();
			if (b == null) {
				b = new double[] { p.latitude, p.latitude, p.longitude, p.longitude };
			}
			b[0] = Math.min(b[0], p.latitude);
			b[1] = Math.max(b[1], p.latitude);
			b[2] = Math.min(b[2], p.longitude);
			b[3] = Math.max(b[3], p.longitude);
		}
		return b == null ? new double[4] : b;
	}

	private static float toPixel(double v, double lo, double hi, int size) {
		return hi <= lo ? size / 2f : size / 8f + (float) ((v - lo) / (hi - lo)) * size * 3 / 4;
	}

	private static double fromPixel(float p, double lo, double hi, int size) {
		return hi <= lo ? lo : lo + (p - size / 8f) / (size * 3 / 4f) * (hi - lo);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		double[] b = bounds();
		for (Marker m : map.markers) {
			place(m.options.icon.view, m.getPosition(), 0, b);
		}
		if (map.infoWindow != null) {
			place(map.infoWindow.view, map.infoWindow.position, map.infoWindow.yOffset, b);
		}
	}

	/** Bottom centre of v at the point, moved down by yOffset. */
	private void place(View v, LatLng p, int yOffset, double[] b) {
		int x = (int) toPixel(p.longitude, b[2], b[3], getWidth()) - v.getMeasuredWidth() / 2;
		int y = getHeight() - (int) toPixel(p.latitude, b[0], b[1], getHeight()) + yOffset - v.getMeasuredHeight();
		v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchX = ev.getX();
		touchY = ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	/** The point last touched. */
	LatLng touched() {
		double[] b = bounds();
		return new LatLng(fromPixel(getHeight() - touchY, b[0], b[1], getHeight()), fromPixel(touchX, b[2], b[3], getWidth()));
	}
}
