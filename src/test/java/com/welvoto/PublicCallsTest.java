/*
 * Calls the service and session classes directly, outside any screen, against StandIn and checks
 * both their results and their failure values. The failure cases include null lists for a closed
 * session or an unmatched query, an exception for a user without positions, and the behaviour of
 * the file-backed session cache.
 */
package com.welvoto;

import static com.welvoto.StandIn.user;
import static org.junit.Assert.*;

import android.content.Context;

import com.welvoto.core.AppBase;
import com.welvoto.core.NetworkTest;
import com.welvoto.core.UserSession;
import com.welvoto.core.UserSessionCache;
import com.welvoto.core.WebServiceUtil;
import com.welvoto.core.data.AlarmService;
import com.welvoto.core.data.ProductService;
import com.welvoto.core.data.TrackService;
import com.welvoto.core.data.UserService;
import com.welvoto.model.Alarm;
import com.welvoto.model.Product;
import com.welvoto.model.Track;
import com.welvoto.model.User;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Public calls that no screen makes, each run once against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@Test
	public void todaysAlarms() {
		// With a last argument of 1 only Car C comes back; filtering by 02 still finds one alarm,
		// and 4 as the third argument returns null rather than an empty list.
		String sid = StandIn.signIn().SessionUniqueIdentifier;
		AlarmService s = new AlarmService(app);
		List<Alarm> l = s.GetListByToday(sid, null, 3, 1, 1);
		assertEquals(1, l.size());
		assertEquals("Car C", l.get(0).getTrackerName());
		assertEquals(1, s.GetListByToday(sid, "02", 3, 1, 10).size());
		assertNull(s.GetListByToday(sid, null, 4, 1, 10));
	}

	@Test
	public void allTracks() throws Exception {
		TrackService s = new TrackService(app);
		List<Track> l = s.GetAllTrack(StandIn.signIn().SessionUniqueIdentifier);
		String[] names = new String[l.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = l.get(i).getTrackerName();
		}
		assertEquals("[Car A, Car B, Car C, Car D]", Arrays.toString(names));
		// The login's getResult is used as guest's session id; none of guest's products has a
		// position yet.
		String guest = new UserService(app).UserLogin(user("guest", "guest")).getResult();
		try {
			s.GetAllTrack(guest);
			fail("no exception");
		} catch (Exception e) {
			assertEquals("no product of this user has a position yet", e.getMessage());
		}
	}

	@Test
	public void productList() {
		List<Product> l = new ProductService(app).GetList(StandIn.signIn().SessionUniqueIdentifier);
		// All 24 products come back in one list, in the service's order.
		assertEquals(24, l.size());
		assertEquals("Car A", l.get(0).getTrackerName());
		assertEquals("AVL02", l.get(0).getTypeName());
		assertEquals("Truck 24", l.get(23).getTrackerName());
	}

	@Test
	public void logoutEndsSession() {
		String sid = StandIn.signIn().SessionUniqueIdentifier;
		UserService s = new UserService(app);
		assertTrue(s.UserLogout(sid));
		// After logout the id is refused: lists come back null and a second logout returns false.
		assertNull(new ProductService(app).GetList(sid));
		assertFalse(s.UserLogout(sid));
	}

	@Test
	public void sessionCache() {
		UserSession session = new UserSession(app);
		UserSessionCache cache = new UserSessionCache();
		assertEquals(app.getFilesDir().getPath(), AppBase.ResourceFolderPath);
		assertFalse(session.Islogged());
		User u = StandIn.signIn();
		assertTrue(session.Islogged());
		// With the in-memory session cleared, Islogged still succeeds by reading the
		// Cache_UserSession.xml file that signing in wrote.
		AppBase.UserSession = null;
		assertTrue(session.Islogged());
		assertTrue(new File(AppBase.ResourceFolderPath, "Cache_UserSession.xml").exists());
		User c = cache.GetFirstItem();
		assertEquals("demo", c.getUserName());
		assertEquals(u.SessionUniqueIdentifier, c.getSessionUniqueIdentifier());
		// Save replaces the cached list, and GetFirstItem then returns its first entry.
		cache.Save(Arrays.asList(user("b", ""), u));
		assertEquals(2, cache.GetList().size());
		assertEquals("b", cache.GetFirstItem().getUserName());
		cache.Clear();
		assertNull(cache.GetList());
		assertNull(cache.GetFirstItem());
		// With the in-memory session already null and the cache cleared, Islogged now fails.
		assertFalse(session.Islogged());
	}

	@Test
	public void helloReachesService() throws Exception {
		assertEquals("Hello", new WebServiceUtil().Test());
		assertTrue(new NetworkTest(app).Hello());
		StandIn.unreachable();
		// When the service is unreachable, Test returns "Error" and Hello returns false instead of
		// throwing.
		assertEquals("Error", new WebServiceUtil().Test());
		assertFalse(new NetworkTest(app).Hello());
	}
}
