/*
 * Robolectric tests of the product info and settings screens against the StubServer data, with a
 * user signed in before each test; open, tab, listCar and s come from ProductTrackActivityTest.
 * send opens the command dialog, types a command and confirms it, and loaded waits until the
 * latest dialog has closed.
 */
package com.welvoto;

import static com.welvoto.ProductTrackActivityTest.*;
import static com.welvoto.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.welvoto.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductInfoAndSettingTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
	}

	static void send(Activity a, String cmd) {
		a.findViewById(R.id.tabSendCommand).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(cmd);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so that work posted by the confirm click runs before the dialogs
		// and toasts are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void loaded() throws Exception {
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void info() throws Exception {
		ProductInfoActivity a = open(ProductInfoActivity.class, "4");
		loaded();
		int[] ids = { R.id.txtProductTitle, R.id.txtProductNameText, R.id.txtProductAddressText, R.id.txtProductIMEIText,
				R.id.txtProductTypeText, R.id.txtProductBeginTimeText, R.id.txtProductEndTimeText };
		// Expected values in the same order as ids: the title repeats the name, and both dates
		// show the day only.
		String[] v = { "Car D", "Car D", "Sea World, Shekou, Nanshan, Shenzhen, Guangdong, China", "358899050000004", "Personal", "2013-04-20", "2033-04-20" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(v[i], text(a, ids[i]));
		}
		tab(a, R.id.imgTracking_info, ProductTrackActivity.class, "4");
		tab(a, R.id.imgPlayback_info, ProductPlaybackActivity.class, "4");
		tab(a, R.id.imgSettings_info, ProductSettingActivity.class, "4");
		listCar(a);
	}

	@Test
	public void sendCommand() throws Exception {
		ProductSettingActivity a = open(ProductSettingActivity.class, "1");
		loaded();
		assertEquals("Car A", text(a, R.id.txtProductTitle));
		// An empty command must neither open a progress dialog nor show a toast.
		send(a, "");
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertNull(ShadowToast.getTextOfLatestToast());
		send(a, "WHERE#");
		StandIn.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(s(R.string.Help_0008), ShadowToast.getTextOfLatestToast());
		// The server records commands per IMEI, so the one sent for product 1 appears under
		// 358899050000001.
		assertEquals(List.of("WHERE#"), server.commands("358899050000001"));
		tab(a, R.id.imgCarInfo_settings, ProductInfoActivity.class, "1");
		listCar(a);
	}

	@Test
	public void rejectedCommandIsNotReportedSent() throws Exception {
		ProductSettingActivity a = open(ProductSettingActivity.class, "1");
		loaded();
		// reset clears the server's state, which ends the session; the command is then refused,
		// and the screen must show Help_0009 instead of Help_0008.
		server.reset();// the session has ended
		send(a, "WHERE#");
		StandIn.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(s(R.string.Help_0009), ShadowToast.getTextOfLatestToast());
	}
}
