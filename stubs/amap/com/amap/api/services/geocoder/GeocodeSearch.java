// Stand-in of the AMap search SDK class GeocodeSearch for this project: it asks no server and answers with the point's own coordinates (nothing native).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {

	/** Coordinate type of a query point given in AMap coordinates. */
	public static final String AMAP = "amap";

	public interface OnGeocodeSearchListener {
		void onGeocodeSearched(GeocodeResult result, int rCode);

		void onRegeocodeSearched(RegeocodeResult result, int rCode);
	}

	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * Answers later on the main thread with code 0 and the address "lat,lng" (four decimals), for
	 * example "22.5400,114.0500".
	 */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint point = query.point;
		String text = String.format(Locale.US, "%.4f,%.4f", point.getLatitude(), point.getLongitude());
		RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(text));
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null) {
				listener.onRegeocodeSearched(result, 0);
			}
		});
	}
}
