/*
 * Shows the details of one tracked product, named by the "PID" extra, and acts as a tab bar to the
 * tracking, playback and settings screens for that product. onCreate parses the id and calls
 * GetModel, which shows a progress dialog and runs GetModelAsynTask. The task checks the network,
 * fetches the product through ProductService with the session identifier and replaces its address
 * with a geocoded one. It then hands the product to SetControlValue on the UI thread. Failures
 * show a toast instead.
 */
package com.welvoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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
import com.welvoto.core.Geocoding;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.ProductService;
import com.welvoto.model.Product;
import com.welvoto.utility.DateUitl;

public class ProductInfoActivity extends Activity implements View.OnClickListener {

	private ProgressDialog dialog;
	/**
	 * The id from the launching intent, 0 when the extra is absent; it is passed on to every
	 * screen opened from the tab bar.
	 */
	private int _PID = 0;
	protected ProductService _Service;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_product_info);

		_Service = new ProductService(this);

		Bundle params = this.getIntent().getExtras();
		// A missing "PID" string becomes "0", and parseInt turns the text into the id.
		_PID = Integer.parseInt(params.getString("PID") == null ? "0" : params
				.getString("PID"));

		ImageView imgCarInfo = (ImageView) findViewById(R.id.imgCarInfo_info);
		// Highlights the info tab as the screen currently shown.
		imgCarInfo.setBackgroundColor(Color.parseColor("#4b8df8"));
		ImageView imgTracking = (ImageView) findViewById(R.id.imgTracking_info);
		ImageView imgPlayback = (ImageView) findViewById(R.id.imgPlayback_info);
		ImageView imgSettings = (ImageView) findViewById(R.id.imgSettings_info);

		imgCarInfo.setOnClickListener(this);
		imgTracking.setOnClickListener(this);
		imgPlayback.setOnClickListener(this);
		imgSettings.setOnClickListener(this);

		ImageView imgList = (ImageView) findViewById(R.id.imgList);
		imgList.setOnClickListener(this);
		ImageView imgListCar = (ImageView) findViewById(R.id.imgListCar);
		imgListCar.setOnClickListener(this);
		
		GetModel();

	}

	@Override
	public void onClick(View v) {
		Intent intent =null;
		switch (v.getId()) {
		// The info tab is already showing, so intent stays null and the method returns without
		// navigating.
		case R.id.imgCarInfo_info:
			break;
		case R.id.imgTracking_info:
			intent = new Intent(this, ProductTrackActivity.class);
			break;
		case R.id.imgPlayback_info:
			intent = new Intent(this, ProductPlaybackActivity.class);
			break;
		case R.id.imgSettings_info:
			intent = new Intent(this, ProductSettingActivity.class);
			break;
		case R.id.imgList:
			// Going back to the list is normally done by finishing this activity; the catch branch
			// opens ProductListActivity directly instead.
			try{
				finish();
			}
			catch(Exception ex){
				Log.e("onClick", "返回Activity错误。异常：" + ex.toString());
				intent = new Intent(this, ProductListActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.imgListCar:
			intent = new Intent(this, ProductListActivity.class);
			break;
		default:
			break;
		}
		if (intent == null) {
			return;
		}
		try {
			Bundle params = new Bundle();
			// The id travels as a string, matching how onCreate reads it with getString.
			params.putString("PID", "" + _PID);
			intent.putExtras(params);
			startActivity(intent);
		} catch (Exception e) {
			// If the target screen cannot be started, a message dialog with no buttons is shown
			// instead.
			Dialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.text_MessagesTitle)
					.setMessage(R.string.text_MessagesError).create();
			alertDialog.show();
		}
	}
	public void GetModel() {
		dialog = ProgressDialog.show(this, null,
				getString(R.string.text_Loading), true, false);
		GetModelAsynTask asynTask = new GetModelAsynTask();
		asynTask.execute(new String[] { "" });
	}

	/**
	 * 异步线程
	 * 
	 */
	public class GetModelAsynTask extends AsyncTask<String, Integer, String> {

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible to the UI-thread callback.
		 */
		private Product _temp = null;
		
		Geocoding geo=new Geocoding();
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				NetworkTest network = new NetworkTest(ProductInfoActivity.this);
				Boolean isAvailable = network.Hello();
				if (!isAvailable) {
					result = getString(R.string.text_NetworkNotAvailable);
					return result;
				}
				// Reads the session identifier from the static AppBase.UserSession.
				_temp = _Service.GetModel(
						AppBase.UserSession.SessionUniqueIdentifier, _PID);
				// The stored address is passed to geo.getAddress with true, and the returned text
				// replaces it; a null product skips this step.
				if(_temp!=null)
					_temp.setAddress(geo.getAddress(_temp.getAddress(),true));
			} catch (Exception e) {
				// Network and parsing errors all collapse into one loading-error message.
				result = getString(R.string.text_LoadedError);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// A null result means no exception was thrown; a null _temp still reaches
			// SetControlValue in that case.
			if (result == null) {
				Log.i("onPostExecute", "获取成功");
				SetControlValue(this._temp);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	/**
	 * Fills the title and detail fields from model, with the install and stop times formatted by
	 * DateUitl.ConvertToShortString. Any exception, including one from a null model, is logged and
	 * leaves the remaining fields as they were.
	 */
	public void SetControlValue(Product model) {
		try {
			TextView txtProductTitle = (TextView) findViewById(R.id.txtProductTitle);
			TextView txtProductNameText = (TextView) findViewById(R.id.txtProductNameText);
			TextView txtProductAddressText = (TextView) findViewById(R.id.txtProductAddressText);
			TextView txtProductIMEIText = (TextView) findViewById(R.id.txtProductIMEIText);
			TextView txtProductTypeText = (TextView) findViewById(R.id.txtProductTypeText);
			TextView txtProductBeginTimeText = (TextView) findViewById(R.id.txtProductBeginTimeText);
			TextView txtProductEndTimeText = (TextView) findViewById(R.id.txtProductEndTimeText);
	
			txtProductTitle.setText(model.getTrackerName());
			txtProductNameText.setText(model.getTrackerName());
			txtProductAddressText.setText(model.getAddress());
			txtProductIMEIText.setText(model.getIMEI());
			txtProductTypeText.setText(model.getTypeName());
			txtProductBeginTimeText.setText(DateUitl.ConvertToShortString(model
					.getInstallTime()));
			txtProductEndTimeText.setText(DateUitl.ConvertToShortString(model
					.getStopTime()));
		} catch (Exception e) {
			Log.e("SetControlValue", "异常：" + e.toString());
		}
	}
}
