/*
 * Tests the call-screen overlay MyReceiver shows on phone-state broadcasts. phone sends the
 * broadcast Android would, shown lists views added to the window manager, and ring turns the
 * feature on through preference 1 and rings. MyReceiver.overlayView, MyReceiver.newsOverlay and
 * AppConfig.overlayState persist across tests, so reset clears them before and after each one.
 * Tests then tap the open, close and refresh buttons and check the window manager, the started
 * activities and overlayState.
 */
package com.example.oldmanphone;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.base.data.prefs.store.PrefsHelper;
import app.calc.ui.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	Application app;
	ShadowApplication sa;

	/**
	 * Running after each test as well keeps a test's overlay state out of other test classes.
	 */
	@Before
	@After
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		sa = shadowOf(app);
		MyReceiver.overlayView = MyReceiver.newsOverlay = null;
		AppConfig.overlayState = 0;
	}

	/** Android's phone-state broadcast, delivered to the receiver the manifest registers. */
	void phone(String state) {
		// Robolectric delivers this implicit broadcast to receivers registered in the manifest.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state));
		// Delivery runs on the main looper, so it is idled before the window manager is read.
		idle();
	}

	List<View> shown() {
		// Robolectric's window manager shadow keeps every view still added.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	View ring() {
		// Preference 1 set to "1" turns the overlay on.
		PrefsHelper.save("1", 1);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(1, shown().size());
		return shown().get(0);
	}

	@Test
	public void ringingShowsOverlayOnlyWhenPhoneEnabled() {
		// Ringing with the preference unset or "0", and an idle state with it on, add nothing and
		// leave overlayState at 0.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		PrefsHelper.save("0", 1);
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		PrefsHelper.save("1", 1);
		phone(TelephonyManager.EXTRA_STATE_IDLE);
		assertTrue(shown().isEmpty());
		assertEquals(0, AppConfig.overlayState);

		View v = ring();
		assertSame(MyReceiver.overlayView, v);
		assertEquals(1, AppConfig.overlayState);
		for (int id : new int[]{R.id.openbtn, R.id.closebtn, R.id.refreshbtn})
			assertTrue(v.findViewById(id).hasOnClickListeners());
	}

	@Test
	public void openStartsMainphoneRemovesOverlayOnceAndOpensNewsWhenSet() {
		View open = ring().findViewById(R.id.openbtn);
		open.performClick();
		Intent main = sa.getNextStartedActivity();
		is(Mainphone.class, main);
		// NEW_TASK is the only flag, needed to start an activity from outside one.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, main.getFlags());
		assertEquals("1", main.getStringExtra("notification"));
		// Exactly one activity is started.
		assertNull(sa.getNextStartedActivity());
		assertTrue(shown().isEmpty());
		assertEquals(0, AppConfig.overlayState);
		// A second tap after removal must not throw.
		open.performClick(); // nothing left to remove
		sa.clearNextStartedActivities();

		// With a news overlay held, open first starts the news action, then Mainphone.
		MyReceiver.newsOverlay = new View(app);
		ring().findViewById(R.id.openbtn).performClick();
		Intent news = sa.getNextStartedActivity();
		assertEquals("news", news.getAction());
		assertNotEquals(0, news.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		is(Mainphone.class, sa.getNextStartedActivity());
		assertTrue(shown().isEmpty());
	}

	@Test
	public void closeRemovesOverlayAndASecondClickRemovesNothing() {
		View close = ring().findViewById(R.id.closebtn);
		close.performClick();
		assertTrue(shown().isEmpty());
		assertNull(MyReceiver.overlayView);
		assertEquals(0, AppConfig.overlayState);
		close.performClick();
		assertTrue(shown().isEmpty());
	}

	/** Android sends RINGING twice to an app holding READ_CALL_LOG (once with the number): one overlay stays. */
	@Test
	public void ringingTwiceLeavesOneOverlayThatCloseRemoves() {
		ring();
		// A second RINGING while the overlay shows adds no second view.
		phone(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(1, shown().size());
		shown().get(0).findViewById(R.id.closebtn).performClick();
		assertTrue(shown().isEmpty());
	}

	@Test
	public void refreshClosesTheOverlayAndShowsANewOne() {
		View old = ring();
		old.findViewById(R.id.refreshbtn).performClick();
		// Refresh adds the new overlay at once; the old one is detached only after the main looper
		// runs, and the state stays 1.
		assertEquals(1, shown().size());
		assertNotSame(old, shown().get(0));
		assertSame(MyReceiver.overlayView, shown().get(0));
		idle();
		assertFalse(old.isAttachedToWindow());
		assertEquals(1, AppConfig.overlayState);
	}
}
