/*
 * Shows the signed-in user's products as a paged list. Pages of 20 are fetched in a background
 * task, each address is resolved through Geocoding, and each product is sorted into the online or
 * offline list by whether its last activity was under ten minutes ago. The top buttons switch
 * which list the adapter shows, and the search button filters the full list by tracker name or
 * IMEI substring. All views share the four product lists and _showType, and new pages may only be
 * loaded while the "all" view is showing. Tapping a row opens ProductTrackActivity with that
 * product's PID.
 */
package com.welvoto;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvoto.core.AppBase;
import com.welvoto.core.Geocoding;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.data.ProductService;
import com.welvoto.model.Product;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own scroll listener and click handler for the footer, navigation, filter and
 * search controls.
 */
public class ProductListActivity extends ListActivity implements AbsListView.OnScrollListener, View.OnClickListener
{
	private View loadMoreView;
	private Button loadMoreButton;
	private ListView listView;

	private ListViewAdapter adapter;

	/**
	 * Index of the last visible row, footer included, kept by onScroll so ChangedAdapter can
	 * restore the scroll position after a refresh.
	 */
	private int visibleLastIndex = 0;
	private int visibleItemCount;

	private ProgressDialog dialog;

	/**
	 * 0 is all, 1 online, 2 offline and 3 search; LoadMoreData fetches only when this is 0.
	 */
	private int _showType = 0;

	// 顶部导航按钮
	private Button btnAll;
	private Button btnOnline;
	private Button btnOffline;
	private EditText txtSearch;
	
	protected ProductService _Service = new ProductService(this);

