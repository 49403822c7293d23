package com.example.oldmanphone;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.*;

import android.Manifest.permission;
import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.base.data.prefs.store.PrefsHelper;
import app.calc.ui.*;
import provider.*;

/** The SMS list (Sms) opened from the desktop's sms tile, on SmsStubProvider. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
	/**
	 * Requested together, so a denial is answered with DENIED, one -1 for each of the three.
	 */
	static final String[] PERMS = {permission.READ_SMS, permission.RECEIVE_SMS, permission.SEND_SMS};
	static final int[] DENIED = {-1, -1, -1};
	Application app = RuntimeEnvironment.getApplication();
	ContentResolver cr = app.getContentResolver();
	/**
	 * Fixed once per test instance; rows dated now show HH:mm, while the 1500000000000 message
	 * shows yyyy-MM-dd.
	 */
	long now = System.currentTimeMillis();

	@Before
	public void setUp() {
		new BlacklistDb().close(); // statics outlive a test: start each on its own app database
		// A new provider instance per test, and its onCreate closes the previous test's database
		// of the same schema, so messages do not carry over.
		Robolectric.setupContentProvider(SmsStubProvider.class, "sms");
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		shadowOf(app).grantPermissions(PERMS);
		shadowOf(app).grantPermissions(permission.READ_CONTACTS);
		// This static field outlives a test, so a listener from an earlier screen would otherwise
		// still be there when this test's broadcasts arrive.
		SmsReceiver.smsChangeListener = null;
	}

	/** Taps the desktop's sms tile; returns the Sms screen it starts, loaded. */
	Sms openFromDesktop() {
		MainActivity desktop = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(0);
		// The first fragment is taken as the desktop page, and its apps are scanned for the sms
		// tile by packageName; with no such tile the loop runs off the end of the list and throws.
		DesktopFragment page = (DesktopFragment) desktop.getSupportFragmentManager().getFragments().get(0);
		int i = 0;
		while (!"sms".equals(page.apps.get(i).packageName)) i++;
		// Set to 2 first, so the assertion after the click shows that opening the tile resets the
		// count.
		AppConfig.newSmsCount = 2;
		page.gridView.performItemClick(null, i, i);
		assertEquals(0, AppConfig.newSmsCount);
		return open(next(desktop, Sms.class));
	}

	static Sms open(Intent i) {
		Sms sms = Robolectric.buildActivity(Sms.class, i).setup().get();
		idle(500);
		return sms;
	}

	static View row(Sms sms, int i) {
		// A new row view on each call with no convertView, reflecting the adapter's data at that
		// moment.
		return sms.adapter.getView(i, null, sms.listView);
	}

	int count(String where) {
		try (Cursor c = cr.query(Uri.parse("content://sms"), null, where, null, null)) {
			return c.getCount();
		}
	}

	long add(String address, String body, long date, boolean read) {
		return SmsStubProvider.addInboxSms(cr, address, body, date, read);
	}

	String lastDialogMessage() {
		// Reads the message extra of the app's next started activity, where the tests expect the
		// screen's dialog to appear.
		return shadowOf(app).getNextStartedActivity().getStringExtra("message");
	}

	@Test
	public void inboxShowsNewestPerThreadNameDateUnread() {
		// Stored with spaces as 138 0000 1111, yet row 0 must still show 张三 for +8613800001111.
		ContactsStubProvider.addContact(cr, "张三", "138 0000 1111");
		// Pref 23 gets the _id of this first inserted message, so the two +86 messages added next
		// have higher ids.
		PrefsHelper.save(String.valueOf(add("10086", "话费", 1500000000000L, false)), 23);
		add("+8613800001111", "昨天", now - 86400000L * 2, true);
		long newest = add("+8613800001111", "你好", now, false);

		Sms sms = openFromDesktop();
		// Three messages in two threads give two rows, with the thread holding the newest message
		// first.
		assertEquals(2, sms.messages.size());
		View r0 = row(sms, 0), r1 = row(sms, 1);
		assertEquals("张三", text(r0, R.id.titletext));
		assertEquals("你好", text(r0, R.id.textView1));
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now)), text(r0, R.id.datetext));
		assertEquals(VISIBLE, vis(r0, R.id.counttext));
		assertEquals("10086", text(r1, R.id.titletext));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1500000000000L)), text(r1, R.id.datetext));
		// unread, but not above the saved highest id: shown read
		assertEquals(GONE, vis(r1, R.id.counttext));
		// Opening the list raised pref 23 to the id of the newest message.
		assertEquals(String.valueOf(newest), PrefsHelper.read(23));

		// without READ_CONTACTS: the address; the newest id is saved now, so read
		shadowOf(app).denyPermissions(permission.READ_CONTACTS);
		// open(null) builds the Sms screen with no intent from the desktop.
		r0 = row(open(null), 0);
		assertEquals("+8613800001111", text(r0, R.id.titletext));
		assertEquals(GONE, vis(r0, R.id.counttext));
	}

	@Test
	public void tapOpensDetailMarksReadReturnReloads() {
		add("10086", "a", now, false);
		Sms sms = openFromDesktop();
		assertEquals(VISIBLE, vis(row(sms, 0), R.id.counttext));
		sms.listView.performItemClick(null, 0, 0);
		IntentForResult detail = next(sms);
		is(Smsdetail.class, detail.intent);
		assertEquals(1, detail.requestCode);
		assertEquals(sms.messages.get(0).threadId, detail.intent.getStringExtra("groupid"));
		assertEquals(0, detail.intent.getIntExtra("groupindex", -1));
		// The detail intent carries the thread id as a string, index 0 and lastid -1, and the
		// row's unread count is hidden at once, before any result comes back.
		assertEquals(-1L, detail.intent.getLongExtra("lastid", 0));
		assertEquals(GONE, vis(row(sms, 0), R.id.counttext));

		// Added while the detail screen is up; on return the list reloads, so it has two rows with
		// the newer 10010 thread first.
		add("10010", "b", now, false);
		// back from the detail screen, which sets no result
		shadowOf(sms).receiveResult(detail.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, sms.messages.size());
		assertEquals("10010", sms.messages.get(0).address);
	}

	@Test
	public void deleteThreadClearAllAndFailures() {
		add("10086", "a1", now - 2000, true);
		add("10010", "b", now - 1000, true);
		// 10086 holds two messages including the newest, so row 0 is its thread and its delete
		// removes both.
		add("10086", "a2", now, true);
		Sms sms = openFromDesktop();
		click(row(sms, 0), R.id.delbtn);
		assertEquals(0, count("address='10086'"));
		assertEquals(1, sms.messages.size());

		// the thread is already gone: the delete fails
		cr.delete(Uri.parse("content://sms"), null, null);
		click(row(sms, 0), R.id.delbtn);
		assertEquals(1, sms.messages.size());
		assertEquals(app.getString(R.string.del_sms_no), lastDialogMessage());

		// Two new threads, so the clear has something to remove; it first asks with the
		// clearallsms message.
		add("10000", "c", now, true);
		add("10001", "d", now, true);
		sms.clearButton.performClick();
		IntentForResult ask = next(sms);
		assertEquals(app.getString(R.string.clearallsms), ask.intent.getStringExtra("message"));
		yes(sms, ask);
		assertEquals(0, count(null));
		assertEquals(0, sms.messages.size());
		// With no messages left, the empty view shows and the clear button hides.
		assertEquals(VISIBLE, sms.noInfoView.getVisibility());
		assertEquals(GONE, sms.clearButton.getVisibility());

		// clearing an empty provider fails
		shadowOf(sms).receiveResult(ask.intent, 20000, new Intent());
		assertEquals(app.getString(R.string.del_sms_no), lastDialogMessage());
	}

	@Test
	public void defaultAppBannerGoesOnceDefault() {
		ShadowSms.setDefaultSmsPackage("com.other.sms");
		add("10086", "a", now, false);
		Sms sms = openFromDesktop();
		assertEquals(VISIBLE, sms.smsDefaultLayout.getVisibility());
		// While another package is the default, rows carry kind 1; after this app becomes default
		// they carry kind 0.
		assertEquals(1, sms.messages.get(0).kind);
		sms.findViewById(R.id.setsmsdefaultbtn).performClick();
		IntentForResult ask = next(sms);
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
		assertEquals(app.getPackageName(), ask.intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// Request code 2; a cancelled result with the default unchanged keeps the banner, which
		// hides only once the shadow reports this app as default when the result arrives.
		assertEquals(2, ask.requestCode);
		shadowOf(sms).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertEquals(VISIBLE, sms.smsDefaultLayout.getVisibility());
		ShadowSms.setDefaultSmsPackage(app.getPackageName());
		shadowOf(sms).receiveResult(ask.intent, Activity.RESULT_OK, null);
		assertEquals(GONE, sms.smsDefaultLayout.getVisibility());
		assertEquals(0, sms.messages.get(0).kind);
		ShadowSms.setDefaultSmsPackage(null); // no default sms app at all
		assertEquals(VISIBLE, open(null).smsDefaultLayout.getVisibility());
	}

	@Test
	public void arrivingSmsReloadsAndClearsCount() {
		Sms sms = openFromDesktop();
		add("10086", "新短信", now, false);
		// A bare SMS_RECEIVED broadcast with no message data is enough; the new body comes from
		// the provider.
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle(0);
		assertEquals(0, AppConfig.newSmsCount);
		assertEquals("新短信", sms.messages.get(0).body);
		Robolectric.buildActivity(Sms.class).setup().destroy(); // a closed screen counts no more
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle(0);
		// With no open screen, the broadcast raises newSmsCount from 0 to 1.
		assertEquals(1, AppConfig.newSmsCount);
	}

	@Test
	public void refusedPermissionSettingsPageOrClose() {
		shadowOf(app).denyPermissions(PERMS);
		add("10086", "a", now, false);
		Sms sms = openFromDesktop();
		// All three permissions are asked for at once, with request code 10.
		assertEquals(10, shadowOf(sms).getLastRequestedPermission().requestCode);
		answer(sms, 10, PERMS, DENIED);
		// After the denial, dialog 11 shows read_sms_no; confirming it opens this app's details
		// page with request code 12 and a package: URI.
		IntentForResult page = yes(sms, 11, app.getString(R.string.read_sms_no));
		assertEquals(12, page.requestCode);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.intent.getAction());
		assertEquals("package:" + app.getPackageName(), page.intent.getDataString());
		shadowOf(app).grantPermissions(PERMS);
		// Back from the page with permissions now granted, the one message loads even though the
		// result is RESULT_CANCELED.
		shadowOf(sms).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
		assertEquals(1, sms.messages.size());
		assertFalse(sms.isFinishing());

		// dialog 11 refused: the screen closes
		shadowOf(app).denyPermissions(PERMS);
		Sms no = open(null);
		answer(no, 10, PERMS, DENIED);
		// Cancelling dialog 11 finishes the screen.
		shadowOf(no).receiveResult(next(no).intent, Activity.RESULT_CANCELED, null);
		assertTrue(no.isFinishing());

		// refused while Android would still ask again: closes at once
		Sms closes = open(null);
		for (String p : PERMS)
			shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
		answer(closes, 10, PERMS, DENIED);
		assertTrue(closes.isFinishing());
	}
}
