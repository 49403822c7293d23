/*
 * Tests SpeechSoundTest's targets: SpeechHelper's text-to-speech engine, SoundHelper's file player
 * and recorder, and AppConfig's preference lookups. Two shadows extend Robolectric's own: Tts
 * reports a settable speaking flag and counts stop calls, and Recorder returns queued microphone
 * levels. SpeechHelper.tts, AppConfig.ttsReady and the shadow statics outlive a test, so reset
 * clears them before each one. An engine becomes ready only when a test calls Screens.engineUp,
 * which lets a test check behaviour both before and after initialization.
 */
package app.calc.ui;

import static app.calc.ui.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.*;
import android.os.*;
import android.speech.tts.TextToSpeech;
import android.widget.*;

import com.example.oldmanphone.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.*;

import app.base.data.prefs.store.PrefsHelper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SpeechSoundTest.Tts.class, SpeechSoundTest.Recorder.class})
public class SpeechSoundTest {

    // adds to Robolectric's engine: is it speaking; count of stops
    @Implements(TextToSpeech.class)
    public static class Tts extends ShadowTextToSpeech {
        /**
         * Static so tests set and read them without the shadow instance; reset puts both back.
         */
        static boolean speaking;
        static int stops;
        @Implementation protected boolean isSpeaking() { return speaking; }
        /**
         * Counts first, then keeps Robolectric's own stop behaviour.
         */
        @Override @Implementation protected int stop() { stops++; return super.stop(); }
    }

