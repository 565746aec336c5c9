/*
 * Shows the signed-in user's account details. onCreate binds six text fields, shows a progress
 * dialog and starts GetModelAsynTask. That task checks connectivity and fetches the User for the
 * session id in the background, then on the main thread closes the dialog and either fills the
 * fields through SetControlValue or shows the error text in a centered toast.
 */
package com.welvoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.UserService;
import com.welvoto.model.User;
import com.welvoto.utility.DateUitl;

public class UserInfoActivity extends Activity implements View.OnClickListener {

	private UserService _Service;
	
	private ProgressDialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.activity_user_info);
		
		_Service = new UserService(this);
		
		ImageView imgList = (ImageView) findViewById(R.id.imgList);
		imgList.setOnClickListener(this);
		
		// The fields must be bound before the task starts, because SetControlValue writes to them
		// when it finishes.
		txtUserNameText = (TextView) findViewById(R.id.txtUserNameText);
		txtDateText = (TextView) findViewById(R.id.txtDateText);
		txtEnterIPText = (TextView) findViewById(R.id.txtEnterIPText);
		txtEmailText = (TextView) findViewById(R.id.txtEmailText);
		txtPhoneText = (TextView) findViewById(R.id.txtPhoneText);
		txtRegTimeText = (TextView) findViewById(R.id.txtRegTimeText);
		
		// The indeterminate, non-cancelable dialog stays up until onPostExecute dismisses it.
		dialog = ProgressDialog.show(this, null, getString(R.string.text_Loading),
				true, false);
		GetModelAsynTask asynTask = new GetModelAsynTask();
		asynTask.execute("");
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.imgList:
			// Starts FunctionActivity instead of finishing, so this screen stays on the back
			// stack.
			intent = new Intent(this, FunctionActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}
	
	/*
	 * 异步获取用户信息
	 */
	public class GetModelAsynTask extends AsyncTask<String, Integer, String> {

		private User _temp = null;

		@Override
		protected void onPreExecute() {
		}

		/**
		 * Returns null on success, otherwise a message string, which is shown.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			String result = null;
			try {

				NetworkTest networkTest = new NetworkTest(UserInfoActivity.this);
				Boolean connectionStatus = networkTest.Hello();
				if (!connectionStatus) {
					result = getString(R.string.text_NetworkNotAvailable);
				} else {
					// Kept in the field so that onPostExecute can read it. A null user leaves
					// every field unchanged.
					_temp = _Service.GetUserInfo(AppBase.UserSession.SessionUniqueIdentifier);					
				}
			} catch (Exception e) {
				result = getString(R.string.text_LoadedError);
			}

			return result; // 把返回值传递给onPostExecute方法
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
			
			// 更新控件
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// On failure the dialog closes, the message is shown and the fields keep their layout text.
			if (result == null) {
				Log.i("onPostExecute", "获取成功");
				SetControlValue(_temp);

			} else {
				// Uses the application context and is centered on the screen.
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}			
		}
	}
	
	public void SetControlValue(User user) {
		if (user != null) {
			// If any setter or date conversion throws, the remaining fields are skipped, but the
			// fields set before it keep their new text.
			try {
				txtUserNameText.setText(user.getUserName());
				txtDateText.setText(DateUitl.ConvertToString(user.getLastLoginTime()));
				txtEnterIPText.setText(user.getEnterIP());
				txtEmailText.setText(user.getEmail());
				txtPhoneText.setText(user.getTel());
				txtRegTimeText.setText(DateUitl.ConvertToString(user.getRegTime()));
			} catch (Exception e) {
				Log.e("onCreate", "异常：" + e.toString());
			}			
		}
	}
	
	// 来访日期
	TextView txtDateText;
	// 来访IP
	TextView txtEnterIPText;
	// 邮箱
	TextView txtEmailText;
	// 电话
	TextView txtPhoneText;
	// 注册时间
	TextView txtRegTimeText;
	// 用户名
	TextView txtUserNameText;
}
