/*
 * Edits one product. With a positive "PID" extra it loads that product and fills the form for an
 * update; otherwise it starts blank for an insert. Init binds the form fields and sets the oil
 * field to 50, and GetModel with GetModelAsynTask fetches the product so SetControlValue can fill
 * the form. Submit builds a Product from the form, turning the spinner's type label into a numeric
 * id through GetProductType. UpdateOrInsertAsynTask then calls Update or Insert depending on _PID
 * and opens ProductManageActivity on success. Both tasks return null for success or a localized
 * message.
 */
package com.welvoto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.ProductService;
import com.welvoto.model.Product;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ProductInsertOrUpdateActivity extends Activity {

	private ProgressDialog dialog;
	/**
	 * Zero or less selects insert mode everywhere it is checked; a missing, null or non-numeric
	 * extra leaves it at 0.
	 */
	private int _PID = 0;
	protected ProductService _Service;
	private Spinner txtProductTypeText;
	private EditText txtProductNameText;
	private EditText txtProductIMEIText;
	private EditText txtProductOilText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_product_insertorupdate);

		_Service = new ProductService(this);

		try {
			// Intent.getExtras returns null when no extras were passed; the resulting exception is
			// caught and falls back to insert mode.
			Bundle params = this.getIntent().getExtras();
			_PID = Integer.parseInt(params.getString("PID") == null ? "0"
					: params.getString("PID"));
		} catch (Exception e) {
			_PID = 0;
		}

		// Init must run before GetModel, because SetControlValue writes into the fields that Init
		// looks up.
		Init();

		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		if (_PID > 0) {
			txtTitle.setText(R.string.text_Product_Update);
			GetModel();
		} else {
			txtTitle.setText(R.string.text_Product_Add);
		}

		// The event listener to save
		ImageView imgSave = (ImageView) findViewById(R.id.imgSave);
		imgSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Submit();
			}
		});

		// The event listener to open product management
		ImageView imgList = (ImageView) findViewById(R.id.imgList);
		imgList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ProductInsertOrUpdateActivity.this,
						ProductManageActivity.class);
				startActivity(intent);
			}
		});

	}

	public void Init() {
		try {
			txtProductTypeText = (Spinner) findViewById(R.id.txtProductTypeText);
			txtProductNameText = (EditText) findViewById(R.id.txtProductNameText);
			txtProductIMEIText = (EditText) findViewById(R.id.txtProductIMEIText);
			txtProductOilText = (EditText) findViewById(R.id.txtProductOilText);
			txtProductTypeText
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						public void onNothingSelected(AdapterView<?> arg0) {
						}

						public void onItemSelected(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							try {
								Resources res = getResources();
								String[] products = res
										.getStringArray(R.array.Product_Type);

							} catch (Exception e) {
								Log.e("Init", "onItemSelected 异常：" + e.toString());
							}
						}
					});

			// Default shown for a new product; in update mode SetControlValue overwrites it with
			// the stored value.
			txtProductOilText.setText("50");
		} catch (Exception e) {
			Log.e("Init", e.toString());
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

		private Product temp = null;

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
				NetworkTest network = new NetworkTest(
						ProductInsertOrUpdateActivity.this);
				Boolean isAvailable = network.Hello();
				if (!isAvailable) {
					result = getString(R.string.text_NetworkNotAvailable);
					return result;
				}
				// Fetches the product whose id is in _PID, using the same session identifier as
				// the save path.
				temp = _Service.GetModel(
						AppBase.UserSession.SessionUniqueIdentifier, _PID);
			} catch (Exception e) {
				result = getString(R.string.text_LoadedError);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A null result with a null temp still calls SetControlValue, whose try block logs the
			// exception.
			if (result == null) {
				Log.i("onPostExecute", "获取成功");
				SetControlValue(this.temp);
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}

	public void SetControlValue(Product model) {
		try {
			txtProductNameText.setText(model.getTrackerName());
			txtProductIMEIText.setText(model.getIMEI());
			// The IMEI is locked once an existing product is loaded, so an update sends back the
			// loaded value.
			txtProductIMEIText.setEnabled(false);
			// Turns the server's type name into a spinner position; an unknown name selects
			// position 0.
			txtProductTypeText.setSelection(GetUIProductType(model.getTypeName()));
			txtProductOilText.setText(""+model.getOil());
		} catch (Exception e) {
			Log.e("SetControlValue", "异常：" + e.toString());
		}
	}

	/**
	 * Searches the Product_Type string array in order for an exact match of key and returns its
	 * index. It returns 0 when nothing matches, including when key is null.
	 */
	public int GetUIProductType(String key){
		try {
				Resources res = getResources();
				String[] products = res.getStringArray(R.array.Product_Type);
				for(int i=0;i<products.length;i++){
					if(products[i].equals(key))
						return i;
				}
		} catch (Exception e) {
			Log.e("GetUIProductType", "异常：" + e.toString());
		}
		return 0;
	}
	
	/**
	 * Looks up the numeric id for a type name in a fixed table. Each name appears once, so the
	 * HashMap's iteration order does not change the result. For example, "GT19" returns 10 and
	 * "AVL301" returns 16; there are no entries for 14 or 15, and an unknown name returns 0.
	 */
	public int GetProductType(String key){
		try {
			Map<Integer,String> m=new HashMap<Integer,String>();
			m.put(1, "AVL02");		      
			m.put(2, "AVL03");
			m.put(3, "AVL05");
			m.put(4, "AVL08");
			m.put(5, "GT08");
			m.put(6, "Personal");
			m.put(7, "VN06");
			m.put(8, "GT09");
			m.put(9, "AVL10");
			m.put(10, "GT19");
			m.put(11, "SLM");
			m.put(12, "AVL09");
			m.put(13, "AVL02Custom");
			m.put(16, "AVL301");
			m.put(17, "AVL201");
			m.put(18, "IVM");
			m.put(19, "AVL11");
			Set<Integer> set = m.keySet();
				for(Integer key1:set){
					if(m.get(key1).equals(key))
						return key1;
				}
		} catch (Exception e) {
			Log.e("GetProductType", "异常：" + e.toString());
		}
		return 0;
	}
	
	public void Submit() {
		try {
			Product model = new Product();
			model.setTrackerName(txtProductNameText.getText().toString());
			model.setIMEI(txtProductIMEIText.getText().toString());
			
			Resources res = getResources();
			String[] products = res.getStringArray(R.array.Product_Type);
			// The selected position indexes Product_Type to get the label, which GetProductType
			// turns into an id. A label missing from that table yields type id 0.
			model.setTypeID(GetProductType(products[txtProductTypeText.getSelectedItemPosition()]));
			// parseInt throws on empty or non-numeric oil text; the catch below then shows the
			// operation-failed toast and sends no request.
			model.setOil(Integer.parseInt(txtProductOilText.getText().toString()));
			
			// Brand, series and category are always sent as 1, and the team id is set to the
			// logged-in user's id.
			model.setBrandID(1);
			model.setSeriesID(1);
			model.setCatagoryID(1);
			model.setTeamID(AppBase.UserSession.UserID);
			// A _PID of 0 goes out with an insert; the background task chooses Update or Insert
			// from the same field.
			model.setPID(_PID);
			// Reuses the dialog field, which UpdateOrInsertAsynTask.onPostExecute dismisses.
			dialog = ProgressDialog.show(this, null,
					getString(R.string.text_Committing), true, false);
			UpdateOrInsertAsynTask asynTask = new UpdateOrInsertAsynTask();
			asynTask.execute(new Product[] { model });

		} catch (Exception e) {
			Log.e("Submit", "异常：" + e.toString());
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.text_Operatefailed, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * 异步线程
	 * 
	 */
	public class UpdateOrInsertAsynTask extends
			AsyncTask<Product, Integer, String> {

		/**
		 * Holds the service's boolean answer. It stays false when the network check fails or an
		 * exception is thrown, and it is reset after each result is handled.
		 */
		private boolean IsOk = false;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected String doInBackground(Product... products) {
			String result = null;
			try {
				NetworkTest network = new NetworkTest(
						ProductInsertOrUpdateActivity.this);
				Boolean isAvailable = network.Hello();
				if (!isAvailable) {
					result = getString(R.string.text_NetworkNotAvailable);
					return result;
				}
				// Both calls receive the session identifier and the first product passed to
				// execute; Submit passes exactly one.
				if (_PID > 0) {
					IsOk = _Service.Update(
							AppBase.UserSession.SessionUniqueIdentifier,
							products[0]);
				} else {
					IsOk = _Service.Insert(
							AppBase.UserSession.SessionUniqueIdentifier,
							products[0]);
				}
			} catch (Exception e) {
				// Save failures reuse the loading-error text.
				result = getString(R.string.text_LoadedError);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// A null result only means no exception was thrown; IsOk then chooses between the
			// success path and the operation-failed toast.
			if (result == null) {
				Log.i("onPostExecute", "操作成功");
				if (IsOk) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.text_OperateOk, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// After a successful save, the management list is started as a new activity on
					// top of this one.
					Intent intent = new Intent(ProductInsertOrUpdateActivity.this,
							ProductManageActivity.class);
					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.text_Operatefailed, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			IsOk = false;
		}
	}

}
