/*
 * Keeps numbered settings as strings in one private shared-preferences file named "setting", keyed
 * by the number's decimal text. It reads DialogUtils.context, so that field must be set first.
 */
package app.base.data.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

import app.calc.ui.DialogUtils;

/**
 * 配置项存取：每个配置项以序号为键保存在 SharedPreferences 中
 */
public class PrefsHelper {

	public static SharedPreferences prefs() {
		return DialogUtils.context.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	//读取配置项，未设置时返回""
	public static String read(int index) {
		return prefs().getString(String.valueOf(index), "");
	}

	//保存配置项
	public static void save(String value, int index) {
		// commit() writes before it returns, so a read made right after it sees the new value.
		prefs().edit().putString(String.valueOf(index), value).commit();
	}
}
