/*
 * Tracks whether a user is signed in, checking the in-memory AppBase.UserSession first and then
 * the on-disk cache. It also performs login through UserService.
 */
package com.welvoto.core;

import android.content.Context;

import com.welvoto.core.data.ResponseResult;
import com.welvoto.core.data.UserService;
import com.welvoto.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserSession {
	protected Context _context;
	protected UserService _Service;
	protected UserSessionCache _Cache = new UserSessionCache();

	public UserSession(Context context) {
		this._context = context;
		this._Service = new UserService(_context);
	}

	/** 判断用户是否已登录 **/
	public boolean Islogged() {
		User user = AppBase.UserSession;
		if (user == null) {
			user = _Cache.GetFirstItem();
		}
		if (user != null) {
			return true;
		}
		return false;
	}

	/** 登录 **/
	public ResponseResult Login(User user) {
		ResponseResult result = _Service.UserLogin(user);
		// Success means a non-empty result string, which becomes the session identifier. The user
		// is then saved as the only list entry, replacing earlier file content, and published to
		// AppBase.
		if (result != null && result.getResult() != null && !result.getResult().isEmpty()) {// 登录成功才保存
			List<User> userlist = new ArrayList<User>();
			user.SessionUniqueIdentifier = result.getResult();
			userlist.add(user);
			_Cache.Save(userlist);//写入当前用户缓存信息
			AppBase.UserSession = user;//保存当前用户信息
		}
		return result;
	}
}
