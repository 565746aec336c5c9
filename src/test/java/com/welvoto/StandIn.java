package com.welvoto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvoto.core.AppBase;
import com.welvoto.core.UserSession;
import com.welvoto.model.User;
import com.welvoto.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/** Test helper: the stand-in service for every test, the app set up as it starts, and waiting. */
public final class StandIn {

	private static StubServer server;

	private StandIn() {
	}

	/** Starts the stand-in once, resets its data, and sets the app up as LoginActivity does. */
	public static StubServer start() throws Exception {
		if (server == null) {
			server = StubServer.start();
		}
		server.reset();
		AppBase.SERVICE_URL = server.soapUrl();
		AppBase.GEOCODING_URL = server.geocodingUrl();
		AppBase.UserSession = null;
		new AppBase(RuntimeEnvironment.getApplication());
		return server;
	}

	/** Points the app at a closed port, as when the network or the service is down. */
	public static void unreachable() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			AppBase.SERVICE_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/";
		}
	}

	/** A user as the sign-in screen fills it. */
	public static User user(String name, String password) {
		User user = new User();
		user.setUserName(name);
		user.setPassword(password);
		user.setEnterIP("127.0.0.1");
		return user;
	}

	/** Signs in as the seed's user through the app's own UserSession. */
	public static User signIn() {
		User user = user("demo", "123456");
		new UserSession(RuntimeEnvironment.getApplication()).Login(user);
		return user;
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for a toast with that text. */
	public static void awaitToast(String s) throws InterruptedException {
		await(() -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The text a screen's TextView shows. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text a TextView inside v shows. */
	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
