// Stand-in for the Baidu map SDK's MyLocationData: the stand-in map does not draw my location.
package com.baidu.mapapi.map;

public class MyLocationData {

	public static class Builder {

		public Builder direction(float direction) {
			return this;
		}

		public Builder latitude(double latitude) {
			return this;
		}

		public Builder longitude(double longitude) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData();
		}
	}
}
