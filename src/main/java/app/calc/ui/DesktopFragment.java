/*
 * Builds one page of a launcher-style grid. Rows come from the programlist table through a LIMIT
 * window that the fragment arguments set, and the page is padded with null cells so the grid fills
 * its rows. Taps are dispatched by packageName: the reserved marker names open built-in screens,
 * and any other name is launched as an installed package. Page 0 also shows a clock and date,
 * which refreshClock redraws through a Handler loop running every 8 seconds between onResume and
 * onPause. The SMS badge is redrawn through the static SmsReceiver.smsChangeListener, which this
 * page registers and clears.
 */
package app.calc.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.oldmanphone.Huangli;
import com.example.oldmanphone.JisuanmainActivity;
import com.example.oldmanphone.Magnifying;
import com.example.oldmanphone.ProgramList;
import com.example.oldmanphone.R;
import com.example.oldmanphone.Sms;
import com.example.oldmanphone.SmsReceiver;
import com.example.oldmanphone.Sos;
import com.example.oldmanphone.myLocation;

import app.base.data.prefs.store.PrefsHelper;

import java.util.ArrayList;
import java.util.Calendar;

public class DesktopFragment extends Fragment {
    public String timeString;//时间字符串
    /**
     * Static, so all pages share them. A lastMinute of -1 makes the next refreshClock redraw even
     * when the minute has not changed.
     */
    public static int lastMinute = -1,currentHour;
    public GridView gridView;
    public AppGridAdapter adapter;//自定义的BaseAdapter
    /**
     * A lastDay of -1 makes the next clock redraw also rewrite the week and date texts.
     */
    public static int lastDay = -1;
    public final Handler handler = new Handler();
    public ArrayList<AppItem> apps = new ArrayList<>();
    /**
     * All of these except pageIndex's default are filled from the fragment arguments in
     * onCreateView. offset and itemCount form the SQL LIMIT, rows divides the grid height in
     * getView, and pageCount marks which page is the last.
     */
    public int pageIndex = 0,offset,itemCount,rows,cols,pageCount;
    public static String[] weekNames;
    public TextView clockText,dateText,weekText,timeNameText;//时钟普通文本
    public RelativeLayout timeLayout = null;//时钟视图
    /**
     * Read from preference slot 6; an empty value becomes "0". Any value other than "0" switches
     * on the coloured backgrounds and the smaller or larger title text.
     */
    public String displayMode;
    /**
     * use12Hour is 1 only when preference slot 32 is "1". iconIndex is recomputed per inflated
     * cell to pick its background.
     */
    public int use12Hour = 0,iconIndex = 0;

