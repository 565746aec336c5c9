/*
 * Carries one alarm record for a tracker; TrackerName is the only field with a getter, so IMEI,
 * the alarm id and text and the three timestamps can be set here but have no getter.
 */
package com.welvoto.model;

import java.util.Date;

/**
 * 报警实体
 **/
public class Alarm {

	private String IMEI;
	private String TrackerName;// 跟踪器名称
	private String AlarmID;// 报警ID
	private String AlarmString;// 报警描述
	private Date TrackerTime;// 定位时间
	private Date ServerTime;// 服务器时间
	private Date RTC;

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public String getTrackerName() {
		return TrackerName;
	}

	public void setTrackerName(String trackerName) {
		TrackerName = trackerName;
	}

	public void setAlarmID(String alarmID) {
		AlarmID = alarmID;
	}

	public void setAlarmString(String alarmString) {
		AlarmString = alarmString;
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
}
