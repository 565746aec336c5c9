/*
 * Plays back a product's stored GPS track on an AMap map, one point at a time, for a time range
 * the user picks in a dialog. Playback resets the shared state, and ShowHistory either starts a
 * GetPlaybackDataAsynTask fetch or hands loaded rows to a background thread (run/PlayThis). That
 * thread posts row indexes through the Handler, so SetControlValue draws on the thread that
 * created the Handler. The fields _isPlay, _isRead and _isRun are shared across threads and gate
 * when fetching or playing may proceed. Replacing the Handler ends an older playback thread.
 */
package com.welvoto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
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
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.TrackBase;
import com.welvoto.core.TrackBase.RunType;
import com.welvoto.core.data.ProductService;
import com.welvoto.core.data.TrackService;
import com.welvoto.model.Playback;
import com.welvoto.model.Product;
import com.welvoto.utility.DateUitl;
import com.welvoto.utility.GpsConvertGd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handler messages carry one of four codes: 1 draws the row index in obj, 2 stops playback with
 * the text in obj, 3 shows the loading dialog and 4 dismisses it.
 */
@SuppressLint({ "HandlerLeak", "SimpleDateFormat" })
public class ProductPlaybackActivity extends Activity implements OnGeocodeSearchListener, OnClickListener , Runnable  {
    /** 地图服务 */
    private AMap aMap;
    // The map view's lifecycle calls are forwarded from the activity callbacks below.
    private MapView mapView;
    /** 逆地址编码服务 */
    private GeocodeSearch geocoderSearch;
    /** 开始时间控件 */
    protected EditText txtStartTime;
    /** 结束时间控件 */
    protected EditText txtEndTime;
    /** 时间选择器 */
    protected View datetimepicker;
    /** 开始时间 */
    private Date _BeginTime = null;
    /** 结束时间 */
    private Date _EndTime = null;
    /** 产品ID */
    private int _PID = 0;
    /** GPS类 */
    protected TrackService _Service;
    /** 产品类 */
    protected ProductService _ProductService;
    /** 基类-公共方法 */
    protected TrackBase _TrackBase = new TrackBase();
    
    /** 产品名称/或车牌号码 */
    private String TrackName = "";
    /** 上一次行驶的地址 */
    private String _lastAddress = "";
    /** 历史记录 */
    private List<Playback> _dataLoaded = new ArrayList<Playback>();
    /** 当前读取数据的位置 */
    private int _index = 0;
    /** 是否正在读取数据 */
    private volatile boolean _isRead = false;
    /** 是否正在播放 */
    private volatile boolean _isPlay = false;
    /** 是否正在处理一次播放 */
    private volatile boolean _isRun = false;
    /** 读取数据的次数 */
    private int _readCount = 0;
    /** 上一次停止的时间 */
    public Date _lastStopTime = _BeginTime;
    /** 异步加载 */
    public GetPlaybackDataAsynTask asynTask = null;
    /** 等待 */
    private ProgressDialog dialog = null;
    /** 上次显示的数据的时间 */
    private Date _lastRtc = null;
    /** 回放播放速度 */
    private static int _PlaySpeed = 500;
    /** Ui线程句柄 */
    private volatile Handler handler = null;
    /** 标识 */
    private Marker marker = null;
    
    // Nothing plays on entry; init ends by opening the time picker, and playback begins only when
    // the user confirms a valid range.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_product_playback);
        
        _Service = new TrackService(this);
        _ProductService = new ProductService(this);
        mapView = (MapView) findViewById(R.id.map);
		mapView.onCreate(savedInstanceState); // 此方法必须调用
		
		Bundle bundle = this.getIntent().getExtras();
        // A missing PID extra becomes 0, which Playback treats as a request for the fixed demo
        // range.
        _PID = Integer.parseInt((bundle.getString("PID")==null?"0":bundle.getString("PID")));
        
