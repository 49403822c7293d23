/*
 * Desktop screen. On creation it seeds the built-in tiles into programlist when the table is
 * empty, counts how many pages the tiles need, and pages DesktopFragments in a ViewPager. Each
 * page gets its slice of tiles through arguments: the first page has two rows beside the clock,
 * later pages three rows of three. A request with code 20004, or a confirmed dialog result, counts
 * the pages again and rebuilds the adapter.
 */
package com.example.oldmanphone;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.base.data.prefs.store.PrefsHelper;
import app.calc.ui.BlacklistDb;
import app.calc.ui.DesktopFragment;
import app.calc.ui.DialogUtils;

/**
 * 桌面：程序分页显示，第一页带时钟
 */
public class MainActivity extends FragmentActivity {
	/**
	 * "if not exists" lets this run before every query against the table.
	 */
	public static final String CREATE_PROGRAMLIST = "create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)";
	public ViewPager viewPager;
	public DesktopPagerAdapter adapter;
	public int pageCount = 1;
	/**
	 * Tiles per row. Page sizes follow from it: 6 tiles on the first page and 9 on each later
	 * page.
	 */
	public final int cols = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		DialogUtils.activity = this;
		// Seeding comes before counting, so the first count includes the built-in tiles.
		seedPrograms();
		countPages();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new DesktopPagerAdapter();
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(pageCount); // 页面一直保留：短信角标的监听器在放短信图标的页面上
		findViewById(R.id.phonebtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, Mainphone.class));
			}
		});
		findViewById(R.id.settingbtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, setting.class));
			}
		});
	}

	//第一次运行时加入内置程序
	public final void seedPrograms() {
		BlacklistDb dbHelper = new BlacklistDb();
		Cursor c = dbHelper.query(CREATE_PROGRAMLIST, "select count(*) from programlist");
		// A count of 0 means a first run, or that every row was deleted; either way the built-in
		// tiles are inserted again.
		if (c.getInt(0) == 0) {
			String[][] tiles = {{"sms", "短信"}, {"jisuan", "计算器"}, {"soscall", "紧急呼叫"},
					{"mylocation", "我的位置"}, {"Magnifying", "放大镜"}, {"sanyanggjbtn", "资讯"}};
			// The sort values run from 6 down to 1 in list order, so "sms" gets 6 and
			// "sanyanggjbtn" gets 1. Each tile is stored fixed, not hideable, and checked.
			for (int i = 0; i < tiles.length; i++)
				BlacklistDb.db.execSQL("insert into programlist (appName,packageName,sort,fixed,canhide,checked) values (?,?,?,1,0,1)",
						new Object[]{tiles[i][1], tiles[i][0], tiles.length - i});
		}
		c.close();
		dbHelper.close();
	}

	//第一页时钟旁两行，其后每页三行；最后一页留出编辑按钮的位置
	public final void countPages() {
		BlacklistDb dbHelper = new BlacklistDb();
		Cursor c = dbHelper.query(CREATE_PROGRAMLIST,
				"select count(*) from programlist where fixed!='1' or (fixed='1' and checked='1')");
		// Unless setting 7 is "1", one extra slot is counted for the edit button. Example: 6
		// visible tiles with setting 7 unset give a total of 7.
		int total = c.getInt(0) + (PrefsHelper.read(7).equals("1") ? 0 : 1);
		c.close();
		dbHelper.close();
		pageCount = 1;
		// Ceiling division of the tiles beyond the first page's 6 by 9 per page. Example: a total
		// of 6 gives 1 page. A total of 7 gives 1 + (1 + 8) / 9 = 2. A total of 16 gives 1 + (10 +
		// 8) / 9 = 3.
		if (total > cols * 2)
			pageCount += (total - cols * 2 + cols * 3 - 1) / (cols * 3);
	}

	public final void rebuildPages() {
		countPages();
		// Because getItemPosition returns POSITION_NONE, this notification rebuilds every page
		// with the new arguments.
		adapter.notifyDataSetChanged();
		// Keeps every page alive again after the page count changes.
		viewPager.setOffscreenPageLimit(pageCount);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 20004 rebuilds the pages whatever the result code.
		if (requestCode == 20004) {
			rebuildPages();
		} else if (resultCode == 20000 && data != null) {
			// 无法运行的程序，确认后从桌面删除
			BlacklistDb dbHelper = new BlacklistDb();
			dbHelper.open();
			// arg is the package name sent back by DialogActivity when "yes" is tapped.
			BlacklistDb.db.execSQL("delete from programlist where packageName=?", new String[]{data.getStringExtra("arg")});
			dbHelper.close();
			rebuildPages();
		}
	}

	public class DesktopPagerAdapter extends FragmentStatePagerAdapter {
		public DesktopPagerAdapter() {
			// Only the current page is resumed; the other kept pages stay started but paused.
			super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putInt("pageindex", position);
			// Example offsets: page 0 starts at 0, page 1 at 6, page 2 at 15.
			args.putInt("offset", position == 0 ? 0 : cols * 2 + cols * 3 * (position - 1));
			args.putInt("nums", position == 0 ? cols * 2 : cols * 3);
			args.putInt("rows", position == 0 ? 2 : 3);
			args.putInt("cols", cols);
			args.putInt("pagecount", pageCount);
			Fragment fragment = new DesktopFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public int getItemPosition(Object object) {
			// Treats every old page as gone, so notifyDataSetChanged recreates all of them.
			return PagerAdapter.POSITION_NONE;
		}
	}
}
