/*
 * Shows one tracker's live position on an AMap map and draws its path as it moves. onCreate reads
 * the device id, wires the navigation buttons and calls init, whose GetModel shows a progress
 * dialog and runs GetModelAsynTask for the first fetch. When that fetch succeeds, onPostExecute
 * draws the first point, sets _isPlay, builds handler on the main thread and starts the polling
 * thread in run. The thread posts each fetched Track to handler, which passes it to
 * SetControlValue on the main thread. Each valid point also starts an asynchronous reverse
 * geocode, and its result lands in _lastAddress, so the address attached to a Track is the one
 * found for the previous point.
 */
package com.welvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.TrackBase;
import com.welvoto.core.data.TrackService;
import com.welvoto.model.Track;
import com.welvoto.utility.GpsConvertGd;

public class ProductTrackActivity extends Activity implements
		GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener, Runnable {

	/** 当前设备ID */
	private int _PID = 0;
	
	/** 坐标与地址互相转换服务 */
	private GeocodeSearch geocoderSearch;
	
	/** 最后获取的位置信息 */
	private String _lastAddress = "";

	/** GPS是否可用状态 */
	private boolean _GPSState = true;

	/** 是否继续获取数据 */
	private boolean _isPlay = false;

	/** 基本功能 */
	protected TrackBase _TrackBase = new TrackBase();

	/** 远程数据 */
	protected TrackService _Service;

	/** 刷新时间间隔(毫秒) */
	private int _RefreshTime = 5 * 1000;

	/** 标记 */
	private Marker marker = null;
	
	/**
	 * Shown by GetModel and dismissed in onPostExecute, whatever the outcome.
	 */
	private ProgressDialog dialog;

	/**
	 * Converted position of the previous valid point. While it is null, the next valid point gets
	 * a start marker instead of a line segment.
	 */
	private LatLng lastMarker_latlng = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_track);

		_Service = new TrackService(this);

		mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写

		// 读取数据
		Bundle b = this.getIntent().getExtras();
		// A non-numeric PID string throws NumberFormatException here.
		_PID = Integer.parseInt(b.getString("PID") == null ? "0" : b
				.getString("PID"));

		ImageView imgCarInfo = (ImageView) findViewById(R.id.imgCarInfo_track);
		ImageView imgTracking = (ImageView) findViewById(R.id.imgTracking_track);
		// Highlights the tab for this screen.
		imgTracking.setBackgroundColor(Color.parseColor("#4b8df8"));
		ImageView imgPlayback = (ImageView) findViewById(R.id.imgPlayback_track);
		ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings_track);

		imgCarInfo.setOnClickListener(this);
		imgTracking.setOnClickListener(this);
		imgPlayback.setOnClickListener(this);
		imgSettings.setOnClickListener(this);

		ImageView imgList = (ImageView) findViewById(R.id.imgList);
		imgList.setOnClickListener(this);

		ImageView imgListCar = (ImageView) findViewById(R.id.imgListCar);
		imgListCar.setOnClickListener(this);

		// Runs after mapView.onCreate so that getMap is called on a created view.
		init();
	}
	
	private void init() {
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		GetModel();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		_isPlay = false;// 离开页面时停止获取数据
		mapView.onDestroy();
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 更新信息
		Log.i("onRegeocodeSearched", "rCode:" + rCode);
		// Only code 0 counts as an answer; other codes leave _lastAddress as it was.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				_lastAddress = result.getRegeocodeAddress().getFormatAddress();
			} else {
				_lastAddress = getString(R.string.text_GPS_locationFail);
			}
			Log.i("onRegeocodeSearched", "_lastAddress:" + _lastAddress);
		}
	}

	/**
	 * Worker loop started after the first successful load. A failed fetch is skipped and retried
	 * after the next sleep. Clearing _isPlay ends the loop, and the thread, at its next check, up
	 * to one interval later.
	 */
	@Override
	public void run() {
		Looper.prepare();
		try {
			while (_isPlay) {
				Track _temp = null;
				// 远程数据
				try {
					_temp = _Service.GetRealTime(
							AppBase.UserSession.SessionUniqueIdentifier, _PID);
					// A null Track is still posted, and SetControlValue ignores it. If the fetch
					// throws, nothing is posted for that round.
					handler.sendMessage(handler.obtainMessage(100, _temp));
				} catch (Exception e) {
				}
				// 等待
				Thread.sleep(_RefreshTime);
			}
		} catch (InterruptedException e) {
			Log.e("run", "异常：" + e.toString());
		}
		Looper.myLooper().quitSafely();// 处理完已有消息后结束线程
		Looper.loop();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.imgList:
			// finish returns to whatever activity is below this one on the back stack.
			try { // 先返回之前的Activity。如果错误则调用ProductListActivity
				finish();
			} catch (Exception e) {
				Log.e("onClick", "返回Activity错误。异常：" + e.toString());
				intent = new Intent(this, ProductListActivity.class);
				startActivity(intent);
			}
			break;
		// Unlike imgList, this opens a fresh list screen.
		case R.id.imgListCar:
			intent = new Intent(this, ProductListActivity.class);
			break;
		case R.id.imgCarInfo_track:
			intent = new Intent(this, ProductInfoActivity.class);
			break;
		case R.id.imgPlayback_track:
			intent = new Intent(this, ProductPlaybackActivity.class);
			break;
		case R.id.imgSettings_track:
			intent = new Intent(this, ProductSettingActivity.class);
			break;
		}
		// All button targets stop polling, close this screen and pass PID as a string, because the
		// target reads it with getString.
		if (intent != null) {
			try {
				_isPlay = false; // 停止
				finish();
				Bundle b = new Bundle();
				b.putString("PID", _PID + "");
				intent.putExtras(b);
				startActivity(intent);
			} catch (Exception e) {
				Dialog alertDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.text_MessagesTitle)
						.setMessage(R.string.text_MessagesError).create();
				alertDialog.show();
			}
		}
	}
	
	private AMap aMap;
	private MapView mapView;

	public void GetModel() {		
		// The arguments make the dialog indeterminate and not cancelable, so it stays up until
		// onPostExecute dismisses it.
		dialog = ProgressDialog.show(this, null, getString(R.string.text_Loading),
				true, false);
		GetModelAsynTask asynTask = new GetModelAsynTask();
		asynTask.execute("");
	}

	/*
	 * 异步获取实时数据
	 */
	public class GetModelAsynTask extends AsyncTask<String, Integer, String> {

		private Track _temp = null;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Returns null on success, otherwise a message string. The message is shown, and polling
		 * never starts on failure.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {

				NetworkTest networkTest = new NetworkTest(
						ProductTrackActivity.this);
				Boolean connectionStatus = networkTest.Hello();
				if (!connectionStatus) {
					result = getString(R.string.text_NetworkNotAvailable);
				} else {
					// Stored in the field so that onPostExecute, on the main thread, can draw it.
					_temp = _Service.GetRealTime(
							AppBase.UserSession.SessionUniqueIdentifier, _PID);
				}
			} catch (Exception e) {
				result = getString(R.string.text_LoadedError);
			}

			return result; // 把返回值传递给onPostExecute方法
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			if (result == null) {
				Log.i("onPostExecute", "获取成功");
				SetControlValue(_temp);

				// 启动线程获取实时数据
				_isPlay = true;
				// onPostExecute runs on the main thread, so this Handler delivers to the main
				// thread, where the map and views can be changed. It must exist before the thread
				// starts, since run sends to it at once.
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						SetControlValue((Track) msg.obj);					
					}
				};
				new Thread(ProductTrackActivity.this).start();

			} else {
				alertDialogShow(result);
			}
		}
	}

	private Handler handler;

	public void SetControlValue(Track model) {
		if (model != null) {
			try {
				if (_lastAddress.equals("")) {
					_lastAddress = getString(R.string.text_GPS_locating);
				}
				model.setAddress(_lastAddress);

				TextView txtProductTitle = (TextView) findViewById(R.id.txtProductTitle);
				txtProductTitle.setText(model.getTrackerName());
				
				Log.i("SetControlValue", "Lat:" + model.getLat() + " Lng:" + model.getLng());
				// A "v" or "V" status means no usable fix. The marker, camera, line and address
				// lookup are all skipped, and lastMarker_latlng is kept, so the next valid point
				// joins to the last valid one.
				if (model.getGStatus().equals("v")
						|| model.getGStatus().equals("V")) {
					if (_GPSState) {
						alertDialogShow(getString(R.string.text_GPS_Nolocationdata));
					}
					_GPSState = false;
				} else {
					_GPSState = true;

					TrackBase.RunType runType = _TrackBase.GetRunType(model);
					Double direction = model.getDirection();
									
					LatLng latlng = new LatLng(Double.parseDouble(model.getLat()),Double.parseDouble(model.getLng()));
									
					// WGS84转高德
					LatLng latlng_gd = GpsConvertGd.transformFromWGSToGCJ(latlng);

					// On the first valid point the moving marker is created and the camera zooms
					// to level 12 on it, unless the latitude or longitude is exactly 0.
					if (marker == null) {
						marker = CreateMarker(model);

						if (latlng.latitude != 0 && latlng.longitude != 0) {
							aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
							aMap.moveCamera(CameraUpdateFactory
									.changeLatLng(latlng_gd));
						}

					} else {
						marker.setPosition(latlng);
						marker.setSnippet(_TrackBase.GetTrackSnippet(this,
								model));
						marker.setIcon(BitmapDescriptorFactory
								.fromResource(getResources()
										.getIdentifier(_TrackBase.GetIcon(runType, direction),
												"drawable", getPackageName())));
						marker.setObject(model);
					}

					marker.showInfoWindow();

					// 判断点有没有在可见区域内，如果不在则移到中心点
					VisibleRegion visibleRegion = aMap.getProjection()
							.getVisibleRegion();
					LatLngBounds latLngBounds = visibleRegion.latLngBounds;
					// The camera pans only when the converted point has left the visible bounds.
					// It does not follow every update.
					if (!latLngBounds.contains(latlng_gd)) {
						aMap.animateCamera(CameraUpdateFactory
								.changeLatLng(latlng_gd));
					}
					// 使用高德逆地址解析
					getAddress(new LatLonPoint(latlng_gd.latitude,
							latlng_gd.longitude));
					// 绘制线路
					if (lastMarker_latlng != null) {
						
						PolylineOptions polylineOptions = new PolylineOptions();
						polylineOptions.add(lastMarker_latlng, latlng_gd);
						polylineOptions.color(Color.parseColor("#6495ED"));
						
						// Whether the segment is dotted is decided by TrackBase from the two
						// endpoints alone.
						boolean isDotted = _TrackBase.isDottedline(lastMarker_latlng.latitude, lastMarker_latlng.longitude, latlng_gd.latitude, latlng_gd.longitude);						
						if (isDotted){
							polylineOptions.setDottedLine(true);
						}
						
						//超速
						if (_TrackBase.isOverspeed(model.getSpeed())){
							polylineOptions.color(Color.RED);							
						}
												
						aMap.addPolyline(polylineOptions);
						
					} else {
						// 添加点起始
						Marker startMarker = CreateMarker(model);
						startMarker.setIcon(BitmapDescriptorFactory
								.fromResource(R.drawable.start));
					}

					lastMarker_latlng = latlng_gd;
				}
			} catch (Exception e) {
				Log.e("SetControlValue", "异常：" + e.toString());
			}
		}
	}

	/**
	 * Adds a marker with the title, snippet and object taken from the Track. The icon is the
	 * drawable whose name TrackBase builds from the run type and direction, looked up with
	 * getIdentifier.
	 */
	public Marker CreateMarker(Track model) {

		TrackBase.RunType runType = _TrackBase.GetRunType(model);
		Double direction = model.getDirection();

		LatLng latlng = new LatLng(Double.parseDouble(model.getLat()),
				Double.parseDouble(model.getLng()));

		MarkerOptions opt = new MarkerOptions();
		opt.title(_TrackBase.GetTrackTitle(this, model));
		opt.setFlat(true);
		opt.setGps(true);
		Marker m = aMap.addMarker(opt);
		m.setPosition(latlng);
		m.setSnippet(_TrackBase.GetTrackSnippet(this, model));
		m.setIcon(BitmapDescriptorFactory.fromResource(getResources()
				.getIdentifier(_TrackBase.GetIcon(runType, direction),
						"drawable", getPackageName())));
		m.setObject(model);

		return m;
	}

	// 使用高德逆地址解析
	public void getAddress(LatLonPoint latLonPoint) {
		try {
			// A new search object is made for each lookup, with this activity as listener. The 200
			// radius and the GeocodeSearch.AMAP type are passed with a point already in AMap
			// coordinates.
			geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);
			RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
					GeocodeSearch.AMAP);
			geocoderSearch.getFromLocationAsyn(query); // 设置异步逆地理编码请求
		} catch (Exception e) {
			Log.e("getAddress", e.toString());
		}
	}

	public void alertDialogShow(String msg) {
		// A short toast rather than a dialog, so messages never block the screen.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
