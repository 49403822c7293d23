/*
 * Drives the call-log tab of the Mainphone activity against a stub call-log provider under
 * Robolectric, covering the list, the missed-call filter, paging, delayed search, selection with
 * speech and calling, row actions and permission refusals. Each test grants what it needs, seeds
 * calls through call(), then open() builds the activity and switches to the tab. Row helpers add
 * one to the index because adapter position 0 is a spacer header. setUp registers a fresh provider
 * and closes the blacklist database before each test.
 */
package app.calc.ui;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.provider.CallLog;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.*;

import app.base.data.prefs.store.PrefsHelper;
import com.example.oldmanphone.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import provider.CallLogStubProvider;

@RunWith(RobolectricTestRunner.class)
public class CallRecordFragmentTest {
	static final String RD = "android.permission.READ_CALL_LOG", W = "android.permission.WRITE_CALL_LOG", C = "android.permission.CALL_PHONE";
	static final int V = View.VISIBLE, G = View.GONE;
	Application app = RuntimeEnvironment.getApplication();
	Mainphone a;
	org.robolectric.android.controller.ActivityController<Mainphone> screen;
	CallRecordFragment f;

	@After
	public void tearDown() {
		new BlacklistDb().close(); // none left open
	}

	@Before
	public void setUp() {
		// A new stub provider is registered under the real call-log authority, so the fragment's
		// queries and q() both read only the calls this test seeded.
		Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
		new BlacklistDb().close();
	}

	/**
	 * Seeds one call and returns its row id. The time is 09:00 on the given day of a fixed month,
	 * so a higher day means a newer call, which the newest-first assertions rely on. Seconds and
	 * milliseconds keep the clock's current values, since the Calendar is not cleared.
	 */
	long call(String number, String name, int type, int day, long secs) {
		Calendar c = Calendar.getInstance();
		c.set(2024, 0, day, 9, 0);
		return CallLogStubProvider.addCall(app.getContentResolver(), number, name, type, c.getTimeInMillis(), secs, true);
	}

