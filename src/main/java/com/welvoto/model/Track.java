/*
 * Bean for a tracker's latest fix: latitude and longitude strings with separate hemisphere letters
 * NS and WE, plus GPS validity, alarm, speed, heading, mileage, three timestamps and an address.
 * PID, TypeName, NS, WE, Mileage, ServerTime and RTC have setters but no getter, so readers of
 * this class see only the other fields.
 */
package com.welvoto.model;

import java.util.Date;

/**
 * 实时跟踪实体：跟踪器最后一次定位
 **/
public class Track {

	private int PID;// 产品ID
	private String IMEI;
	private String TrackerName;// 跟踪器名称
	private String TypeName;// 类型名称
	/**
	 * Compare it with the string "AA", not by number; any other id marks an alarm, which AlarmName
	 * names.
	 */
	private String AlarmID;// 报警ID，AA为无报警
	private String AlarmName;// 报警名称
	/**
	 * getGStatus hands back the raw letter; this class does no check against the A and V values.
	 */
	private String GStatus;// GPS状态，A有效，V无效
	private String Lat;// 纬度
	private String NS;// 南北纬
	private String Lng;// 经度
	private String WE;// 东西经
	private double Speed;// 速度
	private double Direction;// 方向
	private double Mileage;// 里程
	private Date TrackerTime;// 定位时间
	private Date ServerTime;// 服务器时间
	private Date RTC;
	private String Address;// 地址

	public void setPID(int pID) {
		PID = pID;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public String getTrackerName() {
		return TrackerName;
	}

	public void setTrackerName(String trackerName) {
		TrackerName = trackerName;
	}

	public void setTypeName(String typeName) {
		TypeName = typeName;
	}

	public String getAlarmID() {
		return AlarmID;
	}

	public void setAlarmID(String alarmID) {
		AlarmID = alarmID;
	}

	public String getAlarmName() {
		return AlarmName;
	}

	public void setAlarmName(String alarmName) {
		AlarmName = alarmName;
	}

	public String getGStatus() {
		return GStatus;
	}

	public void setGStatus(String gStatus) {
		GStatus = gStatus;
	}

	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	public void setNS(String nS) {
		NS = nS;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String lng) {
		Lng = lng;
	}

	public void setWE(String wE) {
		WE = wE;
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

	public void setMileage(double mileage) {
		Mileage = mileage;
	}

	public Date getTrackerTime() {
		return TrackerTime;
	}

	public void setTrackerTime(Date trackerTime) {
		TrackerTime = trackerTime;
	}

	public void setServerTime(Date serverTime) {
		ServerTime = serverTime;
	}

	public void setRTC(Date rTC) {
		RTC = rTC;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}
}
