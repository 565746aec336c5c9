/*
 * Drives LoginActivity under Robolectric against the server from StandIn.start(), and in some
 * cases against a local HttpServer that answers every request with a fixed SOAP envelope. login
 * types the credentials, clicks, waits until no progress dialog shows and returns the latest
 * alert's message. The cases cover a good sign-in and its cached session, validation and service
 * error codes, an unreachable service, the portal choice routed through a proxy, and the register
 * and forgotten-password links.
 */
package com.welvoto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.welvoto.core.AppBase;
import com.welvoto.core.UserSessionCache;
import com.welvoto.core.data.UserService;
import com.welvoto.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	static final String PORTAL = "http://www.tracking-portal.example/";
	LoginActivity a;
	// the canned service: its UserLogin answer and the last address asked
	volatile String out, asked;

	@Before
	public void setUp() throws Exception {
		StandIn.start();
		a = Robolectric.setupActivity(LoginActivity.class);
	}

	/** Signs in through the screen; the message of the dialog shown, null when none. */
	String login(String user, String pw) throws Exception {
		((EditText) a.findViewById(R.id.txtUserName)).setText(user);
		((EditText) a.findViewById(R.id.txtPassword)).setText(pw);
		a.findViewById(R.id.btnLogin).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The dialog is taken right after the click; the wait ends once it is no longer a showing
		// progress dialog, which also covers an alert shown at once by validation.
		StandIn.await(() -> !(d instanceof ProgressDialog && d.isShowing()));
		AlertDialog e = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so when no alert has appeared, the latest one is the
		// progress dialog itself and the login counts as having no message.
		return e instanceof ProgressDialog ? null : shadowOf(e).getMessage().toString();
	}

	HttpServer canned() throws Exception {
		// Port 0 picks a free port, read back later through getAddress().getPort().
		HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		h.createContext("/", x -> {
			asked = x.getRequestURI().toString();
			// The request body picks the operation: a call containing <Hello gets the answer
			// Hello, and anything else is answered as UserLogin with the current value of out.
			boolean hello = new String(x.getRequestBody().readAllBytes()).contains("<Hello");
			String op = hello ? "Hello" : "UserLogin";
			byte[] b = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><" + op + "Response><" + op + "Result>"
					+ (hello ? "Hello" : out) + "</" + op + "Result></" + op + "Response></s:Body></s:Envelope>").getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		h.start();
		return h;
	}

	@Test
	public void signIn() throws Exception {
		assertNull(login("demo", "123456"));
		assertEquals(a.getString(R.string.text_UserLogin_Ok), ShadowToast.getTextOfLatestToast());
		assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		String sid = AppBase.UserSession.SessionUniqueIdentifier;
		assertEquals("demo", new UserService(a).GetUserInfo(sid).getUserName());
		User cached = new UserSessionCache().GetFirstItem();
		assertEquals("demo " + sid, cached.getUserName() + " " + cached.getSessionUniqueIdentifier());
	}

	@Test
	public void errors() throws Exception {
		assertEquals(a.getString(R.string.text_UserNameIsNotNull), login("", "x"));
		assertEquals(a.getString(R.string.text_UserLogin_UserNameNotExist), login("nobody", "x"));
		assertEquals(a.getString(R.string.text_UserLogin_UserLocked), login("locked", "locked"));
		assertEquals(a.getString(R.string.text_UserLogin_PasswordIsFault), login("demo", "x"));
		HttpServer h = canned();
		AppBase.SERVICE_URL = "http://127.0.0.1:" + h.getAddress().getPort() + "/";
		a = Robolectric.setupActivity(LoginActivity.class);
		// Each OutMsg code maps to a message: 0 and 9 give the server error, 3 the wrong name or
		// password message, and 5 the locked user message; code[i] labels a failing case.
		int[] msg = { R.string.text_ServerError, R.string.text_UserNameOrPasswordIsError, R.string.text_UserLogin_UserLocked, R.string.text_ServerError };
		String[] code = { "0", "3", "5", "9" };
		for (int i = 0; i < 4; i++) {
			out = "{\"Result\":\"\",\"OutMsg\":\"" + code[i] + "\"}";
			assertEquals(code[i], a.getString(msg[i]), login("demo", "123456"));
		}
		h.stop(0);
		// With the server stopped, the same login must show the network message, and no login in
		// this test may have started another screen.
		assertEquals(a.getString(R.string.text_NetworkNotAvailable), login("demo", "123456"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The portal choice; all requests go through a proxy (the canned service), never to the portal. */
	@Test
	public void serverChoice() throws Exception {
		HttpServer h = canned();
		out = "{\"Result\":\"s1\",\"OutMsg\":\"\"}";
		ProxySelector def = ProxySelector.getDefault();
		// Every HTTP request goes to the canned server as a proxy, which stores the full portal
		// URL in asked.
		ProxySelector.setDefault(ProxySelector.of(h.getAddress()));
		try {
			// Choosing the first portal switches the service address, checked below through the
			// URL the proxy saw.
			a.findViewById(R.id.rgNetWork1).performClick();
			assertNull(login("demo", "123456"));
			assertEquals(PORTAL + "api/v2.0/standard.asmx", asked);
		} finally {
			// The previous selector is restored in finally, so later tests in the JVM connect
			// directly.
			ProxySelector.setDefault(def);
			h.stop(0);
		}
	}

	/** Register and forgotten password open the portal pages in the browser, the one there is. */
	@Test
	public void portalPages() throws Exception {
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
		// With activity checking on, startActivity succeeds only for intents that a registered
		// activity resolves, so the browser entry added above is required.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.btnRegister).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + PORTAL + "regchoice.aspx", i.getAction() + i.getData());
		a.findViewById(R.id.btnForgetPassword).performClick();
		assertEquals(PORTAL + "forgetpassword.aspx", "" + shadowOf(a).getNextStartedActivity().getData());
	}
}
