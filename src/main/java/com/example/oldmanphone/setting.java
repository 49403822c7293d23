/*
 * Builds the settings screen. onCreate reads each option from PrefsHelper slots into the items
 * list of String[] rows, with null entries as separators, and SettingsAdapter draws each row by
 * the view type stored in it. Row clicks open sub-screens, and onActivityResult maps their request
 * codes back to row updates. Toggles pass through overlay and runtime permission checks, where a
 * refusal leads to a dialog or system screen whose result or request code comes back here to
 * finish the change. Two AsyncTasks measure and clear the app cache, write into row 18 and share
 * the clearingCache flag; onDestroy empties items so that late task callbacks leave the UI alone.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.base.data.prefs.store.PrefsHelper;
import app.common.util.helpers.AppUtils;
import app.calc.ui.AppConfig;
import app.calc.ui.CacheLoader;
import app.calc.ui.CacheUtils;
import app.calc.ui.DialogUtils;
import app.calc.ui.UpgradeStatusListener;

import java.util.ArrayList;
import java.util.List;

public class setting extends Activity {
	/**
	 * Each row holds: title; toggle state ("0" is off, any other value on); view type ("1" toggle,
	 * "2" item, "3" version); subtitle; "new" marker; and icon drawable id as text. A null entry
	 * is a separator of view type 0. Positions are fixed, because the click switch,
	 * onActivityResult and the tasks address rows by index, so adding or moving a row shifts all
	 * of them.
	 */
	public ArrayList<String []> items = new ArrayList<String[]>();
	public ListView listView;
	public ProgressBar progressBar;
	public SettingsAdapter adapter;
	public CacheLoader loader = null;
	/**
	 * True while either CacheSizeTask or ClearCacheTask runs; it blocks clicks on the cache row,
	 * and onDestroy uses it to decide whether to raise CacheUtils.cancelled.
	 */
	public boolean clearingCache = false;
	/**
	 * Set only by CacheSizeTask when the measured size reaches 2097152; ClearCacheTask never
	 * resets it, so the row stays clickable after a clear.
	 */
	public boolean cacheClearable = false;
	
	/**
	 * Static; openHomeSettings stores here whether this app was the default home before the system
	 * screen opens, and its delayed dialog picks its message from this value.
	 */
	public static boolean isDefaultLauncher = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		ImageButton returnButton = findViewById(R.id.returnbtn);
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
		ImageButton settingsButton = findViewById(R.id.settingsbtn);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent	intent = new Intent(Settings.ACTION_SETTINGS);
        		startActivity(intent);
			}});
		listView = findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// Cases match the fixed row indexes built below; separators and the toggle rows 0,
				// 1, 3 and 4 have no case, since toggles act through their own buttons.
				switch (position) {
				case 5:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Telselect.class);
					startActivity(intent);
				    break;
				case 6:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Setupsound.class);
					startActivity(intent);
				    break;
				case 8:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, LocationSetup.class);
					startActivity(intent);
				    break;
				case 10:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Setupwindowstype.class);
					// Request codes 6, 3, 13, 7 and 14 come back through onActivityResult: 6 and 7
					// refresh the subtitle of row 10 or 14, 14 may show the updating text, and 3
					// is ignored.
					startActivityForResult(intent,6);
				    break;
				case 11:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, ProgramList.class);
					startActivityForResult(intent,3);
				    break;
				case 12:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Fontsize.class);
					// Both the extra and the request code are 13; request 13 has no branch of its
					// own, so only a result code of 13 matters, and it finishes this screen.
					intent.putExtra("returnvalue", 13);
					startActivityForResult(intent,13);
				    break;
				case 14:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Baoshisetup.class);
					startActivityForResult(intent,7);
				    break;
				case 16:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Update.class);
					startActivityForResult(intent,14);
				    break;
				case 17:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Share.class);
					startActivity(intent);
					break;
				case 18:
					// Ignored while a size check or clear is running, and while the last measured
					// size was below the threshold.
					if (clearingCache)
						return;
					if (!cacheClearable)
						return;
					new ClearCacheTask().execute();
					break;
				case 20:
					intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.setClass(setting.this, Information.class);
					startActivity(intent);
					// Resetting the count hides the badge on row 20, because getView takes that
					// badge from AppConfig.newInfoCount rather than from the row's own "new"
					// field.
					AppConfig.newInfoCount = 0;
					adapter.notifyDataSetChanged();
					break;
				case 22:
					// The last argument 5 comes back as result code 5, and onActivityResult then
					// finishes DialogUtils.activity.
					DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), getString(R.string.presskeyagaintoexit),getString(R.string.button_yes),getString(R.string.button_no),0,String.valueOf(5),5);
					break;
				}
			}});
		//填充项目内容
		items.clear();
		// Row 0 shows "1" when this app already is the default home, and slot 18 is then set to
		// "1". Otherwise it shows slot 17, which starts as "2" when empty. On Android M and later
		// it shows "0" without the overlay permission, while slot 17 keeps its value.
		String selected;
		if (isDefaultHome())
			selected = "1";
		else
			selected = "0";
		if (selected.equals("1"))
		{
			PrefsHelper.save("1", 18);
		}
		else
		{
			selected = PrefsHelper.read(17);
			if (selected.equals(""))
			{
				selected = "2";
				PrefsHelper.save(selected, 17);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				if (!Settings.canDrawOverlays(setting.this))
					selected = "0";
		}
		// Each explicit index equals the list size at that moment, so add(index, row) appends; an
		// index past the size would throw IndexOutOfBoundsException.
		items.add(0, new String[]{getString(R.string.setlauncher),selected,"1",getString(R.string.setlaunchertxt),"",""});
		// An empty slot 9 is taken as a first visit: it is saved as "1" and the row gets the "new"
		// marker, which later visits no longer show because the slot is then filled.
		String autolock = PrefsHelper.read(9);
		String newflag = "";
		if (autolock.equals(""))
		{
			newflag = "new";
			autolock = "1";
			PrefsHelper.save(autolock, 9);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			if (!Settings.canDrawOverlays(setting.this))
				autolock = "0";
		items.add(1,new String[]{getString(R.string.lockscreen),autolock,"1",getString(R.string.lockscreentxt),newflag,""});
		items.add(null);
		// Slot 1 defaults to "0" without being saved. An on value is shown as off when
		// READ_PHONE_STATE or READ_CONTACTS is missing, checked with justcheck true so that no
		// prompt appears here.
		selected = PrefsHelper.read(1);
		if (selected.equals(""))
		{
			selected = "0";
		}
		if (selected.equals("1")&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!checkPermissions(new String[] { Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS },true,0))
				selected = "0";
		}
		items.add(3,new String[]{getString(R.string.enabledphone),selected,"1",getString(R.string.enabledphonetxt),"",String.valueOf(R.drawable.setphone)});

		selected = PrefsHelper.read(5);
		newflag = "";
		if (selected.equals(""))
		{
			selected = "0";
			newflag = "new";
			PrefsHelper.save(selected, 5);
		}
		// Only a non-"0" state is checked. A missing overlay permission, or a missing
		// READ_PHONE_STATE or READ_CALL_LOG grant, shows the row as off without changing slot 5.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!selected.equals("0"))
			{
				if (!Settings.canDrawOverlays(setting.this))
					selected = "0";
				if (!checkPermissions(new String[] { Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG },true,0))
					selected = "0";
			}
		}
		items.add(4,new String[]{getString(R.string.answerCall),selected,"1",getString(R.string.answerCalltxt),newflag,String.valueOf(R.drawable.setphone)});
		
		// Slot 19 only records that the row has been seen: the first creation saves "1" and marks
		// row 5 as new, and the value itself is never shown.
		selected = PrefsHelper.read(19);
		newflag = "";
		if (selected.equals(""))
		{
			newflag = "new";
			PrefsHelper.save("1", 19);
		}
		items.add(5, new String[]{getString(R.string.telselect),"","2",getString(R.string.telselecttxt),newflag,String.valueOf(R.drawable.ic_launcher_phone)});
		items.add(6, new String[]{getString(R.string.setupsound),"","2",getString(R.string.definesoundtxt),"",String.valueOf(R.drawable.sound)});
		
		items.add(null);
		items.add(8, new String[]{getString(R.string.locationsetup),"","2",getString(R.string.locationtxt),"",String.valueOf(R.drawable.location)});
		items.add(null);

		selected = PrefsHelper.read(6);
		newflag = "";
		if (selected.equals(""))
		{
			newflag = "new";
			selected = "0";
			PrefsHelper.save(selected, 6);
		}
		// Slot 6 holds 0, 1 or 2, each naming a string, and any other number leaves the subtitle
		// empty. Only the text before the first newline becomes the subtitle, so "A\nB" gives "A".
		int iValue = Integer.valueOf(selected);
		selected = "";
		switch (iValue) {
		case 0:
			selected = getString(R.string.windowstype1);
		    break;
		case 1:
			selected = getString(R.string.windowstype2);
			break;
		case 2:
			selected = getString(R.string.windowstype3);
			break;
		}
		items.add(10, new String[]{getString(R.string.windowstype),"","2",selected.split("\n")[0],newflag,""});
		newflag = "";
		// Slot 16 is only read for the marker and is not written here, so row 11 stays new until
		// something else fills that slot.
		selected = PrefsHelper.read(16);
		if (selected.equals(""))
		{
			newflag = "new";
		}
		items.add(11, new String[]{getString(R.string.selectprogram),"","2",getString(R.string.selectprogramtxt),newflag,String.valueOf(R.drawable.add)});
		newflag = "";
		// Slot 24 defaults to "20" on the first visit; this row does not display its value.
		selected = PrefsHelper.read(24);
		if (selected.equals(""))
		{
			selected = "20";
			PrefsHelper.save(selected, 24);
			newflag = "new";
		}
		items.add(12, new String[]{getString(R.string.setshowformat),"","2",getString(R.string.title_activity_fontsize)+"、"+getString(R.string.timeformat),newflag,String.valueOf(R.drawable.font)});
		items.add(null);
		selected = PrefsHelper.read(12);
		newflag = "";
		if (selected.equals(""))
		{
			selected = "1";
			newflag = "new";
			PrefsHelper.save(selected, 12);
		}
		// Slot 12 only gets its default here; getBaoshiText reads it again, together with slot 13,
		// to build the subtitle.
		selected = getBaoshiText();
		items.add(14, new String[]{getString(R.string.baoshi),"","2",selected,newflag,String.valueOf(R.drawable.time)});
		items.add(null);
		// The version row has type "3" and field 4 set to "0", so its new marker and update button
		// stay hidden unless field 4 later becomes "new".
		items.add(16, new String[]{getString(R.string.version)+AppConfig.currentVersion,"","3","","0","",""});
		items.add(17, new String[]{getString(R.string.share),"","2",getString(R.string.sharetext),"",String.valueOf(R.drawable.downloadapp)});
		items.add(18, new String[]{getString(R.string.cache),"","2",getString(R.string.getcachesize),"",""});
		items.add(null);
		items.add(20, new String[]{getString(R.string.info_name),"","2","","",String.valueOf(R.drawable.message)});
		items.add(null);
		// Rows 22 and 23 exist only when this app is not the default home, so the list has 24 or
		// 22 entries, and position 22 can only be clicked in the first case.
		if (!isDefaultHome())
		{
			items.add(22, new String[]{getString(R.string.exitsystem),"","2","","",String.valueOf(R.drawable.exit)});
			items.add(23, null);
		}
		//执行初始化
		adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		progressBar = findViewById(R.id.busyimage);
		progressBar.setVisibility(View.GONE);
		// CacheSizeTask writes into row 18, so it has to start after that row exists.
		new CacheSizeTask().execute();
		// The loader starts 200 ms after creation. onDestroy cancels its task if one exists and
		// clears AppConfig.updateChecking.
		new Handler().postDelayed(new Runnable(){public void run() {
			loader = new CacheLoader();
			CacheLoader.callback = new UpgradeStatusListener(setting.this);
			loader.checkForUpdate(setting.this);
		}}, 200); 
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// An empty list is the signal both AsyncTasks check (items.size()==0) before touching rows
		// or views of the destroyed screen.
		items.clear();
		if (loader!=null)
		{
			try {
				if (loader.updateTask != null)
				{
					// Cancels with interruption allowed; any exception from the loader is
					// swallowed, and the loader reference is dropped either way.
					loader.updateTask.cancel(true);
					AppConfig.updateChecking = false;
				}
			} catch (Exception e) {
			}
			loader = null;
		}
		// clearingCache is also true during a size check, so the cancel flag is raised in that
		// case too.
		if (clearingCache)
			CacheUtils.cancelled = true;
		CacheLoader.callback = null; // it holds this screen
		System.gc();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			String selected;
			// Request codes are tested first, and result codes only when no request branch
			// matched. Returning from the details page opened under code 1 calls openHomeSettings
			// with 101, which is not 1, so that pass never clears preferences.
			if (requestCode==1)
				openHomeSettings(requestCode+100);	//无论如何都重新检测默认启动
			else if (requestCode==3)
				return;
			else if (requestCode==9)
			{
				// Code 9 returns from the system home settings screen; row 0 is recomputed from
				// the actual default home.
				if (isDefaultHome())
					selected = "1";
				else
					selected = "0";
				items.get(0)[1] = selected;
				refresh();
				adapter.notifyDataSetChanged();
			}
			else if (requestCode==14)	//返回版本更新，如果正在更新中则提示
			{
				if (AppConfig.updateRunning)
				{
					items.get(16)[3] = getString(R.string.updating);
					items.get(16)[4] = "";
					adapter.notifyDataSetChanged();
				}
			}
			else if (requestCode==40)
			{
				// Codes 40, 70, 100 and 110 return from the overlay permission screen. Each
				// re-reads Settings.canDrawOverlays 500 ms later and updates its own row: 40 row 1
				// and slot 9, 70 row 4, 100 row 0 and slot 17, 110 row 3.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return; 
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						String mode;
						if (Settings.canDrawOverlays(setting.this))
							mode = "1";
						else
							mode = "0";
						// Saves "1" or "0" according to the permission outcome, replacing whatever
						// slot 9 held before.
						PrefsHelper.save(mode, 9);
						items.get(1)[1] = mode;
						adapter.notifyDataSetChanged();
					}
				},500);
			}
			else if (requestCode==70)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return; 
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// Only a grant turns the feature on, and setAnswerCall still checks the
						// phone permissions and may prompt for them.
						if (Settings.canDrawOverlays(setting.this))
							applyAnswerCall(setting.this,"1");
					}
				},500);
			}
			else if (requestCode==100)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return; 
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						String mode = "0";
						if (Settings.canDrawOverlays(setting.this))
							mode = "2";
						// A grant is stored as "2", the same on value the row 0 toggle stores.
						PrefsHelper.save(mode, 17);
						items.get(0)[1] = mode;
						refresh();
						adapter.notifyDataSetChanged();
					}
				},500);
			}
			else if (requestCode==110)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
					return; 
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (Settings.canDrawOverlays(setting.this))
							applyEnabledPhone(setting.this,"1");
					}
				},500);
			}
			else if (requestCode==6)
		    {
				selected = "";
				String type = PrefsHelper.read(6);
				if (type.equals(""))
					type = "0";
				int iValue = Integer.valueOf(type);
				selected = "";
				switch (iValue) {
				case 0:
					selected = getString(R.string.windowstype1);
				    break;
				case 1:
					selected = getString(R.string.windowstype2);
					break;
				case 2:
					selected = getString(R.string.windowstype3);
					break;
				}
				items.get(10)[3] = selected.split("\n")[0];
				adapter.notifyDataSetChanged();
		    }
			else if (requestCode==7)
			{
				items.get(14)[3] = getBaoshiText();
				adapter.notifyDataSetChanged();
			}
			else if (resultCode==60||resultCode==50)
			{
				Intent newintent;
				newintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				newintent.setData(Uri.parse("package:" + getPackageName()));              	
				startActivityForResult(newintent,30);
			}
			else if (resultCode==5)
				DialogUtils.activity.finish();
			else if (resultCode==8||resultCode==10||resultCode==11||resultCode==12)	//此功能要求授权
			{
				Intent newintent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
				newintent.setData(Uri.parse("package:" + getPackageName()));
				if (resultCode==8)
					startActivityForResult(newintent,40);
				else if (resultCode==10)
					startActivityForResult(newintent,70);
				else if (resultCode==11)
					startActivityForResult(newintent,100);
				else
					startActivityForResult(newintent,110);
			}
			else if (resultCode==13)
				finish();
		} catch (Exception e) {
		}
	}
	public final void refresh() {
	}
	public static boolean applyEnabledPhone(setting settingActivity, String mode) {
		return settingActivity.setEnabledPhone(mode);
	}
	public static boolean applyAnswerCall(setting settingActivity, String mode) {
		return settingActivity.setAnswerCall(mode);
	}
	/*
	 * 检测权限
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean checkPermissions(String[] permissions,boolean justcheck,int requestCode) {
		// Returns true only when every listed permission is granted. With justcheck true it just
		// reports false; otherwise it requests only the missing ones and returns false, and the
		// answer arrives in onRequestPermissionsResult under requestCode. Example:
		// READ_PHONE_STATE granted, READ_CONTACTS not, justcheck false, code 50 → a request for
		// READ_CONTACTS alone.
		List<String> needRequestPermissionList = new ArrayList<String>();
		for (String perm : permissions) {
			if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				needRequestPermissionList.add(perm);
			}
		}
		if (needRequestPermissionList.size()==0)
			return true;
		if (justcheck)
			return false;
		requestPermissions(needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]),requestCode);
		return false;
	}
	/**
	 * 判断系统默认桌面是否为本程序
	 */
	public final boolean isDefaultHome() {
		// Resolves the default handler of the HOME intent with MATCH_DEFAULT_ONLY and compares its
		// package with this app's; when openHomeSettings sees the package "android" it treats that
		// as no default chosen, and this method then returns false.
		final PackageManager packageManager = this.getPackageManager();
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		final ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		final String currentHomePackage = resolveInfo.activityInfo.packageName;
		return getPackageName().equals(currentHomePackage);
	}

	/**
	 * Holders keep each layout's child views per row type (ToggleViewHolder for type 1,
	 * ItemViewHolder 2, UpdateViewHolder 3, NullViewHolder 0); getView stores them as the view tag
	 * so that a recycled view skips its lookups.
	 */
	public static class UpdateViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ImageView newFlag;
		public TextView updateButton;
	}
	public static class ItemViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ImageView qrImage;
		public ImageView newFlag;
		public ImageView indexIcon;
	}
	public static class ToggleViewHolder {
		public TextView titleView;
		public TextView subtitleView;
		public ToggleButton toggleButton;
		public ImageView newFlag;
		public ImageView iconView;
	}
	public static class NullViewHolder {
		public TextView titleView;
	}

	/**
	 * Reads the outer items list directly, so the row count and content always follow the current
	 * list, and any change to a row needs notifyDataSetChanged to appear.
	 */
	public class SettingsAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		
		public SettingsAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	    @Override
	    public int getCount() {
	    	return items.size();
	    }
	    @Override
	    public Object getItem(int index) {
	      return index;
	    }
	    @Override
	    public long getItemId(int index) {
	      return index;
	    }
	    @Override
		public int getViewTypeCount() {
	    	// Four types, 0 to 3, matching getItemViewType; a row whose field 2 is outside that
	    	// range would break view recycling.
	    	return 4;
	    }
	    @Override
	    public int getItemViewType(int position) {
	    	if (items.get(position)==null)
	    		return 0;
	    	else
	    		return Integer.parseInt(items.get(position)[2]);
	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	NullViewHolder nholder = null;
	    	ToggleViewHolder holder = null;
	    	ItemViewHolder iholder = null;
	    	UpdateViewHolder uholder = null;
	    	int itemtype = getItemViewType(position);
	    	// ListView recycles views per view type, so a recycled view's tag always holds the
	    	// holder class for the same type and the casts below match.
	    	if (convertView == null) {
	    		if (itemtype==0)
	    		{
	    			nholder = new NullViewHolder();
	    			convertView = inflater.inflate(R.layout.activity_null, parent, false);
	    			nholder.titleView = convertView.findViewById(R.id.textView1);
	    			convertView.setTag(nholder);
	    		} 
	    		else if (itemtype==1)
	    		{
    				holder = new ToggleViewHolder();
    				convertView = inflater.inflate(R.layout.activity_setting__launcher, parent, false);
    				holder.titleView = convertView.findViewById(R.id.textView1);
    				holder.subtitleView = convertView.findViewById(R.id.textView2);
    				holder.toggleButton = convertView.findViewById(R.id.toggleButton1);
    				holder.newFlag = convertView.findViewById(R.id.newflag);
    				holder.iconView = convertView.findViewById(R.id.indextxt);
    				// Title and subtitle sizes come from AppConfig.textSize with offsets -6 and
    				// -10 and are set only at inflation, so a size change reaches newly inflated
    				// views only.
    				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-6));
    				holder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-10));
    				convertView.setTag(holder);
	    		} 
	    		else if (itemtype==2)
	    		{
    				iholder = new ItemViewHolder();
    				convertView = inflater.inflate(R.layout.activity_item, parent, false);
    				iholder.titleView = convertView.findViewById(R.id.textView1);
    				iholder.subtitleView = convertView.findViewById(R.id.textView2);
    				iholder.qrImage = convertView.findViewById(R.id.qrimage);
    				iholder.newFlag = convertView.findViewById(R.id.newflag);
    				iholder.indexIcon = convertView.findViewById(R.id.indextxt);
    				iholder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-6));
    				iholder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-10));
    				convertView.setTag(iholder);
	    		} 
	    		else if (itemtype==3)
	    		{
    				uholder = new UpdateViewHolder();
    				convertView = inflater.inflate(R.layout.activity_item2, parent, false);
    				uholder.titleView = convertView.findViewById(R.id.textView1);
    				uholder.subtitleView = convertView.findViewById(R.id.textView2);
    				uholder.newFlag = convertView.findViewById(R.id.newflag);
    				uholder.updateButton = convertView.findViewById(R.id.updatebtn);
    				uholder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-6));
    				uholder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,AppConfig.textSize(-10));
    				convertView.setTag(uholder);
	    		} 
	    	} 
	    	else  
	    	{
	    		if (itemtype==0)
	    			nholder = (NullViewHolder) convertView.getTag();
	    		else if (itemtype==1)
	    			holder = (ToggleViewHolder) convertView.getTag();
	    		else if (itemtype==2)
	    			iholder = (ItemViewHolder) convertView.getTag();
	    		else if (itemtype==3)
	    			uholder = (UpdateViewHolder) convertView.getTag();
	    	}
	    	if (itemtype==1)
	    	{
				holder.newFlag.setVisibility(items.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
				holder.titleView.setText(items.get(position)[0]);
				holder.subtitleView.setText(items.get(position)[3]);
				if (items.get(position)[5].length()>0)
					holder.iconView.setImageResource(Integer.parseInt(items.get(position)[5]));
				else
					holder.iconView.setImageResource(R.drawable.setup);
				holder.subtitleView.setVisibility(items.get(position)[3].length()>0?View.VISIBLE:View.GONE);
				if (!items.get(position)[1].equals("0"))
				{
					holder.toggleButton.setChecked(true);
					holder.toggleButton.setBackgroundResource(R.drawable.select);
				} 
				else 
				{
					holder.toggleButton.setChecked(false);
					holder.toggleButton.setBackgroundResource(R.drawable.noselect);
				}
				// The position is kept in the button tag because the view may be rebound to
				// another row, and the listener reads the tag at click time.
				holder.toggleButton.setTag(position);
				holder.toggleButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String mode = "";
							final int pos = Integer.parseInt(v.getTag().toString());
							mode = items.get(pos)[1];
							// Flips the state: "0" becomes "1", and any other value, "2" included,
							// becomes "0".
							if (mode.equals("0"))
								mode = "1";
							else
								mode = "0";
							switch (pos) {
							case 0:
								// Turning row 0 on without the overlay permission on M or later
								// shows a dialog whose code 11 leads to the overlay screen;
								// otherwise "on" is saved as "2" in slot 17.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode.equals("1") && !Settings.canDrawOverlays(setting.this)) {
									DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", 11);
									return;
								}
								if (mode.equals("1"))
									mode = "2";
								PrefsHelper.save(mode, 17);
								items.get(pos)[1] = mode;
								refresh();
								break;
							case 1:
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode.equals("1") && !Settings.canDrawOverlays(setting.this)) {
									DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", 8);
									return;
								}
								PrefsHelper.save(mode, 9);
								items.get(pos)[1] = mode;
								break;
							// Rows 3 and 4 delegate to their setters, which refresh the list
							// themselves and leave the row unchanged while a permission is still
							// pending.
							case 3:
								setEnabledPhone(mode);
								return;
							case 4:
								setAnswerCall(mode);
								return;
							default:
								return;
							}
							adapter.notifyDataSetChanged();
						}
				});
	    	} 
	    	else if (itemtype==2)
	    	{
	    		// Row 20's badge follows AppConfig.newInfoCount; all other rows use their "new"
	    		// field.
	    		iholder.newFlag.setVisibility(position==20?
	    				(AppConfig.newInfoCount>0?View.VISIBLE:View.GONE):(items.get(position)[4].equals("new")?View.VISIBLE:View.GONE));
				iholder.titleView.setText(items.get(position)[0]);
				iholder.subtitleView.setText(items.get(position)[3]);
				iholder.subtitleView.setVisibility(items.get(position)[3].length()>0?View.VISIBLE:View.GONE);
				// INVISIBLE keeps the image's space on rows 18 and 22, so their text lines up with
				// the other rows.
				if (position==18||position==22)
					iholder.qrImage.setVisibility(View.INVISIBLE);
				else
					iholder.qrImage.setVisibility(View.VISIBLE);
				if (items.get(position)[5].length()>0)
					iholder.indexIcon.setImageResource(Integer.parseInt(items.get(position)[5]));
				else
					iholder.indexIcon.setImageResource(R.drawable.setup);
	    	} 
	    	else if (itemtype==3)
	    	{
				uholder.titleView.setText(items.get(position)[0]);
				uholder.subtitleView.setText(items.get(position)[3]);
				uholder.subtitleView.setVisibility(items.get(position)[3].length()>0?View.VISIBLE:View.GONE);
				uholder.newFlag.setVisibility(items.get(position)[4].equals("new")?View.VISIBLE:View.GONE);
				// The update button is visible exactly when the new marker is.
				uholder.updateButton.setVisibility(uholder.newFlag.getVisibility());
	    	}
	    	return convertView;
	    }
	}
	/**
	 * On Lollipop and later it records whether this app was the default home, opens the system
	 * home settings under code 9 and, 300 ms later, shows one of two hard-coded prompts chosen by
	 * that flag. Exceptions anywhere are swallowed.
	 */
	@SuppressLint("InlinedApi")
	public final void openHomeSettings(int requestCode)
	{
		try {
			isDefaultLauncher = isDefaultHome();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    		startActivityForResult(new Intent(Settings.ACTION_HOME_SETTINGS), 9);
	    	    Handler handler = new Handler();
	    	    handler.postDelayed(new Runnable() {
		            public void run() {
		            	if (!isDefaultLauncher)
		            	{
		    				DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), "请选择桌面为老年人手机", "","",2, "", 0);
		            	}
		            	else
		            	{
		    				DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), "请将桌面选择为原来默认的应用", "","",2, "", 0);
		            	}
		            }
	    	    	}, 300);
	    	    return;
		    }
	
	        // Before Lollipop: with no default ("android") it opens the HOME chooser. With request
	        // 1 and this app as default, it clears that preference and opens the chooser. With
	        // request 1 and another default, it opens that app's details page under code 1. Any
	        // other request code with a default set only shows the notcleardefault dialog.
	        final PackageManager packageManager = this.getPackageManager();
	        final Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_HOME);
	        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
	                PackageManager.MATCH_DEFAULT_ONLY);
	        String currentHomePackage = resolveInfo.activityInfo.packageName;
	        Intent newintent;
	        if (currentHomePackage.equals("android"))	//没有默认值的情况下，直接调出对话框
	        {
		        newintent = intent;
	        }
	        else if (requestCode==1)
	        {
		        if (getPackageName().equals(currentHomePackage)) {
		        	// clearPackagePreferredActivities acts here on this app's own package;
		        	// removing the default lets the HOME intent bring up the chooser.
		        	packageManager.clearPackagePreferredActivities(currentHomePackage);
		            newintent = intent;
		        } 
		        else {
		            // 桌面软件不是默认值,跳到应用信息页面进行清除
		            newintent = new Intent(
		            		Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:" + currentHomePackage));
		        	// The explain screen opens at step 1 on top of the details page; when the
		        	// details page returns under code 1, onActivityResult calls this method again.
		        	startActivityForResult(newintent,1);
		        	newintent = new Intent();
		        	newintent.setClass(setting.this, Setexplain_launcherl.class);
		    		newintent.putExtra("step", 1);
		        	startActivity(newintent);
		        	return;
		        }
	        }
	        else
	        {
				DialogUtils.showDialog(this, getString(R.string.MessageTitle), getString(R.string.notcleardefault), "","",-1, "", 0);
	        	return;
	        }
	        // The chooser starts from DialogUtils.activity with code 20002; the explain screen
	        // opens at step 3 if this app was the default, otherwise at step 2, and then this
	        // screen finishes.
	        DialogUtils.activity.startActivityForResult(newintent, 20002);
	        newintent = new Intent();
	        newintent.setClass(setting.this, Setexplain_launcherl.class);
			newintent.putExtra("step", isDefaultLauncher?3:2);
			DialogUtils.activity.startActivity(newintent);
			finish();
		} catch (Exception e) {
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 50 belongs to row 3 and code 60 to row 4. A full grant re-runs the setter with "1".
		// After a denial, if the system would still show a rationale for every permission, nothing
		// happens; otherwise a dialog offers the settings page, and its code comes back as result
		// code 50 or 60.
		String msg = "";
		switch (requestCode) {
		case 50:
			if (allGranted(grantResults))
			{
				setEnabledPhone("1");
				return;
			} 
			if (shouldShowRationale(permissions))
				return;
			DialogUtils.showDialog(this, getString(R.string.MessageTitle), getString(R.string.read_Permissions_no), getString(R.string.setpermission),"取消",1, "", requestCode);
			break;
		case 60:
			if (allGranted(grantResults))
			{
				setAnswerCall("1");
				return;
			}
			msg = "开通此功能需要获得【读取通话状态、读取通话记录】这二个权限，请先授权";
			if (shouldShowRationale(permissions))
				return;
			DialogUtils.showDialog(this, getString(R.string.MessageTitle), msg, getString(R.string.setpermission),"取消",1, "", requestCode);
			break;
		}
	}

	public final boolean allGranted(int[] grantResults) {
		// Only PERMISSION_DENIED counts as a refusal; an empty array returns true.
		for (int result : grantResults) {
			if (result == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	public final boolean shouldShowRationale(String[] permissions) {
		// True only when every permission has a rationale to show; a single one without makes the
		// result false, and an empty array gives true.
		for (String permission : permissions) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return false;
			}
		}
		return true;
	}
	public final String getBaoshiText() {
		// Returns the disabled text when slot 12 is "0". Otherwise each "1" at index i of slot 13
		// adds i, the hour label and a space; an empty slot falls back to the built-in
		// 24-character pattern. Example: "0110" gives "1h 2h ", where h is R.string.hour; all
		// zeros give an empty string.
		String selected = "";
		if (PrefsHelper.read(12).equals("0"))
			return getString(R.string.disableuse);
		selected = PrefsHelper.read(13);
		if (selected.isEmpty())
			selected = "000000111111111111111110";
		String selhours = "";
		for (int i=0;i<selected.length();i++)
			if (selected.substring(i, i+1).equals("1"))
				selhours = AppUtils.toBuilder(selhours).append(String.valueOf(i)).append(getString(R.string.hour)).append(" ").toString();
		return selhours;
	}
	public final boolean setEnabledPhone(String mode) {
		// Turning on under M or later needs the overlay permission (otherwise the dialog with code
		// 12 appears) and READ_PHONE_STATE plus READ_CONTACTS (otherwise they are requested under
		// 50). On either failure nothing is saved and false is returned; turning off always saves.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode.equals("1")) {
				if (!Settings.canDrawOverlays(setting.this)) {
					DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", 12);
					return false;
				}
				if (!checkPermissions(new String[] { Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CONTACTS }, false, 50)) {
					return false;
				}
		}
		PrefsHelper.save(mode, 1);
		items.get(3)[1] = mode;
		adapter.notifyDataSetChanged();
		return true;
	}
	public final boolean setAnswerCall(String mode) {
		// Same rules as setEnabledPhone, with overlay dialog code 10, READ_PHONE_STATE plus
		// READ_CALL_LOG requested under 60, and slot 5 with row 4.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mode.equals("1")) {
			if (!Settings.canDrawOverlays(setting.this)) {
				DialogUtils.showDialog(setting.this, getString(R.string.MessageTitle), getString(R.string.ALERT_WINDOW), getString(R.string.setpermission), getString(R.string.button_cancel), 1, "", 10);
				return false;
			}
			if (!checkPermissions(new String[] { Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG }, false, 60))
				return false;
		}
		PrefsHelper.save(mode, 5);
		items.get(4)[1] = mode;
		adapter.notifyDataSetChanged();
		return true;
	}
	public class CacheSizeTask extends AsyncTask<Void, Integer, Void> {
		 @Override
		 protected void onPreExecute() {
			 // Marks the task as busy, so a click on row 18 is ignored until the size is known.
			 clearingCache = true;
			 super.onPreExecute();
		 }
	     @Override
	     protected Void doInBackground(Void... params) {
			try {
		        // cache[0] is parsed as an integer size and cache[1] is the text shown. The row is
		        // written here off the UI thread, and onPostExecute makes it visible.
		        String[] cache = CacheUtils.getCacheSize(setting.this);
		        if (items.size()==0)
		        	return null;
		        cacheClearable = false;
		        // Below 2097152 the row is not clearable: a size of "0" shows cache[1] alone, and
		        // other small sizes add the no-cache label. Example: cache[0]="3000000" shows
		        // cache[1] with the click-to-clear label and sets cacheClearable. A non-integer
		        // size throws, is printed, and leaves the row text unchanged.
		        if (Integer.valueOf(cache[0])<2097152)
			        items.get(18)[3] = cache[1] + ((cache[0].equals("0"))?"":(" "+getString(R.string.nocache)));
		        else
		        {
			        items.get(18)[3] = cache[1] + " " + getString(R.string.clicktoclear);
			        cacheClearable = true;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
	        publishProgress(0);
	        return null;
	     }
		 
		 protected void onProgressUpdate(Integer... progress) {
		     super.onProgressUpdate(progress);
	     }
		 
		 @Override 
		 protected void onPostExecute(Void result) { 
			 clearingCache = false;
			 // clearingCache is reset in every case, but the refresh is skipped once onDestroy has
			 // emptied the list.
			 if (items.size()>0)
				 adapter.notifyDataSetChanged();
			 super.onPostExecute(result); 
		 } 
	}
	public class ClearCacheTask extends AsyncTask<Void, Integer, Void> {
		 @Override
		 protected void onPreExecute() {
			 clearingCache = true;
			 // Shows the busy state and the clearing text on the UI thread before any background
			 // work begins.
			 progressBar.setVisibility(View.VISIBLE);
			 items.get(18)[3] = getString(R.string.clearcache);
			 adapter.notifyDataSetChanged();
			 super.onPreExecute();
		 }
	     @Override
	     protected Void doInBackground(Void... params) {
			try {
				// Clears the internal cache directory, and the external one only while storage is
				// mounted; exceptions are swallowed, and onPostExecute shows the same finished
				// text either way.
				CacheUtils.clearDirectory(getCacheDir());
		        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		        	CacheUtils.clearDirectory(getExternalCacheDir());
			} catch (Exception e) {
			}
	        if (items.size()==0)
	        	return null;
	        publishProgress(0);
	        return null;
	     }
		 
		 protected void onProgressUpdate(Integer... progress) {
		     super.onProgressUpdate(progress);
	     }
		 
		 @Override 
		 protected void onPostExecute(Void result) { 
			 clearingCache = false;
			 // After onDestroy the list is empty, so the progress bar and row 18 are left
			 // untouched.
			 if (items.size()>0)
			 {
				 progressBar.setVisibility(View.GONE);
				 items.get(18)[3] = getString(R.string.clearcacheok);
				 adapter.notifyDataSetChanged();
			 }
			 super.onPostExecute(result); 
		 } 
	}
}