	/**
	 * Reads one integer column from the first matching call, or -1 when none match; a null where
	 * clause spans all calls, as count(*) needs.
	 */
	int q(String col, String where) {
		try (Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{col}, where, null, null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	void open() {
		a = (screen = Robolectric.buildActivity(Mainphone.class).setup()).get();
		a.findViewById(R.id.option1).performClick();
		f = (CallRecordFragment) a.fragments[1];
	}

	/**
	 * Asks the adapter for row i at position i + 1, past the header, with no view to recycle, so
	 * the row reflects the fragment's current state.
	 */
	View row(int i) {
		return f.listView.getAdapter().getView(i + 1, null, f.listView);
	}

	/**
	 * A row without a name gives null in the first field, and a named row gives null for the
	 * add-to-contacts label, as the first test asserts.
	 */
	String show(int i) {
		View r = row(i);
		return shown(r, R.id.textView1) + "|" + shown(r, R.id.textView2) + "|" + shown(r, R.id.addtocontact) + "|" + shown(r, R.id.timelongtext);
	}

	String nums() {
		return Arrays.toString(f.records.stream().map(r -> r.number).toArray());
	}

	void tap(int i) {
		f.listView.performItemClick(row(i), i + 1, i + 1);
		idle(10);
	}

	// plays Yes on the dialog started with this code; returns the settings page it opens
	IntentForResult settings(int code, String message) {
		IntentForResult set = yes(a, code, message);
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", set.intent.getAction());
		assertEquals("package:com.example.oldmanphone", set.intent.getDataString());
		return set;
	}

	@Test
	public void listsAllOrMissedNewestFirstWithRowTextsAndPages() {
		shadowOf(app).grantPermissions(RD); // types: 1 in, 2 out, 3 missed, 5 rejected
		call("95555", "银行", 5, 1, 30);
		call("138 0013-8000", "张三", 1, 2, 125);
		call("10086", null, 2, 3, 0);
		long missed = call("10010", null, 3, 4, 0);
		open();
		assertEquals("null|10010|存为联系人|2024-01-04 未接", show(0));
		assertFalse(f.listView.getAdapter().isEnabled(0)); // the spacer header takes no taps
		assertEquals("null|10086|存为联系人|2024-01-03  未接通", show(1));
		// The spaced, hyphenated number shows as digits only, and 125 seconds shows as 2 minutes 5
		// seconds (125 = 2 × 60 + 5).
		assertEquals("张三|13800138000|null|2024-01-02  通话2分5秒", show(2));
		assertEquals("银行|95555|null|2024-01-01 已拒接", show(3));
		a.findViewById(R.id.option0).performClick(); // dialer and back: all calls
		a.findViewById(R.id.option1).performClick();
		assertEquals(4, f.records.size());
		click(f, R.id.weibtn); // no write access: new flag stays
		// The missed-only filter keeps just the day-4 call even without write access.
		assertEquals(1, f.records.size());
		assertEquals(1, q("new", "_id=" + missed));
		shadowOf(app).grantPermissions(W);
		click(f, R.id.weibtn);
		assertEquals(0, q("new", "_id=" + missed));
		app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
		click(f, R.id.weibtn);
		assertEquals("没有未接来电", shown(f.getView(), R.id.norecorder));
		click(f, R.id.allbtn);
		assertEquals("没有通话记录", shown(f.getView(), R.id.norecorder));
		// Fifty-five one-second calls spread over days 1 to 28 by i % 28 + 1 are enough to need a
		// second page.
		for (int i = 1; i <= 55; i++) call("100" + i, null, 1, i % 28 + 1, 1);
		call("", null, 1, 28, 1); // skipped on the first page
		click(f, R.id.allbtn);
		assertEquals(49, f.records.size());
		f.listView.setSelection(49);
		idle(100);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(f.listView, "mOnScrollListener")).onScrollStateChanged(f.listView, 0);
		assertEquals(55, f.records.size()); // none twice
	}

	@Test
	public void searchRunsOnceASecondAfterFirstKeyAndClears() {
		shadowOf(app).grantPermissions(RD);
		call("138 0013 8000", "张三", 1, 1, 5);
		call("139-1111-2222", "李四", 1, 2, 5);
		call("13700000000", "王五", 1, 3, 5);
		open();
		// The wait starts at the first key: the append 500 ms later does not restart it, so at 999
		// ms the list is unfiltered and at 1000 ms only the full number remains.
		f.searchText.setText("1391");
		idle(500);
		f.searchText.append("1112222");
		idle(499);
		assertEquals(3, f.records.size());
		idle(1);
		assertEquals("[13911112222]", nums());
		// A matching call added after the search ran stays out, so time passing alone starts no
		// second search.
		call("13911112222", "赵六", 1, 4, 5);
		idle(2000);
		assertEquals(1, f.records.size()); // ran once only
		f.clearButton.performClick();
		assertEquals(G, f.clearButton.getVisibility());
		idle(1000);
		assertEquals(4, f.records.size());
		// Each case is text:expected numbers; the spaced number matches its digit-only form, a
		// name character matches by name, and zz matches nothing.
		for (String s : new String[]{"13800138000:[13800138000]", "王:[13700000000]", "zz:[]"}) {
			f.searchText.setText(s.split(":")[0]);
			idle(1000);
			assertEquals(s.split(":")[1], nums());
		}
		assertEquals("没有找到", shown(f.getView(), R.id.norecorder));
		f.searchText.setText("1");
		screen.pause().stop().destroy(); // left within the second: no search runs after
		idle(1000);
	}

	@Test
	public void selectedRowIsHighlightedSpokenAndCalled() throws Exception {
		shadowOf(app).grantPermissions(RD);
		call("10086", null, 2, 1, 5);
		call("138 0013 8000", "张三", 1, 2, 5);
		open();
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		TextToSpeech tts = SpeechHelper.tts; // the engine gets bound, then reports ready
		engineUp(tts);
		tap(0);
		assertEquals(V, f.callLayout.getVisibility());
		assertEquals(app.getColor(R.color.Orange), ((ColorDrawable) row(0).findViewById(R.id.toplayout).getBackground()).getColor());
		assertEquals("张三13800138000", shadowOf(tts).getLastSpokenText());
		tap(1);
		assertEquals("10086", shadowOf(tts).getLastSpokenText());
		// After this setting is saved, selecting row 0 again leaves the spoken text at 10086, yet
		// the selection still moves, as the call to row 0's number below shows.
		PrefsHelper.save("0", 36);
		tap(0);
		assertEquals("10086", shadowOf(tts).getLastSpokenText());
		click(f, R.id.callbtn);
		assertArrayEquals(new String[]{C}, permit(a, true));
		Intent dial = shadowOf(app).getNextStartedActivity(); // the call
		assertEquals(Intent.ACTION_CALL + " tel:13800138000", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void rowExpandsBlacklistsAddsToContactsAndDeletes() {
		shadowOf(app).grantPermissions(RD, W);
		call("10086", null, 2, 1, 5);
		call("138 0013 8000", "张三", 1, 2, 5);
		open();
		click(row(0), R.id.dobtn);
		assertEquals(V, vis(row(0), R.id.dolayout));
		click(row(1), R.id.dobtn);
		assertEquals(G, vis(row(0), R.id.dolayout));
		assertEquals(V, vis(row(1), R.id.dolayout));
		click(row(1), R.id.dobtn);
		assertEquals(G, vis(row(1), R.id.dolayout));
		// After adding, the lookup by the +86 form succeeds; after removal, the plain form is not
		// listed.
		click(row(0), R.id.blacklist);
		assertEquals("移出黑名单", shown(row(0), R.id.blacklist));
		assertEquals(app.getColor(R.color.red), ((TextView) row(0).findViewById(R.id.blacklist)).getCurrentTextColor());
		assertEquals(V, vis(row(0), R.id.blacklistflag));
		assertTrue(DialogUtils.isBlacklisted("+8613800138000"));
		click(row(0), R.id.blacklist);
		assertEquals("加入黑名单", shown(row(0), R.id.blacklist));
		assertEquals(G, vis(row(0), R.id.blacklistflag));
		assertFalse(DialogUtils.isBlacklisted("13800138000"));
		click(row(1), R.id.addtocontact);
		Intent add = next(a, BookAdd.class);
		assertEquals("10086", add.getStringExtra("tel"));
		call("10010", null, 1, 3, 5);
		// Result code 1 reloads the list, which picks up the day-3 call, so row 1 is now the named
		// call and deleting it leaves the other two.
		shadowOf(a).receiveResult(add, 1, null); // saved: reload
		click(row(1), R.id.delbtn);
		assertEquals("[10010, 10086]", nums());
		assertEquals(2, q("count(*)", null));
	}

	@Test
	public void selectionModeChecksAllNoneAndDeletesCheckedUntilAFailure() {
		shadowOf(app).grantPermissions(RD, W);
		// Numbers 10000 to 10003 fall on days 4 down to 1, so they list in number order.
		for (int i = 0; i < 4; i++) call("1000" + i, null, 1, 4 - i, 5);
		open();
		click(f, R.id.selectbtn);
		assertEquals(V, f.bottomLayout.getVisibility());
		assertEquals(V, vis(row(0), R.id.checkBox1));
		click(f, R.id.selall_layout);
		assertTrue(((CheckBox) row(3).findViewById(R.id.checkBox1)).isChecked());
		click(f, R.id.noselall_layout);
		assertFalse(((CheckBox) row(3).findViewById(R.id.checkBox1)).isChecked());
		tap(0);
		tap(1);
		click(row(3), R.id.checkBox1);
		// Removing 10001 directly makes the fragment's delete of that checked row fail.
		app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "number=10001", null);
		click(f, R.id.del_layout); // deletes 3, fails on 1, so 0 stays
		assertEquals("没有删除通话记录的权限，请先授权", shadowOf(app).getNextStartedActivity().getStringExtra("message"));
		assertEquals("[10000, 10002]", nums());
	}

	@Test
	public void refusedPermissionsOfferSettingsAndGrantedOnesRunTheAction() {
		open();
		assertArrayEquals(new String[]{RD, W}, permit(a, false));
		// Refusal leads to a dialog with request code 14; Yes on it opens the app's details
		// settings with code 15.
		IntentForResult set = settings(14, "没有读取通话记录的权限，请先授权");
		assertEquals(15, set.requestCode);
		shadowOf(app).grantPermissions(RD);
		call("10086", null, 2, 1, 5);
		shadowOf(a).receiveResult(set.intent, 0, null);
		assertEquals(1, f.records.size());
		// Read is already held, so deleting asks only for write; its refusal dialog and settings
		// page use codes 31 and 32.
		click(row(0), R.id.delbtn);
		assertArrayEquals(new String[]{W}, permit(a, false));
		assertEquals(32, settings(31, "没有删除通话记录的权限，请先授权").requestCode);
		click(row(0), R.id.delbtn);
		permit(a, true);
		assertEquals(0, q("count(*)", null));
		assertEquals("没有通话记录", shown(f.getView(), R.id.norecorder));
		call("10010", null, 2, 1, 5);
		click(f, R.id.allbtn);
		tap(0);
		click(f, R.id.callbtn);
		assertArrayEquals(new String[]{C}, permit(a, false));
		assertEquals(42, settings(41, "没有拨打电话的权限，请先授权").requestCode);
		// rationale still offered: no dialog
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(C, true);
		click(f, R.id.callbtn);
		permit(a, false);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(a).intent.getAction());
	}
}
