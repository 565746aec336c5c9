/*
 * Robolectric tests of the menu and the user information screen, run against the server from
 * StandIn.start() with a user signed in before each test. menu clicks the three buttons in order
 * and checks the activity each one starts; the check runs both on HomeActivity and on the
 * FunctionActivity opened from the user screen.
 */
package com.welvoto;

import static com.welvoto.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welvoto.utility.DateUitl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndUserInfoTest {
	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.signIn();
	}

	static void menu(Activity m) {
		int[] b = { R.id.btnProductList, R.id.btnProductManage, R.id.btnUserInfo };
		Class<?>[] to = { ProductListActivity.class, ProductManageActivity.class, UserInfoActivity.class };
		for (int i = 0; i < 3; i++) {
			m.findViewById(b[i]).performClick();
			// getNextStartedActivity takes the started intent off the queue, so each click is
			// checked against its own entry.
			assertEquals(to[i].getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void homeMenu() {
		menu(Robolectric.setupActivity(HomeActivity.class));
	}

	@Test
	public void userInfo() throws Exception {
		UserInfoActivity a = Robolectric.setupActivity(UserInfoActivity.class);
		// The profile loads in the background; once the user name shows, the other fields are
		// ready to read.
		StandIn.await(() -> text(a, R.id.txtUserNameText).equals("demo"));
		assertEquals("127.0.0.1 demo@example.com 13800138000 2012-12-01 00:00:00", text(a, R.id.txtEnterIPText) + " "
				+ text(a, R.id.txtEmailText) + " " + text(a, R.id.txtPhoneText) + " " + text(a, R.id.txtRegTimeText));
		a.findViewById(R.id.imgList).performClick();
		// The intent started by the list icon is replayed to build FunctionActivity, so the menu
		// check runs on the screen that icon opens.
		menu(Robolectric.buildActivity(FunctionActivity.class, shadowOf(a).getNextStartedActivity()).setup().get());
		assertNotNull(DateUitl.GetDateTime(text(a, R.id.txtDateText), "yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void unreachableServiceIsReported() throws Exception {
		StandIn.unreachable();
		UserInfoActivity a = Robolectric.setupActivity(UserInfoActivity.class);
		StandIn.awaitToast(a.getString(R.string.text_NetworkNotAvailable));
	}
}
