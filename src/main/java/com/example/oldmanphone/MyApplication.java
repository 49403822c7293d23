/*
 * Runs once per process before any activity. It publishes the application context for the static
 * helpers, records the installed version name, and sets and creates the sound and photo
 * directories under internal file storage.
 */
package com.example.oldmanphone;

import android.app.Application;
import android.content.pm.PackageManager;

import java.io.File;

import app.calc.ui.AppConfig;
import app.calc.ui.DialogUtils;

/**
 * 程序启动时设置公用的 Context、版本和目录
 */
public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		DialogUtils.context = getApplicationContext();
		try {
			AppConfig.currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, currentVersion keeps whatever value it had before.
			e.printStackTrace();
		}
		AppConfig.dataPath = getFilesDir().getPath();
		AppConfig.soundDir = AppConfig.dataPath + "/sound";
		AppConfig.photoDir = AppConfig.dataPath + "/photo";
		// Creates the directories and any missing parents; existing directories are left as they
		// are.
		new File(AppConfig.soundDir).mkdirs();
		new File(AppConfig.photoDir).mkdirs();
	}
}
