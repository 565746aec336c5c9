/*
 * Bean for one past position fix of a tracker, filled through setters and read back through
 * getters; coordinates stay strings, while speed, heading and mileage are doubles. ServerTime is
 * the only field with a setter but no getter.
 */
package com.welvoto.model;

import java.util.Date;

/**
 * 历史轨迹实体：一个历史定位点
 **/
public class Playback {

	private String Lat;// 纬度
	private String Lng;// 经度
	private double Speed;// 速度
	private double Direction;// 方向
	private Date RTC;// 定位时间
	private Date ServerTime;// 服务器时间
	private int IsStop;// 是否停车，1为停车
	private int StopTimeMinute;// 停车分钟数
	/**
	 * The unit is metres, so a reading of 12500.0 is 12.5 km; this class does no conversion for
	 * display.
	 */
	private double TotalMileage;// 累计里程（米）
	private String Address;// 地址

	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String lng) {
		Lng = lng;
	}

	public double getSpeed() {
		return Speed;
	}

	public void setSpeed(double speed) {
		Speed = speed;
	}

	public double getDirection() {
		return Direction;
	}

	public void setDirection(double direction) {
		Direction = direction;
	}

	public Date getRTC() {
		return RTC;
	}

	public void setRTC(Date rTC) {
		RTC = rTC;
	}

	public void setServerTime(Date serverTime) {
		ServerTime = serverTime;
	}

	public int getIsStop() {
		return IsStop;
	}

	public void setIsStop(int isStop) {
		IsStop = isStop;
	}

	public int getStopTimeMinute() {
		return StopTimeMinute;
	}

	public void setStopTimeMinute(int stopTimeMinute) {
		StopTimeMinute = stopTimeMinute;
	}

	public double getTotalMileage() {
		return TotalMileage;
	}

	public void setTotalMileage(double totalMileage) {
		TotalMileage = totalMileage;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}
}
