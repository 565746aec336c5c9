/*
 * Shows the menu reached after sign-in: onCreate inflates the layout and makes the activity the
 * click listener of its three buttons, and onClick maps the clicked button's id to the screen it
 * starts.
 */
package com.welvoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 功能菜单：登录后进入，打开产品列表、产品管理和用户信息
 */
public class HomeActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);

		findViewById(R.id.btnProductList).setOnClickListener(this);
		findViewById(R.id.btnProductManage).setOnClickListener(this);
		findViewById(R.id.btnUserInfo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.btnProductList:
			intent = new Intent(this, ProductListActivity.class);
			break;
		case R.id.btnProductManage:
			intent = new Intent(this, ProductManageActivity.class);
			break;
		case R.id.btnUserInfo:
			intent = new Intent(this, UserInfoActivity.class);
			break;
		}
		// Ids other than the three buttons leave intent null, so nothing starts.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
