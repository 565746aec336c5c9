/*
 * Turns tracker fixes (Track) and history points (Playback) into what the map shows: a marker icon
 * name, a direction key, a status and multi-line snippet text built from localized string
 * resources. The icon and direction keys are resource names that are resolved by name, so the
 * names built here must match the app's resources. It also measures great-circle distance to
 * decide whether a segment is drawn dashed, and flags speeds over a fixed limit.
 */
package com.welvoto.core;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;
import com.welvoto.model.Playback;
import com.welvoto.model.Track;
import com.welvoto.utility.DateUitl;

import java.text.DecimalFormat;

/**
 * 实时跟踪或历史轨迹相关公共方法和子类
 **/
public class TrackBase {

	/**
	 * Marker state: GetRunType derives it from a Track, and GetIcon turns it into the icon's
	 * digit.
	 */
	public enum RunType {
		Running, Stoped, Warning, Alarming
	};

	/**
	 * 根据行走方向得到GPS图标名称
	 **/
	public String GetIcon(RunType runType, Double direction) {
		// Snaps the heading to the nearest of eight 45-degree sectors centred on 0, 45 … 315.
		// North wraps around, so 350 and 10 both give 0, and 100 gives 90. A heading below 0, or
		// at or above 360, matches no branch and keeps 0.
		int angle = 0;
		if (direction >= 0 && direction < 22.5) {
			angle = 0;
		} else if (direction >= 337.5 && direction < 360) {
			angle = 0;
		} else if (direction >= 22.5 && direction < 67.5) {
			angle = 45;
		} else if (direction >= 67.5 && direction < 112.5) {
			angle = 90;
		} else if (direction >= 112.5 && direction < 157.5) {
			angle = 135;
		} else if (direction >= 157.5 && direction < 202.5) {
			angle = 180;
		} else if (direction >= 202.5 && direction < 247.5) {
			angle = 225;
		} else if (direction >= 247.5 && direction < 292.5) {
			angle = 270;
		} else if (direction >= 292.5 && direction < 337.5) {
			angle = 315;
		}
		// Running, Warning and Alarming map to digits 3, 1 and 2, and Stoped falls into the last
		// branch as 4. For example, Running at heading 100 yields caricon_3_90.
		String imageName = "caricon_";
		if (runType == RunType.Running) {
			imageName = imageName + "3" + "_" + angle;
		} else if (runType == RunType.Warning) {
			imageName = imageName + "1" + "_" + angle;
		} else if (runType == RunType.Alarming) {
			imageName = imageName + "2" + "_" + angle;
		} else {
			imageName = imageName + "4" + "_" + angle;
		}
		return imageName;
	}
	/**
	 * 根据行走方向得到方向描述
	 **/
	public String GetDirection(Double direction) {
		int angle = 0;
		if (direction >= 0 && direction < 22.5) {
			angle = 0;
		} else if (direction >= 337.5 && direction < 360) {
			angle = 0;
		} else if (direction >= 22.5 && direction < 67.5) {
			angle = 45;
		} else if (direction >= 67.5 && direction < 112.5) {
			angle = 90;
		} else if (direction >= 112.5 && direction < 157.5) {
			angle = 135;
		} else if (direction >= 157.5 && direction < 202.5) {
			angle = 180;
		} else if (direction >= 202.5 && direction < 247.5) {
			angle = 225;
		} else if (direction >= 247.5 && direction < 292.5) {
			angle = 270;
		} else if (direction >= 292.5 && direction < 337.5) {
			angle = 315;
		}

		// Uses the same eight-sector snapping as GetIcon. The result, such as
		// text_GPS_Direction_90, is a string resource name that the snippet methods look up by
		// name.
		return "text_GPS_Direction_" + angle;
	}

	/**
	 * 获取跟踪器状态
	 **/
	public RunType GetRunType(Track track) {
		// Warning is the default for a null track, and also when a getter throws, because the
		// catch keeps the initial value.
		RunType runType = RunType.Warning;
		try {
			if (track != null) {
				if (track.getGStatus().toUpperCase().equals("V")) {
					runType = RunType.Warning;
				} else {
					if (track.getSpeed() > 0) {
						runType = RunType.Running;
					} else {
						runType = RunType.Stoped;
					}
					// Any alarm ID other than "AA" overrides the speed-based Running or Stoped
					// result with Alarming.
					if (!track.getAlarmID().toUpperCase().equals("AA")) {
						runType = RunType.Alarming;
					}
				}
			}
		} catch (Exception e) {
			Log.e("GetRunType", "异常：" + e.toString());
		}
		return runType;
	}
	
	/**
	 * 获取跟踪器状态描述
	 **/
	public String GetStringRunType(Context context,Track track) {
		// Follows GetRunType's decision order but returns localized text, adding the alarm name
		// after a comma when alarming. A null track or an exception yields an empty string.
		String strRunType = "";
		try {
			if (track != null) {
				if (track.getGStatus().toUpperCase().equals("V")) {
					strRunType = context.getString(R.string.text_GPS_State_Warning);
				} else {
					if (track.getSpeed() > 0) {
						strRunType = context.getString(R.string.text_GPS_State_Running);
					} else {
						strRunType = context.getString(R.string.text_GPS_State_Stoped);
					}
					if (!track.getAlarmID().toUpperCase().equals("AA")) {
						strRunType = context.getString(R.string.text_GPS_State_Alarming) + ","
								+ track.getAlarmName();
					}
				}
			}
		} catch (Exception e) {
			Log.e("GetStringRunType", "异常：" + e.toString());
		}
		return strRunType;
	}

