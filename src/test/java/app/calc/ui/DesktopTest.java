/*
 * Starts MainActivity under Robolectric and checks its pager of DesktopFragment pages: which tiles
 * each page holds according to the programlist table in the blacklist database, what each tile
 * opens, the clock, colours and sizes set by preferences, the SMS badge, and the dialog helper.
 * Tests change the table through sql(), then call rebuildPages() or start a new activity, and
 * page() moves the pager and finds that page's fragment. reset() restores the time zone and static
 * counters before and after each test.
 */
package app.calc.ui;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.example.oldmanphone.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.*;

import app.base.data.prefs.store.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
public class DesktopTest {
	/**
	 * Captured at construction so reset() can undo the zone the clock test sets.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@Before
	@After // statics outlive a test class
	public void reset() {
		TimeZone.setDefault(zone);
		new BlacklistDb().close();
		AppConfig.newSmsCount = 0;
		DesktopFragment.lastMinute = -1;
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Opens the blacklist database, whose static handle one() also uses, and runs one statement
	 * with bound arguments.
	 */
	static void sql(String s, Object... args) {
		new BlacklistDb().open();
		BlacklistDb.db.execSQL(s, args);
	}

	static String one(String s) {
		new BlacklistDb().open();
		return DatabaseUtils.stringForQuery(BlacklistDb.db, s, null);
	}

