/*
 * Drives the contacts tab of the Mainphone activity against a stub contacts provider: list and
 * grid layouts, the attention-group header, photos, delayed search, selection with speech and
 * calling, row actions, batch delete with progress, and permission refusals. attention() puts raw
 * contacts into a group named like the first header, and rows() renders the list as text with one
 * entry per number, so a contact with two numbers gives two rows. Header rows appear here while
 * that group has members; once it empties, the list shows bare rows.
 */
package app.calc.ui;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static provider.ContactsStubProvider.*;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.provider.ContactsContract;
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

import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

import javax.imageio.ImageIO;

import provider.ContactsStubProvider;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
	static final String RD = "android.permission.READ_CONTACTS", W = "android.permission.WRITE_CONTACTS", C = "android.permission.CALL_PHONE";
	/**
	 * The confirm prompt passed to yes() with request code 3 or 4 before a delete runs.
	 */
	static final String DEL = "确定删除?";
	static final int V = View.VISIBLE, G = View.GONE;
	Application app = RuntimeEnvironment.getApplication();
	int ORANGE = app.getColor(R.color.Orange);
	ContentResolver cr = app.getContentResolver();
	Mainphone a;
	ContactsFragment f;

	@After
	public void tearDown() {
		new BlacklistDb().close(); // none left open
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		new BlacklistDb().close();
	}

	long add(String name, String... numbers) {
		return addContact(cr, name, numbers);
	}

	/**
	 * Creates a group named as the list's first header and adds each given raw contact id to it.
	 */
	void attention(long... raws) {
		long g = addGroup(cr, "关注联系人");
		for (long r : raws) addToGroup(cr, r, g);
	}

	void open() {
		a = Robolectric.buildActivity(Mainphone.class).setup().get();
		a.findViewById(R.id.option2).performClick();
		f = (ContactsFragment) a.fragments[2];
		idle(10);
	}

	View row(int i) {
		return f.contactListView.getAdapter().getView(i + 1, null, f.contactListView);
	}

	// the list as shown: [header] or name:number
	String rows() {
		// Header rows have no name view, so they are written as [text]; every entry ends with a
		// bar, and an empty list gives an empty string.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.listAdapter.getCount(); i++) {
			View v = row(i);
			b.append(v.findViewById(R.id.name) == null ? "[" + shown(v, R.id.textView1) + "]" : shown(v, R.id.name) + ":" + shown(v, R.id.phone)).append('|');
		}
		return b.toString();
	}

	String title() {
		return f.titleText.getText().toString();
	}

	String note() {
		return shown(f.getView(), R.id.nocontact);
	}

	/**
	 * Switching to tab 0 and back makes the fragment load again, picking up provider changes made
	 * since open().
	 */
	void reshow() {
		a.findViewById(R.id.option0).performClick();
		a.findViewById(R.id.option2).performClick();
		idle(10);
	}

	View cell(int i) {
		return f.gridAdapter.getView(i, null, f.gridView);
	}

	int bg(View v, int id) {
		return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
	}

	void tap(int i) {
		f.contactListView.performItemClick(row(i), i + 1, i + 1);
		idle(10);
	}

	/**
	 * An n by n black PNG; photo() reads only its width, which tells which source a row's picture
	 * came from.
	 */
	byte[] png(int n) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(n, n, BufferedImage.TYPE_INT_RGB), "png", o);
		return o.toByteArray();
	}

	/**
	 * 0 for a hidden photo, otherwise the bitmap's pixel width.
	 */
	int photo(int i) {
		ImageView p = row(i).findViewById(R.id.photo);
		return p.getVisibility() != V ? 0 : ((BitmapDrawable) p.getDrawable()).getBitmap().getWidth();
	}

	/**
	 * Answers every query with an empty cursor holding only an _id column; reloading with it in
	 * place shows the no-permission note.
	 */
	public static class Refusing extends ContactsStubProvider {
		@Override
		public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
			return new MatrixCursor(new String[]{"_id"});
		}
	}

	@Test
	public void listPutsAttentionGroupFirstOneRowPerNumberWithPhotosAndCount() throws IOException {
		shadowOf(app).grantPermissions(RD, W);
		long bob = add("Bob", "111");
		// Ann's second number, with a hyphen and a space, lists as 2234.
		long ann = add("Ann", "222", "22-3 4");
		add("Cat", "333");
		attention(bob);
		setPhoto(cr, bob, png(5));
		setPhoto(cr, ann, png(5));
		// Bob also gets a 3-pixel file named after his number in the photo folder; his row shows
		// width 3, so the file wins over his 5-pixel provider photo, while Ann shows her provider
		// photo and Cat none.
		java.nio.file.Files.write(new File(AppConfig.photoDir, "111.jpg").toPath(), png(3));
		open();
		assertEquals("[关注联系人]|Bob:111|[全部联系人]|Ann:222|Ann:2234|Cat:333|", rows());
		// The title counts number rows, not contacts: Bob, Ann twice and Cat make 4 from three
		// contacts.
		assertEquals("4位联系人", title());
		assertFalse(f.contactListView.getAdapter().isEnabled(0)); // the spacer header takes no taps
		assertEquals(3, photo(1));
		assertEquals(5, photo(3));
		assertEquals(0, photo(5));
		Robolectric.setupContentProvider(Refusing.class, ContactsContract.AUTHORITY);
		reshow();
		assertEquals("没有获得所需的权限，请先授权", note());
	}

	String grid() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < f.gridAdapter.getCount(); i++) {
			TextView t = cell(i).findViewById(R.id.textView1);
			b.append(t.getText()).append('|');
		}
		return b.toString();
	}

	@Test
	public void gridModeHasTwoBlanksAndAFillerThatIgnoreTapsAndIsRemembered() {
		shadowOf(app).grantPermissions(RD, W);
		add("Ann", "222");
		add("Bob", "111");
		add("Cat", "333");
		open();
		click(f, R.id.showtypebtn);
		// Cells start with two blanks, then names, then a one-space filler: three names make five
		// cells plus the filler, while four names below make six and no filler.
		assertEquals("||Ann|Bob|Cat| |", grid());
		assertEquals("3位联系人", title());
		// Taps on Bob, both blanks and the filler leave Bob selected, so blank and filler cells
		// change nothing.
		for (int i : new int[]{3, 0, 1, 5}) f.gridView.performItemClick(null, i, i);
		assertEquals(V, f.callLayout.getVisibility()); // Bob stays selected
		assertEquals(ORANGE, bg(cell(3), R.id.mainlayout));
		open(); // comes back as a grid
		assertEquals(V, f.gridView.getVisibility());
		add("Dan", "444");
		click(f, R.id.showtypebtn);
		// Two toggles rebuild the grid so it includes Dan.
		click(f, R.id.showtypebtn);
		assertEquals("||Ann|Bob|Cat|Dan|", grid());
	}

	@Test
	public void searchRunsOnceASecondAfterFirstKey() {
		shadowOf(app).grantPermissions(RD, W);
		add("Ann", "138 0013 8000");
		attention(add("Bob", "139-1111-2222"));
		add("Cat", "13700000000");
		open();
		f.searchEdit.setText("1391");
		idle(500);
		f.searchEdit.append("1112222");
		idle(499);
		// Before the second passes, all five items remain, headers included.
		assertEquals(5, f.contactItems.size());
		idle(1);
		// Bob is in the attention group, so his match keeps that header; the later Ann and Cat
		// matches show none.
		assertEquals("[关注联系人]|Bob:13911112222|", rows());
		add("Dan", "13911112222");
		idle(2000);
		assertEquals("[关注联系人]|Bob:13911112222|", rows()); // ran once
		for (String s : new String[]{"13800138000=Ann:13800138000|", "Ca=Cat:13700000000|", "zz="}) {
			f.searchEdit.setText(s.split("=")[0]);
			idle(1000);
			assertEquals(s.substring(s.indexOf('=') + 1), rows());
		}
		assertEquals("没有找到", note());
		f.clearButton.performClick();
		idle(1000);
		assertEquals("4位联系人", title());
	}

	@Test
	public void selectedContactIsHighlightedSpokenAndCalled() throws Exception {
		shadowOf(app).grantPermissions(RD, W);
		add("Ann", "222");
		add("Bob", "111");
		open();
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		TextToSpeech tts = SpeechHelper.tts; // bind the engine, report it ready
		engineUp(tts);
		// Row 1 is Bob; the spoken text joins name and number.
		tap(1);
		assertEquals(V, f.callLayout.getVisibility());
		assertEquals(ORANGE, bg(row(1), R.id.toplayout));
		assertEquals("Bob111", shadowOf(tts).getLastSpokenText());
		click(f, R.id.showtypebtn);
		// Grid positions 0 and 1 are blanks, so position 2 is Ann, and a grid tap speaks the name
		// alone.
		f.gridView.performItemClick(null, 2, 2);
		idle(10);
		assertEquals("Ann", shadowOf(tts).getLastSpokenText());
		// After this setting is saved, selecting Bob at position 3 leaves the speech at Ann, yet
		// the call goes to Bob's number.
		PrefsHelper.save("0", 36);
		f.gridView.performItemClick(null, 3, 3);
		idle(10);
		assertEquals("Ann", shadowOf(tts).getLastSpokenText());
		click(f, R.id.callbtn);
		assertArrayEquals(new String[]{C}, permit(a, true));
		idle(10);
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:111", dial.getAction() + " " + dial.getDataString());
	}

	@Test
	public void rowExpandsEditsBlacklistsAndDeletesAfterConfirm() {
		shadowOf(app).grantPermissions(RD, W);
		long ann = add("Ann", "222", "223");
		add("Bob", "111");
		// Three extra tables each hold +86222 and 111, to show which numbers a delete removes from
		// them.
		new BlacklistDb().open();
		for (String t : new String[]{"locationmenber", "sos", "locationlist"}) {
			BlacklistDb.db.execSQL("create table " + t + "(ID integer primary key,phoneNumber text)");
			BlacklistDb.db.execSQL("insert into " + t + "(phoneNumber) values ('+86222'),('111')");
		}
		open();
		assertEquals("Ann:222|Ann:223|Bob:111|", rows());
		click(row(0), R.id.dobtn);
		assertEquals(V, vis(row(0), R.id.dolayout));
		click(row(1), R.id.dobtn);
		assertEquals(G, vis(row(0), R.id.dolayout));
		assertEquals(V, vis(row(1), R.id.dolayout));
		click(row(1), R.id.editbtn);
		Intent e = next(a, BookAdd.class);
		// Edit opens BookAdd with the raw contact id and the data row id of the expanded number,
		// Ann's second one at item 1.
		assertEquals(ann + "", e.getStringExtra("contactid"));
		assertEquals(f.contactItems.get(1).dataId, e.getStringExtra("_id"));
		click(row(2), R.id.blacklist);
		assertEquals("移出黑名单", shown(row(2), R.id.blacklist));
		assertEquals(V, vis(row(2), R.id.blacklistflag));
		click(row(2), R.id.blacklist);
		assertEquals("加入黑名单", shown(row(2), R.id.blacklist));
		click(row(0), R.id.delbtn);
		assertNull(yes(a, 3, DEL));
		assertEquals("Ann:223|Bob:111|", rows());
		new BlacklistDb().open(); // +86222 left all three
		// Each table loses its +86222 entry for the deleted 222 and keeps 111: 1 + 1 + 1 = 3.
		assertEquals(3, DatabaseUtils.longForQuery(BlacklistDb.db, "select (select count(*) from locationmenber where phoneNumber='111')"
				+ "+(select count(*) from sos)+(select count(*) from locationlist)", null));
		click(row(0), R.id.delbtn);
		yes(a, 3, DEL);
		assertEquals("Bob:111|", rows());
		assertEquals("1位联系人", title());
		// Deleting Ann's last number removes her raw contact, leaving Bob's alone.
		assertEquals(1, cr.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void addAndBlacklistButtonsOpenTheirPagesAndReloadOnReturn() {
		shadowOf(app).grantPermissions(RD, W);
		open();
		assertEquals("0位联系人", title());
		click(f, R.id.addbtn);
		Intent add = next(a, BookAdd.class);
		click(f, R.id.blacklistbtn);
		Intent black = next(a, Blacklist.class);
		add("Ann", "222");
		// Result codes 1 from BookAdd and 2 from Blacklist each reload the list, adding the
		// contact created just before.
		shadowOf(a).receiveResult(add, 1, null);
		idle(10);
		assertEquals("Ann:222|", rows());
		add("Bob", "111");
		shadowOf(a).receiveResult(black, 2, null);
		idle(10);
		assertEquals("Ann:222|Bob:111|", rows());
	}

	@Test
	public void selectionModeDeletesCheckedAfterConfirmWithProgressAndDropsEmptyHeaders() {
		shadowOf(app).grantPermissions(RD, W);
		attention(add("Bob", "111"));
		add("Ann", "222");
		add("Cat", "333");
		add("Dan", "444");
		open();
		click(f, R.id.selectbtn);
		assertEquals(V, f.bottomLayout.getVisibility());
		// Row 1 is Bob under the attention header; the tap on Bob and the box of Cat at row 4 mark
		// two of four.
		assertEquals(V, vis(row(1), R.id.checkBox1));
		click(f, R.id.selall_layout);
		assertTrue(((CheckBox) row(5).findViewById(R.id.checkBox1)).isChecked());
		click(f, R.id.noselall_layout);
		assertFalse(((CheckBox) row(5).findViewById(R.id.checkBox1)).isChecked());
		tap(1);
		click(row(4), R.id.checkBox1);
		ShadowPausedAsyncTask.overrideExecutor(r -> { // on its own thread, done before the list lays out again
			Thread t = new Thread(r);
			t.start();
			try { t.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
		});
		click(f, R.id.del_layout);
		yes(a, 4, DEL);
		// After the joined background run the note shows the first step; the loop below runs
		// main-looper tasks one at a time, keeping the last note seen while the message area was
		// visible.
		assertEquals("正在删除 1/2", note());
		f.contactListView.requestLayout();
		f.contactListView.layout(0, 0, 480, 800); // the list is changed and told on the main thread only
		String seen = "";
		for (int i = 0; i < 9 && f.messageLayout.getVisibility() == V; i++) {
			seen = note();
			shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		}
		assertEquals("正在删除 2/2", seen); // last progress
		assertEquals(G, f.messageLayout.getVisibility());
		// With Bob gone the attention group is empty, so both headers are gone too.
		assertEquals("Ann:222|Dan:444|", rows());
		assertEquals("2位联系人", title());
	}

	@Test
	public void refusedPermissionsOfferSettingsAndGrantedOnesRunTheAction() {
		add("Ann", "222");
		open();
		assertArrayEquals(new String[]{RD, W}, permit(a, false));
		idle(10);
		// Refusal leads to dialog code 14, whose Yes opens the app's settings with code 15.
		IntentForResult set = yes(a, 14, "没有读取联系人的权限，请先授权");
		assertEquals(15, set.requestCode);
		assertEquals("package:com.example.oldmanphone", set.intent.getDataString());
		shadowOf(app).grantPermissions(RD);
		shadowOf(a).receiveResult(set.intent, 0, null);
		assertEquals("Ann:222|", rows());
		// The delete confirm comes first, then the write permission request.
		click(row(0), R.id.delbtn);
		yes(a, 3, DEL);
		assertArrayEquals(new String[]{W}, permit(a, false));
		idle(10);
		assertEquals(32, yes(a, 31, "没有删除联系人的权限，请先授权").requestCode);
		click(row(0), R.id.delbtn);
		yes(a, 3, DEL);
		permit(a, true);
		idle(10);
		assertEquals("", rows());
		add("Bob", "111");
		reshow();
		tap(0);
		click(f, R.id.callbtn);
		assertArrayEquals(new String[]{C}, permit(a, false));
		idle(10);
		assertEquals(42, yes(a, 41, "没有拨打电话的权限，请先授权").requestCode);
	}
}
