/*
 * Presents a sign-in screen whose login button checks the user name, may switch
 * AppBase.SERVICE_URL by the checked network option, shows a blocking progress dialog and runs
 * LoginAsynTask. The task tests reachability through NetworkTest and calls UserSession.Login. It
 * returns null on success or a localized message on failure. onPostExecute then dismisses the
 * dialog and either shows that message through alertDialogShow or opens HomeActivity. The register
 * and forgot-password buttons open web pages in a browser.
 */
package com.welvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.UserSession;
import com.welvoto.core.data.ResponseResult;
import com.welvoto.model.User;

public class LoginActivity extends Activity implements View.OnClickListener {

	private EditText txtUserName;
	private EditText txtPassword;
	private Dialog alertDialog;
	/**
	 * Created in Login and dismissed in LoginAsynTask.onPostExecute; both sides go through this
	 * field.
	 */
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AppBase(this);// 应用启动时初始化目录和时区
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		Button button = (Button) findViewById(R.id.btnLogin);
		button.setOnClickListener(this);
		Button btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
		Button btnForgetPassword = (Button) findViewById(R.id.btnForgetPassword);
		btnForgetPassword.setOnClickListener(this);

		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtUserName.setOnClickListener(this);
		txtPassword = (EditText) findViewById(R.id.txtPassword);

	}

	/**
	 * @param msg
	 *            消息内容
	 */
	public void alertDialogShow(String msg) {
		// The positive button has a null listener, so pressing it only closes the dialog.
		alertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.text_MessagesTitle).setMessage(msg)
				.setPositiveButton(R.string.control_Confirm, null).show();
	}

	@Override
	public void onClick(View v) {
		// An exception from any handler, such as a failed startActivity, is caught and logged
		// rather than propagated to the framework.
		try {
			switch (v.getId()) {
			case R.id.txtUserName:
				TxtUserNameOnClick();
				break;
			case R.id.btnLogin:
				Login();
				break;
			case R.id.btnRegister:{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracking-portal.example/regchoice.aspx"));
				// Asks for the stock browser component first; if resolveActivity finds no such
				// activity, clearing the component lets the system pick any app that handles the
				// VIEW intent.
				intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);// 没有自带浏览器时用默认浏览器
				startActivity(intent);
				break;
			}
			case R.id.btnForgetPassword:{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracking-portal.example/forgetpassword.aspx"));
				intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				if (getPackageManager().resolveActivity(intent, 0) == null) intent.setComponent(null);// 没有自带浏览器时用默认浏览器
				startActivity(intent);
				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Log.e("onClick", "异常：" + e.toString());
		}
	}

	public void Login() {

		String userName = txtUserName.getText().toString();
		// An empty name stops here with a message and makes no network call; a name of only spaces
		// passes this check.
		if (userName == null || userName.length() == 0) {
			alertDialogShow(getString(R.string.text_UserNameIsNotNull));
			return;
		}
		RadioGroup rgNetWork=(RadioGroup)findViewById(R.id.rgNetWork);
		int radioButtonId = rgNetWork.getCheckedRadioButtonId();
		// Only the first option changes the endpoint, and the static field keeps the new value for
		// later screens; any other choice leaves AppBase.SERVICE_URL as it was.
		if(radioButtonId==R.id.rgNetWork1){
			AppBase.SERVICE_URL="http://www.tracking-portal.example/api/v2.0/standard.asmx";
		}
		// This progress dialog cannot be cancelled, so it blocks input until onPostExecute
		// dismisses it.
		dialog = ProgressDialog.show(this, null, getString(R.string.text_LoginLoading), true, false);
		LoginAsynTask asynTask = new LoginAsynTask();
		asynTask.execute(new String[] { "" });
		
	}

	public void TxtUserNameOnClick() {
		txtUserName.setText("");
	}

	/**
	 * 异步线程
	 * 
	 */
	public class LoginAsynTask extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected String doInBackground(String... params) {
			// A null result means logged in; any non-null string is an already localized error for
			// onPostExecute.
			String result = null;
			try {
				NetworkTest network = new NetworkTest(LoginActivity.this);
				Boolean isAvailable = network.Hello();
				if (!isAvailable) {
					result = getString(R.string.text_NetworkNotAvailable);
					return result;
				}
				UserSession userSession = new UserSession(LoginActivity.this);
				User user = new User();
				user.setUserName(txtUserName.getText().toString());
				user.setPassword(txtPassword.getText().toString());
				user.setEnterIP("127.0.0.1");
				ResponseResult ret = userSession.Login(user);
				// An empty result string marks a failed login, and outMsg then picks the message.
				// For example, "3" gives text_UserNameOrPasswordIsError, and any code outside "0"
				// to "5" falls back to the server error text. A non-empty result leaves result
				// null, which counts as success.
				if (ret.getResult().equals("")) {
					String outMsg = ret.getOutMsg();
					if (outMsg.equals("0"))
						result = getString(R.string.text_ServerError);
					else if (outMsg.equals("1"))
						result = getString(R.string.text_UserLogin_UserNameNotExist);
					else if (outMsg.equals("2"))
						result = getString(R.string.text_UserLogin_UserLocked);
					else if (outMsg.equals("3"))
						result = getString(R.string.text_UserNameOrPasswordIsError);
					else if (outMsg.equals("4"))
						result = getString(R.string.text_UserLogin_PasswordIsFault);
					else if (outMsg.equals("5"))
						result = getString(R.string.text_UserLogin_UserLocked);
					else
						result = getString(R.string.text_ServerError);
					Log.i("LoginAsynHandle", "outMsg:" + result);
				}
			} catch (Exception e) {
				// Any exception, including a null ResponseResult or outMsg, becomes the generic
				// server error.
				result = getString(R.string.text_ServerError);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground. The progress dialog is closed first so
			// that it does not cover the message or the next screen.
			if (LoginActivity.this.dialog.isShowing()) {
				LoginActivity.this.dialog.dismiss();
			}
			if (result != null) {
				alertDialogShow(result);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.text_UserLogin_Ok, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// This activity is not finished, so going back from HomeActivity returns to the
				// login form.
				Intent intent = new Intent(LoginActivity.this,HomeActivity.class);
				startActivity(intent);
			}
		}

	}

}
