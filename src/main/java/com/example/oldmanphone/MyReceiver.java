/*
 * Handles phone-state broadcasts. While the phone rings and setting 1 is "1", it replaces any
 * existing floating overlay with a fresh one drawn over other apps, whose three buttons get
 * listeners that receive this receiver. The context, window manager and current overlay view live
 * in static fields, so a later broadcast or listener can remove the view added earlier.
 */
package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import app.base.data.prefs.store.PrefsHelper;
import app.calc.ui.AppConfig;
import app.calc.ui.DismissOverlayListener;
import app.calc.ui.OpenMainListener;
import app.calc.ui.OverlayActionListener;

/**
 * 来电时显示浮层
 */
public class MyReceiver extends BroadcastReceiver {
	public static Context appContext;
	public static WindowManager windowManager;
	public static View overlayView;
	public static View newsOverlay;

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context.getApplicationContext();
		// Refreshed on each broadcast, so the static fields are set before the overlay code uses
		// them.
		windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		// 配置项1为"启用电话"
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE))
				&& PrefsHelper.read(1).equals("1")) {
			closeOverlay(this); // Android sends RINGING twice when READ_CALL_LOG is held: keep one overlay
			refreshOverlay(this);
		}
	}

	public static void refreshOverlay(MyReceiver r) {
		View view = LayoutInflater.from(appContext).inflate(R.layout.activity_overlay, null);
		view.findViewById(R.id.openbtn).setOnClickListener(new OpenMainListener(r));
		view.findViewById(R.id.closebtn).setOnClickListener(new DismissOverlayListener(r));
		view.findViewById(R.id.refreshbtn).setOnClickListener(new OverlayActionListener(r));
		// Android O and later need TYPE_APPLICATION_OVERLAY; earlier versions use TYPE_PHONE.
		// FLAG_NOT_FOCUSABLE lets key events reach the app below. The view spans the full width
		// and wraps its height.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
						: WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(view, params);
		overlayView = view;
		// Marks the overlay as shown in the shared state.
		AppConfig.overlayState = 1;
	}

	public static void closeOverlay(MyReceiver r) {
		new DismissOverlayListener(r).onClick(null);
	}

	public static void openNews(MyReceiver r) {
		// An implicit intent for the action "news". NEW_TASK is required when starting an activity
		// from a non-activity context.
		Intent intent = new Intent("news");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		appContext.startActivity(intent);
	}
}
