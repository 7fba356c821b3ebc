// Stand-in for the Baidu map SDK's BitmapDescriptorFactory.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

	/** Only the my-location icon is made from a resource, and the stand-in map does not draw it. */
	public static BitmapDescriptor fromResource(int resId) {
		return null;
	}

	public static BitmapDescriptor fromView(View view) {
		return new BitmapDescriptor(view);
	}
}
