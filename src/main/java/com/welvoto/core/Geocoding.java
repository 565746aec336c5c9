/*
 * Turns a "lat,lng" string into a street address with one HTTP GET to AppBase.GEOCODING_URL and
 * reads formatted_address from the first JSON result. Blank input, a status other than OK or an
 * empty results array give an empty string, while a non-200 reply or a failed connection throws,
 * so callers can tell "no address" from "service down".
 */
package com.welvoto.core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 逆地址解析：把服务返回的经纬度文本("lat,lng"，即 LastAddress)转为地址。
 * 服务地址为 AppBase.GEOCODING_URL，应答为 {"status":"OK","results":[{"formatted_address":"..."}]}
 **/
public class Geocoding {

	/**
	 * 获取地址
	 * @param latLng 经纬度，例如 "22.5400,114.0500"
	 * @param sensor 是否来自设备定位，作为请求的 sensor 参数
	 * @return 第一个结果的地址；没有结果(或无经纬度)时返回 ""；服务连不上或应答不是 HTTP 200 时抛出异常
	 **/
	public String getAddress(String latLng, boolean sensor) throws Exception {
		if (latLng == null || latLng.trim().length() == 0) {
			return "";
		}
		// The coordinates are URL-encoded, so the comma goes out as %2C; sensor is appended as
		// true or false.
		String strUrl = AppBase.GEOCODING_URL + "?latlng=" + URLEncoder.encode(latLng.trim(), "UTF-8") + "&sensor=" + sensor;
		Log.i("getAddress", "url:" + strUrl);
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		try {
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(5 * 1000);
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new Exception("逆地址解析服务异常，HTTP " + code);
			}
			JSONObject result = new JSONObject(new String(new WebServiceUtil().readInputStream(conn.getInputStream()), "UTF-8"));
			JSONArray results = result.optJSONArray("results");
			String status = result.optString("status");
			if (!"OK".equals(status) || results == null || results.length() == 0) {
				// ZERO_RESULTS 等：没有地址
				Log.i("getAddress", "status:" + status + " " + result.optString("error_message"));
				return "";
			}
			String address = results.getJSONObject(0).optString("formatted_address", "");
			Log.i("getAddress", "address:" + address);
			return address;
		} finally {
			// Runs on every path after the connection is opened, including the empty-result return
			// and the thrown non-200 error.
			conn.disconnect();
		}
	}
}
