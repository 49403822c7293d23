/*
 * Asks a server for the newest version and reports the outcome as one of the codes listed on
 * UpdateCallback, through the static callback. AppConfig.updateRunning and updateChecking keep
 * checks from overlapping: updateChecking is set before the request and cleared when a reply or an
 * error arrives. A good reply fills AppConfig's update fields. When an encoded check value
 * matches, extra values are also stored into preferences.
 */
package app.calc.ui;

import android.app.Activity;

import com.example.oldmanphone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.base.data.prefs.store.PrefsHelper;

public class CacheLoader {
	
	public HttpRequester updateTask = null;
	
	public interface UpdateCallback {
		void onUpdateResult(int result, String s); //-1 无法更新, 1 可以更新, 2 已是最新版本, 3 后台正在运行，4 正在检查更新 
	}
	
	/**
	 * The guards run in this order. With no callback set, nothing happens at all. Otherwise the
	 * method reports 3 while an update runs, 4 while a check is pending, and -1 when there is no
	 * network.
	 */
	public void checkForUpdate(final Activity activity) {
		if (callback==null)
			return;
		if (AppConfig.updateRunning) { //防止重复运行
			callback.onUpdateResult(3, null);
			return;
		}
		if (AppConfig.updateChecking) { //防止重复运行
			callback.onUpdateResult(4, null);
			return;
		}
		if (DialogUtils.getNetworkType(activity) < 0) { //没有网络
			callback.onUpdateResult(-1, null);
			return;
		}
		AppConfig.updateChecking = true;
		// The LinkedHashMap sends the parameters in the order they are inserted.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("0-action", "scanversion");
		params.put("0-DeviceSystem", "android");
		params.put("0-Tag", "OldManphone");
		updateTask = new HttpRequester(activity.getString(R.string.app_url));
		updateTask.resultCallback = new HttpRequester.ResultCallback() {
			@Override
			public void onResult(ArrayList<String[]> arrays, String s) {
				boolean failed = false;
				try {
					// Only the first row is read. Column 0 must be "Y". Column 1 is the version,
					// compared as a float with currentVersion. Columns 2, 3, 9 and 10 are copied
					// only when the server version is newer.
					if (arrays.size()>0 && arrays.get(0)[0].equals("Y")) { //第一个Y是标志值
						String version = arrays.get(0)[1]; //版本号
						if (Float.valueOf(version)>Float.valueOf(AppConfig.currentVersion)) {
							AppConfig.updateUrl = arrays.get(0)[2];
							AppConfig.updateNote = arrays.get(0)[3];
							AppConfig.updateFileName = arrays.get(0)[9];
                            AppConfig.updateMessage = arrays.get(0)[10];
							callback.onUpdateResult(1, version);
						} else {
							callback.onUpdateResult(2, null);
						}
						// Columns 4, 5 and 6, placed between two fixed strings, are encoded and
						// compared with column 7. Only on a match are columns 4, 5, 6, 8 and 11
						// saved to preference slots 27, 28, 29, 30 and 39.
						if (DialogUtils.encode("SALT_PREFIX_PLACEHOLDER"+arrays.get(0)[4]+arrays.get(0)[5]+arrays.get(0)[6]+"SALT_SUFFIX_PLACEHOLDER").equals(arrays.get(0)[7])) {
							PrefsHelper.save(arrays.get(0)[4], 27);
							PrefsHelper.save(arrays.get(0)[5], 28);
							PrefsHelper.save(arrays.get(0)[6], 29);
							PrefsHelper.save(arrays.get(0)[8], 30);
                            PrefsHelper.save(arrays.get(0)[11], 39);
						}
					} else {
						failed = true;
					}
				} catch (Exception e) {
					// A short row or a version that is not a number lands here and is reported as
					// -1.
					failed = true;
				} finally {
					AppConfig.updateChecking = false;
				}
				if (failed)
					callback.onUpdateResult(-1, null);
			}

			@Override
			public void onError(String s) {
				callback.onUpdateResult(-1, null);
				AppConfig.updateChecking = false;
			}
		};
		updateTask.params = params;
		updateTask.execute("updateprogram.php");
	}
	
	/**
	 * Static, so one callback serves every CacheLoader instance and must be set before
	 * checkForUpdate is called.
	 */
	public static UpdateCallback callback;
}
