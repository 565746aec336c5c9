/*
 * Calls the account SOAP operations in the same sequence as TrackService: open a raw request
 * template, fill it through GetRespone, read one result node, and unwrap it with jsonDeserialize.
 * UserLogin hands back the ResponseResult itself, UserLogout reduces it to a boolean, and
 * GetUserInfo parses its result string into a User. No method throws; failures are logged and
 * reported as null or false.
 */
package com.welvoto.core.data;

import android.content.Context;
import android.util.Log;

import com.welvoto.R;
import com.welvoto.model.User;
import com.welvoto.utility.DateUitl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserService extends ServiceBase{
	/**
	 * Used only to open the raw request templates packaged as app resources.
	 */
	protected Context _context;
	public UserService(Context context){
		this._context=context;
	}
	/* 用户登录	 */
	/*
	 * 输入参数：User实体
	 * 输出参数：ResponseResult实体
	 * */
	public ResponseResult UserLogin(User user) {
	    // Returns the first deserialized ResponseResult without checking its content, so the
	    // caller decides from its fields whether login succeeded; null means no stream, no
	    // non-empty value, or an exception.
	    try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_userlogin);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			// The fields are read directly, so a null user throws here and the catch turns that
			// into a null return.
			inKeys.put("UserName", user.UserName);
			inKeys.put("password", user.password);
			inKeys.put("EnterIP", user.EnterIP);
			
			InputStream outStream=GetRespone(inStream, inKeys);
			if(outStream==null) return null;
			List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
			outKeys.add("UserLoginResult");			
			Map<String, String> keys=parseResponseXML(outStream,outKeys);
			for (Map.Entry<String, String> entry : keys.entrySet()) {
				String key=entry.getKey();
				String value=entry.getValue();
				Log.i("UserLogin", "key:"+key+" value:"+value);
				if(value!=null && value.length()>0)
				{
					 ResponseResult message=jsonDeserialize(value);
					 if(message!=null) return message;					 
				}
			}
		} catch (Exception e) {
			Log.e("UserLogin", "异常："+e.toString());
		}
	    return null;
	}

	

	/* 用户注销*/
	/*
	 * 输入参数：SessionUniqueIdentifier
	 * 输出参数：bool
	 * */
	public boolean UserLogout(String SessionUniqueIdentifier) {
	    // Succeeds only when the result text equals "true"; any other text, an empty response or
	    // an exception all give false.
	    try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_userlogout);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
			
			InputStream outStream=GetRespone(inStream, inKeys);
			if(outStream==null) return false;
			List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
			outKeys.add("UserLogoutResult");			
			Map<String, String> keys=parseResponseXML(outStream,outKeys);
			for (Map.Entry<String, String> entry : keys.entrySet()) {
				String key=entry.getKey();
				String value=entry.getValue();
				Log.i("UserLogout", "key:"+key+" value:"+value);
				if(value!=null && value.length()>0)
				{
					 ResponseResult message=jsonDeserialize(value);
					 if(message!=null){
						 // The comparison is case-sensitive, so a result of "True" counts as
						 // failure.
						 if(message.getResult().equals("true")) return true;
					 }
				}
			}
		} catch (Exception e) {
			Log.e("UserLogout", "异常："+e.toString());
		}
	    return false;
	}
	
	 /* 获取结果字符串反序列化为实体类型*/
	private User jsonToModel(String strJson) {
		// Any missing or mistyped key discards the model and the method returns null.
		User model=null;
		try {
			model=new User();
			Log.i("jsonToModel", "strJson:"+strJson);
			JSONObject jsonObject=new JSONObject(strJson);
			model.setUserID(jsonObject.getInt("UserID"));
			model.setUserName(jsonObject.getString("UserName"));
			model.setEmail(jsonObject.getString("Email"));
			model.setTel(jsonObject.getString("Tel"));
			// LastLoginTime keeps the time of day, while CreateTime is parsed with "yyyy-MM-dd"
			// only; unlike in TrackService, neither value is converted with a time zone.
			model.setLastLoginTime(DateUitl.GetDateTime(jsonObject.getString("LastLoginTime"), "yyyy-MM-dd HH:mm:ss")); 
			model.setEnterIP(jsonObject.getString("EnterIP"));
			model.setRegTime(DateUitl.GetDateTime(jsonObject.getString("CreateTime"), "yyyy-MM-dd"));
			Log.i("jsonToModel", "解析完毕");
		} catch (Exception e) {
			Log.e("jsonToModel", "异常:"+e.toString());
			model=null;
		}
		return model;
	}

	/*
	 * 获取用户信息
	 * 返回：User实体
	 * */
	public User GetUserInfo(String SessionUniqueIdentifier){
		// Returns the User built from the first non-empty result, or null.
		User model =null;
	    try {
			InputStream inStream = _context.getResources().openRawResource(R.raw.soap_getuserinfo);// 打开本地XML
			
			Map<String, String> inKeys = new HashMap<String, String>(); 
			inKeys.put("SessionUniqueIdentifier", SessionUniqueIdentifier);
			
			InputStream outStream=GetRespone(inStream, inKeys);
			if(outStream==null) return null;
			List<String> outKeys = new ArrayList<String>(); 	// 要获得的返回节点
			outKeys.add("GetUserInfoResult");			
			Map<String, String> keys=parseResponseXML(outStream,outKeys);
			for (Map.Entry<String, String> entry : keys.entrySet()) {
				String key=entry.getKey();
				String value=entry.getValue();
				Log.i("GetUserInfo", "key:"+key+" value:"+value);
				if(value!=null && value.length()>0)
				{
					ResponseResult result =jsonDeserialize(value);
					// An empty result lets the loop continue, so the method ends with null.
					if(result!=null && !result.getResult().isEmpty()){						
						model=jsonToModel(result.getResult());
						return model;
					}
					 
				}
			}
		} catch (Exception e) {
			Log.e("GetUserInfo", "异常："+e.toString());
		}
	    return model;
	}

}
