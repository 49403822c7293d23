/*
 * Small static wrappers for joining strings, making builders and flagged intents, and adding
 * calculator keys to a list.
 */
package app.common.util.helpers;

import android.content.Intent;

import java.util.ArrayList;

import app.calc.ui.CalcFragment;

public class AppUtils {

	public static String concat(String first, String second) {
		return first + second;
	}

	public static StringBuilder toBuilder(String s) {
		return new StringBuilder(s);
	}

	//追加文本和后缀
	public static String appendSuffix(StringBuilder builder, String text, String suffix) {
		return builder.append(text).append(suffix).toString();
	}

	public static Intent newIntent(int flags) {
		return new Intent().addFlags(flags);
	}

	//将按键加入列表，并返回一个新的按键
	public static CalcFragment.KeyItem newKeyAfter(ArrayList<CalcFragment.KeyItem> keys, CalcFragment.KeyItem key, CalcFragment fragment) {
		keys.add(key);
		// KeyItem is an inner class bound to a CalcFragment instance, so it needs the fragment.new
		// form. The returned key has not been added to the list yet.
		return fragment.new KeyItem();
	}
}
