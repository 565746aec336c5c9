/*
 * Robolectric tests of the product list: setUp signs in, opens the screen and waits until the
 * load-more button is enabled, which marks the first page as loaded. The helpers read a row's
 * shown name and address, a row model's name and the three tab captions.
 */
package com.welvoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.welvoto.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {
	ProductListActivity a;
	Button more;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.signIn();
		a = Robolectric.setupActivity(ProductListActivity.class);
		more = a.findViewById(R.id.loadMoreButton);
		StandIn.await(more::isEnabled);
	}

	ListAdapter rows() {
		return a.getListAdapter();
	}

	String row(int i) {
		View v = rows().getView(i, null, a.getListView());
		return StandIn.text(v, R.id.txtTrackerName) + " " + StandIn.text(v, R.id.txtAddress);
	}

	String name(int i) {
		return " " + ((Product) rows().getItem(i)).getTrackerName();
	}

	String tabs() {
		return ((Button) a.findViewById(R.id.btnAll)).getText() + " " + ((Button) a.findViewById(R.id.btnOnline)).getText() + " "
				+ ((Button) a.findViewById(R.id.btnOffline)).getText();
	}

	void click(int id) {
		a.findViewById(id).performClick();
	}

	@Test
	public void unreachableLoadIsReported() throws Exception {
		StandIn.unreachable();
		more.performClick();
		StandIn.awaitToast(a.getString(R.string.text_NetworkNotAvailable));
		assertEquals(a.getString(R.string.text_LoadMore), more.getText().toString());
	}

	@Test
	public void pagesTabsAddresses() throws Exception {
		assertEquals(20, rows().getCount());
		assertEquals("All(20) Online(3) Offline(17)", tabs());
		// Long addresses are cut to their start and end joined by an ellipsis, and a missing
		// address shows as ---.
		assertEquals("Car C [Online] 广东省深圳……区华强北路", row(2));
		assertEquals("Car D [Offline] Sea W……China", row(3));
		assertEquals("Truck 05 [Offline] ---", row(4));
		click(R.id.btnOnline);
		assertEquals("3 Car A Car B Car C", rows().getCount() + name(0) + name(1) + name(2));
		more.performClick();
		// With the Online tab active, load more only shows the Help_0005 toast.
		assertEquals(a.getString(R.string.Help_0005), ShadowToast.getTextOfLatestToast());
		click(R.id.btnOffline);
		assertEquals(17, rows().getCount());
		// load more after a tab switch adds each row once
		click(R.id.btnAll);
		more.performClick();
		// The second page adds 4 rows; the button then reads LoadNodata and stays disabled.
		StandIn.await(() -> more.getText().equals(a.getString(R.string.text_LoadNodata)));
		assertFalse(more.isEnabled());
		HashSet<Object> s = new HashSet<>();
		for (int i = 0; i < rows().getCount(); i++) s.add(rows().getItem(i));
		// A set of the row models checks that no row was added twice: 24 rows, 24 distinct
		// objects.
		assertEquals("24 24", rows().getCount() + " " + s.size());
		assertEquals("All(24) Online(3) Offline(21)", tabs());
	}

	@Test
	public void searchAndOpen() {
		EditText q = a.findViewById(R.id.txtSearch);
		q.setText("Truck 2");
		click(R.id.btnSearch);
		// The name query leaves the single row Truck 20, and the IMEI query below also leaves one
		// row.
		assertEquals("1 Truck 20", rows().getCount() + name(0));
		q.setText("358899050000003");
		click(R.id.btnSearch);
		assertEquals(1, rows().getCount());
		// Clicking the row opens the tracking screen with the product id as a string PID extra.
		a.getListView().performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ProductTrackActivity.class.getName() + " 3", i.getComponent().getClassName() + " " + i.getStringExtra("PID"));
	}
}