	/**
	 * Only onPostExecute appends to these three lists, and the size of _list_all decides the next
	 * page to request.
	 */
	public List<Product> _list_all = new ArrayList<Product>(); // 全部对象集合
	public List<Product> _list_onLine = new ArrayList<Product>(); // 在线对象集合
	public List<Product> _list_offLine = new ArrayList<Product>(); // 离线对象集合
	public List<Product> _list_select = new ArrayList<Product>(); // 查找对象集合

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_list);

		loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
		loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);

		listView = getListView();
		// The footer is added before setListAdapter, because older Android versions reject
		// addFooterView once an adapter is set.
		listView.addFooterView(loadMoreView);
		// initAdapter starts the first page load at once, so loadMoreButton must already be looked
		// up by this point.
		initAdapter();

		setListAdapter(adapter);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// A tap on the footer gives a position one past the adapter's items, so
					// getItem throws and the catch below logs it.
					Product model = (Product) adapter.getItem(position);

					Intent intent = new Intent(ProductListActivity.this, ProductTrackActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("PID", "" + model.getPID());

					intent.putExtras(bundle);
					startActivity(intent);

				} catch (Exception e)
				{
					Log.e("onItemClick", "异常：" + e.toString());
				}
			}
		});

		ImageView imgList = (ImageView) this.findViewById(R.id.imgList);
		imgList.setOnClickListener(this);

		ImageView imgHome = (ImageView) this.findViewById(R.id.imgHome);
		imgHome.setOnClickListener(this);

		btnAll = (Button) this.findViewById(R.id.btnAll);
		btnAll.setOnClickListener(this);

		btnOnline = (Button) this.findViewById(R.id.btnOnline);
		btnOnline.setOnClickListener(this);

		btnOffline = (Button) this.findViewById(R.id.btnOffline);
		btnOffline.setOnClickListener(this);

		Button btnSearch = (Button) this.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);

		txtSearch = (EditText) this.findViewById(R.id.txtSearch);

		btnAll.setBackgroundColor(Color.parseColor("#3a3a3a"));
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.imgList:
			try
			{
				// If finishing fails, the user is sent to HomeActivity instead.
				finish();
			} catch (Exception e)
			{
				Log.e("onClick", "返回Activity错误。异常：" + e.toString());
				intent = new Intent(ProductListActivity.this, HomeActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.imgHome:
			intent = new Intent(ProductListActivity.this, HomeActivity.class);
			startActivity(intent);
			break;

		case R.id.btnAll:
			_showType = 0;
			showType(_showType);
			break;
		case R.id.btnOnline:
			_showType = 1;
			showType(_showType);
			break;
		case R.id.btnOffline:
			_showType = 2;
			showType(_showType);
			break;
		case R.id.btnSearch:
			_showType = 3;
			showType(_showType);
			break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		this.visibleItemCount = visibleItemCount;
		// For example, a first visible item of 3 with 5 rows visible gives a last index of 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		int itemsLastIndex = adapter.getCount() - 1; // 数据集最后一项的索引
		// The footer sits at index getCount(), so seeing it while idle only logs; loading itself
		// runs from the footer button.
		int lastIndex = itemsLastIndex + 1; // 加上底部的loadMoreView项

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && visibleLastIndex == lastIndex)
		{
			Log.i("onScrollStateChanged", "loading...");
		}
	}
	
	/* ListView重新数据 */
	public void showType(int type)
	{
		// All three buttons are reset to grey before the active one is highlighted; search
		// highlights none of them.
		btnAll.setBackgroundColor(Color.parseColor("#cccccc"));
		btnOnline.setBackgroundColor(Color.parseColor("#cccccc"));
		btnOffline.setBackgroundColor(Color.parseColor("#cccccc"));

		if (type == 0)
		{
			// The "all" view gets a copy because onPostExecute calls adapter.addItem and also
			// appends to _list_all; sharing one list would add each item twice.
			adapter.Update(new ArrayList<Product>(_list_all));
			btnAll.setBackgroundColor(Color.parseColor("#3a3a3a"));
		}
		else if(type == 1)
		{
			adapter.Update(_list_onLine);
			btnOnline.setBackgroundColor(Color.parseColor("#3a3a3a"));
		}
		else if(type == 2)
		{
			adapter.Update(_list_offLine);
			btnOffline.setBackgroundColor(Color.parseColor("#3a3a3a"));
		}
		else if (type == 3)
		{
			// An empty key matches every product, because contains("") is always true.
			String key = txtSearch.getText().toString().trim();

			// The list is reused and cleared on each search, and the adapter keeps a reference to
			// it.
			_list_select.clear();
			for (Product i : _list_all)
			{
				if (i.getTrackerName().contains(key) || i.getIMEI().contains(key))
				{
					_list_select.add(i);
				}
			}
			adapter.Update(_list_select);
		}
		ChangedAdapter();
	}

	/* 判断在线状态 */
	public boolean isOnLine(Date datetime)
	{
		Boolean state = false;
		try
		{
			Date now = new Date();
			// The gap is truncated to whole minutes: 9 minutes 59 seconds gives 9, so online, and
			// a future time gives a negative gap, also online. A null date throws, the exception
			// is caught, and false is returned.
			long l = now.getTime() - datetime.getTime(); // 获取时间差
			
			long min = l / (60 * 1000);
			
			if(min < 10)
			{
				state = true;
			}
		} catch (Exception e)
		{
			Log.e("isOnLine", "时间为空。异常信息：" + e.toString());
		}
		return state;
	}

	public void loadMore(View view)
	{
		LoadMoreData();
	}

	private void initAdapter()
	{
		List<Product> items = new ArrayList<Product>();

		adapter = new ListViewAdapter(this, items);
		
		LoadMoreData();
	}

	private void ChangedAdapter()
	{
		// The counts always show the full list sizes, whatever view is active.
		btnAll.setText(getString(R.string.control_Product_All) + "(" + _list_all.size() + ")");
		btnOnline.setText(getString(R.string.control_Product_Online) + "(" + _list_onLine.size() + ")");
		btnOffline.setText(getString(R.string.control_Product_Offline) + "(" + _list_offLine.size() + ")");

		adapter.notifyDataSetChanged();
		// Restores the first visible row: a last index of 7 with 5 rows visible gives 3.
		listView.setSelection(visibleLastIndex - visibleItemCount + 1); // 设置选中项
	}

	private void LoadMoreData()
	{
		if (_showType == 0)
		{
			// Loading is refused outside the "all" view, because in the other views the adapter
			// holds the category lists themselves, and addItem would add duplicates to them.
			loadMoreButton.setEnabled(false);

			// The dialog cannot be cancelled and is dismissed in onPostExecute.
			dialog = ProgressDialog.show(this, null, getString(R.string.text_Loading), true, false);

			GetListAsynTask asynTask = new GetListAsynTask();
			asynTask.execute("");
		}
		else
		{
			Toast toast = Toast.makeText(getApplicationContext(), R.string.Help_0005, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public class ListViewAdapter extends BaseAdapter
	{
		private Context _context;
		private LayoutInflater inflater;
		private List<Product> items;

		/**
		 * The list is kept by reference, not copied.
		 */
		public ListViewAdapter(Context context, List<Product> items)
		{
			_context = context;
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				view = inflater.inflate(R.layout.list_item, null);
			}

			try
			{
				Product item = items.get(position);

				Boolean isOnline = false;

				try
				{
					Date now = new Date();
					// This is the same ten-minute online rule as isOnLine, recomputed on each
					// draw, so an icon can drift from the list the item was sorted into at load
					// time.
					long l = now.getTime() - item.getActiveLastTime().getTime(); // 获取时间差

					long min = l / (60 * 1000);

					if (min < 10)
					{
						isOnline = true;
					}
				} catch (Exception e)
				{
					Log.e("getView", "时间为空。异常信息：" + e.toString());
				}

				// The address on the shared Product is shortened in place. "ABCDEFGHIJKL" becomes
				// "ABCDE……HIJKL", which is still 12 characters and so maps to itself on later
				// draws.
				if (item.getAddress().length() > 10)
				{
					String temp = item.getAddress().substring(0, 5);
					temp = temp + "……" + item.getAddress().substring(item.getAddress().length() - 5, item.getAddress().length());
					item.setAddress(temp);
				}

				LinearLayout listItem = (LinearLayout) view.findViewById(R.id.listItem);
				// The PID is stored as the row's tag.
				listItem.setTag(item.getPID());

				ImageView itemStatus = (ImageView) view.findViewById(R.id.imgStatus);
				if (isOnline)
				{
					itemStatus.setImageResource(R.drawable.car_online);
				}
				else
				{
					itemStatus.setImageResource(R.drawable.car_offline);
				}

				TextView txtTrackerName = (TextView) view.findViewById(R.id.txtTrackerName);
				txtTrackerName.setText(item.getTrackerName());

				TextView txtAddress = (TextView) view.findViewById(R.id.txtAddress);

				String state = _context.getString(R.string.control_Product_Offline);
				if (isOnline)
				{
					state = _context.getString(R.string.control_Product_Online);
				}

				txtAddress.setText("[" + state + "] " + item.getAddress());
			} catch (Exception e)
			{
				Log.e("getView", "异常：" + e.toString());
			}

			return view;
		}

		public void addItem(Product item)
		{
			items.add(item);
		}

		/**
		 * Only the reference is swapped; the caller must then call notifyDataSetChanged, which
		 * ChangedAdapter does.
		 */
		public void Update(List<Product> newitems)
		{
			items = newitems;
		}
	}

	public class GetListAsynTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Holds the page fetched in doInBackground for onPostExecute to read on the UI thread.
		 */
		private List<Product> _temp = null;
		Geocoding geo = new Geocoding();

		@Override
		protected void onPreExecute()
		{
			loadMoreButton.setText(R.string.text_Loading);
			_temp = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{

		}

		@Override
		protected String doInBackground(String... params)
		{
			String result = null;
			try
			{
				NetworkTest networkTest = new NetworkTest(ProductListActivity.this);
				// When the network check fails, the message string becomes the result and no fetch
				// is made.
				Boolean connectionStatus = networkTest.Hello();
				if (!connectionStatus)
				{
					result = getString(R.string.text_NetworkNotAvailable);
				}
				else
				{
					// With 40 products loaded, page 3 is requested. A partial last page leaves
					// loading disabled, so a count like 45 never requests again.
					int pageIndex = _list_all.size() / 20 + 1;
					
					_temp = _Service.GetListByPageIndex(AppBase.UserSession.SessionUniqueIdentifier, pageIndex);

					for (Product item : _temp)
					{
						try
						{
							// A null or empty geocode result is shown as "---", and a thrown
							// exception leaves the raw address.
							String address = geo.getAddress(item.getAddress(),true);
							if(address == null || address.equals(""))
							{
								address = "---";
							}
							
							item.setAddress(address);
						} catch (Exception e)
						{
							Log.e("doInBackground item", "" + item.getAddress());
						}
					}
				}
			} catch (Exception e)
			{
				// Any failure, including one from the service call, returns the generic load-error
				// text.
				result = getString(R.string.text_LoadedError);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
			// The button is re-enabled on every outcome; it is disabled again below if no more
			// data remains.
			loadMoreButton.setEnabled(true);

			// A null result means the fetch succeeded. Any failure returns a message string
			// instead, which is shown.
			if (result == null)
			{
				Log.i("onPostExecute", "获取成功");
				if (_temp != null)
				{
					for (int i = 0; i < _temp.size(); i++)
					{
						Product item = _temp.get(i);

						adapter.addItem(item);
						_list_all.add(item);

						// Online status is fixed when the item is loaded and never re-sorted
						// later.
						if (isOnLine(item.getActiveLastTime()))
						{
							_list_onLine.add(item);
						}
						else
						{
							_list_offLine.add(item);
						}
					}

					ChangedAdapter();

					loadMoreButton.setText(R.string.text_LoadMore);

					// A page shorter than 20 is taken to be the last page, so further loading is
					// turned off.
					if (_temp.size() < 20)
					{
						loadMoreButton.setText(R.string.text_LoadNodata);
						loadMoreButton.setEnabled(false);
					}
				}
				else
				{
					loadMoreButton.setText(R.string.text_LoadNodata);
					loadMoreButton.setEnabled(false);
				}
			}
			else
			{
				// After a failure the button shows "load more" again so the user can retry.
				loadMoreButton.setText(R.string.text_LoadMore);
				Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
}
