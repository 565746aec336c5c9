/*
 * Drives the playback screen under Robolectric against the StubServer that StandIn starts and
 * signs into. Each test opens the screen with a PID, and the screen shows its time dialog at once.
 * The helpers fill the dialog's begin and end fields, press the positive button and idle the main
 * looper so the posted work runs. The assertions then read the AMap markers and polylines, the
 * toasts and the screen's asynTask. Helpers such as open, map, s, near, BLUE, worker and awaitEnd
 * come from ProductTrackActivityTest, and tearDown restores the default zone saved in ZONE for
 * tests that change it.
 */
package com.welvoto;

import static com.welvoto.ProductTrackActivityTest.*;
import static com.welvoto.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;
import com.welvoto.stubserver.StubServer;
import com.welvoto.utility.DateUitl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProductPlaybackActivityTest {
	/**
	 * Captured once when the class loads, before any test changes the default zone, so tearDown
	 * can put it back.
	 */
	static final TimeZone ZONE = TimeZone.getDefault();
	/**
	 * Kept so play can place its times relative to server.baseMillis().
	 */
	StubServer server;
	ProductPlaybackActivity a;
	AlertDialog d;// the time dialog

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
	}

	/**
	 * Keeps the activity in a and its time dialog in d, so it must run before f, ok, play or
	 * preset, which all read d.
	 */
	AMap screen(String pid) {
		a = open(ProductPlaybackActivity.class, pid);
		d = ShadowAlertDialog.getLatestAlertDialog();
		return map(a);
	}

	String f(int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	void ok(String begin, String end) {
		((TextView) d.findViewById(R.id.txtBeginTime)).setText(begin);
		((TextView) d.findViewById(R.id.txtEndTime)).setText(end);
		// Idling the main looper lets the work posted by the click run before the test asserts.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the seconds (from the stand-in's start) b (exclusive) to e. */
	void play(int b, int e) {
		// Offsets are seconds from baseMillis, so play(-2520, -1300) asks for the span from 42
		// minutes to about 21.7 minutes before it, each formatted by DateUitl.ConvertToString.
		ok(DateUitl.ConvertToString(new Date(server.baseMillis() + b * 1000L)), DateUitl.ConvertToString(new Date(server.baseMillis() + e * 1000L)));
	}

	void preset(int id, String begin, String end) {
		d.findViewById(id).performClick();
		assertEquals(begin, f(R.id.txtBeginTime));
		// Only a prefix of the end is checked, because for the today preset the end is the current
		// time rather than a fixed value.
		assertTrue(f(R.id.txtEndTime).startsWith(end));
	}

	static void end() throws Exception {
		// Help_0004 is the toast the screen shows when playback reaches the end of the period.
		StandIn.awaitToast(s(R.string.Help_0004));
	}

	@Test
	public void playback() throws Exception {
		AMap m = screen("1");
		LocalDate today = LocalDate.now();
		String y = today.minusDays(1) + "", by = today.minusDays(2) + "";
		// When the screen opens, the dialog defaults to a span from yesterday to today.
		assertTrue(f(R.id.txtBeginTime).startsWith(y));
		assertTrue(f(R.id.txtEndTime).startsWith(today + ""));
		preset(R.id.rbtnToday, today + " 00:00:00", today + "");
		preset(R.id.rbtnYesterday, y + " 00:00:00", y + " 23:59:59");
		preset(R.id.rbtnBeforeYesterday, by + " 00:00:00", by + " 23:59:59");
		d.findViewById(R.id.rbtnBeforeAHour).performClick();
		long h = DateUitl.GetDateTime(f(R.id.txtEndTime), "yyyy-MM-dd HH:mm:ss").getTime() - DateUitl.GetDateTime(f(R.id.txtBeginTime), "yyyy-MM-dd HH:mm:ss").getTime();
		// The one-hour preset must leave exactly an hour between the two fields, with up to one
		// more second allowed.
		assertTrue(h >= 3600000 && h <= 3601000);
		a.findViewById(R.id.imgPlayspeed).performClick();
		// Picks the third entry of the play-speed list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		play(-2520, -1300);// 9 fixes: 130 km/h, a 14 min stop, ..., a 1.8 km jump
		end();
		assertEquals("Car A", text(a, R.id.txtProductTitle));
		List<Marker> k = m.getMapScreenMarkers();
		// The three markers are the car, then the start and the end.
		assertEquals(3, k.size());
		Marker car = k.get(0);
		assertEquals("Car A", car.getTitle());
		assertEquals(R.drawable.caricon_3_0, car.getIcon().getResourceId());
		near(22.56, 114.045, car.getPosition());
		assertTrue(car.getSnippet(), car.getSnippet().startsWith("State:Moving\nSpeed:78.12km/h;Direction:North \nTime:"));
		assertTrue(car.getSnippet(), car.getSnippet().contains("\nDistance:2.85km \nAddress:"));
		assertEquals(R.drawable.start, k.get(1).getIcon().getResourceId());
		assertEquals(R.drawable.end, k.get(2).getIcon().getResourceId());
		assertTrue(k.get(2).getSnippet().startsWith("State:Stopped;Stopped for:14 min"));
		List<PolylineOptions> l = m.getPolylines();
		// Nine points give eight segments: only the first, at 130 km/h, is red, and only the last,
		// the 1.8 km jump, is dotted.
		assertEquals(8, l.size());
		assertEquals(Color.RED, l.get(0).getColor());
		for (int i = 1; i < 8; i++) {
			assertEquals(BLUE, l.get(i).getColor());
			assertEquals(i == 7, l.get(i).isDottedLine());
		}
	}

	@Test
	public void badTime() {
		AMap m = screen("1");
		// February 30 is rejected by the date parser, so no task starts and the map stays empty;
		// the list and settings icons still work afterwards.
		ok("2013-02-30 10:00:00", f(R.id.txtEndTime));
		assertEquals(s(R.string.control_DateTimePicker_TimeFormatError), ShadowToast.getTextOfLatestToast());
		assertNull(a.asynTask);
		assertTrue(m.getMapScreenMarkers().isEmpty());
		listCar(a);
		tab(a, R.id.imgSettings_playback, ProductSettingActivity.class, "1");
	}

	@Test
	public void demoWithoutPid() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));// the demo window is the stand-in's UTC time
		// Run again after the zone change, so the server start and the sign-in happen under UTC.
		setUp();
		AMap m = screen("0");
		ok(f(R.id.txtBeginTime), f(R.id.txtEndTime));
		// PID "0" plays demo data and announces it with this toast.
		assertEquals("当前回放的为演示数据", ShadowToast.getTextOfLatestToast());
		StandIn.await(() -> m.getMapScreenMarkers().size() > 0);
		LatLng p = m.getMapScreenMarkers().get(0).getPosition();// at the demo track's start
		assertEquals(22.525, p.latitude, 0.001);
		assertEquals(114.01, p.longitude, 0.001);
	}

	@Test
	public void leavingStopsPlayback() throws Exception {
		// Records the threads alive before the screen exists, so worker can pick out the new one.
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		ActivityController<ProductPlaybackActivity> c = build(ProductPlaybackActivity.class, "1");
		a = c.get();
		d = ShadowAlertDialog.getLatestAlertDialog();
		play(-88560, -88000);// 2 fixes, then 5 min more to fetch
		Thread t = worker(old, ProductPlaybackActivity.class);
		// Destroying the screen while points remain to fetch must end its worker thread.
		c.pause().stop().destroy();
		awaitEnd(t);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no fetch after leaving, so no end of the period", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newRangeReplacesPlayback() throws Exception {
		AMap m = screen("1");
		play(-90000, -88000);// 14 fixes, half a second each
		StandIn.await(() -> m.getMapScreenMarkers().size() > 0);
		// The timer icon reopens the time dialog, so d is refreshed before the second play.
		a.findViewById(R.id.imgTimer).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		play(-2520, -1300);
		end();
		assertEquals("only the new range's segments", 8, m.getPolylines().size());
	}

	@Test
	public void unreachableServiceEndsPlayback() throws Exception {
		screen("1");
		// From here on the service calls fail; the screen must report this and leave no dialog
		// showing.
		StandIn.unreachable();
		ok(f(R.id.txtBeginTime), f(R.id.txtEndTime));
		StandIn.awaitToast(s(R.string.text_NetworkNotAvailable));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void noTrackEndsPlayback() throws Exception {
		screen("5");
		ok(f(R.id.txtBeginTime), f(R.id.txtEndTime));
		// asynTask turning null marks the end of the task; PID 5 yields the end-of-period toast
		// without drawing a track.
		StandIn.await(() -> a.asynTask == null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(s(R.string.Help_0004), ShadowToast.getTextOfLatestToast());
	}
}
