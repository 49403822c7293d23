/*
 * Shared static helpers for dialogs, calls, phone numbers, dates, network state, hashing and the
 * keyboard. Methods that take no Context use the static context field, which must be set at
 * start-up. Numbers flow through formatNumber and numberVariants into isBlacklisted, which tests
 * three spellings against the phoneblacklist table over BlacklistDb's shared connection. Dialogs
 * run in DialogActivity, which sends its chosen code back to the caller.
 */
package app.calc.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.example.oldmanphone.DialogActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 对话框、拨号、号码和日期等公用方法
 */
public class DialogUtils {
	/**
	 * 应用的 Context，程序启动时设置
	 */
	public static Context context;
	/**
	 * 桌面，由 MainActivity 设置
	 */
	public static Activity activity;

	public interface ActionCallback {
	}

	/**
	 * 显示对话框。点"是"返回 resultCode = code（code 为 0 时返回 20000），data 中带 arg；点"否"或返回键为 RESULT_CANCELED
	 */
	public static void showDialog(Context c, String title, String message, String yesText, String noText,
			int type, String arg, int code) {
		Intent intent = new Intent(c, DialogActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("yes", yesText);
		intent.putExtra("no", noText);
		intent.putExtra("arg", arg);
		intent.putExtra("code", code);
		// Only an Activity can receive a result. From any other context the dialog starts in a new
		// task and no result comes back.
		if (c instanceof Activity) {
			((Activity) c).startActivityForResult(intent, code);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}
	}

	//拨打电话
	public static void callNumber(String number) {
		// ACTION_CALL places the call at once instead of opening the dialer. NEW_TASK is needed
		// because the application context is not an activity.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	//去掉号码中的空格和横线
	public static String formatNumber(String number) {
		if (number == null)
			return null;
		// Example: "010-1234 5678" becomes "01012345678".
		return number.replace(" ", "").replace("-", "");
	}

	//号码本身、去掉+86、加上+86
	public static String[] numberVariants(String number) {
		// The number must not be null; isBlacklisted checks for null before it calls this.
		String n = formatNumber(number);
		// Example: "+8613912345678" gives {"+8613912345678", "13912345678", "+8613912345678"}.
		// "13912345678" gives {"13912345678", "13912345678", "+8613912345678"}. Repeated entries
		// only repeat a condition in the query.
		String base = n.startsWith("+86") ? n.substring(3) : n;
		return new String[]{n, base, "+86" + base};
	}

	//号码是否在黑名单中
	public static boolean isBlacklisted(String number) {
		if (number == null)
			return false;
		String[] variants = numberVariants(number);
		String where = "";
		// One placeholder is built per variant, so the three bound arguments line up with three
		// OR'd conditions.
		for (int i = 0; i < variants.length; i++) {
			if (!where.isEmpty())
				where = where + " or ";
			where = where + "REPLACE(tel,' ','') =?";
		}
		BlacklistDb dbHelper = new BlacklistDb();
		dbHelper.open();
		// The table is created if missing, so a lookup works before any number has been
		// blacklisted. The connection is left open for later use.
		BlacklistDb.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
		Cursor c = BlacklistDb.db.rawQuery("select ID from phoneblacklist where " + where, variants);
		// Any matching row counts as blacklisted.
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	//今天的显示时间，其他日子显示日期，参数格式 yyyy-MM-dd HH:mm[:ss]
	public static String formatDate(String dateTime) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// A value starting with today's date shows characters 11 to 16, the HH:mm part. Any other
		// value shows its first 10 characters, the yyyy-MM-dd part. Shorter input throws.
		if (dateTime.startsWith(today))
			return dateTime.substring(11, 16);
		return dateTime.substring(0, 10);
	}

	public static String getTimePeriodName(int hour) {
		// The ranges are 0–4, 5–7, 8–10, 11–12, 13–17, and 18 or later. A negative hour gets the
		// first label.
		if (hour < 5)
			return "凌晨";
		if (hour < 8)
			return "早上";
		if (hour < 11)
			return "上午";
		if (hour < 13)
			return "中午";
		if (hour < 18)
			return "下午";
		return "晚上";
	}

	//网络类型，没有网络时返回 -1
	public static int getNetworkType(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return -1;
		// The value is a ConnectivityManager type constant such as TYPE_WIFI or TYPE_MOBILE.
		return info.getType();
	}

	//MD5
	public static String encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive. %032x restores the leading zeros that BigInteger
			// drops, so the result is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}

	//隐藏软键盘
	public static void dismissKeyboard(Activity a) {
		View view = a.getCurrentFocus();
		if (view == null)
			view = a.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
