/*
 * Records from the microphone and plays back recordings, raw digit sounds and timed sequences, all
 * through static state. Only one MediaRecorder and one MediaPlayer exist at a time: each play
 * method stops and releases the old player before creating a new one. While recording,
 * updateVolume polls the amplitude every 300 ms, resizes a view to show it and keeps the peak
 * level that stopRecording returns.
 */
package app.calc.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnErrorListener;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.oldmanphone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SoundHelper {
	public static MediaRecorder recorder;
	public static MediaPlayer player;
	public static boolean recording, playing;
	public static boolean starting;
	public static long recordStartTime, peakStartTime;
	public static TextView volumeView;
	public static int volumeLevel, currentAmplitude;
	public static int peakVolume;
	public static final Handler handler = new Handler();
	
	//开始录音
	@SuppressLint("InlinedApi")
	public static void startRecording(TextView startView) {
		
		try {
			// The starting flag stops a second call while one is still setting up the recorder.
			if (starting)
				return;
			starting = true;
			if (recording)
				return;
			peakVolume = currentAmplitude = 0;
			peakStartTime = 0;
			// Each recording replaces the same temporary file, which is deleted first.
			String filepath = AppConfig.soundDir + "/soundtmp.amr";
			File file = new File(filepath);
			if (file.exists())
				file.delete();
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// MediaRecorder stops recording on its own after 10000 ms.
			recorder.setMaxDuration(10000);
			recorder.setOutputFile(filepath);
			recorder.setOnErrorListener(
					new OnErrorListener() {
						public void onError(MediaRecorder mr, int what, int extra) {
							// stop throws in the error state; release still runs.
							try {
								recorder.stop();
							} catch (RuntimeException e) {
							}
							recorder.release();
							recorder = null;
							recording = false;
						}
					});
			recorder.prepare();
			recorder.start(); // Recording is now started
			recording = true;
			recordStartTime = System.currentTimeMillis();
			volumeView = startView;
			// Starts the amplitude polling loop that keeps going while recording is true.
			updateVolume();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A recorder that failed to prepare or start is released.
		if (!recording && recorder != null) {
			recorder.release();
			recorder = null;
		}
		starting = false;
	}
	
	//边跟边播
	public static boolean playFile(String filename, int seconds) {
		// Returns false when the file is missing or cannot be prepared. Otherwise playback begins
		// only after the seek completes.
		String file = AppConfig.soundDir + "/" + filename;
		File f = new File(file);
		if (!f.exists())
			return false;
		if (player != null) {
			try {
				if (player.isPlaying())
					player.stop();
			} catch (IllegalStateException e) {

			}
			player.release();
			player = null;
		}
		player = new MediaPlayer();
		player.setOnSeekCompleteListener(new OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				try {
					mp.start();
					playing = true;
				} catch (IllegalStateException e) {

				}
			}
		});
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				player.release();
				player = null;
				playing = false;
			}
		});
		try {
			FileInputStream fis = new FileInputStream(f);
			player.setDataSource(fis.getFD());
			player.prepare();
			// The offset is passed to seekTo, which takes milliseconds, and playback starts 600
			// earlier. For example, 2500 seeks to 1900, while 300 is clamped to 0.
			int i = seconds - 600;
			if (i < 0)
				i = 0;
			player.seekTo(i);
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
			return false;
		} catch (IllegalStateException e) {
			player.release();
			player = null;
			return false;
		}
		return true;
	}

	//播放序列中的第几个声音
	public static void playSequence(Context c, int[] sounds, int index) {
		// The static sequenceIndex holds the position, so only one sequence can advance at a time.
		sequenceIndex = index;
		if (player != null) {
			try {
				if (player.isPlaying())
					player.stop();
			} catch (IllegalStateException e) {

			}
			player.release();
			player = null;
		}
		player = MediaPlayer.create(c, sounds[sequenceIndex]);
		player.setLooping(false);
		player.setOnCompletionListener(new SequenceCompletionListener(sounds, c));
		try {
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public static void playDigits(Context c, String digits) {
		int[] sound = new int[1];
		for (int i = 0; i < digits.length(); i++) {
			// Each digit picks its raw sound. Every playSequence call stops and releases the
			// player that the previous call started.
			sound[0] = soundResource(Integer.valueOf(digits.substring(i, i+1)));
			playSequence(c, sound, 0);
		}
	}

	private static final class SequenceCompletionListener implements OnCompletionListener {
		private final int[] sounds;
		private final Context context;
		private SequenceCompletionListener(int[] sounds, Context c) {
			this.sounds = sounds;
			this.context = c;
		}

		@Override
		public void onCompletion(MediaPlayer player) {
			// After each sound ends, the next index is played 400 ms later, until the array runs
			// out.
			SoundHelper.sequenceIndex++;
			if (SoundHelper.sequenceIndex < sounds.length) {
				Handler handler = new Handler();
				handler.postDelayed(new SequenceReplayTask(this), 400);
			}
		}

		private class SequenceReplayTask implements Runnable {
			private final SequenceCompletionListener listener;
			
			private SequenceReplayTask(SequenceCompletionListener listener) {
				this.listener = listener;
			}

			@Override
			public void run() {
				playSequence(listener.context, listener.sounds, SoundHelper.sequenceIndex);
			}
		}
	}

	public static int sequenceIndex = 0;

	//停止录音，并返回分贝值
	public static int stopRecording() {
		// Returns 0 when nothing was started. Otherwise it stops and releases the recorder and
		// returns the highest level seen.
		if (!starting && !recording) {
			starting = false;
			recording = false;
			return 0;
		}
		if (recorder!=null) {
			try {
				recorder.stop();
				recorder.release();
				recorder = null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		recording = false;
		starting = false;
		return peakVolume;
	}
	
	public static int soundResource(int no) {
		// Numbers 0 to 10 map to their own raw sound, and any other number falls back to sound1.
		switch(no) {
		case 0: return R.raw.sound0;
		case 1: return R.raw.sound1;
		case 2: return R.raw.sound2;
		case 3: return R.raw.sound3;
		case 4: return R.raw.sound4;
		case 5: return R.raw.sound5;
		case 6: return R.raw.sound6;
		case 7: return R.raw.sound7;
		case 8: return R.raw.sound8;
		case 9: return R.raw.sound9;
		case 10: return R.raw.sound10;
		}
		return R.raw.sound1;
	}
	
	public static Runnable updater = new Runnable() {
		public void run() {
			updateVolume();
		}
	};
	
	//更新声音控件
	public static void updateVolume() {
		if (recorder==null || !recording)
			return;
		if (volumeView==null)
			return;
		try {
			// getMaxAmplitude gives the peak since the previous call, scaled down by 600 here.
			currentAmplitude = recorder.getMaxAmplitude() / 600;
		} catch (IllegalStateException e) {
			return;
		}
		volumeLevel = 0;
		if (currentAmplitude > 1) {
			if (peakStartTime==0)
				peakStartTime = System.currentTimeMillis();
			// Example: an amplitude of 6000 gives 10, so the level is 20*log10(10) = 20 and the
			// view becomes 40 tall. A scaled amplitude of 1 or less gives level 0.
			volumeLevel = (int) (20 * Math.log10(currentAmplitude));
		}
		if (volumeLevel > peakVolume)
			peakVolume = volumeLevel;
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)volumeView.getLayoutParams();
		p.height = 2 * volumeLevel;
		volumeView.setLayoutParams(p);
		// Schedules the next poll. The loop ends at the first check above once recording stops or
		// the recorder is cleared.
		handler.postDelayed(updater, 300);
	}
}
