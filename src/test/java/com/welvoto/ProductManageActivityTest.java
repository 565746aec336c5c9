/*
 * Robolectric tests of the vehicle management list and its add and edit screen, checked both on
 * screen and through ProductService calls made with the signed-in session id. manage opens the
 * list and waits for the first page; row renders one list row; next reads the next started
 * activity as its short class name plus the PID extra; set, save and model fill the form, save it
 * and flatten a Product for comparison.
 */
package com.welvoto;

import static com.welvoto.StandIn.awaitToast;
import static com.welvoto.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welvoto.core.data.ProductService;
import com.welvoto.model.Product;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Vehicle management and its add / edit screen (ProductInsertOrUpdateActivity). */
@RunWith(RobolectricTestRunner.class)
public class ProductManageActivityTest {
	ProductService ps;
	String sid;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		sid = StandIn.signIn().SessionUniqueIdentifier;
		ps = new ProductService(RuntimeEnvironment.getApplication());
	}

	ProductManageActivity manage() throws Exception {
		ProductManageActivity m = Robolectric.setupActivity(ProductManageActivity.class);
		// The load-more button turns enabled once the first page of 20 rows has loaded.
		StandIn.await(m.findViewById(R.id.loadMoreButton)::isEnabled);
		return m;
	}

	static View row(ProductManageActivity m, int i) {
		ListView l = m.getListView();
		// Passing null as the convertView builds a new row view for index i, apart from what the
		// ListView shows.
		return l.getAdapter().getView(i, null, l);
	}

	static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getStringExtra gives null when no PID was passed, which tells add and the list reload
		// apart from edit in the asserts.
		return i.getComponent().getShortClassName() + " " + i.getStringExtra("PID");
	}

	@Test
	public void listEditAddDelete() throws Exception {
		ProductManageActivity m = manage();
		assertEquals(20, m.getListAdapter().getCount());
		View r = row(m, 1);
		assertEquals("Car B IMEI：358899050000002 Type:GT09", text(r, R.id.txtTrackerName) + " " + text(r, R.id.txtContent));
		r.findViewById(R.id.imgDetail).performClick();
		assertEquals(".ProductInsertOrUpdateActivity 2", next(m));
		m.findViewById(R.id.imgAdd).performClick();
		assertEquals(".ProductInsertOrUpdateActivity null", next(m));
		// Marks row 1 (PID 2) and deletes it; the list screen then restarts, GetModel finds no
		// product 2, and page 2 keeps 3 of its 4 rows.
		r.findViewById(R.id.cbSelect).performClick();
		m.findViewById(R.id.imgDelete).performClick();
		awaitToast(m.getString(R.string.text_DeleteOK));
		assertEquals(".ProductManageActivity null", next(m));
		assertNull(ps.GetModel(sid, 2));
		assertEquals(3, ps.GetListByPageIndex(sid, 2).size());
	}

	@Test
	public void markAll() throws Exception {
		ProductManageActivity m = manage();
		View all = m.findViewById(R.id.imgMarkALL), del = m.findViewById(R.id.imgDelete);
		String hint = m.getString(R.string.Help_0007);
		// Delete with nothing marked only shows the Help_0007 hint.
		del.performClick();
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		all.performClick();
		// A second mark-all click clears the marks again, so the next delete gets the same hint
		// and page 2 still holds 4 rows.
		all.performClick();
		del.performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(hint, ShadowToast.getTextOfLatestToast());
		assertEquals(4, ps.GetListByPageIndex(sid, 2).size());
		all.performClick();
		assertTrue(((CheckBox) row(m, 19).findViewById(R.id.cbSelect)).isChecked());
		// Rows loaded after mark-all stay unmarked, so the delete removes only the first 20 and
		// leaves 4.
		m.findViewById(R.id.loadMoreButton).performClick();
		StandIn.await(() -> m.getListAdapter().getCount() == 24);
		del.performClick();
		awaitToast(m.getString(R.string.text_DeleteOK));
		assertEquals("left after deleting the 20 marked", 4, ps.GetListByPageIndex(sid, 1).size());
	}

	@Test
	public void reusedRowShowsItsOwnMark() throws Exception {
		ProductManageActivity m = manage();
		View r = row(m, 1);
		r.findViewById(R.id.cbSelect).performClick();
		m.findViewById(R.id.loadMoreButton).performClick();
		StandIn.await(() -> m.getListAdapter().getCount() == 24);
		// Passing r as the convertView makes the adapter reuse it; row 23 must show its own
		// unchecked state, not the mark of row 1.
		View reused = m.getListAdapter().getView(23, r, m.getListView());
		assertFalse(((CheckBox) reused.findViewById(R.id.cbSelect)).isChecked());
	}

	@Test
	public void loadMoreKeepsTheViewedRow() throws Exception {
		ProductManageActivity m = manage();
		ListView l = m.getListView();
		// Scrolls to row 10 and idles the looper so the position is applied before loading more;
		// after the load, row 10 must still be the first one visible.
		l.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		m.findViewById(R.id.loadMoreButton).performClick();
		StandIn.await(() -> m.getListAdapter().getCount() == 24);
		assertEquals(10, l.getFirstVisiblePosition());
	}

	@Test
	public void unreachableLoadAndDeleteAreReported() throws Exception {
		ProductManageActivity m = manage();
		Button more = m.findViewById(R.id.loadMoreButton);
		StandIn.unreachable();
		more.performClick();
		awaitToast(m.getString(R.string.text_NetworkNotAvailable));
		assertEquals(m.getString(R.string.text_LoadMore), more.getText().toString());
		// Clears the recorded toasts so the delete check cannot match the earlier network message.
		ShadowToast.reset();
		row(m, 0).findViewById(R.id.cbSelect).performClick();
		m.findViewById(R.id.imgDelete).performClick();
		awaitToast(m.getString(R.string.text_NetworkNotAvailable));
	}

	static ProductInsertOrUpdateActivity edit(String pid) {
		// The PID goes in as a string extra; with no extra the screen opens in add mode.
		return Robolectric.buildActivity(ProductInsertOrUpdateActivity.class, new Intent().putExtra("PID", pid)).setup().get();
	}

	/**
	 * type is a spinner position, not a type id: position 13 is saved as TypeID 16, named AVL301.
	 */
	static void set(Activity p, String name, String imei, int type) {
		((EditText) p.findViewById(R.id.txtProductNameText)).setText(name);
		((EditText) p.findViewById(R.id.txtProductIMEIText)).setText(imei);
		((Spinner) p.findViewById(R.id.txtProductTypeText)).setSelection(type);
	}

	static String save(Activity p) throws Exception {
		p.findViewById(R.id.imgSave).performClick();
		// Waits for any toast, so a caller expecting a second toast must reset ShadowToast first.
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	static String model(Product p) {
		return p.getPID() + " " + p.getTrackerName() + " " + p.getIMEI() + " " + p.getTypeID() + " " + p.getTypeName() + " " + p.getOil();
	}

	@Test
	public void add() throws Exception {
		ProductInsertOrUpdateActivity p = Robolectric.setupActivity(ProductInsertOrUpdateActivity.class);
		assertEquals("Add vehicle 50", text(p, R.id.txtTitle) + " " + text(p, R.id.txtProductOilText));
		set(p, "Van", "123456789012345", 13);
		assertEquals("Saved.", save(p));
		assertEquals(".ProductManageActivity null", next(p));
		// The new vehicle gets PID 31 and becomes the fifth row of page 2, with Oil at the default
		// 50.
		assertEquals("31 Van 123456789012345 16 AVL301 50", model(ps.GetListByPageIndex(sid, 2).get(4)));
		// an IMEI already registered: refused, the screen stays
		p = Robolectric.setupActivity(ProductInsertOrUpdateActivity.class);
		set(p, "Dup", "358899050000001", 0);
		ShadowToast.reset();
		// An IMEI already held by product 1 is refused with the failure toast, and no screen
		// starts.
		assertEquals(p.getString(R.string.text_Operatefailed), save(p));
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void saveErrorsAreReported() throws Exception {
		ProductInsertOrUpdateActivity p = Robolectric.setupActivity(ProductInsertOrUpdateActivity.class);
		set(p, "Van", "123456789012345", 13);
		EditText oil = p.findViewById(R.id.txtProductOilText);
		// An empty fuel value gives the failure toast; with the service unreachable, the filled
		// form gives the network message instead.
		oil.setText("");
		assertEquals(p.getString(R.string.text_Operatefailed), save(p));
		ShadowToast.reset();
		oil.setText("50");
		StandIn.unreachable();
		assertEquals(p.getString(R.string.text_NetworkNotAvailable), save(p));
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void edit() throws Exception {
		ProductInsertOrUpdateActivity p = edit("2");
		StandIn.await(() -> text(p, R.id.txtProductNameText).length() > 0);
		Spinner type = p.findViewById(R.id.txtProductTypeText);
		assertEquals("Edit vehicle Car B 358899050000002 GT09 60", text(p, R.id.txtTitle) + " " + text(p, R.id.txtProductNameText) + " "
				+ text(p, R.id.txtProductIMEIText) + " " + type.getSelectedItem() + " " + text(p, R.id.txtProductOilText));
		// In edit mode the IMEI field is disabled, and saving changes only the name: TypeID 8 and
		// Oil 60 stay.
		assertFalse(p.findViewById(R.id.txtProductIMEIText).isEnabled());
		((EditText) p.findViewById(R.id.txtProductNameText)).setText("Car B2");
		assertEquals("Saved.", save(p));
		assertEquals(".ProductManageActivity null", next(p));
		assertEquals("only the name changed", "2 Car B2 358899050000002 8 GT09 60", model(ps.GetModel(sid, 2)));
	}
}