	/**
	 * 地图上跟踪器标题
	 **/
	public String GetTrackTitle(Context context,Track track) {
		String title = "";
		try {
			if (track != null) {
				title = title + track.getTrackerName();
				Log.i("GetTrackTitle",title);
			}
		} catch (Exception e) {
			Log.e("GetTrackTitle", "异常：" + e.toString());
		}
		return title;
	}

	/**
	 * 地图上跟踪器详细
	 **/
	public String GetTrackSnippet(Context context,Track track) {
		String title = "";
		try {
			if (track != null) {
				// An unknown resource name gives id 0, and getString then throws, so the catch
				// returns the still-empty snippet.
				int id = context.getResources().getIdentifier(GetDirection(track.getDirection()), "string", context.getPackageName());
				String strDirection = context.getString(id);
				
				String strRunType = GetStringRunType(context,track);

				title = title + context.getString(R.string.text_GPS_State) + ":" + strRunType + "\n";
				
				DecimalFormat df = new DecimalFormat("0.00");//格式化小数
				
				// Speed is multiplied by 1.86 and printed with two decimals; a stored speed of 10
				// shows as 18.60km/h.
				title = title + context.getString(R.string.text_GPS_Speed) + ":" + df.format(track.getSpeed() * 1.86)
						+ "km/h";
				title = title + ";" + context.getString(R.string.text_GPS_Direction) + ":" + strDirection + " \n";
				
				title = title + context.getString(R.string.text_GPS_Time) + ":" + DateUitl.ConvertToString(track.getTrackerTime()) + "\n";
				if (track.getAddress() != null && !track.getAddress().isEmpty()) {
					title = title + context.getString(R.string.text_GPS_Addrees) + ":" + track.getAddress();
				}
				Log.i("GetTrackSnippet",title);
			}
		} catch (Exception e) {
			Log.e("GetTrackSnippet", "异常：" + e.toString());
		}
		return title;
	}

	/**
	 * 地图上历史轨迹详细
	 **/
	public String GetPlaybackSnippet(Context context,Playback playback) {
		String title = "";
		try {
			if (playback != null) {
				int id = context.getResources().getIdentifier(GetDirection(playback.getDirection()), "string", context.getPackageName());
				String strDirection = context.getString(id);
				
				String strRunType = context.getString(R.string.text_GPS_State_Running);

				// A stop point shows the stopped label and the stop duration in minutes on one
				// line; every other point is labelled Running.
				if (playback.getIsStop() == 1) {
					strRunType = context.getString(context.getResources().getIdentifier("text_GPS_State_Stoped", "string", context.getPackageName()));
					title = title + context.getString(R.string.text_GPS_State) + ":" + strRunType + ";" +context.getString(R.string.text_GPS_State_StopMin) + ":"
							+ playback.getStopTimeMinute() + " min \n";					
				}else{
					title = title + context.getString(R.string.text_GPS_State) + ":" + strRunType + "\n";
				}

				DecimalFormat df = new DecimalFormat("0.00");//格式化小数
				
				title = title + context.getString(R.string.text_GPS_Speed) + ":" + df.format(playback.getSpeed() * 1.86)
						+ "km/h";
				title = title + ";" + context.getString(R.string.text_GPS_Direction) + ":" + strDirection + " \n";
				
				title = title + context.getString(R.string.text_GPS_Time) + ":" + DateUitl.ConvertToString(playback.getRTC()) + "\n";
				// Mileage under 1000 is printed as stored with an m suffix. From 1000 up it is
				// divided by 1000 and formatted with two decimals as km.
				if (playback.getTotalMileage() < 1000) {
					title = title + context.getString(R.string.text_GPS_TotalMileage) + ":" + playback.getTotalMileage() + "m \n";
				}else{
					title = title + context.getString(R.string.text_GPS_TotalMileage) + ":" + df.format(playback.getTotalMileage()/1000) + "km \n";
				}
				title = title + context.getString(R.string.text_GPS_Addrees) + ":" + playback.getAddress();	
				
				
				Log.i("GetTrackSnippet",title);
			}
		} catch (Exception e) {
			Log.e("GetTrackSnippet", "异常：" + e.toString());
		}
		return title;
	}

	private double rad(double d) {
		return d * Math.PI / 180;
	}

	// 计算两点之间的球面距离（米），非多点组成的路径
	public double getDistance(double y0, double x0, double y1, double x1) {
		double radLat1 = rad(y0);
		double radLat2 = rad(y1);

		double a = radLat1 - radLat2;
		double b = rad(x0) - rad(x1);

		// Haversine formula: a and b are the latitude and longitude differences in radians, and s
		// is the central angle between the two points.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		// Multiplying by 6378137 m gives the arc length; one degree of longitude along the equator
		// comes to about 111319.49 m.
		s = s * 6378137.0;// 地球半径（米）
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}

	/**
	 * 根据点之间的距离判断是否符合画虚线
	 */
	public boolean isDottedline(double y0, double x0, double y1, double x1) {
		// The comparison is strict, so a gap of exactly 1500 m still draws a solid line.
		double meter = 1500;//超过1.5km画虚线
		double distance = this.getDistance(y0, x0, y1, x1);
		Log.i("isDottedline", "distance:" + distance);
		if (distance > meter)
			return true;
		return false;
	}
	
	/**
	 * 根据速度判断是否超速
	 */
	public boolean isOverspeed(double speed) {
		// The comparison is strict, so exactly 120 is not over the limit.
		double kph = 120;// 120kph超速
		if (speed > kph)
			return true;
		return false;
	}
}
