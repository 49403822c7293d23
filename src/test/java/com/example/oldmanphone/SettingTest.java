/*
 * Drives the settings screen under Robolectric. Each test opens it from the desktop's settings
 * button, then reads list rows through the adapter and checks their subtitles, badges and toggles
 * against stored preferences. setUp gives each test a fresh app database, a StubServer on port
 * 18765 for the update check, cleared static flags in AppConfig and CacheUtils, overlay permission
 * and the three phone permissions; tearDown stops the server. Update checks and cache sizing
 * finish later than the click that starts them, so tests poll with await before reading results.
 * Tests that need an exit row or no overlay permission call otherHome or change ShadowSettings
 * before open.
 */
package com.example.oldmanphone;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.app.Activity.*;
import static android.view.View.*;

import android.Manifest.permission;
import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.*;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.*;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.base.data.prefs.store.PrefsHelper;
import app.calc.ui.*;
import server.StubServer;

/** setting, its update check (StubServer) and cache row. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * Granted in setUp; refusedPermissionsDialogToAppPageGrantSaves denies all three and then
	 * grants back exactly what the screen asked for.
	 */
	static final String[] PERMS = {permission.READ_PHONE_STATE, permission.READ_CONTACTS, permission.READ_CALL_LOG};
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt in every setUp on the same fixed port, so tearDown must stop it before the next test
	 * starts its own.
	 */
	StubServer server;
	/**
	 * Set by open; navigationRowsReturnsAndExit checks that the exit row finishes this desktop,
	 * not only the settings screen.
	 */
	MainActivity desktop;

	@Before
	public void setUp() throws IOException {
		new BlacklistDb().close(); // statics outlive a test: start each on its own app database
		server = new StubServer(18765).start();
		// These static flags survive between tests in the same JVM; a test that sets updateRunning
		// or ends mid-check would otherwise change what the next test's update and cache rows
		// show.
		AppConfig.updateRunning = AppConfig.updateChecking = CacheUtils.cancelled = false;
		// Defaults are overlay allowed and permissions granted, so toggles save directly; the
		// dialog tests change these before open.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(app).grantPermissions(PERMS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// AsyncTasks run on real threads
	static void await(BooleanSupplier cond) throws InterruptedException {
		// Polls at most 500 times with 20 ms sleeps, about ten seconds in all, calling idle(0)
		// after each sleep; the closing assertTrue turns a timeout into a test failure rather than
		// a silent pass.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertTrue(cond.getAsBoolean());
	}

	// another launcher takes HOME
	void otherHome() {
		// Registers a made-up activity o.H for MAIN, HOME and DEFAULT with priority 9, so HOME no
		// longer resolves to this app; the settings list then gains an exit row at position 22.
		ComponentName cn = new ComponentName("o", "o.H");
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_HOME);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.setPriority(9);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addActivityIfNotPresent(cn);
		pm.addIntentFilterForActivity(cn, f);
	}

	setting open() {
		// A new desktop on each call, and the Intent its settings button starts is the one passed
		// to buildActivity for setting.
		desktop = Robolectric.buildActivity(MainActivity.class).setup().get();
		desktop.findViewById(R.id.settingbtn).performClick();
		Intent i = shadowOf(desktop).getNextStartedActivity();
		is(setting.class, i);
		setting s = Robolectric.buildActivity(setting.class, i).setup().get();
		idle(0);
		return s;
	}

	String str(int id) { return app.getString(id); }

	/**
	 * Builds a new row view for pos on each call, with no convertView, so it reflects the
	 * adapter's current data; views taken earlier are not updated.
	 */
	static View row(setting s, int pos) { return s.adapter.getView(pos, null, s.listView); }

	static String sub(setting s, int pos) { return text(row(s, pos), R.id.textView2); }

	static int badge(setting s, int pos) { return vis(row(s, pos), R.id.newflag); }

	/**
	 * Collects the positions whose newflag badge is VISIBLE, each followed by a space, e.g. "1 4 5
	 * "; null entries in items are skipped without building a row.
	 */
	static String badges(setting s) {
		String b = "";
		for (int p = 0; p < s.items.size(); p++)
			if (s.items.get(p) != null && badge(s, p) == VISIBLE) b += p + " ";
		return b;
	}

	static void toggle(setting s, int pos) { click(row(s, pos), R.id.toggleButton1); }

	static boolean on(setting s, int pos) { return ((ToggleButton) row(s, pos).findViewById(R.id.toggleButton1)).isChecked(); }

	/**
	 * Goes through the ListView's item click with a null view and the position also passed as id.
	 */
	static void tap(setting s, int pos) { s.listView.performItemClick(null, pos, pos); }

	/**
	 * Reads each preference id in order and ends every value with '|', e.g. ids 17 and 9 holding 2
	 * and 1 give "2|1|".
	 */
	static String prefs(int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) b.append(PrefsHelper.read(id)).append('|');
		return b.toString();
	}

	@Test
	public void rowsBadgesDefaultsAndTexts() {
		setting s = open();
		assertEquals(22, s.items.size()); // default home: no exit row
		assertTrue(on(s, 0));
		// Badges on a first run with every permission and default prefs; the second open below
		// expects only 11 once prefs 6, 13 and 1 are saved and the home and permission state
		// change.
		assertEquals("1 4 5 10 11 12 14 ", badges(s));
		assertEquals("1|1|0|1|0|20|1|", prefs(18, 9, 5, 19, 6, 24, 12));
		assertEquals(str(R.string.windowstype1).split("\n")[0], sub(s, 10));
		String hours = "";
		// Row 14 lists each hour from 6 to 22 followed by 点 and a space, 17 hours in all.
		for (int h = 6; h <= 22; h++) hours += h + "点 ";
		assertEquals(hours, sub(s, 14));
		assertEquals(str(R.string.version) + "1.0", text(row(s, 16), R.id.textView1));

		// second run; not default home; no overlay, phone permissions
		PrefsHelper.save("2", 6);
		// 24 characters with 1 only at index 0 and index 23, so row 14 then lists just 0点 and 23点.
		PrefsHelper.save("100000000000000000000001", 13);
		PrefsHelper.save("1", 1);
		shadowOf(app).denyPermissions(PERMS);
		otherHome();
		ShadowSettings.setCanDrawOverlays(false);
		s = open();
		assertEquals("11 ", badges(s)); // pref 16 is never saved here
		assertEquals(str(R.string.windowstype3).split("\n")[0], sub(s, 10));
		assertEquals("0点 23点 ", sub(s, 14));
		assertEquals(str(R.string.exitsystem), text(row(s, 22), R.id.textView1));
		assertFalse(on(s, 0) || on(s, 1) || on(s, 3)); // shown off, prefs kept
		assertEquals("2|1|1|", prefs(17, 9, 1));
	}

	@Test
	public void navigationRowsReturnsAndExit() {
		otherHome();
		setting s = open();
		// Each entry is {row, expected screen, request code}; -1 means the row uses startActivity,
		// so its intent comes from getNextStartedActivity rather than the for-result queue.
		Object[][] rows = {{5, Telselect.class, -1}, {6, Setupsound.class, -1}, {8, LocationSetup.class, -1},
				{10, Setupwindowstype.class, 6}, {11, ProgramList.class, 3}, {12, Fontsize.class, 13},
				{14, Baoshisetup.class, 7}, {16, Update.class, 14}, {17, Share.class, -1}, {20, Information.class, -1}};
		// Indexed by row position so results can later be fed back against the right intent; 21
		// slots reach the highest position, 20.
		Intent[] started = new Intent[21];
		for (Object[] r : rows) {
			int pos = (Integer) r[0], code = (Integer) r[2];
			tap(s, pos);
			if (code >= 0) {
				IntentForResult f = next(s);
				assertEquals(code, f.requestCode);
				started[pos] = f.intent;
			} else
				started[pos] = shadowOf(s).getNextStartedActivity();
			is((Class<?>) r[1], started[pos]);
		}
		// Row 12 passes its request code 13 as returnvalue, and answering it with result code 13
		// below is what finishes the settings screen.
		assertEquals(13, started[12].getIntExtra("returnvalue", 0));

		// Each pref is saved before its result arrives, so the re-read subtitle shows the new
		// value: 1 in pref 6 gives windowstype2, and 0 in pref 12 gives disableuse.
		PrefsHelper.save("1", 6);
		shadowOf(s).receiveResult(started[10], RESULT_OK, null);
		assertEquals(str(R.string.windowstype2).split("\n")[0], sub(s, 10));
		PrefsHelper.save("0", 12);
		shadowOf(s).receiveResult(started[14], RESULT_OK, null);
		assertEquals(str(R.string.disableuse), sub(s, 14));
		assertFalse(s.isFinishing());
		shadowOf(s).receiveResult(started[12], 13, null);
		assertTrue(s.isFinishing());
		assertFalse(desktop.isFinishing());
		// exit, there when not the default home
		tap(s, 22);
		// Confirming dialog 5, whose message is presskeyagaintoexit, finishes the desktop as well.
		yes(s, 5, str(R.string.presskeyagaintoexit));
		assertTrue(desktop.isFinishing());
	}

	@Test
	public void togglesSwitchAndSave() {
		otherHome();
		setting s = open();
		int[] rows = {0, 1, 3, 4};
		// Each row flips twice; pref 17 holds 2 when on and 0 when off, the other three hold 1 and
		// 0, so the two passes show that every row saves both states.
		String[] seen = {"0|0|1|1|", "2|1|0|0|"};
		for (int i = 0; i < 2; i++) {
			for (int r : rows) {
				boolean was = on(s, r);
				toggle(s, r);
				assertEquals(!was, on(s, r));
			}
			assertEquals(seen[i], prefs(17, 9, 1, 5));
		}
	}

	@Test
	public void noOverlayDialogToAndroidPageThenSaves() {
		otherHome();
		ShadowSettings.setCanDrawOverlays(false);
		PrefsHelper.save("0", 17);
		PrefsHelper.save("0", 9);
		setting s = open();
		// Matched by index: the toggled row, the dialog it raises without overlay permission, the
		// request code of the overlay page it opens, and the pref it saves.
		int[] rows = {0, 1, 3, 4}, dialogs = {11, 8, 12, 10}, pages = {100, 40, 110, 70}, prefs = {17, 9, 1, 5};
		String[] saved = {"2", "1", "1", "1"};
		for (int i = 0; i < 4; i++) {
			// Cleared again each round because the previous round granted it so that its save
			// could go through.
			ShadowSettings.setCanDrawOverlays(false);
			toggle(s, rows[i]);
			IntentForResult page = yes(s, dialogs[i], str(R.string.ALERT_WINDOW));
			assertEquals(pages[i], page.requestCode);
			assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.intent.getAction());
			assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
			ShadowSettings.setCanDrawOverlays(true);
			// The result is RESULT_CANCELED, yet the toggle saves, because overlay permission is
			// granted by the time the screen sees the result.
			shadowOf(s).receiveResult(page.intent, RESULT_CANCELED, null);
			idle(500);
			assertEquals(saved[i], PrefsHelper.read(prefs[i]));
			assertTrue(on(s, rows[i]));
		}
	}

	@Test
	public void refusedPermissionsDialogToAppPageGrantSaves() {
		shadowOf(app).denyPermissions(PERMS);
		setting s = open();
		// Rows 3 and 4 ask at runtime with request codes 50 and 60 and store prefs 1 and 5.
		int[] rows = {3, 4}, codes = {50, 60}, prefs = {1, 5};
		for (int i = 0; i < 2; i++) {
			toggle(s, rows[i]);
			String[] asked = shadowOf(s).getLastRequestedPermission().requestedPermissions;
			// Refusing every asked permission raises a dialog, and confirming it opens the app
			// details page; the pref must not be 1 yet.
			answer(s, codes[i], asked, -1, -1);
			yes(s, next(s));
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(s).intent.getAction());
			assertNotEquals("1", PrefsHelper.read(prefs[i]));
			shadowOf(app).grantPermissions(asked);
			// After the grant, answering again with 0 as both results saves the pref as 1.
			answer(s, codes[i], asked, 0, 0);
			assertEquals("1", PrefsHelper.read(prefs[i]));
		}
	}

	@Test
	public void updateCheckNewVersionNoUpdateOrNothing() throws Exception {
		// One version, 1.2, above this app's 1.0, so the check reports an update.
		server.addVersion("1.2", "u/a.apk", "note", "a.apk", "msg");
		for (int p : new int[]{27, 28, 29, 30, 39}) PrefsHelper.save("x", p);
		setting s = open();
		idle(200);
		await(() -> !AppConfig.updateChecking);
		assertEquals(str(R.string.upload_titletxt) + "V1.2", sub(s, 16));
		assertEquals(VISIBLE, badge(s, 16));
		assertEquals(VISIBLE, row(s, 16).findViewById(R.id.updatebtn).getVisibility());
		assertEquals("x|x|x|x|x|", prefs(27, 28, 29, 30, 39)); // unsigned: kept
		// back from Update while it runs
		tap(s, 16);
		// Set before the result comes back, so the row shows updating and hides its badge, and a
		// newly opened screen keeps showing that.
		AppConfig.updateRunning = true;
		shadowOf(s).receiveResult(next(s).intent, RESULT_CANCELED, null);
		assertEquals(str(R.string.updating), sub(s, 16));
		assertEquals(GONE, badge(s, 16));
		s = open();
		idle(200);
		assertEquals(str(R.string.updating), sub(s, 16));
		AppConfig.updateRunning = false;

		// 1.0 held: no update; none held; server down; no network: nothing shown
		String[] expect = {str(R.string.noupload), "", "", ""};
		for (int i = 0; i < 4; i++) {
			server.clearVersions();
			if (i == 0) server.addVersion("1.0", "b", "", "", "");
			if (i == 2) server.stop();
			if (i == 3) shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
			// Cases 1 to 3 leave the subtitle empty; in case 3 the request log size taken before
			// open must not grow, so with no network the server is never asked.
			int asked = server.getRequestLog().size();
			s = open();
			idle(200);
			await(() -> !AppConfig.updateChecking);
			assertEquals("case " + i, expect[i], sub(s, 16));
			assertEquals(GONE, badge(s, 16));
			if (i == 3) assertEquals(asked, server.getRequestLog().size());
		}
	}

	@Test
	public void cacheClearOfferedFrom2MBEmptiesDirs() throws Exception {
		// Marks external storage as mounted, so the external cache directory is counted alongside
		// the internal one.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File inner = new File(app.getCacheDir(), "img");
		inner.mkdirs();
		// 2 << 20 is 2,097,152 bytes, exactly 2 MB; with the 10-byte external file the total is
		// 2,097,162, at or above the offer threshold.
		Files.write(new File(inner, "a").toPath(), new byte[2 << 20]);
		Files.write(new File(app.getExternalCacheDir(), "b").toPath(), new byte[10]);
		setting s = open();
		await(() -> !s.clearingCache);
		assertEquals(Formatter.formatFileSize(s, (2 << 20) + 10) + " " + str(R.string.clicktoclear), sub(s, 18));
		tap(s, 18);
		assertEquals(str(R.string.clearcache), sub(s, 18));
		await(() -> !s.clearingCache);
		assertEquals(str(R.string.clearcacheok), sub(s, 18));
		// Both directories end up empty, the img subfolder included, not only the files in it.
		assertEquals(0, app.getCacheDir().list().length + app.getExternalCacheDir().list().length);

		// below 2 MB: not offered, a tap does nothing
		Files.write(new File(app.getCacheDir(), "c").toPath(), new byte[(2 << 20) - 1]);
		setting t = open();
		await(() -> !t.clearingCache);
		assertEquals(Formatter.formatFileSize(t, (2 << 20) - 1) + " " + str(R.string.nocache), sub(t, 18));
		tap(t, 18);
		assertEquals(1, app.getCacheDir().list().length);
	}
}
