/*
 * Holds the signed-in account: session id, name, password, login IP and user id as public fields,
 * and e-mail, phone, last login and registration time as private ones behind accessors. The
 * password has a setter only, though its public field can still be read directly.
 */
package com.welvoto.model;

import java.util.Date;

/**
 * 用户实体：登录信息与用户资料
 **/
public class User {

	/**
	 * Read straight off AppBase.UserSession or the signed-in user and passed to service calls such
	 * as GetUserInfo(sid) and GetModel(sid, 2).
	 */
	public String SessionUniqueIdentifier;// 登录后的session
	public String UserName;// 用户名
	public String password;// 密码
	public String EnterIP;// 来访IP
	public int UserID;// 用户ID
	private String Email;// 邮箱
	private String Tel;// 电话
	private Date LastLoginTime;// 来访日期
	private Date RegTime;// 注册时间

	public String getSessionUniqueIdentifier() {
		return SessionUniqueIdentifier;
	}

	public void setSessionUniqueIdentifier(String sessionUniqueIdentifier) {
		SessionUniqueIdentifier = sessionUniqueIdentifier;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEnterIP() {
		return EnterIP;
	}

	public void setEnterIP(String enterIP) {
		EnterIP = enterIP;
	}

	public int getUserID() {
		return UserID;
	}

	public void setUserID(int userID) {
		UserID = userID;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

	public String getTel() {
		return Tel;
	}

	public void setTel(String tel) {
		Tel = tel;
	}

	public Date getLastLoginTime() {
		return LastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		LastLoginTime = lastLoginTime;
	}

	public Date getRegTime() {
		return RegTime;
	}

	public void setRegTime(Date regTime) {
		RegTime = regTime;
	}
}
