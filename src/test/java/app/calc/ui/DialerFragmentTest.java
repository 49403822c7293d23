/*
 * Drives the Mainphone dialer page through its real views under Robolectric. Each test resets
 * shared statics and stub providers in setUp, builds the activity with start, then taps keypad
 * cells with press and checks the number field, the contact list, sounds and started intents.
 * Permission prompts are answered with answer, which consumes started-for-result intents up to the
 * request and replies through Screens.permit. call drains started activities to find the placed
 * call. start must run before press, number or answer, since they all read the dialer field it
 * sets.
 */
package app.calc.ui;

import static android.Manifest.permission.*;
import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.*;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.example.oldmanphone.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.Locale;

import provider.*;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {
    Application app = RuntimeEnvironment.getApplication();
    org.robolectric.android.controller.ActivityController<Mainphone> controller;
    Mainphone phone;
    DialerFragment dialer;

    @Before
    public void setUp() {
        new BlacklistDb().close(); // statics outlive a test: start each on its own app database
        // Contact and call log queries from the app reach these stub providers, so tests seed
        // contacts with ContactsStubProvider.addContact and read no device data.
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLog.AUTHORITY);
        // Every media file the player opens reports a 10000 ms duration and no preparation delay,
        // so seeking to an offset such as 2400 stays inside the file.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Both are statics a previous test may have changed; the key feedback test turns
        // useSoundPool on midway.
        AppConfig.useSoundPool = false;
        DialerFragment.panelExpanded = false;
    }

    void start() {
        // setup takes the activity through create, start and resume; the controller is kept so the
        // tab test can recreate the same activity.
        phone = (controller = Robolectric.buildActivity(Mainphone.class).setup()).get();
        // Fragment transactions and other posted work run only when the main looper is idled.
        idle();
        dialer = (DialerFragment) phone.fragments[0];
    }

    /** digits, 'C' delete, 'T' call */
    void press(String keys) {
        for (char k : keys.toCharArray()) {
            // Maps a key to its grid cell: digits 1 to 9 sit at positions 0 to 8, 'C' at 9, '0' at
            // 10 and the call key at 11, so "110T" taps cells 0, 0, 10 and 11.
            int p = k == 'T' ? 11 : "123456789C0".indexOf(k);
            dialer.keypadGrid.performItemClick(dialer.keypadGrid.getChildAt(p), p, p);
        }
        // One idle after all keys lets posted search, sound and permission work settle before the
        // caller asserts.
        idle();
    }

    String number() { return dialer.phoneNumberEdit.getText().toString(); }

    /** answers the pending permission prompt as the system does, taking it off the started list */
    void answer(boolean grant) {
        ShadowActivity.IntentForResult r;
        // Skips any other for-result starts queued before the prompt, so the first permission
        // request intent is the one answered.
        do r = next(phone);
        while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(r.intent.getAction()));
        // permit replies to the last requested permission, granting or refusing every name in it,
        // and on grant also records the grant in the application shadow so later checks pass.
        permit(phone, grant);
        idle();
    }

    /** the number of the next call placed, or null */
    String call() {
        // Each started activity is taken off the list as it is read, so a second call() sees only
        // calls placed after the first; non-call intents before the match are dropped too.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
            if (Intent.ACTION_CALL.equals(i.getAction())) return i.getDataString();
        return null;
    }

    @Test
    public void tabsShowOneFragmentAndHideTheOthersAlsoAfterRecreation() {
        shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS, READ_CALL_LOG, WRITE_CALL_LOG);
        start();
        // Taps tabs 1, 2 and 0, recreates the activity, then taps them again; after each tap only
        // the chosen page may be both added and visible.
        for (int option : new int[]{1, 2, 0, -1, 1, 2, 0}) {
            if (option < 0) { // Android recreates the screen: the restored pages are reused
                phone = controller.recreate().get();
                idle();
                // Three fragments after recreation means the restored pages were reused rather
                // than a second set added.
                assertEquals(3, phone.getSupportFragmentManager().getFragments().size());
                continue;
            }
            phone.findViewById(new int[]{R.id.option0, R.id.option1, R.id.option2}[option]).performClick();
            idle();
            for (int i = 0; i < 3; i++)
                assertEquals(i == option, phone.fragments[i].isAdded() && !phone.fragments[i].isHidden());
        }
        assertEquals(3, phone.getSupportFragmentManager().getFragments().size());
        // The activity and its fragments are new objects after recreation, so the field is read
        // again before pressing keys.
        dialer = (DialerFragment) phone.fragments[0];
        press("12");
        assertEquals("12", number());
    }

    @Test
    public void dialPadAppendsDeletesAndClears() {
        start();
        assertEquals(View.GONE, dialer.clearButton.getVisibility());
        press("1234567890");
        assertEquals("1234567890", number());
        assertEquals(View.VISIBLE, dialer.clearButton.getVisibility());
        // Each 'C' removes the last digit, so "1234567890" becomes "12345678" before 5 is
        // appended.
        press("CC5");
        assertEquals("123456785", number());
        dialer.clearButton.performClick();
        assertEquals("", number());
        assertEquals(View.GONE, dialer.clearButton.getVisibility());
    }

    @Test
    public void keyFeedbackFollowsPhonesoundSelindex() throws Exception {
        start();
        // With no phonesound row the feedback is the bundled sound for the digit, here the raw
        // resource for key 5 played through SoundHelper.player.
        press("5"); // selindex 0
        assertEquals(toDataSource("android.resource://com.example.oldmanphone/" + R.raw.sound5),
                shadowOf(SoundHelper.player).getDataSource());

        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Reading the field before engineUp reaches the engine Mainphone created; engineUp then
        // reports it ready.
        TextToSpeech t = SpeechHelper.tts; // bind Mainphone's engine
        engineUp(t);
        AppConfig.useSoundPool = true;
        press("7");
        // The spoken key is posted with a delay, so the looper is advanced 10 ms before checking.
        idle(10);
        assertEquals("7", shadowOf(t).getLastSpokenText());

        new BlacklistDb().open();
        BlacklistDb.db.execSQL("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)");
        BlacklistDb.db.execSQL("insert into sound(filename,playstarttime) values('soundfile8.amr',3000)");
        // A phonesound row with selindex 2 makes a key play the file listed in the sound table
        // from its playstarttime.
        BlacklistDb.db.execSQL("insert into phonesound(selindex) values(2)"); // table made by the keys
        // The file must exist in soundDir, or playFile fails, as SpeechSoundTest shows for a
        // missing file.
        new File(AppConfig.soundDir, "soundfile8.amr").createNewFile();
        press("8");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(SoundHelper.player).getState());
        // 3000 ms start time less 600 ms gives 2400, the offset rule playFile follows in
        // SpeechSoundTest.
        assertEquals(2400, SoundHelper.player.getCurrentPosition());
        // The feedback mode does not change the digits: all three keys were appended.
        assertEquals("578", number());
    }

    @Test
    public void searchListsMatchesFromThirdDigitAndTapFills() {
        ContactsStubProvider.addContact(app.getContentResolver(), "张三", "138 0013 8000");
        ContactsStubProvider.addContact(app.getContentResolver(), "王五", "0138-1111");
        ContactsStubProvider.addContact(app.getContentResolver(), "李四", "139-1234-5678");
        shadowOf(app).grantPermissions(READ_CONTACTS);
        start();
        // Two digits are too few to search, so the list stays hidden.
        press("13");
        assertEquals(View.GONE, dialer.contactList.getVisibility());
        // After "138" two contacts match: "138 0013 8000" and "0138-1111" both contain 138 once
        // spaces and dashes are ignored, while 13912345678 does not, so matching is by substring,
        // not prefix.
        press("8");
        assertEquals(View.VISIBLE, dialer.contactList.getVisibility());
        assertEquals(2, dialer.contactList.getCount());
        // "1380" leaves only 13800138000.
        press("0");
        assertEquals(1, dialer.contactList.getCount());
        View row = dialer.contactList.getChildAt(0);
        // The row shows the number with its spaces removed.
        assertEquals("张三 13800138000", text(row, R.id.textView1) + " " + text(row, R.id.textView2));
        dialer.contactList.performItemClick(row, 0, 0);
        assertEquals("13800138000", number());
        assertEquals(View.GONE, dialer.contactList.getVisibility());
    }

    @Test
    public void searchRunsOnlyWithReadContacts() {
        ContactsStubProvider.addContact(app.getContentResolver(), "张三", "13800138000");
        start();
        press("1");
        // The first key press asks for READ_CONTACTS when it is not granted.
        assertArrayEquals(new String[]{READ_CONTACTS}, shadowOf(phone).getLastRequestedPermission().requestedPermissions);
        answer(false);
        // After the refusal "138" still shows no list, so no search runs.
        press("38");
        assertEquals(View.GONE, dialer.contactList.getVisibility());
    }

    @Test
    public void callKeyAsksCallPhoneThenCalls() {
        shadowOf(app).grantPermissions(READ_CONTACTS);
        start();
        // The call key with an empty number neither calls nor asks for CALL_PHONE.
        press("T"); // no number: nothing
        assertNull(shadowOf(phone).getLastRequestedPermission());
        press("110T");
        assertArrayEquals(new String[]{CALL_PHONE}, shadowOf(phone).getLastRequestedPermission().requestedPermissions);
        // No call is placed while the permission is still pending.
        assertNull(call());
        answer(true);
        assertEquals("tel:110", call());
        // The number stays 110 after calling, so another tap calls again without asking.
        press("T"); // granted now: calls at once
        assertEquals("tel:110", call());
    }

    @Test
    public void callRefusedForGoodDialog14YesOpensSettings() {
        shadowOf(app).grantPermissions(READ_CONTACTS);
        start();
        // When Android would show a rationale, a refusal ends this tap: no dialog follows.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, true);
        press("120T");
        answer(false); // refused, may ask again: no dialog
        assertNull(next(phone));

        // When Android would show no rationale, a refusal starts DialogActivity for a result with
        // request code 14.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CALL_PHONE, false);
        press("T");
        answer(false);
        ShadowActivity.IntentForResult r = next(phone);
        assertEquals(14, r.requestCode);
        // Yes on that dialog opens the app's details page in system settings, addressed by a
        // package: URI.
        DialogActivity d = yes(phone, r);
        assertEquals(app.getString(R.string.call_phone_no), text(d.getWindow().getDecorView(), R.id.dialogmessage));
        idle();
        Intent settings = next(phone).intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.example.oldmanphone",
                settings.getAction() + " " + settings.getDataString());
        // The refusal places no call.
        assertNull(call());
    }
}
