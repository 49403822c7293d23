/*
 * Hosts three calculator pages, one CalcFragment per mode, switched by three option views. After
 * re-creation the pages are taken back from the fragment manager through Mainphone.restored. The
 * chosen page index is saved under "option" and shown again.
 */
package com.example.oldmanphone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.calc.ui.CalcFragment;
import app.calc.ui.CalcOption0Listener;
import app.calc.ui.CalcOption1Listener;
import app.calc.ui.CalcOption2Listener;

/**
 * 计算器：算总价、算单价、算数量
 */
public class JisuanmainActivity extends FragmentActivity {
	public Fragment[] fragments;
	public int option = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jisuanmain);
		String[] modes = {"money", "price", "number"};
		fragments = new Fragment[modes.length];
		for (int i = 0; i < modes.length; i++) {
			// A restored page is reused instead of adding a duplicate. Its mode is set again
			// because plain fields are not kept when the system rebuilds a fragment.
			CalcFragment f = Mainphone.restored(this, i, new CalcFragment());
			f.mode = modes[i];
			fragments[i] = f;
		}
		findViewById(R.id.option0).setOnClickListener(new CalcOption0Listener(this));
		findViewById(R.id.option1).setOnClickListener(new CalcOption1Listener(this));
		findViewById(R.id.option2).setOnClickListener(new CalcOption2Listener(this));
		// A fresh start shows page 0, the total-price mode.
		selectOption(this, savedInstanceState == null ? 0 : savedInstanceState.getInt("option"), 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("option", option);
	}

	//显示选中的页面（第一次显示时加入），隐藏其他页面
	public static void selectOption(JisuanmainActivity a, int option, int unused) {
		a.option = option;
		Mainphone.showOption(a, a.fragments, option);
	}
}
