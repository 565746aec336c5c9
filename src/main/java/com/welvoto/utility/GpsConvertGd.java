/*
 * Shifts a WGS-84 position to GCJ-02 for AMap. Points outside a rough China rectangle come back as
 * the same object; the others get offsets from two polynomial-plus-sine series around 105°E 35°N,
 * which are then turned from metres into degrees on the Krasovsky ellipsoid.
 */
package com.welvoto.utility;

import com.amap.api.maps.model.LatLng;

/**
 * GPS坐标(WGS-84)转高德坐标(GCJ-02)，中国境外的点不变
 **/
public class GpsConvertGd {

	private static final double PI = Math.PI;
	private static final double A = 6378245.0;// 克拉索夫斯基椭球长半轴
	private static final double EE = 0.00669342162296594323;// 椭球第一偏心率的平方

	public static LatLng transformFromWGSToGCJ(LatLng wgs) {
		double lat = wgs.latitude;
		double lng = wgs.longitude;
		// The test is a plain rectangle in degrees; for example 35.0, 139.0 lies east of 137.8347
		// and is returned unchanged.
		if (outOfChina(lat, lng)) {
			return wgs;
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		// magic is 1 − e² sin²φ; the latitude step divides by the meridian radius
		// a(1−e²)/magic^1.5, the longitude step by the parallel radius a·cosφ/√magic.
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new LatLng(lat + dLat, lng + dLng);
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}
