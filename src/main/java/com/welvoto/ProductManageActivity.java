/*
 * Shows the signed-in user's products as a paged list with a load-more footer, per-row check
 * boxes, a mark-all toggle and deletion of the checked rows. onCreate builds the service and the
 * adapter and starts the first page load, and each later page is appended by GetListAsynTask. The
 * adapter keeps the check state in a map keyed by row position, which MarkALL and MarkDelete read
 * and write. MarkDelete joins the checked product ids and hands them to DeleteAsynTask, which
 * reloads the screen on success. Both tasks dismiss the shared dialog field, so a progress dialog
 * must be shown and stored there before any task is executed.
 */
package com.welvoto;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.ProductService;
import com.welvoto.model.Product;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductManageActivity extends ListActivity implements OnScrollListener, OnClickListener {
	private ListView listView;
	private View loadMoreView;
	private Button loadMoreButton;
	private ImageView imgMarkALL;
	private TextView txtMarkALL;
	private ProductManageListViewAdapter adapter;
	private int visibleLastIndex = 0;   		// 最后的可视项索引
	private int visibleItemCount;				// 当前窗口可见项总数
	private boolean _isRead=false;
	
	/**
	 * Fetches the next page of 20 products off the UI thread, then appends it to the adapter on
	 * the UI thread and sets the footer button's state.
	 */
	public class GetListAsynTask extends AsyncTask<String, Integer, String> {
		private List<Product> _temp = null;

		@Override
		protected String doInBackground(String... params) {
			String error = null;
			try {
				NetworkTest conn = new NetworkTest(ProductManageActivity.this);
				Boolean bHello = conn.Hello();
				if (!bHello) {
					error = getString(R.string.text_NetworkNotAvailable);
				} else {
					// The page number comes from the rows already loaded, with integer division:
					// 40 rows give 40 / 20 + 1 = 3, and an empty adapter asks for page 1.
					int index = adapter.getCount() / 20 + 1;
					_temp = _Service.GetListByPageIndex(
							AppBase.UserSession.SessionUniqueIdentifier, index);
				}
			} catch (Exception e) {
				error = getString(R.string.text_LoadedError);
			}

			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			// dialog was set by LoadMoreData just before this task ran.
			if (dialog.isShowing())
				dialog.dismiss();
			// The button is enabled again here and disabled once more below only when the data has
			// run out.
			loadMoreButton.setEnabled(true);

			if (result == null) {
				Log.i("onPostExecute", "获取成功");

				if (_temp != null) {
					for (int i = 0; i < _temp.size(); i++) {
						adapter.addItem(_temp.get(i));
					}
					adapter.notifyDataSetChanged();
					// visibleLastIndex - visibleItemCount + 1 is the first row visible at the last
					// scroll: first 10 with 8 visible gives last 17, and 17 - 8 + 1 = 10, so the
					// view stays where it was.
					listView.setSelection(visibleLastIndex - visibleItemCount + 1);
					loadMoreButton.setText(R.string.text_LoadMore);
					// A page shorter than 20 rows is taken as the last one, so no further request
					// is offered.
					if (_temp.size()<20)
					{
						//数据取完了
						loadMoreButton.setText(R.string.text_LoadNodata);
						loadMoreButton.setEnabled(false);
					}
				} else {
					// 数据取完了
					loadMoreButton.setText(R.string.text_LoadNodata);
					loadMoreButton.setEnabled(false);
				}
			} else {
				// On an error the label goes back to load more, and the button was enabled above,
				// so the user can try again.
				loadMoreButton.setText(R.string.text_LoadMore);
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			loadMoreButton.setText(R.string.text_Loading);
			_temp = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	
	/**
	 * Deletes the products whose ids are in params[0] and reports the count the service returns.
	 */
	public class DeleteAsynTask extends AsyncTask<String, Integer, String> {
		private int _temp=0;
		
		@Override
		protected String doInBackground(String... params) {
			String error = null;
			try {
				NetworkTest conn = new NetworkTest(ProductManageActivity.this);
				Boolean bHello = conn.Hello();
				if (!bHello) {
					error = getString(R.string.text_NetworkNotAvailable);
				} else {
					// params[0] is the comma-joined id list built by MarkDelete, for example
					// "7,9".
					_temp = _Service.Delete(
							AppBase.UserSession.SessionUniqueIdentifier, params[0]);
				}
			} catch (Exception e) {
				error = getString(R.string.text_LoadedError);
			}

			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog.isShowing())
				dialog.dismiss();
			
			if (result == null) {
				Log.i("onPostExecute", "操作成功");
				// The service returns a count greater than zero on success. The list is then
				// rebuilt from page 1 by a fresh instance of this activity, which replaces this one.
				if (_temp > 0) {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.text_DeleteOK, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					Intent intent = new Intent(ProductManageActivity.this,
							ProductManageActivity.class);
					startActivity(intent);
					finish();
				} else {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.text_Deletefailed, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			_temp = 0;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}

	/**
	 * Binds Product rows to the list item layout, and keeps each row's check state in isSelected
	 * keyed by list position, not by product id.
	 */
	public class ProductManageListViewAdapter extends BaseAdapter {
		private Context _context;
		private List<Product> items;
		private HashMap<Integer, Boolean> isSelected;
		private LayoutInflater inflater;

		public ProductManageListViewAdapter(Context context,
				List<Product> items) {
			_context = context;
			this.items = items;
			this.isSelected = new HashMap<Integer, Boolean>();
			this.inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public final class ViewHolder {
			public CheckBox cbSelect;
			public TextView txtTrackerName;
			public TextView txtContent;
			public ImageView imgDetail;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes if rows are ever reordered.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				ViewHolder holder = null;
				// A recycled row reuses the child views cached in its tag instead of looking them
				// up again.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = inflater.inflate(
							R.layout.product_manage_listitem, null);

					holder.cbSelect = (CheckBox) convertView
							.findViewById(R.id.cbSelect);
					holder.txtTrackerName = (TextView) convertView
							.findViewById(R.id.txtTrackerName);
					holder.txtContent = (TextView) convertView
							.findViewById(R.id.txtContent);
					holder.imgDetail = (ImageView) convertView
							.findViewById(R.id.imgDetail);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				final Product item = items.get(position);

				if (getIsSelected() != null
						&& getIsSelected().containsKey(position)) {
					holder.cbSelect.setChecked(getIsSelected().get(position));
				} else {
					// A position not yet seen gets an explicit false, so later lookups by position
					// find a value, and a reused view drops the mark of the row it showed before.
					getIsSelected().put(position, false);
					holder.cbSelect.setChecked(false);
				}

				holder.txtTrackerName.setText(item.getTrackerName());
				holder.txtContent.setText("IMEI：" + item.getIMEI()+" "+_context.getString( R.string.text_Product_Type) + ":" +item.getTypeName());

				// Listeners are set again on every bind because rows are recycled, and each one
				// captures this bind's position, so a tap records the state under the row now
				// shown.
				holder.cbSelect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						getIsSelected().put(position, cb.isChecked());
					}
				});

				// Opens the edit screen for this row's product, with its PID passed as a string
				// extra.
				holder.imgDetail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ProductManageActivity.this,
								ProductInsertOrUpdateActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("PID", "" + item.getPID());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});

			} catch (Exception e) {
				Log.e("getView", "异常：" + e.toString());
			}

			return convertView;
		}

		/**
		 * Returns the live map, so MarkALL and MarkDelete change and read the same state the rows
		 * are drawn from.
		 */
		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		public void setIsSelected(HashMap<Integer, Boolean> isSelected) {
			this.isSelected = isSelected;
		}

		/**
		 * Does not refresh the list, so the caller must call notifyDataSetChanged afterwards, as
		 * GetListAsynTask does once per page.
		 */
		public void addItem(Product item) {
			items.add(item);
		}
	}

	protected ProductService _Service;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置布局
		setContentView(R.layout.activity_product_manage);

		_Service = new ProductService(ProductManageActivity.this);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);

		listView = getListView();
		// The footer goes in before setListAdapter, and ListView only shows it below the adapter's
		// rows.
		listView.addFooterView(loadMoreView);
		listView.setOnScrollListener(this);
		// initAdapter starts the first load at once, so loadMoreButton must already be found,
		// since LoadMoreData disables it.
		initAdapter();

		this.setListAdapter(adapter);

		ImageView imgBack = (ImageView) this.findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
	
		ImageView imgAdd = (ImageView) this.findViewById(R.id.imgAdd);
		imgAdd.setOnClickListener(this);
		
		imgMarkALL = (ImageView) this.findViewById(R.id.imgMarkALL);
		imgMarkALL.setOnClickListener(this);
		
		txtMarkALL = (TextView) this.findViewById(R.id.txtMarkALL);
		txtMarkALL.setOnClickListener(this);
		
		ImageView imgDelete = (ImageView) this.findViewById(R.id.imgDelete);
		imgDelete.setOnClickListener(this);
		
		TextView txtDelete = (TextView) this.findViewById(R.id.txtDelete);
		txtDelete.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button starts HomeActivity and does not finish this screen.
		case R.id.imgBack:
			Intent intent = new Intent(ProductManageActivity.this,
					HomeActivity.class);
			startActivity(intent);
			break;
		case R.id.imgAdd:
			intent = new Intent(ProductManageActivity.this,
					ProductInsertOrUpdateActivity.class);
			startActivity(intent);
			break;
		case R.id.imgMarkALL: 
			MarkALL();
			break;
		case R.id.txtMarkALL: 
			MarkALL();
			break;
		case R.id.imgDelete:
			MarkDelete();
			break;
		case R.id.txtDelete:
			MarkDelete();
			break;
		default:
			break;
		}
	}

	private boolean isCheckAll = false;

	/**
	 * Sets every loaded row to the opposite of the current mark-all state, redraws, and only then
	 * flips the flag and its icon, so the first call checks all rows and the next call clears
	 * them.
	 */
	public void MarkALL() {
		try {
			// Only the adapter's rows: the footer's position would become the next loaded row.
			for (int i = 0; i < adapter.getCount(); i++) {
				adapter.getIsSelected().put(i, !isCheckAll);
			}
			ChangedAdapter();
			isCheckAll = !isCheckAll;

			if (isCheckAll) {
				imgMarkALL.setImageDrawable(this.getResources().getDrawable(R.drawable.checkmark));
			} else {
				imgMarkALL.setImageDrawable(this.getResources().getDrawable(R.drawable.unchecked));
			}
		} catch (Exception e) {
			Log.e("MarkALL", "异常：" + e.toString());
		}
	}

	/**
	 * Collects the PIDs of the checked rows and, if there are any, deletes them in the background
	 * under a progress dialog.
	 */
	public void MarkDelete() {
		try {
			Log.i("MarkDelete",
					"Selected size:" + adapter.getIsSelected().size());

			String pids = "";
			// The loop runs over listView's count, which includes the footer, and the inner catch
			// skips any position with no map entry or no adapter item, since unboxing a missing
			// Boolean or reading past the items throws.
			for (int i = 0; i < listView.getCount(); i++) {
				try {
					if (adapter.getIsSelected().get(i)) {
						Product item = (Product) adapter.getItem(i);
						if (pids.equals(""))
							pids += item.getPID();
						else
							pids += "," + item.getPID();
					}
				} catch (Exception ex) {
				}
			}

			// Rows 0 and 2 checked with PIDs 7 and 9 give "7,9", and an empty result means nothing
			// was checked, so a hint is shown instead.
			pids = pids.replace(",,", ",").trim();
			if (pids.equals("")) {
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.Help_0007, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				 // The dialog is stored in the shared field before execute, because DeleteAsynTask
				 // dismisses it when it finishes.
				 dialog= ProgressDialog.show(ProductManageActivity.this, 
	                      null, getString(R.string.text_Committing), true, false);
				 DeleteAsynTask asynDeleteTask = new DeleteAsynTask();
				 asynDeleteTask.execute(new String[] { pids });
			}
		} catch (Exception e) {
			Log.e("MarkDelete", "异常：" + e.toString());
			Toast toast = Toast.makeText(getApplicationContext(),
					R.string.text_Operatefailed, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// These two values are kept for GetListAsynTask, which uses them to put the scroll
		// position back after new rows are added.
		this.visibleItemCount = visibleItemCount;
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits one past the last data row, so lastIndex is its position, and idle at
		// the footer is only logged, which leaves loading to the button.
		int itemsLastIndex = adapter.getCount() - 1;    	// 数据集最后一项的索引
		int lastIndex = itemsLastIndex + 1;             	// 加上底部的loadMoreView项

		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex) {
			Log.i("onScrollStateChanged", "loading...");
		}
	}

	/**
	 * Takes a View so that it fits the signature of a view click handler.
	 */
	public void loadMore(View v) {
		LoadMoreData();
	}

	private void initAdapter() {
		List<Product> items = new ArrayList<Product>();
		adapter = new ProductManageListViewAdapter(this, items);
		LoadMoreData();
	}

	private void ChangedAdapter() {
		adapter.notifyDataSetChanged();
	}


	private void LoadMoreData() {
		// The button stays disabled until the task's onPostExecute, so a second page request
		// cannot start while one is running.
		loadMoreButton.setEnabled(false);

		dialog= ProgressDialog.show(ProductManageActivity.this, 
                null, getString(R.string.text_Loading), true, false);
		 GetListAsynTask asynTask = new GetListAsynTask();
	     asynTask.execute(new String[] { "" });
	}
}
