/*
 * Fetches tracker positions over SOAP. Each public method opens a bundled raw XML request template
 * and fills it with the session identifier and other inputs through the inherited GetRespone. It
 * then reads one named result node with parseResponseXML, unwraps it with jsonDeserialize and
 * parses the result string as JSON. GetRealTime yields one Track, GetAllTrack a list of Tracks and
 * GetTrackHistory a list of Playback points. Every timestamp here is parsed with the pattern
 * "yyyy-MM-dd HH:mm:ss" and passed with AppBase.TimeZone through DateUitl.UTCConvertDate.
 * GetRealTime and GetTrackHistory log errors and return null, while GetAllTrack rethrows them.
 */
package com.welvoto.core.data;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;
import com.welvoto.core.AppBase;
import com.welvoto.model.Playback;
import com.welvoto.model.Track;
import com.welvoto.utility.DateUitl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackService extends ServiceBase{
	/**
	 * Used only to open the raw request templates packaged as app resources.
	 */
	protected Context _context;
	public TrackService(Context context){
		this._context=context;
	}
	
	/* 实时跟踪 */
	
	//将json转换为实体
	private Track jsonToModel(String strJson)
	{
		// Stays null on any parse failure, so callers get null rather than a partly filled Track.
		Track model=null;
		try {
			model=new Track();
			Log.i("jsonToModel", "strJson:"+strJson);
			// Each getInt, getString or getDouble below throws when its key is missing or has the
			// wrong type; control then lands in the catch, which discards the whole model.
			JSONObject jsonObject=new JSONObject(strJson);

			model.setPID(jsonObject.getInt("PID"));
			model.setIMEI(jsonObject.getString("IMEI"));
			model.setTrackerName(jsonObject.getString("TrackerName"));
			model.setTypeName(jsonObject.getString("TypeName"));
			model.setAlarmID(jsonObject.getString("AlarmID"));
			model.setAlarmName(jsonObject.getString("AlarmName"));
			model.setGStatus(jsonObject.getString("GStatus"));
			model.setLat(jsonObject.getString("Lat"));
			model.setNS(jsonObject.getString("NS"));
			model.setLng(jsonObject.getString("Lng"));
			model.setWE(jsonObject.getString("WE"));
		
			model.setSpeed(jsonObject.getDouble("Speed"));
			model.setDirection(jsonObject.getDouble("Direction"));
		
			model.setMileage(jsonObject.getDouble("Mileage"));
		
			// Timestamp text is first parsed with "yyyy-MM-dd HH:mm:ss" and then converted with
			// AppBase.TimeZone; ServerTime and RTC go through the same two steps, so a format
			// change must be made in all three places.
			model.setTrackerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("TrackerTime"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone)); 

			model.setServerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("ServerTime"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
			model.setRTC(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("RTC"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
		
			Log.i("jsonToList", "TrackerName:"+model.getTrackerName());
		} catch (Exception e) {
			Log.e("jsonToModel", "异常:"+e.toString());
			model=null;
		}
		return model;
	}
	
	
	/*
	 * 实时跟踪
	 * 返回：Track实体
	 * */
	public Track GetRealTime(String SessionUniqueIdentifier,int pid){
		// Returns the Track parsed from the first map entry whose deserialized result is
		// non-empty, or null when there is no response stream, no such entry, or an exception.
		Track model=null;
	    try {
			// The template and the inKeys map are handed together to the inherited GetRespone,
			// which builds and sends the request.
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_gettrack);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier); //输入参数
			// The int is sent as decimal text, e.g. pid 42 becomes "42".
			inKeys.put("PID", pid+""); //输入参数
			
			InputStream outStream=GetRespone(inStream, inKeys);
			if(outStream!=null)
			{
				List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
				// Names the single response node whose text is read back into the map.
				outKeys.add("GetTrackResult");
				
				Map<String, String> keys=parseResponseXML(outStream,outKeys);
				for (Map.Entry<String, String> entry : keys.entrySet()) {
					String key=entry.getKey();
					String value=entry.getValue();
					Log.i("GetRealTime", "key:"+key+" value:"+value);
					if(value!=null && value.length()>0)
					{
						ResponseResult result=jsonDeserialize(value);
						// An empty result makes the loop move on, so the method can end with null
						// rather than an empty Track.
						if(result!=null && !result.getResult().isEmpty()){
							 model=jsonToModel(result.getResult());
							 return model;					 
						}
					 }
				}
			}
			
		} catch (Exception e) {
			// Exceptions are logged and swallowed; the caller sees null, just as for an empty
			// response.
			Log.e("GetRealTime", "异常："+e.toString());
		}
	    return model;
	}
	
	
	/* 获取权限下的所有实时跟踪解析 */
	
	private List<Track> jsonToList(String strJson){
		// Expects a top-level JSON array; one malformed element sends control to the catch and the
		// whole list becomes null, not a shorter list.
		List<Track> listDatas=null;
		try {
			// An empty array "[]" yields an empty list, which differs from the null returned on
			// failure.
			listDatas=new ArrayList<Track>();
			Log.i("jsonToList", "strJson:"+strJson);
			JSONArray jsonArray=new JSONArray(strJson);
			Log.i("jsonToList", "jsonArray length:"+jsonArray.length());
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject=jsonArray.getJSONObject(i);
				
				Track model=new Track();
				model.setPID(jsonObject.getInt("PID"));
				model.setIMEI(jsonObject.getString("IMEI"));
				model.setTrackerName(jsonObject.getString("TrackerName"));
				model.setTypeName(jsonObject.getString("TypeName"));
				model.setAlarmID(jsonObject.getString("AlarmID"));
				model.setAlarmName(jsonObject.getString("AlarmName"));
				model.setGStatus(jsonObject.getString("GStatus"));
				model.setLat(jsonObject.getString("Lat"));
				model.setNS(jsonObject.getString("NS"));
				model.setLng(jsonObject.getString("Lng"));
				model.setWE(jsonObject.getString("WE"));
			
				model.setSpeed(jsonObject.getDouble("Speed"));
				model.setDirection(jsonObject.getDouble("Direction"));
			
				model.setMileage(jsonObject.getDouble("Mileage"));
			
				// Same field mapping and timestamp conversion as jsonToModel; the two must be kept
				// in step when Track fields change.
				model.setTrackerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("TrackerTime"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone)); 

				model.setServerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("ServerTime"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
				model.setRTC(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("RTC"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
			
				Log.i("jsonToList", "TrackerName:"+model.getTrackerName());
				listDatas.add(model);
			}
		
		} catch (Exception e) {
			Log.e("jsonToList", "异常:"+e.toString());
			listDatas=null;
		}
		return listDatas;		
	}
	
	/*
	 * 获取权限下的所有实时跟踪
	 * 返回:Track实体集合
	 * */
	public List<Track> GetAllTrack(String SessionUniqueIdentifier) throws Exception {
	    // Unlike the other two public calls, this one reports failure by rethrowing: errors are
	    // logged here and then passed on, so callers must handle the declared Exception.
	    try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_getalltrack);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier); //输入参数
			
			InputStream outStream=GetRespone(inStream, inKeys);
			if(outStream!=null)
			{
				List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
				outKeys.add("GetAllTrackResult");
				
				Map<String, String> keys=parseResponseXML(outStream,outKeys);
				for (Map.Entry<String, String> entry : keys.entrySet()) {
					String key=entry.getKey();
					String value=entry.getValue();
					Log.i("GetAllTrack", "key:"+key+" value:"+value);
					if(value!=null && value.length()>0)
					{
						ResponseResult result=jsonDeserialize(value);
						// A non-empty result is parsed as an array of tracks; an empty one becomes
						// an Exception carrying the service's out message, which the catch below
						// logs and rethrows.
						if(result!=null && !result.getResult().equals("")){
							List<Track> listDatas=jsonToList(result.getResult());
                            return listDatas;								
						} else {
							throw new Exception(result.getOutMsg()); 
						}
					 }
				}
			}
			
		} catch (Exception e) {
			Log.e("GetAllTrack", "异常："+e.toString());
			throw e;
		}
	    // Reached when there is no response stream or no entry with a non-empty value.
	    return null;
	}
	/* 历史轨迹 */
	
    private List<Playback> jsonToPlaybackList(String strJson)
    {
    	// Playback JSON uses other key names than Track (latitude, longitude, course,
    	// deviceUtcDate, serverUtcTime) and is wrapped in an object whose "devices" array holds
    	// the points.
    	List<Playback> listDatas=null;
		try {
			listDatas=new ArrayList<Playback>();
			Log.i("jsonToList", "strJson:"+strJson);
			JSONObject root = new JSONObject(strJson);
			
			// optJSONArray gives null when "devices" is missing or is not an array; the length
			// call then throws and the method returns null.
			JSONArray jsonArray = root.optJSONArray("devices");
			 
			Log.i("jsonToList", "jsonArray length:" + jsonArray.length()	);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				
				Playback model = new Playback();
				
				model.setLat(jsonObject.getString("latitude"));
				model.setLng(jsonObject.getString("longitude"));
				model.setSpeed(jsonObject.getDouble("speed"));
				model.setDirection(jsonObject.getDouble("course"));
				model.setRTC(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("deviceUtcDate"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
				model.setServerTime(DateUitl.UTCConvertDate(DateUitl.GetDateTime(jsonObject.getString("serverUtcTime"), "yyyy-MM-dd HH:mm:ss"),  AppBase.TimeZone));
				
				// Both stop fields are read as ints; a point lacking either one fails the whole
				// list.
				model.setIsStop(jsonObject.getInt("IsStop"));
				model.setStopTimeMinute(jsonObject.getInt("stopTimeMinute"));
				listDatas.add(model);
			}
			Log.i("jsonToList", "解析完毕");
		} catch (Exception e) {
		Log.e("jsonToList", "异常:"+e.toString());
			listDatas=null;
		}
		
		return listDatas;
    }
	
	
	/*
	 * 历史轨迹
	 * 返回：Playback集合
	 * */
	public List<Playback> GetTrackHistory(String SessionUniqueIdentifier,int pid,Date beginTime,Date endTime) {
	    // Returns null on any failure or empty result; an empty list comes back only when the
	    // "devices" array itself is empty.
	    try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_gettrackhistory);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier); //输入参数
			inKeys.put("PID", pid+""); //输入参数
			// Both bounds are formatted by DateUitl.ConvertToString, the same text that the log
			// line below prints.
			inKeys.put("BeginTime", DateUitl.ConvertToString(beginTime)); //输入参数
			inKeys.put("EndTime", DateUitl.ConvertToString(endTime)); //输入参数
			
			Log.i("GetTrackHistory", "PID:"+pid+" BeginTime:"+DateUitl.ConvertToString(beginTime)+" EndTime:"+DateUitl.ConvertToString(endTime));
			
			InputStream outStream=GetRespone(inStream, inKeys);
			// Returns early with null when no response stream comes back.
			if(outStream==null) return null;
			List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
			outKeys.add("GetTrackHistoryResult");
			
			Map<String, String> keys=parseResponseXML(outStream,outKeys);
			for (Map.Entry<String, String> entry : keys.entrySet()) {
				String key=entry.getKey();
				String value=entry.getValue();
				Log.i("GetTrackHistory", "key:"+key+" value:"+value);
				if(value!=null && value.length()>0)
				{
					ResponseResult result =jsonDeserialize(value);
					if(result!=null && !result.getResult().isEmpty()){
						
						List<Playback> list=jsonToPlaybackList(result.getResult());
						return list;
					}
					 
				}
			}
		} catch (Exception e) {
			Log.e("GetTrackHistory", "异常："+e.toString());
		}
	    return null;
	}

}