    // 时钟更新任务
    public Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            refreshClock();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request code used when the Sms screen is opened. The listener is set again
        // on return because every page's onDestroy nulls the shared static field.
        if(requestCode == 1) {
            SmsReceiver.smsChangeListener = new DesktopRefreshListener(this);// 设置短信观察者监听器
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_desktoplist, container, false);
        gridView = rootView.findViewById(R.id.gridView1);
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Null entries are padding cells, so a tap on them does nothing.
                if (apps.get(position) == null)
                    return;
                // The names compared below are reserved markers for built-in entries; any name not
                // matched falls through to launching an installed package.
                if (apps.get(position).packageName.equals("sanyanggjbtn")) {
                    final Intent intent = new Intent("news");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                } else if (apps.get(position).packageName.equals("editdesktopbtn")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), ProgramList.class);
                    // Started through DialogUtils.activity with code 20004, so the result goes to
                    // that activity and not to this fragment's onActivityResult.
                    DialogUtils.activity.startActivityForResult(intent, 20004);
                } else if (apps.get(position).packageName.equals("sms")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Sms.class);
                    // Request code 1 makes onActivityResult register the SMS listener again when
                    // the Sms screen closes.
                    startActivityForResult(intent, 1);
                    // Zeroing the counter and redrawing hides the SMS badge straight away.
                    AppConfig.newSmsCount = 0;
                    adapter.notifyDataSetChanged();
                } else if (apps.get(position).packageName.equals("mylocation")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), myLocation.class);
                    startActivity(intent);
                } else if (apps.get(position).packageName.equals("soscall")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Sos.class);
                    startActivity(intent);
                } else if (apps.get(position).packageName.equals("Magnifying")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), Magnifying.class);
                    // onActivityResult here acts only on code 1, so the result for code 200
                    // produces no action in this fragment.
                    startActivityForResult(intent, 200);
                } else if (apps.get(position).packageName.equals("jisuan")) {
                    final Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.setClass(getActivity(), JisuanmainActivity.class);
                    startActivity(intent);
                } else {
                    try {
                        final PackageManager pm = getActivity().getPackageManager();
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity. The next line then throws, the catch absorbs it,
                        // and control reaches the failure dialog.
                        final Intent intent = pm.getLaunchIntentForPackage(apps.get(position).packageName);
                        if (intent.resolveActivity(pm) != null) {
                            startActivity(intent);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached whenever no launch happened, whether the intent was unresolved or
                    // any exception was thrown; the package name is passed on to the dialog.
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle),
                            getString(R.string.runappfail), getString(R.string.button_yes), getString(R.string.button_no),
                            0, apps.get(position).packageName, 0);
                }
            }
        });
        adapter = new AppGridAdapter();
        gridView.setAdapter(adapter);
        // The arguments Bundle must carry pageindex, offset, nums, rows, cols and pagecount; a
        // missing key reads as 0.
        pageIndex = getArguments().getInt("pageindex");
        offset = getArguments().getInt("offset");
        itemCount = getArguments().getInt("nums");
        rows = getArguments().getInt("rows");
        cols = getArguments().getInt("cols");
        pageCount = getArguments().getInt("pagecount");
        //设置列数
        gridView.setNumColumns(cols);
        //时钟
        timeLayout = rootView.findViewById(R.id.timelayout);
        // Only the first page shows the clock block. Its text views are looked up only on that
        // page, and refreshClock runs only on that page.
        timeLayout.setVisibility((pageIndex == 0) ? View.VISIBLE : View.GONE);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                // Passes the weekday text that is currently on screen. This only runs on page 0,
                // the one page where weekText was found and the layout is visible.
                intent.putExtra("week", weekText.getText());
                intent.setClass(getActivity(), Huangli.class);
                startActivity(intent);
            }
        });
        // Forces the first refreshClock after this view is built to write the week and date.
        lastDay = -1;
        if (pageIndex == 0) {
            // Sunday comes first because Calendar.DAY_OF_WEEK is 1 for Sunday and refreshClock
            // indexes with DAY_OF_WEEK - 1. For example, Wednesday is 4, so it reads index 3,
            // which is week3.
            weekNames = new String[]{getString(R.string.week7), getString(R.string.week1), getString(R.string.week2),
                    getString(R.string.week3), getString(R.string.week4), getString(R.string.week5), getString(R.string.week6)};
            clockText = rootView.findViewById(R.id.digitalClock1);
            dateText = rootView.findViewById(R.id.datetext1);
            weekText = rootView.findViewById(R.id.weektext);
            timeNameText = rootView.findViewById(R.id.timename);
        }
        // Cleared so that rebuilding the view does not append the same rows twice.
        apps.clear();
        final BlacklistDb dbHelper = new BlacklistDb();
        // Selects every non-fixed row plus the fixed rows that are checked, highest sort first.
        // LIMIT offset,count takes this page's slice: with offset 8 and nums 12, the 9th to 20th
        // rows are returned.
        final String sqlString = "select * from programlist "
                + "where fixed!='1' or ("
                + "fixed='1' and "
                + "checked='1') "
                + "order by sort desc limit "
                + offset + "," + itemCount;
        final Cursor cursor = dbHelper.query("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)", sqlString);
        while (!cursor.isAfterLast()) {
            final AppItem app = new AppItem();
            app.packageName = cursor.getString(cursor.getColumnIndex("packageName"));
            app.label = null;
            app.iconRes = null;
            // When appName is empty, label and iconRes stay null, and the adapter then loads the
            // name and icon from PackageManager. When appName is set, iconRes must be a drawable
            // id as a string, because getView parses it with Integer.valueOf; this also applies to
            // the appIconfile column.
            if (cursor.getString(cursor.getColumnIndex("appName")) != null
                    && !cursor.getString(cursor.getColumnIndex("appName")).equals("")) {
                app.label = cursor.getString(cursor.getColumnIndex("appName"));
                if (app.packageName.equals("sms")) {
                    app.iconRes = String.valueOf(R.drawable.sms);
                    // Only the page that holds the sms entry registers itself as the SMS change
                    // listener.
                    SmsReceiver.smsChangeListener = new DesktopRefreshListener(this);// 设置短信观察者监听器
                } else if (app.packageName.equals("soscall")) {
                    app.iconRes = String.valueOf(R.drawable.sos);
                } else if (app.packageName.equals("mylocation")) {
                    app.iconRes = String.valueOf(R.drawable.location);
                } else if (app.packageName.equals("sanyanggjbtn")) {
                    app.iconRes = String.valueOf(R.drawable.favicon);
                } else if (app.packageName.equals("Magnifying")) {
                    app.iconRes = String.valueOf(R.drawable.magnifying);
                } else if (app.packageName.equals("jisuan")) {
                    app.iconRes = String.valueOf(R.drawable.jisuan);
                } else
                    app.iconRes = cursor.getString(cursor.getColumnIndex("appIconfile"));
            }
            apps.add(app);
            // A row with a NULL sort gets 0, so it still takes part in the "order by sort" of
            // later queries. dbHelper.open() is called first so that the static BlacklistDb.db is
            // available.
            if(cursor.getString(cursor.getColumnIndex("sort")) == null){
                //将数据库中的sort进行调整
                dbHelper.open();
                final String[] args = {app.packageName};
                BlacklistDb.db.execSQL("create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)");
                BlacklistDb.db.execSQL("update programlist set sort=0 where packageName=?",args);
            }
            cursor.moveToNext();
        }
        cursor.close();
        //最后一页显示编辑按钮
        if(!PrefsHelper.read(7).equals("1")
                && pageIndex == pageCount - 1) {
            final AppItem app = new AppItem();
            app.label = getString(R.string.selectprogram);
            app.packageName = "editdesktopbtn";
            app.iconRes = String.valueOf(R.drawable.add);
            apps.add(app);
        }
        // Page 0 has cols*2 cells because the clock takes the top area, and other pages have
        // cols*3. For example, with cols 4 on page 0 and five apps, three null cells are added to
        // reach 8. Pages already at or above the count get no padding.
        final int count = (pageIndex == 0)?(cols*2):(cols*3);
        while(apps.size() < count){
            apps.add(null);
        }
        adapter.notifyDataSetChanged();
        dbHelper.close();
        displayMode = PrefsHelper.read(6);
        if (displayMode.equals(""))
            displayMode = "0";

        // In the non-default mode the clock and grid get fixed colours and the divider line is
        // shown.
        if(!displayMode.equals("0")) {
            timeLayout.setBackgroundResource(R.color.help_view);
            gridView.setBackgroundResource(R.color.black);
            rootView.findViewById(R.id.line).setVisibility(View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only page 0 ever posts the clock runnable.
        if(pageIndex == 0)
            handler.removeCallbacks(clockRunnable);
        // Clears the shared listener whichever page registered it. onActivityResult and
        // onCreateView set it again.
        SmsReceiver.smsChangeListener = null;
        apps.clear();
        adapter.notifyDataSetChanged();
        System.gc();
    }

    @Override
    public void onResume() {
        // Page 0 rereads the 12/24-hour choice and restarts the clock loop, because refreshClock
        // posts the runnable. It redraws the grid when unread SMS are counted.
        if(pageIndex == 0) {
            use12Hour = PrefsHelper.read(32).equals("1") ? 1 : 0;
            refreshClock();
            if(AppConfig.newSmsCount > 0)
                adapter.notifyDataSetChanged();
        }
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        if(pageIndex == 0) {
            handler.removeCallbacks(clockRunnable);
            // Resetting lastMinute makes the refresh on resume redraw at once, even within the
            // same minute.
            lastMinute = -1;
        }
    }
    //刷新时钟
    public final void refreshClock() {
        try {
            // The text views are updated only when the minute changes. Polling every 8 seconds
            // means a new minute shows within 8 seconds of starting.
            if (lastMinute != Calendar.getInstance().get(Calendar.MINUTE)) {
                lastMinute = Calendar.getInstance().get(Calendar.MINUTE);
                timeString = "";
                currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (use12Hour == 1) {
                    timeNameText.setText(DialogUtils.getTimePeriodName(currentHour));
                    // Hours 13 to 23 drop by 12, while 0 and 12 are kept as they are. For example,
                    // 15:07 gives "03:07", 00:30 gives "00:30" and 12:05 gives "12:05".
                    if (currentHour > 12)
                        timeString = String.format("%02d", currentHour - 12) + ":" + String.format("%02d", lastMinute);
                    else
                        timeString = String.format("%02d", currentHour) + ":" + String.format("%02d", lastMinute);
                } else {
                    timeNameText.setText("");
                    timeString = String.format("%02d", currentHour) + ":" + String.format("%02d", lastMinute);
                }
                clockText.setText(timeString);
                // The week and date are rewritten only when the day of the month changes, or after
                // lastDay has been reset to -1. MONTH is zero-based, hence the +1.
                if (lastDay != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                    lastDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    final LunarCalendar calendar = new LunarCalendar(Calendar.getInstance());
                    weekText.setText(weekNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1]);
                    dateText.setText((Calendar.getInstance().get(Calendar.MONTH) + 1) + getString(R.string.month)
                            + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + getString(R.string.day) + "  "
                            + calendar.toString());
                }
            }
        }catch (Exception ignored){}
        // The repost sits outside the try, so the loop keeps running even when an update throws.
        handler.postDelayed(clockRunnable, 8000L);
    }

    /**
     * Binds apps to grid cells. Null entries are drawn as empty cells.
     */
    public class AppGridAdapter extends BaseAdapter {//自定义的BaseAdapter
        public LayoutInflater inflater;
        public ApplicationInfo appInfo;
        public PackageManager pm;

        public AppGridAdapter() {
            pm = getActivity().getPackageManager();
            inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the AppItem.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                // The styling below is applied only when a cell is first inflated, so a recycled
                // view keeps the background chosen for the position it was built for.
                convertView = inflater.inflate(R.layout.activity_programitem_grid, null);
                holder.layout = convertView.findViewById(R.id.mainlayout);
                holder.icon = convertView.findViewById(R.id.imageView1);
                holder.title = convertView.findViewById(R.id.textView1);
                holder.countBadge = convertView.findViewById(R.id.counttext);
                if (!displayMode.equals("0")){
                    if(cols == 3){
                        // With 3 columns iconIndex alternates between 0 and 1. Otherwise
                        // (position%4)%3 is used: positions 0 to 3 give 0, 1, 2, 0, and position 7
                        // gives 3%3 = 0.
                        iconIndex = (position%(cols-1));
                        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(-4));
                    }else {
                        iconIndex = ((position%4)%3);
                        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                    }

                    holder.layout.setBackgroundResource(AppConfig.backgroundDrawable(iconIndex));
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The height is recomputed on every bind as the grid height divided by rows, minus the
            // spacing. For example, a height of 900 with 3 rows and a spacing of 10 gives 290.
            // Before JELLY_BEAN a fixed 2 is subtracted.
            final ViewGroup.LayoutParams params
                    = holder.layout.getLayoutParams();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                params.height = gridView.getHeight() / rows
                        - gridView.getHorizontalSpacing();
            else
                params.height = gridView.getHeight() / rows
                        - 2;
            if (apps.get(position) != null) {
                // A null iconRes marks an installed app, so its label and icon come from
                // PackageManager. If the package is not installed, a placeholder icon and text are
                // shown instead.
                if (apps.get(position).iconRes == null) {
                    try {
                        appInfo = pm.getPackageInfo(
                                apps.get(position).packageName, 0).applicationInfo;
                        holder.title.setText(appInfo.loadLabel(pm).toString());
                        holder.icon.setImageDrawable(appInfo.loadIcon(pm));
                    } catch (PackageManager.NameNotFoundException e) {
                        holder.icon.setImageResource(R.drawable.noexists);
                        holder.title.setText(getString(R.string.appnoexists));
                    }
                } else {
                    // Otherwise iconRes holds a drawable id as a string.
                    holder.icon.setImageResource(Integer.valueOf(apps.get(position).iconRes));
                    holder.title.setText(apps.get(position).label);
                }
                // Only the "message" and "sms" entries show a badge, driven by their AppConfig
                // counters; every other cell hides it.
                if(apps.get(position).packageName.equals("message")) {
                    holder.countBadge.setVisibility((AppConfig.newMessageCount > 0) ? View.VISIBLE : View.GONE);
                }else if(apps.get(position).packageName.equals("sms")) {
                    holder.countBadge.setVisibility((AppConfig.newSmsCount > 0) ? View.VISIBLE : View.GONE);
                }else
                    holder.countBadge.setVisibility(View.GONE);
            } else {
                // Padding cell, so the icon, title and badge are left blank.
                holder.icon.setImageDrawable(null);
                holder.title.setText("");
                holder.countBadge.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Cached in the cell's tag so that recycled views skip the findViewById lookups.
     */
    public static class ViewHolder {
        public RelativeLayout layout;
        public ImageView icon;
        public TextView title,countBadge;
    }

    /**
     * A null iconRes tells getView to load the label and icon from PackageManager.
     */
    public class AppItem {
        public String iconRes;
        public String label = "";
        public String packageName = "";

    }
}