	/**
	 * Moves to page i without animation so the pager creates it, then finds it by pageIndex among
	 * the activity's fragments; a page never created fails the test.
	 */
	static DesktopFragment page(MainActivity a, int i) {
		a.viewPager.setCurrentItem(i, false);
		idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof DesktopFragment && ((DesktopFragment) f).pageIndex == i)
				return (DesktopFragment) f;
		throw new AssertionError("no page " + i);
	}

	/**
	 * Slot keys in order, with - for an empty slot; substring(1) drops the leading comma.
	 */
	static String keys(DesktopFragment p) {
		String k = "";
		for (DesktopFragment.AppItem app : p.apps)
			k += "," + (app == null ? "-" : app.packageName);
		return k.substring(1);
	}

	/**
	 * Slot of the first tile with this key, so - gives the first empty slot.
	 */
	static int at(DesktopFragment p, String key) {
		return Arrays.asList(keys(p).split(",")).indexOf(key);
	}

	/**
	 * Clears earlier starts so the check after the click sees only what this tile started.
	 */
	static void click(DesktopFragment p, String key) {
		int pos = at(p, key);
		shadowOf(p.getActivity()).clearNextStartedActivities();
		p.gridView.performItemClick(p.gridView.getChildAt(pos), pos, pos);
		idle();
	}

	static View cell(DesktopFragment p, String key, int id) {
		return p.gridView.getChildAt(at(p, key)).findViewById(id);
	}

	/**
	 * The drawable resource a view was inflated from: an ImageView's drawable, else the
	 * background.
	 */
	static int res(View v) {
		return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pagesFollowProgramListTable() {
		start();
		for (int i = 0; i < 9; i++) // not fixed: shown unchecked
			sql("insert into programlist (appName,packageName,sort,fixed,checked) values (?,?,?,0,0)",
					"p" + i, "p" + i, i == 8 ? null : 20 - i);
		sql("insert into programlist (appName,packageName,sort,fixed,checked) values ('h','hidden',99,1,0)");
		MainActivity a = start();
		assertEquals("1", one("select count(*) from programlist where packageName='sms'"));
		assertEquals(3, a.adapter.getCount());
		// Page 0 holds six tiles and page 1 nine: the remaining rows, the built-in tiles, then p8,
		// whose null sort is stored as 0.
		assertEquals("p0,p1,p2,p3,p4,p5", keys(page(a, 0)));
		String page1 = "p6,p7,sms,jisuan,soscall,mylocation,Magnifying,sanyanggjbtn,p8";
		assertEquals(page1, keys(page(a, 1)));
		assertEquals("editdesktopbtn,-,-,-,-,-,-,-,-", keys(page(a, 2)));
		assertEquals("0", one("select sort from programlist where packageName='p8'"));
		// After this setting is saved the rebuild keeps two pages with page 1 unchanged, dropping
		// the page of just the edit tile.
		PrefsHelper.save("1", 7);
		a.rebuildPages();
		assertEquals(2, a.adapter.getCount());
		assertEquals(page1, keys(page(a, 1)));
	}

	@Test
	public void eachTileOpensItsScreen() {
		MainActivity a = start();
		ShadowActivity sa = shadowOf(a);
		DesktopFragment p = page(a, 0);
		click(p, "jisuan");
		is(JisuanmainActivity.class, sa.getNextStartedActivity());
		click(p, "soscall");
		is(Sos.class, sa.getNextStartedActivity());
		click(p, "mylocation");
		is(myLocation.class, sa.getNextStartedActivity());
		click(p, "Magnifying");
		is(Magnifying.class, sa.getNextStartedActivityForResult().intent);
		click(p, "sanyanggjbtn");
		Intent news = sa.getNextStartedActivity();
		assertEquals("news", news.getAction());
		assertEquals(News.class.getName(), news.resolveActivity(a.getPackageManager()).getClassName());

		PackageInfo pi = new PackageInfo();
		pi.packageName = "x.radio";
		ComponentName main = new ComponentName("x.radio", "x.radio.Main");
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		pm.installPackage(pi);
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, f);
		// x.radio gets a launcher activity, x.gone no package; their rows show only after the edit
		// screen returns.
		sql("insert into programlist (packageName,sort,fixed) values ('x.radio',0,0),('x.gone',-1,0)");

		p = page(a, 1);
		click(p, "editdesktopbtn");
		IntentForResult edit = sa.getNextStartedActivityForResult();
		is(ProgramList.class, edit.intent);
		// Result OK for request 20004 rebuilds the pages; x.gone with sort -1 follows x.radio with
		// sort 0.
		assertEquals(20004, edit.requestCode);
		sa.receiveResult(edit.intent, Activity.RESULT_OK, null);
		p = page(a, 1);
		assertEquals("x.radio,x.gone,editdesktopbtn,-,-,-,-,-,-", keys(p));
		click(p, "x.radio");
		assertEquals(main, sa.getNextStartedActivity().getComponent());
		click(p, "-");
		assertNull(sa.getNextStartedActivity());

		// A missing package asks for confirmation with request 0 and the run-failure text; Yes
		// answers 20000 and deletes the row, so the tile disappears.
		click(p, "x.gone");
		IntentForResult ask = sa.getNextStartedActivityForResult();
		assertEquals(0, ask.requestCode);
		assertEquals(a.getString(R.string.runappfail), ask.intent.getStringExtra("message"));
		assertEquals(20000, shadowOf(yes(a, ask)).getResultCode());
		assertEquals("0", one("select count(*) from programlist where packageName='x.gone'"));
		assertEquals("x.radio,editdesktopbtn,-,-,-,-,-,-,-", keys(page(a, 1)));
	}

	@Test
	public void clockShowsTimePeriodAndWeekAndOpensHuangli() {
		long utcHour = System.currentTimeMillis() / 3600000 % 24;
		// An offset of (39 - utcHour) % 24 hours puts local time at 15:xx: for utcHour 10 the
		// offset is 29 % 24 = 5, and 10 + 5 = 15. The clock may read 16 if the hour turns
		// mid-test.
		TimeZone.setDefault(new SimpleTimeZone((int) (39 - utcHour) % 24 * 3600000, "T")); // 15:xx here
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		DesktopFragment p = page(c.get(), 0);
		TextView clock = p.clockText;
		assertTrue(text(clock).matches("1[56]:\\d\\d"));
		assertEquals("", text(p.timeNameText));
		// Blanking the clock and forgetting the last minute makes the next tick redraw it within
		// the 8000 ms idle.
		clock.setText("");
		DesktopFragment.lastMinute = -1;
		idle(8000);
		assertTrue(text(clock).matches("1[56]:\\d\\d"));
		// After this setting is saved and the activity resumes, the same hour reads as 03 or 04
		// with an afternoon label.
		PrefsHelper.save("1", 32);
		c.pause().resume();
		assertTrue(text(clock).matches("0[34]:\\d\\d"));
		assertEquals("下午", text(p.timeNameText));
		// Weekday character indexed from Sunday, since DAY_OF_WEEK counts from 1.
		char week = "日一二三四五六".charAt(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);
		p.timeLayout.performClick();
		Intent h = shadowOf(c.get()).getNextStartedActivity();
		is(Huangli.class, h);
		assertEquals("星期" + week, h.getCharSequenceExtra("week").toString());
	}

	@Test
	public void tiledColoursBackgroundsAndTextSizeFollowSettings() {
		PrefsHelper.save("1", 6);
		PrefsHelper.save("4", 14);
		PrefsHelper.save("50", 24);
		MainActivity a = start();
		DesktopFragment p = page(a, 0);
		assertEquals(a.getColor(R.color.help_view), ((ColorDrawable) p.timeLayout.getBackground()).getColor());
		assertEquals(a.getColor(R.color.black), ((ColorDrawable) p.gridView.getBackground()).getColor());
		assertEquals(View.VISIBLE, p.getView().findViewById(R.id.line).getVisibility());
		assertEquals(R.drawable.back3, res(cell(p, "sms", R.id.mainlayout)));
		assertEquals(R.drawable.back4, res(cell(p, "jisuan", R.id.mainlayout)));
		float px = ((TextView) cell(p, "sms", R.id.textView1)).getTextSize();
		// Tile text size is compared in pixels: 46 scaled by display density.
		assertEquals(46 * a.getResources().getDisplayMetrics().density, px, 0.01);
	}

	static int badge(DesktopFragment p) {
		return cell(p, "sms", R.id.counttext).getVisibility();
	}

	@Test
	public void smsBadgeFollowsIncomingSmsAndMissingPackageShowsPlaceholder() {
		MainActivity a = start();
		ShadowActivity sa = shadowOf(a);
		// Nine extra rows spread the tiles over three pages, with sms on page 0.
		for (int i = 0; i < 9; i++) // three pages, sms on the first
			sql("insert into programlist (packageName,sort,fixed) values (?,-1,0)", "p" + i);
		a.rebuildPages();
		page(a, 1); // away and back: every page stays, so none clears the listener
		DesktopFragment p = page(a, 0);
		assertEquals(View.GONE, badge(p));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		a.getApplicationContext().sendBroadcast(sms);
		idle();
		assertEquals(1, AppConfig.newSmsCount);
		assertEquals(View.VISIBLE, badge(p));

		click(p, "sms");
		IntentForResult open = sa.getNextStartedActivityForResult();
		is(Sms.class, open.intent);
		assertEquals(0, AppConfig.newSmsCount);
		assertEquals(View.GONE, badge(p));
		SmsReceiver.smsChangeListener = null; // as another page's onDestroy leaves it
		sa.receiveResult(open.intent, Activity.RESULT_OK, null); // request 1 points it back here
		assertSame(p, ((DesktopRefreshListener) SmsReceiver.smsChangeListener).owner);

		sql("insert into programlist (packageName,sort,fixed) values ('x.gone',9,0)");
		a.rebuildPages();
		p = page(a, 0);
		// A row for an uninstalled package still gets a tile, with the not-exists text and icon.
		assertEquals(a.getString(R.string.appnoexists), text(cell(p, "x.gone", R.id.textView1)));
		assertEquals(R.drawable.noexists, res(cell(p, "x.gone", R.id.imageView1)));
	}

	@Test
	public void dialogShowsItsTextsAndReturnsCodeAndArgOnYesNothingOnNo() {
		MainActivity a = start();
		DialogUtils.showDialog(a, "T", "M", "Y", "N", 0, "x", 7);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(7, r.requestCode);
		DialogActivity d = dialog(r.intent);
		String shown = "";
		for (int id : new int[]{R.id.dialogtitle, R.id.dialogmessage, R.id.yesbtn, R.id.nobtn})
			shown += text(d.findViewById(id)) + "|";
		assertEquals("T|M|Y|N|", shown);
		d.findViewById(R.id.yesbtn).performClick();
		assertEquals(7, shadowOf(d).getResultCode());
		assertEquals("x", shadowOf(d).getResultIntent().getStringExtra("arg"));
		// A second dialog from the same intent checks No: cancelled, with no result intent.
		d = dialog(r.intent);
		d.findViewById(R.id.nobtn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		assertNull(shadowOf(d).getResultIntent());

		// Shown from DialogUtils.context with empty button texts, the dialog starts through the
		// application with FLAG_ACTIVITY_NEW_TASK and hides its No button.
		DialogUtils.showDialog(DialogUtils.context, "T", "M", "", "", 0, "", 0);
		Intent i = shadowOf(a.getApplication()).getNextStartedActivity();
		assertNotEquals(0, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(View.GONE, dialog(i).findViewById(R.id.nobtn).getVisibility());
	}
}
