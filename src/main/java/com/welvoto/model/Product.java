/*
 * Bean for one tracker product, filled and read field by field: identity (PID, IMEI, owner),
 * install and expiry dates, last activity and position, type, fuel level and the further ids
 * BrandID, SeriesID, CatagoryID and TeamID. UserID can be set but has no getter.
 */
package com.welvoto.model;

import java.util.Date;

/**
 * 产品（跟踪器/车辆）实体
 **/
public class Product {

	/**
	 * Key for fetching and editing one product, as in GetModel(sid, 2); being an int, it reads 0
	 * until set.
	 */
	private int PID;// 产品ID
	private int TypeID;// 类型ID
	/**
	 * Kept as a string: 15-digit values such as 358899050000001 are handled as text and would not
	 * fit an int anyway.
	 */
	private String IMEI;
	private int UserID;// 所属用户ID
	private String TrackerName;// 跟踪器名称
	private Date InstallTime;// 安装时间
	private Date StopTime;// 到期时间
	private Date ActiveLastTime;// 最后活动时间
	private String Address;// 最后位置
	private String TypeName;// 类型名称
	/**
	 * A whole number; the add screen starts it at 50.
	 */
	private int Oil;// 油量
	private int BrandID;
	private int SeriesID;
	private int CatagoryID;
	private int TeamID;

	public int getPID() {
		return PID;
	}

	public void setPID(int pID) {
		PID = pID;
	}

	public int getTypeID() {
		return TypeID;
	}

	public void setTypeID(int typeID) {
		TypeID = typeID;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public String getTrackerName() {
		return TrackerName;
	}

	public void setTrackerName(String trackerName) {
		TrackerName = trackerName;
	}

	public Date getInstallTime() {
		return InstallTime;
	}

	public void setInstallTime(Date installTime) {
		InstallTime = installTime;
	}

	public Date getStopTime() {
		return StopTime;
	}

	public void setStopTime(Date stopTime) {
		StopTime = stopTime;
	}

	public Date getActiveLastTime() {
		return ActiveLastTime;
	}

	public void setActiveLastTime(Date activeLastTime) {
		ActiveLastTime = activeLastTime;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public String getTypeName() {
		return TypeName;
	}

	public void setTypeName(String typeName) {
		TypeName = typeName;
	}

	public int getOil() {
		return Oil;
	}

	public void setOil(int oil) {
		Oil = oil;
	}

	public int getBrandID() {
		return BrandID;
	}

	public void setBrandID(int brandID) {
		BrandID = brandID;
	}

	public int getSeriesID() {
		return SeriesID;
	}

	public void setSeriesID(int seriesID) {
		SeriesID = seriesID;
	}

	public int getCatagoryID() {
		return CatagoryID;
	}

	public void setCatagoryID(int catagoryID) {
		CatagoryID = catagoryID;
	}

	public int getTeamID() {
		return TeamID;
	}

	public void setTeamID(int teamID) {
		TeamID = teamID;
	}
}
