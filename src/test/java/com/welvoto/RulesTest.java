/*
 * Checks the low-level rules beneath the services and the map screens. These cover JSON envelope
 * and XML response parsing, request templating, date parsing and zone shifts, and the coordinate
 * shift. They also cover TrackBase's run states, icon and direction sectors, distances and
 * thresholds. Request bodies are captured by sent, which points AppBase.SERVICE_URL at a local
 * HTTP server for the length of one call.
 */
package com.welvoto;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.Resources;

import com.amap.api.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.welvoto.core.AppBase;
import com.welvoto.core.TrackBase;
import com.welvoto.core.TrackBase.RunType;
import com.welvoto.core.UserSession;
import com.welvoto.core.WebServiceUtil;
import com.welvoto.core.data.AlarmService;
import com.welvoto.core.data.ResponseResult;
import com.welvoto.core.data.ServiceBase;
import com.welvoto.model.Track;
import com.welvoto.utility.DateUitl;
import com.welvoto.utility.GpsConvertGd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the services, the cache and the map screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final TrackBase tb = new TrackBase();
	/**
	 * Written by the server's handler thread and read by sent once the call has returned.
	 */
	private String body;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	private static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The body that call POSTs to the service (a local server that keeps it and answers 500). */
	private String sent(Runnable call) throws Exception {
		// Port 0 lets the system choose a free port.
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Answers 500 with no body (-1) once the request body is stored, since only what was
			// sent matters here.
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		s.start();
		try {
			// Points the service URL at this server before the call, so the request lands here.
			AppBase.SERVICE_URL = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
			call.run();
		} finally {
			// Stopped in finally, so a failing call does not leave the server running.
			s.stop(0);
		}
		return body;
	}

	private static Track track(String status, double speed, String alarm) {
		Track t = new Track();
		t.setGStatus(status);
		t.setSpeed(speed);
		t.setAlarmID(alarm);
		t.setAlarmName("Overspeed");
		return t;
	}

	@Test
	public void envelopeEmptyResultAndBadJson() {
		ServiceBase b = new ServiceBase();
		ResponseResult r = b.jsonDeserialize("{\"Result\": \"\", \"OutMsg\": \"no alarms\"}");
		// An empty Result stays empty rather than null, and a missing OutMsg is null.
		assertEquals("", r.getResult());
		assertEquals("no alarms", r.getOutMsg());
		r = b.jsonDeserialize("{\"Result\": \"x\"}");
		assertEquals("x", r.getResult());
		assertNull(r.getOutMsg());
		for (String bad : new String[] { "Hello", "[1]", "{" }) {
			// Plain text, a JSON array and cut-off JSON all give a null Result and a null param
			// rather than an exception.
			assertNull(b.jsonDeserialize(bad).getResult());
			assertNull(b.getJsonParam(bad, "Result"));
		}
		// Numeric values come back in their string form.
		assertEquals("7", b.getJsonParam("{\"PID\": 7}", "PID"));
		assertNull(b.getJsonParam("{\"PID\": 7}", "IMEI"));
	}

	@Test
	public void responseKeepsNamedNodeText() {
		WebServiceUtil w = new WebServiceUtil();
		List<String> keys = List.of("AResult");
		// Entities in the node's text are decoded, so &lt;&amp;&gt; becomes <&>.
		assertEquals(Map.of("AResult", "{\"a\":\"<&>\"}"), w.parseResponseXML(in("<r><AResult>{\"a\":\"&lt;&amp;&gt;\"}</AResult></r>"), keys));
		// A null stream or a response without the named node gives an empty map.
		assertTrue(w.parseResponseXML(null, keys).isEmpty());
		assertTrue(w.parseResponseXML(in("<r><B>b</B></r>"), keys).isEmpty());
		// Whitespace text between the nodes is ignored.
		assertEquals(Map.of("AResult", "x"), w.parseResponseXML(in("<r>\n  <AResult>x</AResult>\n  <B>b</B>\n</r>"), keys));
	}

	@Test
	public void templateReplacesKeys() throws Exception {
		Map<String, String> p = new HashMap<>();
		p.put("SessionUniqueIdentifier", "s$1\\");
		p.put("PID", "7");
		String t = "<a><b>$SessionUniqueIdentifier</b><c>$PID</c><c>$PID</c><d>$Other</d></a>";
		// Every $Key found in the map is replaced at each place it appears, with its value taken
		// literally so that $1 and the backslash survive; unknown keys such as $Other stay as they
		// are.
		assertEquals("<a><b>s$1\\</b><c>7</c><c>7</c><d>$Other</d></a>", sent(() -> new WebServiceUtil().GetRespone(in(t), p)));
		// A null map sends the template unchanged.
		assertEquals(t, sent(() -> new WebServiceUtil().GetRespone(in(t), null)));
	}

	@Test
	public void todaysAlarmsFromLocalMidnight() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// At GMT-8, local midnight is 08:00 UTC on the same date, so the request must carry
		// today's local date with 08:00:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-08:00"));
		try {
			new AppBase(app);
			String b = sent(() -> new AlarmService(app).GetListByToday("s", null, 3, 1, 10));
			assertTrue(b, b.contains(LocalDate.now(ZoneOffset.ofHours(-8)) + " 08:00:00"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void failedLoginIsNotSignedIn() {
		ResponseResult r = new UserSession(app).Login(StandIn.user("demo", "wrong"));
		// A wrong password gives OutMsg "4", and nobody is signed in.
		assertEquals("4", r.getOutMsg());
		assertNull(AppBase.UserSession);
		assertFalse(new UserSession(app).Islogged());
	}

	@Test
	public void dateZonesAndFormats() {
		String f = "yyyy-MM-dd HH:mm:ss";
		Date d = DateUitl.GetDateTime("2013-06-06 14:55:40", f);
		// 14:55:40 plus 8 hours is 22:55:40; DateConvertUTC subtracts instead, and 14:55:40 minus
		// 5.5 hours is 09:25:40; the two calls undo each other.
		assertEquals("2013-06-06 22:55:40", DateUitl.ConvertToString(DateUitl.UTCConvertDate(d, 8.0)));
		assertEquals("2013-06-06 09:25:40", DateUitl.ConvertToString(DateUitl.DateConvertUTC(d, 5.5)));
		assertEquals(d, DateUitl.DateConvertUTC(DateUitl.UTCConvertDate(d, -3.0), -3.0));
		assertEquals("2013-06-06", DateUitl.ConvertToShortString(d));
		// Parsing is strict: input shorter than the pattern, an impossible date such as February
		// 30, or a different layout all give null.
		assertNull(DateUitl.GetDateTime("2013-06-06", f));
		assertNull(DateUitl.GetDateTime("2013-02-30 10:00:00", f));
		assertNull(DateUitl.GetDateTime("06/06/2013", "yyyy-MM-dd"));
	}

	@Test
	public void gpsShiftInsideChinaOnly() {
		LatLng wgs = new LatLng(22.54, 114.05);
		LatLng gd = GpsConvertGd.transformFromWGSToGCJ(wgs);
		double m = tb.getDistance(wgs.latitude, wgs.longitude, gd.latitude, gd.longitude);
		// Inside China the shift is between 100 and 1000 m, while London and Tokyo come back
		// exactly unchanged.
		assertTrue("shift " + m, m > 100 && m < 1000);
		for (LatLng out : new LatLng[] { new LatLng(51.5, -0.12), new LatLng(35.68, 139.69) }) {
			LatLng same = GpsConvertGd.transformFromWGSToGCJ(out);
			assertEquals(out.latitude, same.latitude, 0);
			assertEquals(out.longitude, same.longitude, 0);
		}
	}

	@Test
	public void iconAndDirectionBySector() {
		// Headings fall into 45-degree sectors centred on multiples of 45, and a boundary belongs
		// to the upper sector: 22.4 maps to 0, 22.5 to 45, 337.4 to 315, and 337.5 wraps to 0. The
		// digit after caricon is the run type: Running 3, Warning 1, Alarming 2, Stoped 4.
		assertEquals("caricon_3_0", tb.GetIcon(RunType.Running, 22.4));
		assertEquals("caricon_1_45", tb.GetIcon(RunType.Warning, 22.5));
		assertEquals("caricon_2_315", tb.GetIcon(RunType.Alarming, 337.4));
		assertEquals("caricon_4_0", tb.GetIcon(RunType.Stoped, 337.5));
		assertEquals("text_GPS_Direction_135", tb.GetDirection(157.4));
		assertEquals("text_GPS_Direction_180", tb.GetDirection(157.5));
		Resources res = app.getResources();
		for (RunType r : RunType.values()) {
			for (double d = 0; d < 360; d += 45) {
				// getIdentifier returns 0 for a missing name, so this proves that every run type
				// and 45-degree heading names an existing icon and direction string.
				assertNotEquals(0, res.getIdentifier(tb.GetIcon(r, d), "drawable", app.getPackageName()));
				assertNotEquals(0, res.getIdentifier(tb.GetDirection(d), "string", app.getPackageName()));
			}
		}
	}

	@Test
	public void runStateRules() {
		// An invalid status gives Warning even with an alarm, any speed above 0 counts as running,
		// AA and aa count as no alarm, and a null track is Warning.
		assertEquals(RunType.Warning, tb.GetRunType(track("v", 30, "03")));
		assertEquals(RunType.Running, tb.GetRunType(track("A", 0.1, "AA")));
		assertEquals(RunType.Stoped, tb.GetRunType(track("A", 0, "aa")));
		assertEquals(RunType.Alarming, tb.GetRunType(track("A", 30, "03")));
		assertEquals(RunType.Warning, tb.GetRunType(null));
		// The state text is the alarming label plus the alarm name, even at speed 0.
		assertEquals(app.getString(R.string.text_GPS_State_Alarming) + ",Overspeed", tb.GetStringRunType(app, track("A", 0, "03")));
	}

	@Test
	public void distanceAndThresholds() {
		// 111319.49 m is one degree of arc on a sphere of radius 6378137 m, and equal points give
		// exactly 0.
		assertEquals(111319.49, tb.getDistance(22, 114, 23, 114), 0.01);
		assertEquals(0, tb.getDistance(22.5, 114, 22.5, 114), 0);
		// 0.0135 degrees is about 1503 m and 0.0134 degrees about 1492 m, so the dotted cutoff
		// lies between the two.
		assertTrue(tb.isDottedline(22.5, 114, 22.5135, 114));
		assertFalse(tb.isDottedline(22.5, 114, 22.5134, 114));
		// Overspeed means strictly above 120.
		assertFalse(tb.isOverspeed(120));
		assertTrue(tb.isOverspeed(120.1));
	}
}
