/*
 * Tests the live-tracking screen against StandIn and also holds the static helpers that
 * ProductPlaybackActivityTest imports. Those helpers build a screen with a PID extra, read its
 * AMap, check tabs and the list icon, and find or join the screen's worker thread. The live tests
 * wait for the first position and later polls to show up as markers and polylines.
 * invalidWarnsOnceAndSegmentRules then feeds Track objects straight into SetControlValue, checking
 * icons, snippets, toasts, segment colours and dash rules one step at a time.
 */
package com.welvoto;

import static com.welvoto.StandIn.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;
import com.welvoto.model.Track;
import com.welvoto.utility.GpsConvertGd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ProductTrackActivityTest {
	/**
	 * The colour of a normal segment; red marks overspeed, and a dotted line marks a jump.
	 */
	static final int BLUE = Color.parseColor("#6495ED");

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		StandIn.signIn();
	}

	static <T extends Activity> ActivityController<T> build(Class<T> c, String pid) {
		// setup() runs create, start and resume, so the screen is live when this returns.
		return Robolectric.buildActivity(c, new Intent(RuntimeEnvironment.getApplication(), c).putExtra("PID", pid)).setup();
	}

	static <T extends Activity> T open(Class<T> c, String pid) {
		return build(c, pid).get();
	}

	static AMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.map)).getMap();
	}

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A tolerance of 1e-6 degrees, which is about a tenth of a metre.
	 */
	static void near(double lat, double lng, LatLng p) {
		assertEquals(lat, p.latitude, 1e-6);
		assertEquals(lng, p.longitude, 1e-6);
	}

	static LatLng gd(double lat, double lng) {
		// Converts with GpsConvertGd so tests can compare against the camera target and the
		// segment points.
		return GpsConvertGd.transformFromWGSToGCJ(new LatLng(lat, lng));
	}

	/** Clicks a tab and checks the screen it opens gets the PID. */
	static void tab(Activity a, int id, Class<?> c, String pid) {
		a.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off the queue, so each call checks exactly one
		// start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		assertEquals(pid, i.getStringExtra("PID"));
	}

	static Track fix(String st, double lat, double lng, double speed, double dir, String alarm) {
		// Name, status, position, speed, direction and alarm come from the arguments; the alarm
		// name is always SOS and the time is the current time.
		Track t = new Track();
		t.setTrackerName("X");
		t.setGStatus(st);
		t.setLat("" + lat);
		t.setLng("" + lng);
		t.setSpeed(speed);
		t.setDirection(dir);
		t.setAlarmID(alarm);
		t.setAlarmName("SOS");
		t.setTrackerTime(new Date());
		return t;
	}

	@Test
	public void firstFixThenPoll() throws Exception {
		ProductTrackActivity a = open(ProductTrackActivity.class, "1");
		AMap m = map(a);
		// The first position yields two markers: the car and the start.
		StandIn.await(() -> m.getMapScreenMarkers().size() == 2);
		Marker car = m.getMapScreenMarkers().get(0), start = m.getMapScreenMarkers().get(1);
		assertEquals("Car A", text(a, R.id.txtProductTitle));
		assertEquals("Car A", car.getTitle());
		assertEquals(R.drawable.caricon_3_135, car.getIcon().getResourceId());
		assertEquals(R.drawable.start, start.getIcon().getResourceId());
		assertTrue(car.isInfoWindowShown());
		// Shared pattern for both snippets; it accepts either of two speeds and any timestamp, and
		// each check appends the address part it expects.
		String t = "State:Moving\nSpeed:(55.80|46.50)km/h;Direction:Southeast \nTime:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\nAddress:";
		assertTrue(start.getSnippet(), start.getSnippet().matches(t + "Finding address…"));
		LatLng p = start.getPosition(), g = gd(p.latitude, p.longitude);
		// The camera centres on the converted start position at zoom 12.
		near(g.latitude, g.longitude, m.getCameraPosition().target);
		assertEquals(12, m.getCameraPosition().zoom, 0);
		// a poll: a segment from the last fix, whose reverse-geocoded address the snippet shows
		StandIn.await(() -> m.getPolylines().size() > 0);
		PolylineOptions l = m.getPolylines().get(m.getPolylines().size() - 1);
		assertEquals(BLUE, l.getColor());
		assertFalse(l.isDottedLine());
		g = l.getPoints().get(0);
		// After a poll, the address slot holds the first point of the latest segment, printed to
		// four decimals in Locale.US.
		assertTrue(car.getSnippet(), car.getSnippet().matches(t + String.format(Locale.US, "%.4f,%.4f", g.latitude, g.longitude)));
		listCar(a);
		tab(a, R.id.imgPlayback_track, ProductPlaybackActivity.class, "1");
		// Opening playback from the tab finishes the tracking screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void unreachableServiceIsReported() throws Exception {
		StandIn.unreachable();
		open(ProductTrackActivity.class, "1");
		StandIn.awaitToast(s(R.string.text_NetworkNotAvailable));
	}

	@Test
	public void invalidWarnsOnceAndSegmentRules() throws Exception {
		ProductTrackActivity a = open(ProductTrackActivity.class, "2");
		AMap m = map(a);
		// PID 2 starts with an invalid position, which is reported with the no-location toast.
		StandIn.await(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(s(R.string.text_GPS_Nolocationdata), ShadowToast.getTextOfLatestToast());
		TextView title = a.findViewById(R.id.txtProductTitle);
		assertEquals("Car B", title.getText().toString());
		title.setText("");
		// Clearing the title and waiting for it to be set again proves that another poll arrived,
		// and the toast count staying at 1 shows that a run of invalid positions warns only once.
		StandIn.await(() -> title.length() > 0);// the next (invalid) poll is shown
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(m.getMapScreenMarkers().isEmpty());
		// fixes as the polls hand them over
		a.SetControlValue(fix("A", 22.54, 114.05, 50, 100, "AA"));
		List<Marker> k = m.getMapScreenMarkers();
		assertEquals(2, k.size());
		// Heading 100 falls in the 67.5 to 112.5 sector and so maps to 90; the 3 is the running
		// state.
		assertEquals(R.drawable.caricon_3_90, k.get(0).getIcon().getResourceId());
		a.SetControlValue(fix("A", 22.56, 114.05, 130, 200, "01"));// 2.2 km on, overspeed, alarm
		// Alarm 01 gives the alarm icon (2), and heading 200 rounds to 180; the snippet shows
		// speed 130 as 241.80, a factor of 1.86.
		assertEquals(R.drawable.caricon_2_180, k.get(0).getIcon().getResourceId());
		assertTrue(k.get(0).getSnippet().startsWith("State:Alarm,SOS\nSpeed:241.80km/h;Direction:South"));
		PolylineOptions l = m.getPolylines().get(m.getPolylines().size() - 1);
		// From 22.54 to 22.56 is about 2.2 km, over the dotted threshold, and the overspeed makes
		// the segment red.
		assertTrue(l.isDottedLine());
		assertEquals(Color.RED, l.getColor());
		int n = m.getPolylines().size();
		a.SetControlValue(fix("V", 0, 0, 0, 0, "AA"));
		assertEquals(2, ShadowToast.shownToastCount());// warns again after a valid fix
		a.SetControlValue(fix("v", 0, 0, 0, 0, "AA"));
		// A lowercase v also counts as invalid but gives no second warning.
		assertEquals(2, ShadowToast.shownToastCount());
		a.SetControlValue(fix("A", 22.5605, 114.05, 0, 0, "AA"));
		// Speed 0 with alarm AA gives the stopped icon (4).
		assertEquals(R.drawable.caricon_4_0, k.get(0).getIcon().getResourceId());
		assertEquals(2, k.size());
		// Exactly one segment is added; at about 56 m it is short enough to stay solid and blue.
		assertEquals(n + 1, m.getPolylines().size());
		l = m.getPolylines().get(n);
		LatLng g = gd(22.56, 114.05);
		near(g.latitude, g.longitude, l.getPoints().get(0));// bridges the invalid fixes
		assertEquals(BLUE, l.getColor());
		assertFalse(l.isDottedLine());
		a.SetControlValue(fix("V", 0, 0, 0, 0, "AA"));// so that its polls toast no more
	}

	/** Waits for the screen's worker thread, one that is not among the old ones and runs c's run(). */
	static Thread worker(Set<Thread> old, Class<?> c) throws Exception {
		// A one-element array lets the lambda store the thread it found.
		Thread[] t = { null };
		// Polls until some thread that is not in old has c's run method on its stack.
		StandIn.await(() -> (t[0] = Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> !old.contains(e.getKey()) && Arrays.stream(e.getValue())
						.anyMatch(f -> f.getClassName().equals(c.getName()) && f.getMethodName().equals("run")))
				.map(e -> e.getKey()).findFirst().orElse(null)) != null);
		return t[0];
	}

	/** Waits until the worker thread has ended. */
	static void awaitEnd(Thread t) throws Exception {
		// Waits at most 20 seconds.
		t.join(20000);
		assertFalse("the worker has ended", t.isAlive());
	}

	/** The list-car icon opens the vehicle list, once. */
	static void listCar(Activity a) {
		a.findViewById(R.id.imgListCar).performClick();
		assertEquals(ProductListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertNull("opened once", shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pollingStopsWhenLeft() throws Exception {
		Set<Thread> old = Thread.getAllStackTraces().keySet();
		ActivityController<ProductTrackActivity> c = build(ProductTrackActivity.class, "1");
		Thread t = worker(old, ProductTrackActivity.class);
		// The imgList click happens while the worker runs, and destroying the screen afterwards
		// must still end that thread.
		c.get().findViewById(R.id.imgList).performClick();
		c.pause().stop().destroy();
		awaitEnd(t);
	}
}
