/*
 * Starts the StubServer, points AppBase's service and geocoding URLs at it, takes LoginActivity
 * through its full create, start and resume cycle with Robolectric, then prints the service URL,
 * the activity's name and a walk of its view tree. The server is stopped in finally, even when
 * setup fails.
 */
package com.welvoto;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welvoto.core.AppBase;
import com.welvoto.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): opens the launcher activity under Robolectric, the app's host here,
 * with the stand-in service of stubs/server started and the app pointed at it, and prints what the
 * screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		try {
			AppBase.SERVICE_URL = server.soapUrl();
			AppBase.GEOCODING_URL = server.geocodingUrl();
			LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			System.out.println("Service (stand-in): " + AppBase.SERVICE_URL);
			System.out.println("Screen: " + activity.getClass().getSimpleName());
			print(activity.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			// Empty text falls back to the hint in brackets, a checked box or radio button gets a
			// (checked) suffix, and a view without an id prints an empty id.
			System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]")
					+ (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : ""));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