        ImageView imgCarInfo = (ImageView) findViewById(R.id.imgCarInfo_playback);
        ImageView imgTracking = (ImageView) findViewById(R.id.imgTracking_playback);
        ImageView imgPlayback = (ImageView) findViewById(R.id.imgPlayback_playback);
        // The playback tab is highlighted to mark it as the current screen.
        imgPlayback.setBackgroundColor(Color.parseColor("#4b8df8"));
        ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings_playback);
        imgCarInfo.setOnClickListener(this);
        imgTracking.setOnClickListener(this);
        imgPlayback.setOnClickListener(this);
        imgSettings.setOnClickListener(this);
        ImageView imgList = (ImageView) findViewById(R.id.imgList);
        imgList.setOnClickListener(this);
        ImageView imgListCar = (ImageView) findViewById(R.id.imgListCar);
        imgListCar.setOnClickListener(this);
        ImageView imgPlayspeed = (ImageView) findViewById(R.id.imgPlayspeed);
        imgPlayspeed.setOnClickListener(this);
        ImageView imgTimer = (ImageView) findViewById(R.id.imgTimer);
        imgTimer.setOnClickListener(this);
        
        init();
    }

    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        SelectTime();
    }
    
    @Override
	protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

	@Override
	protected void onPause() {
	    super.onPause();
	    mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Clearing _isPlay makes run leave its loop at its next check, after its one-second sleep.
	    _isPlay = false;// 离开页面时停止获取数据
	    mapView.onDestroy();
	}

	@Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
    	Log.i("onRegeocodeSearched", "rCode:" + rCode);
        // Only rCode 0 changes _lastAddress, and any other code keeps the previous text. The
        // stored address is attached to the next row SetControlValue draws, so a point shows the
        // address looked up for the point before it.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
				_lastAddress =  result.getRegeocodeAddress().getFormatAddress();
            } else {
            	_lastAddress = getString(R.string.text_GPS_locationFail);
            }
            Log.i("onRegeocodeSearched", "_lastAddress:" + _lastAddress);
        }
    }
    
    @Override
	public void onClick(View v) {
    	Intent intent = null;
		switch (v.getId()) {
	    	case R.id.imgList:
	    		// If finish throws, the list screen is opened directly instead.
	    		_isPlay = false;
	    		try{
	    			this.finish();
		    	}catch(Exception ex){
		    		Log.e("onClick", "返回Activity错误。异常：" + ex.toString());
		    		intent = new Intent(this, ProductListActivity.class);
		    		startActivity(intent);
		    	}
				break;
	    	case R.id.imgListCar:
	    		// This case both finishes and sets an intent, so the shared block below runs
	    		// finish again and then opens the list with the PID.
	    		_isPlay = false;
	    		this.finish();
	    		intent = new Intent(this, ProductListActivity.class);
				break;
			case R.id.imgPlayspeed:
				SelectPlayspeed();
				break;
			case R.id.imgTimer:
				SelectTime();
				break;
			case R.id.imgCarInfo_playback:
				intent = new Intent(this, ProductInfoActivity.class);
				break;
			case R.id.imgTracking_playback:
				intent = new Intent(this, ProductTrackActivity.class);
				break;
			case R.id.imgPlayback_playback:
				SelectTime();
				break;
			case R.id.imgSettings_playback:
				intent = new Intent(this, ProductSettingActivity.class);
				break;
		}
		
		// Every navigation target gets the current PID as a string extra, the same form onCreate
		// reads. Playback is stopped first.
		if(intent != null){
			try{
				_isPlay = false;
				this.finish();
				Bundle bundle = new Bundle();
				bundle.putString("PID", _PID + "");
		    	intent.putExtras(bundle);
		    	startActivity(intent);
	    	}catch(Exception e){
	    		Dialog alertDialog = new AlertDialog.Builder(this).setTitle(R.string.text_MessagesTitle).setMessage(R.string.text_MessagesError).create();
	    		alertDialog.show();
	    	}
		}
	}
    
	/** 
     * 选择播放速度
     */
    public void SelectPlayspeed(){
    	String[] speeds = getResources().getStringArray(R.array.PlaySpeed_select);
		// The current speed picks the checked item: 2000 ms selects 0, 500 ms selects 2, and any
		// other value, such as 1000, selects 1.
		int key = 1;
		switch(_PlaySpeed){
			case 2000:
				key = 0;
				break;
			case 500:
				key = 2;
				break;
		}
		
		new AlertDialog.Builder(this).setTitle(R.string.control_Playspeed_Title).setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(speeds, key, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Item 0 sets 2000 ms and item 2 sets 500 ms between points, and any other item
				// sets 1000 ms. _PlaySpeed is static, so the choice carries over to later
				// instances in the same process.
				if(which >= 0){
					switch(which){
					case 0:
						_PlaySpeed = 2000;
						break;
					case 2:
						_PlaySpeed = 500;
						break;
					default:
						_PlaySpeed = 1000;
						break;
					}
				}
				Log.i("SelectPlayspeed", "_PlaySpeed:" + _PlaySpeed);
           	    dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.control_Cancel, null)
		.show();
    }
    
	/** 
     * 选择时间
     */
    public void SelectTime(){
    	// A new picker view is inflated on each call, and the EditText fields are rebound to it
    	// below, so the confirm button reads this dialog's inputs.
    	datetimepicker = getLayoutInflater().inflate(R.layout.control_datetimepicker, null);
    	new AlertDialog.Builder(this)
    		.setTitle(R.string.control_DateTimePicker_Title)
    		.setIcon(android.R.drawable.ic_dialog_info)
    		.setView(datetimepicker)
    		.setPositiveButton(R.string.control_Confirm, new DialogInterface.OnClickListener(){
    			@Override
	            public void onClick(DialogInterface dialog, int which) {
					// Both texts must parse with the pattern. If either result is null, a toast is
					// shown and the dialog's range is not used.
					_BeginTime = DateUitl.GetDateTime(txtStartTime.getText().toString(), "yyyy-MM-dd HH:mm:ss");
	 				_EndTime = DateUitl.GetDateTime(txtEndTime.getText().toString(), "yyyy-MM-dd HH:mm:ss");
	 				if(_BeginTime != null && _EndTime != null){
	 	            	dialog.dismiss();
	 	            	Playback();
	 				}else{
	 					Toast toast = Toast.makeText(getApplicationContext(), R.string.control_DateTimePicker_TimeFormatError, Toast.LENGTH_SHORT);
	 					toast.setGravity(Gravity.CENTER, 0, 0);
	 					toast.show();
	 				}
            	}
        	}
    	)
    	.setNegativeButton(R.string.control_Cancel, null)
    	.show();
    	
    	// The fields are bound after show() but before the user can press confirm, so the click
    	// listener always sees them set.
    	txtStartTime = (EditText)datetimepicker.findViewById(R.id.txtBeginTime);
    	txtEndTime = (EditText)datetimepicker.findViewById(R.id.txtEndTime);
    	txtStartTime.setText(DateUitl.ConvertToString(DateUitl.GetYesterday()));
    	txtEndTime.setText(DateUitl.ConvertToString(DateUitl.GetToday()));
    	
    	RadioGroup radioGroup = (RadioGroup)datetimepicker.findViewById(R.id.radioGroup);  
    	radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
    	     @Override  
    	     public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {  
    	          int id = radioGroup.getCheckedRadioButtonId();  
    	          String beginTime, endTime;
    	          
	  			  switch (id) {
	  	    	    case R.id.rbtnToday:	 //今天
	  	    	    	// Today's range runs from the date's midnight to the value
	  	    	    	// DateUitl.GetToday returns, formatted by ConvertToString.
	  	    	    	beginTime = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(DateUitl.GetToday());
				        	endTime = DateUitl.ConvertToString(DateUitl.GetToday());
	  	    			  break;
	  	    	    
	  	    	    case R.id.rbtnYesterday:	 //昨天
	  	    	    	beginTime = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(DateUitl.GetYesterday());
				        	endTime = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(DateUitl.GetYesterday());
	  		    	    	break;
	  	    	    
	  	    	    case R.id.rbtnBeforeYesterday:  //前天
	  	    	    	beginTime = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(DateUitl.GetBeforeYesterday());
				        	endTime = new SimpleDateFormat("yyyy-MM-dd 23:59:59").format(DateUitl.GetBeforeYesterday());
	  			          break;
	  	    	                
	  	    	    case R.id.rbtnBeforeAHour:  //一小时前
	  	    	    	beginTime = DateUitl.ConvertToString(DateUitl.GetBeforeAHour());
				        	endTime = DateUitl.ConvertToString(DateUitl.GetToday());
	  		    	        break;
	  		              
	  	    	    // Any other selection falls back to the same yesterday-to-today range the
	  	    	    // picker starts with.
	  	    	    default:                        //默认为昨天
	  	    	    	beginTime = DateUitl.ConvertToString(DateUitl.GetYesterday());
				        	endTime = DateUitl.ConvertToString(DateUitl.GetToday());
	  	    	        break;
	  			  }
  			
  	    	   	  txtStartTime.setText(beginTime);
  			      txtEndTime.setText(endTime);
    	     }  
    	});  
    }
    
    /** 
     * 根据经纬度坐标获取地址描述
     * @param latLonPoint
     */
	public void getAddress(final LatLonPoint latLonPoint) {
		try{
	        // A new search object is created for each lookup, and each one reports back to
	        // onRegeocodeSearched.
	        geocoderSearch = new GeocodeSearch(this);
	        geocoderSearch.setOnGeocodeSearchListener(this);
	        
	        // The point passed in has already been converted by SetControlValue, hence the AMAP
	        // coordinate type. The 200 m value is the search radius.
	        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng（经纬度），第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
	        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
		} catch (Exception e) {
    		Log.e("getAddress", e.toString());
    	}
	}

	/** 
     * 地图回放
     */
    public void Playback(){
    	try{
    		Log.i("Playback", "开始回放");
	    	String str = getString(R.string.Help_0002) + "\n\n";
	    	str += getString(R.string.control_DateTimePicker_BeginTime) + ":" + DateUitl.ConvertToString(_BeginTime) + "\n";
	    	str += getString(R.string.control_DateTimePicker_EndTime) + ":" + DateUitl.ConvertToString(_EndTime) + "\n";
	    	Log.i("Playback", str);
	    	
	    	// A PID of 0 ignores the chosen range and plays a fixed demo window instead.
	    	if(_PID == 0){
	    		_BeginTime = DateUitl.GetDateTime("2013-06-06 14:55:34", "yyyy-MM-dd HH:mm:ss");
	    		_EndTime = DateUitl.GetDateTime("2013-06-06 16:10:08", "yyyy-MM-dd HH:mm:ss");
		    	// 演示数据
		    	Toast toast = Toast.makeText(getApplicationContext(), "当前回放的为演示数据", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
	    	}
	    	
	    	// All state from an earlier playback is reset so the new range starts from an empty
	    	// map and list at index 0.
	    	aMap.clear();
	    	_lastAddress = "";
	    	_dataLoaded.clear();
	    	_index = 0;
	    	_isRead = false;
	    	_isRun = false;// 上一次回放的播放不再阻挡本次
	    	// Clearing the handler makes ShowHistory create a new handler and start a new playback
	    	// thread once the first batch arrives; the thread of an earlier range then ends. The
	    	// fetch of an earlier range is cancelled, so its batch is not added.
	    	handler = null;
	    	// Cancelling the pending fetch keeps its result out of the new run.
	    	if(asynTask != null){
	    		asynTask.cancel(true);
	    	}
	    	asynTask = null;
	    	// The first fetch covers the whole range from its begin time. Later fetches start at
	    	// the RTC of the last loaded row.
	    	_lastStopTime = _BeginTime;
	    	marker = null;
	    	_isPlay = true;
	    	ShowHistory();
    	}catch(Exception ex){
    		Log.e("Playback", "异常：" + ex.toString());
    	}
    }
    
    /**
     * 显示历史数据
     * 1.判断本地的数据是否用完
     * 2.如果用完，去服务器读取。否则，播放当前的位置
     */
    public void ShowHistory(){
    	try{
    		// Once _isPlay is false, nothing more is fetched or scheduled.
    		if(_isPlay == false){
    			Log.i("ShowHistory", "回放结束");
    		} else{
    			// While PlayThis is still stepping through rows, this call does nothing; run calls
    			// again after the batch ends.
    			if(_isRun == true){
    				 Log.i("ShowHistory", "_isRun:" + _isRun);
    			}else{
	    			// Every loaded row has been played (or none is loaded yet), so the next batch
	    			// is requested from _lastStopTime to _EndTime.
	    			if(_index == _dataLoaded.size()){
	    				Log.i("ShowHistory", "从服务器开始异步加载数据");
	    				// 空数据
	    				if(handler != null){
        					handler.sendMessage(handler.obtainMessage(3, null));
        				}else if(dialog == null){
        					// 等待　
        					dialog = ProgressDialog.show(this, null, getString(R.string.text_Loading), true, false);
        				}
	    				
	            		asynTask = new GetPlaybackDataAsynTask();
	            		asynTask.execute(_lastStopTime, _EndTime);
	    			} else {
	    				if(handler != null){
	    					handler.sendMessage(handler.obtainMessage(4, null));
	    				}else if(dialog != null && dialog.isShowing()){
	    					dialog.dismiss();
	    					dialog = null;
	    				}
	    				
	    				// 从本地读取数据
	        			_lastStopTime = _dataLoaded.get(_dataLoaded.size() - 1).getRTC();
	        			Log.i("ShowHistory", "_lastStopTime" + DateUitl.ConvertToString(_lastStopTime));
	        			
	    				// A new Handler and thread are made only when none exists, so each
	    				// Playback gets one playback thread.
	    				if(handler == null){
	    					handler = new Handler(){
	    		    			public void handleMessage(Message msg) {
	    		    				if(msg.what == 1){
	    		    					SetControlValue((Integer)msg.obj);
	    		    				}else if(msg.what == 2){
	    		    					StopPlayback(msg.obj.toString());
	    		    				}else if(msg.what == 3){
	    		    					if(dialog == null){
						    				dialog = ProgressDialog.show(ProductPlaybackActivity.this, null, getString(R.string.text_Loading), true, false);
						    			}
	    		    				}else if(msg.what == 4){
	    		    					if(dialog != null && dialog.isShowing()){
	    		    						dialog.dismiss();
	    		    						dialog = null;
	    		    					}
	    		    				}
	    		    			}
	    		            };
	
	    					new Thread(this).start();
	    		            Log.i("ShowHistory", "初始化处理线程");
	    	    		}
	    			}
    			}
	    	}
    	}catch(Exception ex){
    		Log.e("ShowHistory", "异常：" + ex.toString());
    		// Any failure here ends playback and shows a message.
    		_isPlay = false;
    		Toast toast = Toast.makeText(getApplicationContext(), R.string.Help_0003, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    	}
    }
    
    /**
     * 停止播放：提示消息并关闭等待框
     * @param msg 提示消息
     */
    public void StopPlayback(String msg){
    	// Clearing _isPlay ends the run loop and blocks further ShowHistory work.
    	_isPlay = false;
    	Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    	
    	if(dialog != null && dialog.isShowing()){
    		dialog.dismiss();
    		dialog = null;
    	}
    }
    
    // 回放线程：播放期间循环播放数据或加载新数据
    @Override
    public void run() {
    	// The playback thread gets its own Looper. The Handler it posts to belongs to the thread
    	// that created it.
    	Looper.prepare();
    	// The captured Handler identifies this playback. When Playback replaces the field, own no
    	// longer matches and this loop ends.
    	Handler own = handler;// 本次回放的句柄
    	
    	try{
	   		while(_isPlay && own == handler){
	   			try{
		   			// While a fetch is in progress (_isRead), the thread only sleeps.
		   			if(_isRead == false){
		   				// Unplayed rows are played unless a PlayThis pass is already running.
		   				if(_dataLoaded.size() > _index && !_isRun){
		   					PlayThis();
		   				} else {
		   					// Whole minutes between the last loaded time and the end time. For
		   					// example, 16:05:00 to 16:10:08 gives 308000 ms / 60000 = 5, so
		   					// another fetch runs. From 16:08:30 it gives 1, so playback stops.
		   					long countMinute = (_EndTime.getTime() - _lastStopTime.getTime()) / (60 * 1000);
		   					if(countMinute > 2){
		   						ShowHistory();
		   					} else {
		   						// 已到结束时间，停止播放
		   						handler.sendMessage(handler.obtainMessage(2, getString(R.string.Help_0004)));
		   					}
		   				}
		   			}
	   			}catch(Exception e){}
	
				// The loop polls once per second between checks.
				Thread.sleep(1000);
	   		}
    	} catch (InterruptedException e) {
            Log.e("run", "异常：" + e.toString());
        }
    	
    	// quitSafely is called before loop, so Looper.loop returns once the queue is empty and the
    	// thread ends.
    	Looper.myLooper().quitSafely();// 处理完已有消息后结束线程
    	Looper.loop();
      }
    
    /**
     * 处理一次播放
     * 1.逐条处理
     * 2.播放完后，退出
     */   
    public void PlayThis(){
    	try{
    		Log.i("PlayThis", "播放本次begin");
    		// _isRun stays true for the whole batch, which makes ShowHistory and run skip their
    		// work until the last row is sent.
    		_isRun = true;
    		Handler own = handler;// 本次回放的句柄：重新选择时间后停止
    		
    		// Only the Handler is checked here, so a new Playback stops this batch but clearing
    		// _isPlay does not.
    		while(_dataLoaded.size() > _index && own == handler){
    			// Each message carries the row index, which SetControlValue reads from _dataLoaded
    			// on the Handler's thread.
    			handler.sendMessage(handler.obtainMessage(1,  _index));
    			Log.i("PlayThis", "_index:" + _index);
    			_index ++;
    			// The pause per row is the chosen speed: 500, 1000 or 2000 ms.
    			Thread.sleep(_PlaySpeed);
    		}
    		_isRun = false;
    		Log.i("PlayThis", "播放本次end");
    	}catch(Exception ex){
    		Log.e("PlayThis", "异常：" + ex.toString());
    		ex.printStackTrace();
    		_isRun = false;
    	}
    }
    
    /**
     * 读取历史数据
     */
    public class GetPlaybackDataAsynTask extends AsyncTask<Date, Integer, String> {
        /**
         * Holds the fetched rows from doInBackground until onPostExecute merges them.
         */
        private List<Playback> _temp;
        @Override
        protected void onPreExecute() {
            _temp = null;
            // Setting _isRead makes the playback thread wait until onPostExecute clears it.
            _isRead = true;
        }

        @Override
        protected String doInBackground(Date... date) {
        	String message = null;
            try {
            	NetworkTest networkTest = new NetworkTest(ProductPlaybackActivity.this);
    			Boolean connectionStatus =  networkTest.Hello();
        		
        		// When the network check fails, the fetch is skipped and its message is returned,
        		// which stops playback.
        		if(connectionStatus == false){
        			message = getString(R.string.text_NetworkNotAvailable);
        		}else{
        			// The product name is fetched only while TrackName is still empty, so at most
        			// one successful lookup is kept.
        			if(TrackName.isEmpty() || TrackName.equals("")){
		            	// 从服务器读产品名称
		            	Product p = _ProductService.GetModel(AppBase.UserSession.SessionUniqueIdentifier, _PID);
		        		if(p != null){
		        			TrackName = p.getTrackerName();
		        		}
	            	}
		            
		            // The local range bounds are converted to UTC using AppBase.TimeZone before
		            // the history request.
		            _temp = _Service.GetTrackHistory(AppBase.UserSession.SessionUniqueIdentifier, _PID, DateUitl.DateConvertUTC(date[0], AppBase.TimeZone), DateUitl.DateConvertUTC(date[1], AppBase.TimeZone));            	
        		}
            } catch (Exception e) {
    		    Log.e("doInBackground", "异常：" + e.toString());
    			message = getString(R.string.text_LoadedError);
    		}
            
            // A null return means success, and any text is a message for StopPlayback.
            return message;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
        
        @Override
        protected void onPostExecute(String result){
        	try{
        		// Clearing _isRead lets the playback thread resume.
        		_isRead = false;
        		_readCount++;
        		// When the result is non-null, the data is left unchanged, and playback ends with
        		// the message.
        		if(result == null) {
                    Log.i("onPostExecute", "获取成功");
                    if(_temp == null){
                    	// A null batch after a successful call ends playback, as the end of the range does.
                    	StopPlayback(getString(R.string.Help_0004));
                    }else{
                    	// Mileage carries on from the last loaded row's total. For example, with a
                    	// prior total of 1500 and gaps of 100 and 200 between the new rows, the
                    	// totals become 1500, 1600 and 1800.
                    	double totalMileage = 0;
                    	if(_dataLoaded.size() > 0){
                    		totalMileage = _dataLoaded.get(_dataLoaded.size() - 1).getTotalMileage();
                    	}
                    	
                    	for(int i = 0; i < _temp.size(); i++){
                    		// The first row of each batch gets the carried total unchanged, with
                    		// no distance added from the previous batch's last row.
                    		if(i > 0){
                    			totalMileage = totalMileage + _TrackBase.getDistance(Double.parseDouble(_temp.get(i - 1).getLat()), Double.parseDouble(_temp.get(i - 1).getLng()), Double.parseDouble(_temp.get(i).getLat()), Double.parseDouble(_temp.get(i).getLng()));
                    		}
                    		_temp.get(i).setTotalMileage(totalMileage);
                    		_dataLoaded.add(_temp.get(i));
                    	}
                    }	
                    _temp = null;
                    asynTask = null;
                    ShowHistory();
                }else{
                	StopPlayback(result);
                }
        	}catch(final Exception e){
        		Log.e("onPostExecute", "异常：" + e.toString());
        	}
        }
    } 
    
    /**
     * 更新控件上的值
     * @param iRow 数据的行号
     */
    public void SetControlValue(int iRow){
    	try{
    		// Indexes past the loaded list are ignored.
    		if(_dataLoaded.size() > iRow){
	    		Playback model = _dataLoaded.get(iRow);
	    		if(model != null){
	    			Log.i("SetControlValue", "i:" + iRow);
	    			// Until a reverse-geocode result arrives, rows show the locating text.
	    			if(_lastAddress.equals("")){
	            		_lastAddress = getString(R.string.text_GPS_locating);
	            	}
	            	model.setAddress(_lastAddress);
	            	
	            	TextView txtProductTitle = (TextView)findViewById(R.id.txtProductTitle);
	            	txtProductTitle.setText(TrackName);
	            	
	            	Log.i("SetControlValue", "_readCount:" + _readCount);
            		Log.i("SetControlValue", "Lat:" + model.getLat() + " Lng:" + model.getLng());
            		Log.i("SetControlValue", "RTC:" + DateUitl.ConvertToString(model.getRTC()));
            		
	            	RunType runType = TrackBase.RunType.Running;
	            	if(model.getIsStop() == 1){
	    				runType = TrackBase.RunType.Stoped;
	    			}
	            	
	            	Double direction = model.getDirection();
	            	// Stored coordinates are WGS values. The distance check, camera, geocoding and
	            	// polyline use the GCJ-converted values.
	            	LatLng currentDot = new LatLng(Double.parseDouble(model.getLat()), Double.parseDouble(model.getLng()));
	            	// 经纬度转换
	            	LatLng currentDotGd = GpsConvertGd.transformFromWGSToGCJ(currentDot);
	            	// 上一个坐标
	            	LatLng lastDot = new LatLng(Double.parseDouble(_dataLoaded.get(iRow - 1).getLat()), Double.parseDouble(_dataLoaded.get(iRow - 1).getLng()));
	            	LatLng lastDotGd = GpsConvertGd.transformFromWGSToGCJ(lastDot);
	            	
	            	// 距离相差3公里，不显示
	            	double distance = 0;
	            	try{
	        			distance = _TrackBase.getDistance(lastDotGd.latitude, lastDotGd.longitude, currentDotGd.latitude, currentDotGd.longitude);
	        			// A jump of more than 3000 m between consecutive rows draws nothing for
	        			// that row, and _lastRtc stays unchanged.
	        			if(distance > 3000){
	        				return;
	        			}
		        	}catch(Exception e){
		        		Log.e("SetControlValue", "异常1：" + e.toString());
		        	}
	            	
	            	// The moving marker is created on the first drawn row; the map then zooms to
	            	// 12 and centres on it unless a coordinate is zero.
	            	if(marker == null){
	            		marker = CreateMarker(model);
	            		if(currentDot.latitude != 0 && currentDot.longitude != 0){
		                	// 首个点，放大地图
		                	aMap.moveCamera(CameraUpdateFactory.zoomTo(12));
		                	aMap.moveCamera(CameraUpdateFactory.changeLatLng(currentDotGd));
		                }
	            	}else {
	            		// Later rows reuse the marker and update its snippet, its direction icon
	            		// and its attached row.
	            		marker.setSnippet(_TrackBase.GetPlaybackSnippet(this, model));
	            		marker.setIcon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(_TrackBase.GetIcon(runType, direction), "drawable", getPackageName())));
	            		marker.setObject(model);
	            	}
	            	// The marker gets the unconverted coordinate, and CreateMarker marks its
	            	// options as GPS.
	            	marker.setPosition(currentDot);
	            	marker.showInfoWindow();
	            	
	            	// 地图移到当前的点
	            	VisibleRegion visibleRegion = aMap.getProjection().getVisibleRegion();
	            	LatLngBounds latLngBounds = visibleRegion.latLngBounds;
	            	// The camera pans only when the point leaves the visible area, to avoid moving
	            	// on every row.
	            	if(!latLngBounds.contains(currentDotGd)){
	            		aMap.animateCamera(CameraUpdateFactory.changeLatLng(currentDotGd));
	            	}
	            	
	            	// 进行逆地址查询，获取地址
	            	getAddress(new LatLonPoint(currentDotGd.latitude, currentDotGd.longitude));
	            	
	            	// 历史轨迹
					PolylineOptions polylineOptions = new PolylineOptions();
					// Each drawn row adds one segment from the previous row's point to this one.
					polylineOptions.add(lastDotGd, currentDotGd);
					polylineOptions.color(Color.parseColor("#6495ED"));
					if(_TrackBase.isDottedline(lastDotGd.latitude, lastDotGd.longitude, currentDotGd.latitude, currentDotGd.longitude)){
						polylineOptions.setDottedLine(true);
					}
					
					// Overspeed red replaces the blue set above.
					if(_TrackBase.isOverspeed(model.getSpeed())){
						polylineOptions.color(Color.RED);
					}
					
					aMap.addPolyline(polylineOptions);
	            	
					// 第一个显示开始的图标
	        		if(iRow == 1){
	        			Marker markerStart = CreateMarker(model);
		            	markerStart.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start));
	        		}
	            	
	            	// 停车10分钟显示结束的标记
	        		if(runType == TrackBase.RunType.Stoped && model.getStopTimeMinute() > 10){
	        			Marker markerStop = CreateMarker(model);
		            	markerStop.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.end));
	        		}
	            	
	            	_lastRtc = model.getRTC();
	            }
			}
		} catch (Exception e) {
        	Log.e("SetControlValue", "异常：" + e.toString());
        }
    }

    
    // Builds a marker for one row, with the track name as title, its snippet, and an icon chosen
    // by running or stopped state and by direction.
    public Marker CreateMarker(Playback model){
    	// 标识
		RunType runType = TrackBase.RunType.Running;
    	if(model.getIsStop() == 1){
			runType = TrackBase.RunType.Stoped;
		}
    	
    	Double direction = model.getDirection();
    	LatLng currentDot = new LatLng(Double.parseDouble(model.getLat()), Double.parseDouble(model.getLng()));
    	MarkerOptions opt = new MarkerOptions();
    	opt.title(TrackName);
    	opt.setFlat(true);
		// The row's raw coordinate is used, with the options flagged as GPS.
		opt.setGps(true); // gps坐标系
		Marker m = aMap.addMarker(opt);
		m.setPosition(currentDot);
		m.setSnippet(_TrackBase.GetPlaybackSnippet(this, model));
		// GetIcon returns a drawable name that is resolved to a resource id in this package.
		m.setIcon(BitmapDescriptorFactory.fromResource(getResources().getIdentifier(_TrackBase.GetIcon(runType, direction), "drawable", getPackageName())));
		m.setObject(model);
		
		return m;
    }
}