    // adds a microphone level
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        static ArrayDeque<Integer> levels = new ArrayDeque<>();
        /**
         * Each call takes the next queued level; once the queue is empty it reads as silence, 0.
         */
        @Implementation protected int getMaxAmplitude() { return levels.isEmpty() ? 0 : levels.poll(); }
    }

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        ShadowTextToSpeech.reset();
        Tts.speaking = false;
        Tts.stops = 0;
        AppConfig.ttsReady = false;
        SpeechHelper.tts = null;
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    static int rate() {
        // Reads the private parameter bundle the engine uses for utterances; the rate is stored as
        // the factor times 100, so 1.5 reads 150.
        return ((Bundle) ReflectionHelpers.getField(SpeechHelper.tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE);
    }

    @Test
    public void speechInitSpeaksPendingTextInChineseThenSpeaks() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        SpeechHelper s = new SpeechHelper();
        // init holds "你好" to speak once ready, at rate 0; the speak call before the engine is
        // ready is discarded, not queued.
        s.init(app, "你好", 0);
        s.speak("丢了", 1); // not ready yet: dropped
        assertFalse(AppConfig.ttsReady);
        ShadowTextToSpeech t = shadowOf(SpeechHelper.tts);
        engineUp(SpeechHelper.tts);
        assertTrue(AppConfig.ttsReady);
        // Becoming ready switches the engine to Chinese.
        assertEquals(Locale.CHINA, t.getCurrentLanguage());
        // Only the pending text was spoken, after a short delay.
        idle(10);
        assertEquals("[你好]", t.getSpokenTextList().toString());
        assertEquals(100, rate()); // rate 0 speaks at 1
        s.speak("一二三", 1.5f);
        idle(10);
        assertEquals("一二三", t.getLastSpokenText());
        assertEquals(150, rate());
    }

    @Test
    public void speechStopIfSpeakingAndMissingLanguage() throws Exception {
        SpeechHelper s = new SpeechHelper();
        // stopIfSpeaking returns true only when an engine is ready and speaking, and only then
        // stops it.
        assertFalse(s.stopIfSpeaking()); // no engine
        s.init(app, "你好", 1);
        TextToSpeech t = SpeechHelper.tts;
        Tts.speaking = true;
        assertFalse(s.stopIfSpeaking()); // not ready
        assertEquals(0, Tts.stops);
        // With Chinese unavailable the engine is stopped, shut down and cleared, and ttsReady
        // stays false.
        engineUp(t); // Chinese missing: engine dropped
        assertFalse(AppConfig.ttsReady);
        assertNull(SpeechHelper.tts);
        assertTrue(shadowOf(t).isShutdown());
        assertEquals(1, Tts.stops);

        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Empty pending text speaks nothing on ready, so the later speak is the only utterance.
        s.init(app, "", 1);
        t = SpeechHelper.tts;
        engineUp(t);
        assertTrue(s.stopIfSpeaking());
        assertEquals(2, Tts.stops);
        // After a stop, speech waits 500 ms: not heard at 100 ms, heard by 600.
        s.speak("五", 1); // waits 500 ms after a stop
        idle(100);
        assertNull(shadowOf(t).getLastSpokenText());
        idle(500);
        assertEquals("五", shadowOf(t).getLastSpokenText());
        Tts.speaking = false;
        assertFalse(s.stopIfSpeaking());
    }

    @Test
    public void playFileStartsFromOffsetLess600AndFailsWhenMissing() throws Exception {
        File f = new File(AppConfig.soundDir, "soundfile3.amr");
        // Sixteen bytes suffice, since the media info provider, not the content, sets the
        // duration.
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[16]); }
        // Playback starts 600 ms before the given offset, so 2000 gives 1400 once posted work
        // runs.
        assertTrue(SoundHelper.playFile("soundfile3.amr", 2000));
        MediaPlayer first = SoundHelper.player;
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        assertEquals(1400, first.getCurrentPosition());

        // A new playFile releases the previous player, leaving it in END.
        assertTrue(SoundHelper.playFile("soundfile3.amr", 300));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        idle(0);
        // 300 less 600 would be negative; the player starts at 0 instead.
        assertEquals(0, SoundHelper.player.getCurrentPosition());
        // A file that does not exist returns false.
        assertFalse(SoundHelper.playFile("soundfile4.amr", 2000));
    }

    @Test
    public void recordingWritesSoundtmpAndReturnsPeak() throws Exception {
        File old = new File(AppConfig.soundDir, "soundtmp.amr");
        old.createNewFile();
        TextView meter = new TextView(app);
        // RelativeLayout params give the meter a height for the recorder to set.
        meter.setLayoutParams(new RelativeLayout.LayoutParams(10, 0));
        // Per the asserts below, readings 6000, 60000 and 1200 come out as 20, 40 and 6 dB.
        Recorder.levels.addAll(Arrays.asList(6000, 60000, 1200));
        SoundHelper.startRecording(meter);
        // Starting deletes an earlier soundtmp.amr.
        assertFalse(old.exists());
        assertEquals(AppConfig.soundDir + "/soundtmp.amr", shadowOf(SoundHelper.recorder).getOutputPath());
        // The first reading is taken at once, and the meter height is twice the dB value.
        assertEquals(40, meter.getLayoutParams().height); // 20 dB
        // Readings repeat on a timer; by 600 ms both remaining levels were read, the last being 6
        // dB.
        idle(600);
        assertEquals(12, meter.getLayoutParams().height); // 6 dB
        // stopRecording returns the loudest reading, then 0 once nothing is recording.
        assertEquals(40, SoundHelper.stopRecording()); // peak 40 dB
        assertEquals(0, SoundHelper.stopRecording());
    }

    @Test
    public void appConfigTextSizeBackgroundAndEmergencyNumbers() {
        String[] set = {"", "100", "100", "300", "0", "big"}; // "" reads as 20
        int[] add = {0, 0, -8, 0, -10, 0}, want = {32, 78, 70, 96, 18, 28};
        for (int i = 0; i < set.length; i++) {
            // Slot 24 holds the text size setting and textSize adds its argument to the result;
            // non-numeric text like "big" still yields a size, 28.
            PrefsHelper.save(set[i], 24);
            assertEquals(set[i], want[i], AppConfig.textSize(add[i]));
        }
        int b3 = R.drawable.back3, b4 = R.drawable.back4, b5 = R.drawable.back5, b6 = R.drawable.back6;
        // Slot 14 values 1 to 6 each pick the backgrounds for tile 0 and tile 2.
        int[][] want14 = {{b3, b3}, {b4, b4}, {b6, b6}, {b3, b4}, {b4, b5}, {b4, b6}}; // 1..6: tile 0, tile 2
        for (int v = 1; v <= 6; v++) {
            PrefsHelper.save("" + v, 14);
            assertEquals(want14[v - 1][0], AppConfig.backgroundDrawable(0));
            assertEquals(want14[v - 1][1], AppConfig.backgroundDrawable(2));
        }
        assertArrayEquals(new String[]{"110", "119", "120", "122", "12395"}, AppConfig.emergencyNumbers());
    }
}
