/*
 * Holds process-wide static settings that other classes read directly: storage folder paths, the
 * current signed-in user, the SOAP and geocoding service endpoints, a default map position and the
 * time zone. Constructing it with a Context replaces the path defaults with the device's real
 * directories and refreshes the time zone. It must therefore run before anything that captures a
 * path, such as a UserSessionCache built in its constructor.
 */
package com.welvoto.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.welvoto.model.User;
import com.welvoto.utility.DateUitl;

/**
 * 应用程序常量和相关方法
 **/
public class AppBase {

	public static String TempFolderPath = "/storage/sdcard/Android/data/com.welvoto/cache";// 临时文件夹路径
																							// 例如：/storage/sdcard/Android/data/com.welvoto/cache
	public static String ResourceFolderPath = "/data/data/com.welvoto/files";// 资源文件夹路径 例如：/data/data/com.welvoto/files
	public static User UserSession = null;// 当前用户session
	public static String SERVICE_URL = "http://203.0.113.10:50003/api/v2.0/standard.asmx";//当前使用的服务地址
	public static String GEOCODING_URL = "http://maps.googleapis.com/maps/api/geocode/json";//逆地址解析服务地址
	public static Double LocationLat = 22.56;//默认纬度
	public static Double LocationLng = 114.0452;//默认经度
	public static Double TimeZone = 8.0;//时区

	/**
	 * Although reached through this, every assignment here writes a static field, so the values
	 * hold for the whole process after one construction.
	 */
	public AppBase(Context context) {
		this.TempFolderPath = this.getTempFolderPath(context);
		this.ResourceFolderPath = this.getResourceFolderPath(context);
		TimeZone = DateUitl.GetTimeZone();
		Log.i("AppBase", "TempFolderPath:" + this.TempFolderPath);
		Log.i("AppBase", "ResourceFolderPath:" + this.ResourceFolderPath);
	}

	/* 获取临时文件夹
	 * 例如：/storage/sdcard/Android/data/com.welvoto/cache */
	private String getTempFolderPath(Context context) {
		String cachePath;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			/* 获取外部存储的Android缓存目录
		  	 * 例如：/storage/sdcard/Android/data/com.welvoto/cache */
			cachePath = context.getExternalCacheDir().getPath();
		} else {
			/* 获取内部缓存目录
			 * 例如：/data/data/com.welvoto/cache */
			cachePath = context.getCacheDir().getPath();
		}
		return cachePath;
	}
	
	/* 获取资源目录
	 * 例如：/data/data/com.welvoto/files */
	private String getResourceFolderPath(Context context) {
		 return context.getFilesDir().getPath();
	}

	/**
	 * 异常码
	 **/
	public String getExceptionMsg(String ex) {
		String exMsg = "";
		// Only the code "0" maps to a message; any other code returns an empty string.
		if (ex.equals("0")) {
			exMsg = "服务器异常";
		}
		return exMsg;
	}
}
