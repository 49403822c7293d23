/*
 * Counts incoming SMS broadcasts in AppConfig.newSmsCount and notifies one registered listener, so
 * a view can refresh its new-message count.
 */
package com.example.oldmanphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.calc.ui.AppConfig;

/**
 * 收到短信：新短信数加一，并通知观察者
 */
public class SmsReceiver extends BroadcastReceiver {
	public interface SmsChangeListener {
		void onSmsChanged();
	}

	/**
	 * Holds a single listener; assigning a new one replaces the old one.
	 */
	public static SmsChangeListener smsChangeListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored and leave the count unchanged.
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction()))
			return;
		AppConfig.newSmsCount++;
		if (smsChangeListener != null)
			smsChangeListener.onSmsChanged();
	}
}
