/*
 * Shows the settings tab for one product, whose PID comes in as a string extra named "PID". On
 * create it shows a progress dialog and loads the tracker record in the background, then puts its
 * name in the title and keeps its IMEI. The tab icons open the other product screens and pass the
 * same PID on. The send-command row asks for free text and sends it with the stored IMEI through
 * ProductService. Both tasks dismiss the shared dialog field, which is set just before each one is
 * executed.
 */
package com.welvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.ProductService;
import com.welvoto.core.data.TrackService;
import com.welvoto.model.Track;

public class ProductSettingActivity extends Activity implements OnClickListener {
	protected TrackService _Service;
	private ProgressDialog dialog;
	/**
	 * Parsed once in onCreate, then used for the record load and forwarded to every tab.
	 */
	private int _PID = 0;
	/**
	 * Keeps its initial value until the record loads, and a command sent before then goes out with
	 * that value.
	 */
	public String IMEI = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//设置布局
		setContentView(R.layout.activity_product_setting);
		
		_Service = new TrackService(ProductSettingActivity.this);
		
		Bundle bl= this.getIntent().getExtras();
		String temp=bl.getString("PID");
		// A missing "PID" extra becomes 0, and any other value must be a decimal integer or
		// parseInt throws.
		_PID = Integer.parseInt(temp==null?"0":temp);
		
		ImageView imgCarInfo = (ImageView)this.findViewById(R.id.imgCarInfo_settings);
		ImageView imgTracking = (ImageView)this.findViewById(R.id.imgTracking_settings);
		ImageView imgPlayback = (ImageView)this.findViewById(R.id.imgPlayback_settings);
		ImageView imgSettings = (ImageView)this.findViewById(R.id.imgSettings_settings);
		// The settings tab is highlighted as the screen now shown.
		imgSettings.setBackgroundColor(Color.parseColor("#4b8df8"));
		
		imgCarInfo.setOnClickListener(this);
		imgTracking.setOnClickListener(this);
		imgPlayback.setOnClickListener(this);
		imgSettings.setOnClickListener(this);
		
		ImageView imgList = (ImageView)this.findViewById(R.id.imgList);
		imgList.setOnClickListener(this);
		
		ImageView imgListCar = (ImageView)this.findViewById(R.id.imgListCar);
		imgListCar.setOnClickListener(this);
		
		TableRow tabSendCommand = (TableRow)this.findViewById(R.id.tabSendCommand);
		tabSendCommand.setOnClickListener(this);
		
