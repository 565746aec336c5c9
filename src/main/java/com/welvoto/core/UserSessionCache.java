/*
 * Persists the signed-in users as a small UTF-8 XML file (Users holding User elements, each with a
 * SessionUniqueIdentifier attribute and UserID and UserName children) in the resource folder. Save
 * overwrites the whole file through saveXML, and GetList reads it back through readXML.
 * GetFirstItem returns the first entry and Clear deletes the file. Failures are logged rather than
 * thrown, so callers see null or a save that silently did not happen.
 */
package com.welvoto.core;

import android.util.Log;

import com.welvoto.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class UserSessionCache {

	private String FilePath = "";

	/**
	 * The path is fixed at construction from AppBase.ResourceFolderPath, so an AppBase built
	 * afterwards does not move this object's file.
	 */
	public UserSessionCache() {
		// 获取资源目录例如：/data/data/com.welvoto/files/Cache_UserSession.xml
		this.FilePath = AppBase.ResourceFolderPath + File.separator+ "Cache_UserSession.xml"; 
	}

	/** 读取用户session缓存信息 */
	private List<User> readXML(InputStream is) throws Exception {
		List<User> userlist = null;
		User user = null;
		XmlPullParserFactory pullParserFactory;
		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();
		parser.setInput(is, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				userlist = new ArrayList<User>();
				break;
			case XmlPullParser.START_TAG:
				if ("User".equals(parser.getName())) {
					// Reads the first attribute by position, which matches saveXML writing
					// SessionUniqueIdentifier as the only attribute of User.
					String sessionUniqueIdentifier = parser.getAttributeValue(0);
					user = new User();
					user.setSessionUniqueIdentifier(sessionUniqueIdentifier);
				}
				if ("UserID".equals(parser.getName())) {
					// A non-numeric UserID makes parseInt throw, which aborts the read and makes
					// GetList return null.
					int userID = Integer.parseInt(parser.nextText());
					user.setUserID(userID);
					Log.i("readXML", "userID:" + userID);
				}
				if ("UserName".equals(parser.getName())) {
					String userName = parser.nextText();
					user.setUserName(userName);
					Log.i("readXML", "userName:" + userName);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("User".equals(parser.getName())) {
					// A user joins the list only when its closing User tag is reached.
					userlist.add(user);
					user = null;
				}
				break;
			}
			eventType = parser.next();
		}
		return userlist;
	}

	/** 写入用户session缓存信息 */
	private void saveXML(List<User> userlist, OutputStream os) throws Exception {
		XmlSerializer serializer = XmlPullParserFactory.newInstance()
				.newSerializer();
		serializer.setOutput(os, "UTF-8");
		serializer.startDocument("UTF-8", true);
		serializer.startTag(null, "Users");
		for (User user : userlist) {
			serializer.startTag(null, "User");
			// String concatenation writes a null identifier as the text "null", which readXML
			// later reads back as that literal string.
			serializer.attribute(null, "SessionUniqueIdentifier",
					"" + user.getSessionUniqueIdentifier());
			serializer.startTag(null, "UserID");
			serializer.text("" + user.getUserID());
			serializer.endTag(null, "UserID");
			serializer.startTag(null, "UserName");
			serializer.text(String.valueOf(user.getUserName()));
			serializer.endTag(null, "UserName");
			serializer.endTag(null, "User");
		}
		serializer.endTag(null, "Users");
		serializer.endDocument();
		os.flush();
		os.close();
	}

	/** 返回缓存信息*/
	public List<User> GetList() {
		// Stays null when the file is missing or cannot be parsed, so callers must treat null as
		// no cached user.
		List<User> users = null;
		try {
			File file = new File(FilePath);
			FileInputStream fis = new FileInputStream(file);
			Log.i("GetList", "Read file path:" + FilePath);
			try {
				users = this.readXML(fis);
			} finally {
				fis.close();
			}
		} catch (Exception e) {
			Log.e("GetList", "异常：" + e.toString());
		}
		return users;
	}

	/** 保存数据到缓存 */
	public void Save(List<User> userlist) {
		try {
			File file = new File(FilePath);
			// Creates any missing parent folders and the file first; FileOutputStream then
			// truncates any existing content.
			if (!file.exists()) {
				File filepath = new File(file.getParent());
				filepath.mkdirs();
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(FilePath);
			try {
				this.saveXML(userlist, fos);
			} finally {
				fos.close();// 出错时也关闭
			}
			Log.i("Save", "Save file path:" + FilePath);
		}  catch (FileNotFoundException e) {
			Log.e("Save", "异常：" + e.toString());
		} catch (Exception e) {
			Log.e("Save", "异常：" + e.toString());
		}
	}

	/** 返回缓存列表第一位信息*/
	public User GetFirstItem() {
		List<User> userlist = this.GetList();
		// A null list and an empty list both give null.
		if (userlist != null && userlist.size() > 0) {
			return userlist.get(0);
		}
		return null;
	}
	
	/** 删除缓存信息 */
	public void Clear() {
		try {
			File file = new File(FilePath);
			file.delete();
		} catch (Exception e) {
			Log.e("GetList", "异常：" + e.toString());
		}
	}
}
