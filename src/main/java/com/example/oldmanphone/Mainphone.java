/*
 * Phone screen with dialer, call-record and contacts pages switched by three option views. It also
 * supplies static helpers that JisuanmainActivity reuses. restored() returns the fragment the
 * system kept under the tag "option" plus the index. showOption() adds, shows or hides pages in
 * one immediate transaction. Results that arrive here are passed on to the visible page.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.calc.ui.CallRecordFragment;
import app.calc.ui.ContactsFragment;
import app.calc.ui.DialerFragment;
import app.calc.ui.MainOption0Listener;
import app.calc.ui.MainOption1Listener;
import app.calc.ui.MainOption2Listener;
import app.calc.ui.SpeechHelper;

/**
 * 电话：拨号、通话记录、联系人
 */
public class Mainphone extends FragmentActivity {
	public Fragment[] fragments;
	public int option = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainphone);
		new SpeechHelper().init(getApplicationContext(), "", 1);
		fragments = new Fragment[]{restored(this, 0, new DialerFragment()),
				restored(this, 1, new CallRecordFragment()), restored(this, 2, new ContactsFragment())};
		findViewById(R.id.option0).setOnClickListener(new MainOption0Listener(this));
		findViewById(R.id.option1).setOnClickListener(new MainOption1Listener(this));
		findViewById(R.id.option2).setOnClickListener(new MainOption2Listener(this));
		selectOption(this, savedInstanceState == null ? 0 : savedInstanceState.getInt("option"), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("option", option);
	}

	//重建时用系统恢复的页面，没有时用新页面
	public static <T extends Fragment> T restored(FragmentActivity a, int option, T fresh) {
		@SuppressWarnings("unchecked")
		T f = (T) a.getSupportFragmentManager().findFragmentByTag("option" + option);
		return f != null ? f : fresh;
	}

	//显示选中的页面（第一次显示时加入），隐藏其他页面
	public static void selectOption(Mainphone a, int option, int unused) {
		a.option = option;
		showOption(a, a.fragments, option);
	}

	public static void showOption(FragmentActivity a, Fragment[] fragments, int option) {
		FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// The chosen page is added with its tag the first time, and shown after that. Other
			// pages are hidden only if added. A page never chosen is never added, so after
			// re-creation only the pages shown so far exist.
			if (i == option && !fragments[i].isAdded())
				ft.add(R.id.container, fragments[i], "option" + i);
			else if (i == option)
				ft.show(fragments[i]);
			else if (fragments[i].isAdded())
				ft.hide(fragments[i]);
		}
		// commitNow applies the change at once, so isAdded and the visibility are current before
		// the next call.
		ft.commitNow();
	}

	// 页面的对话框和设置页由本页面启动，结果交给当前页面；页面自己启动的请求直接回到页面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Requests a fragment started itself carry a nonzero upper 16 bits, for example
		// 0x00010005, and are left to super. Codes below 0x10000, such as 20000, pass the mask and
		// go to the visible page.
		if ((requestCode & 0xffff0000) == 0)
			fragments[option].onActivityResult(requestCode, resultCode, data);
	}
}
