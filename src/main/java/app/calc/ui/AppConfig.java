/*
 * Static settings and status flags shared by the whole app, plus helpers that turn stored
 * preferences into a text size and a background drawable. Any class that reads a field sees the
 * last value any other class wrote.
 */
package app.calc.ui;

import com.example.oldmanphone.R;

import app.base.data.prefs.store.PrefsHelper;

public class AppConfig {
	public static String backupPath;
	public static String dataPath;
	public static String tempPath;

	/**
	 * 存放录音文件的目录
	 */
	public static String soundDir;

	public static int fontSize = 0;

	public static int lineSpacing = 0;

	public static int iconSize = 0;

	/**

	 * 当前版本

	 */

	public static String currentVersion = "";

	public static String updateMessage = "";

	public static String updateUrl = "";

	public static String updateNote = "";

	public static String updateFileName = "";

	public static boolean debugMode = false;

	public static boolean notificationsEnabled = false;

	public static boolean updateRunning = false;

	/**
	 * 正在检查更新
	 */
	public static boolean updateChecking = false;

	public static boolean useSoundPool = false;

	public static boolean keypadVibrate = false;

	public static int themeIndex = 1;

	public static String cachePath;

	/**
	 * 存放联系人照片的目录
	 */
	public static String photoDir;

	public static boolean ttsReady = false;

	public static int newSmsCount = 0;

	public static int newMessageCount = 0;

	public static int newInfoCount = 0;

	public static boolean busy = false;

	/**
	 * 来电浮层：1 显示中，0 已关闭
	 */
	public static int overlayState = 0;



	/**
	 * Returns a new array on each call, so a caller that changes its copy does not affect later
	 * callers.
	 */
	public static String[] emergencyNumbers() {

		return new String[]{

			"110", "119", "120", "122", "12395"

		};

	}

	//根据配置项24计算尺寸，限制在18到96之间
	
	public static int textSize(int i) {
		int h;
		try {
            // Preference 24 holds a percentage, and an empty value counts as 20. With i = 0:
            // 20/100 = 0.2, then 0.2*2-0.2 = 0.2, then 28*0.2+28 = 33.6, cut to 33, then rounded
            // down to the even 32. Any exception, such as a non-numeric value, gives 28.
            String s = PrefsHelper.read(24);
            if (s.equals(""))
			    s = "20";
			float f = Float.parseFloat(s);
			f = f / 100;
			f = f * 2;
			f = f - 0.2f;
			f = 28 * f + 28;
			h = (int)(f + i);
			h = h / 2 * 2;
			if (h < 18)
			    h = 18;
            if (h > 48 * 2)
                h = 48 * 2;
		} catch (Exception e) {
			h = 28;
		}
		return h;
	}
	
	public static int backgroundDrawable(int i) {
		
		// Preference 14 picks the background. For values 4 to 6, i equal to 0 takes the first
		// drawable and any other i takes the second. Any value not listed falls back to back3.
		String b = PrefsHelper.read(14);
		if (b.equals("2"))
			return R.drawable.back4;
		if (b.equals("3"))
			return R.drawable.back6;

		if (b.equals("4")) {
			if (i == 0)
				return R.drawable.back3;
			return R.drawable.back4;
		}
		if (b.equals("5")) {
			if (i == 0)
				return R.drawable.back4;
			return R.drawable.back5;
		}
		if (b.equals("6")) {
			if (i == 0)
				return R.drawable.back4;
			return R.drawable.back6;
		}
		return R.drawable.back3; //默认
	}
}