		GetModel();
	}

	@Override
	public void onClick(View v) {
		// Stays null for the list and command cases, so only the list-car and the three other tabs
		// reach the PID-forwarding block below, which starts them once.
		Intent intent = null;
		switch (v.getId()) {
			case R.id.imgList:
				try {
					finish();
				} catch (Exception e) {
					Log.e("onClick", "返回Activity错误。异常："+e.toString());
					intent = new Intent(ProductSettingActivity.this, ProductListActivity.class);
					startActivity(intent);
				}
				break;
			case R.id.imgListCar:
				intent = new Intent(ProductSettingActivity.this, ProductListActivity.class);
				break;
			case R.id.tabSendCommand:
				SendCommand();
				break;
			case R.id.imgCarInfo_settings:
				intent = new Intent(ProductSettingActivity.this, ProductInfoActivity.class);
				break;
			case R.id.imgTracking_settings:
				intent = new Intent(ProductSettingActivity.this, ProductTrackActivity.class);
				break;
			case R.id.imgPlayback_settings:
				intent = new Intent(ProductSettingActivity.this, ProductPlaybackActivity.class);
				break;	
		}
		
		// Each started screen gets the PID as a string extra, and if starting one fails a generic
		// error dialog is shown.
		if (intent!=null){
		    //输出到下一页面
			try {
			     Bundle bundle=new Bundle();
			     bundle.putString("PID", ""+_PID);
			     intent.putExtras(bundle);
		         startActivity(intent);
			} catch (Exception e) {
				Dialog alertDialog = new AlertDialog.Builder(ProductSettingActivity.this) 
				.setTitle(R.string.text_MessagesTitle) 
				.setMessage(R.string.text_MessagesError) 
				.create();
				alertDialog.show(); 
			}
		}
	}
	
	/**
	 * Shows the loading dialog first, because GetModelAsynTask dismisses it in onPostExecute.
	 */
	public void GetModel() {
		 dialog= ProgressDialog.show(ProductSettingActivity.this, 
	                null, getString(R.string.text_Loading), true, false);
		 
	     GetModelAsynTask asynTask = new GetModelAsynTask();
	     asynTask.execute(new String[] { "" });
	}
	
	
	/**
	 * A null model leaves both the title and IMEI as they were, and a failing view lookup is only
	 * logged.
	 */
	public void SetControlValue(Track model){
		if (model!=null)
		{
			try {
				TextView txtProductTitle = (TextView)this.findViewById(R.id.txtProductTitle);
				txtProductTitle.setText(model.getTrackerName());
				IMEI = model.getIMEI();
			} catch (Exception e) {
				Log.e("SetControlValue", "异常："+e.toString());
			}
		}
	}
	
	public class GetModelAsynTask extends AsyncTask<String, Integer, String> {
		private Track _temp = null;
		
		@Override
		protected String doInBackground(String... params) {
			String error=null;
			try {
				NetworkTest conn = new NetworkTest(ProductSettingActivity.this);
				Boolean bHello = conn.Hello();
				if (!bHello)
				{
					error = getString(R.string.text_NetworkNotAvailable);
				}
				else
				{
					// Loads the tracker record for this screen's PID with the current session's
					// identifier.
					_temp=_Service.GetRealTime(AppBase.UserSession.SessionUniqueIdentifier, 
							ProductSettingActivity.this._PID);
				}
			} catch (Exception e) {
				error=getString(R.string.text_LoadedError);
			}
			
			return error;
		}
		

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())dialog.dismiss();
			// On failure the message is shown, and the title keeps its layout value.
			if (result==null)
			{
				Log.i("onPostExecute", "获取成功");
				SetControlValue(_temp);
			}
			else
			{
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		

		@Override
		protected void onPreExecute() {
		}
		

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	public void SendCommand() {
		// The dialog's text field is built here and read only when the confirm button is pressed.
		final EditText txtCommand = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(R.string.control_Track_Setting_SendCommand_Title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(txtCommand)
				.setPositiveButton(R.string.control_Confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								String command = txtCommand.getText().toString();
								// Only an exactly empty entry is skipped, with no trimming, so
								// spaces alone are still sent.
								if (!command.equals("")) {
									 dialog= ProgressDialog.show(ProductSettingActivity.this, 
							                null, getString(R.string.text_Loading), true, false);
									 
								     SendCommandAsynTask asynTask = new SendCommandAsynTask();
								     // The task reads params[0] as the IMEI and params[1] as the
								     // command text.
								     asynTask.execute(new String[] { IMEI,command });
								}
							}
						}).setNegativeButton(R.string.control_Cancel, null).show();
	}
	public class SendCommandAsynTask extends AsyncTask<String, Integer, String> {
		/**
		 * Each task instance builds its own ProductService, separate from the activity's
		 * TrackService.
		 */
		protected ProductService productService = new ProductService(ProductSettingActivity.this);
		
		@Override
		protected String doInBackground(String... params) {
			String error=null;
			try {
				NetworkTest conn = new NetworkTest(ProductSettingActivity.this);
				// A failed connectivity check, a refused command or an exception sets error.
				Boolean bHello = conn.Hello();
				if (!bHello)
				{
					error = getString(R.string.text_NetworkNotAvailable);
				}
				else
				{
					Boolean bCommand = productService.SendCommand(AppBase.UserSession.SessionUniqueIdentifier, 
							params[0],params[1]);
					if (!bCommand){
						error = getString(R.string.Help_0009);
					}
				}
			} catch (Exception e) {
				error=getString(R.string.text_LoadedError);
			}

			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())dialog.dismiss();
			Toast toast;
			if (result==null)
			{
				Log.i("onPostExecute", "发送指令成功");
				toast = Toast.makeText(getApplicationContext(), R.string.Help_0008, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				// Every failure shows the same Help_0009 message, whether it was the network
				// check, a refused command or an exception, and the text in result is not shown.
				toast = Toast.makeText(getApplicationContext(), R.string.Help_0009, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
		

		@Override
		protected void onPreExecute() {
		}
		

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
}
