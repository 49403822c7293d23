/*
 * Shows the device call log in a list, reading the system CallLog provider 50 rows at a time,
 * filtered to all calls or missed calls and by a search box whose text is applied one second after
 * editing starts. A tap highlights a row, stores its number on the call bar for dialing and can
 * speak the name and number; a select button switches the list into a checkbox mode with a bottom
 * bar for select all, select none and delete. The inner adapter draws each row and handles its
 * buttons for delete, add contact, blacklist toggle, checkbox and expand. All views read and
 * change the shared records list, selectedPosition, callType and selectionMode, and every reload
 * resets them through loadRecords. On Android M and later, reading, deleting and dialing first
 * check permissions; requests use codes 10, 30 and 40, and onRequestPermissionsResult retries the
 * action or shows a dialog.
 */
package app.calc.ui;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import app.base.data.prefs.store.PrefsHelper;

import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CallRecordFragment extends Fragment implements View.OnClickListener {

    /**
     * Static, so it is shared by every instance of this fragment; it can outlive a reload, which
     * is why the adapter range-checks it before use.
     */
    public static int selectedPosition = 0;    // 当前选中记录在列表中的索引
    /**
     * Saved by deleteRecords before its permission check so that a later grant under request code
     * 30 can repeat the same delete.
     */
    public static String pendingDeleteId = "-1";// 待删除记录ID，"-1"表示批量删除

    public ListView listView;
    public EditText searchText;
    public LinearLayout bottomLayout;
    public ImageButton clearButton;
    public RelativeLayout searchLayout;
    public RelativeLayout callLayout;
    public TextView emptyText;
    public Button allButton;
    public Button missedButton;
    public CallRecordAdapter adapter;
    public SpeechHelper speaker = new SpeechHelper();
    public ArrayList<CallRecord> records = new ArrayList<CallRecord>();
    /**
     * Set by every loadRecords call, so later reloads, paging and the search runnable reuse the
     * last chosen type.
     */
    public int callType = 0; // 当前加载的通话类型（0 全部，1 未接）
    public boolean selectionMode = false; // 是否处于批量选择模式
    public boolean searchPending = false;           // 搜索防抖：是否有待执行的搜索
    public int nextStart = 0;                       // provider rows read so far, skipped ones included
    public final Handler handler = new Handler();   // 主线程Handler，用于防抖搜索延迟执行
    /**
     * Runs the pending search as a fresh load from offset 0, reading the search box as it is at
     * run time, and clears searchPending so the next edit can schedule another one.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchPending = false;
            loadRecords(callType, 0, true);
            handler.removeCallbacks(searchRunnable);
        }
    };

    /**
     * Clears expanded, highlighted and checked on every record; callers run it before highlighting
     * a new row, expanding a row or entering selection mode, so at most one row ends up
     * highlighted or expanded.
     */
    public static void resetRecordStates(CallRecordFragment fragment) {
        for (CallRecord record : fragment.records) {
            record.expanded = "";
            record.highlighted = false;
            record.checked = false;
        }
    }

    /**
     * Speaks only when preference slot 36 holds anything other than "0".
     */
    public static void speak(CallRecordFragment fragment, String message, float speechRate) {
        if (!PrefsHelper.read(36).equals("0")) {
            fragment.speaker.speak(message, speechRate);
        }
    }

    /**
     * Deletes the provider row whose _ID equals callId; a count above zero means success,
     * otherwise a failure dialog is shown and false is returned, which makes a batch delete in
     * deleteRecords stop.
     */
    public final boolean deleteCallLogEntry(String callId) {
        if (getActivity().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_ID =? ", new String[]{callId}) > 0) {
            return true;
        } else {
            DialogUtils.showDialog(DialogUtils.context, getString(R.string.MessageTitle), getString(R.string.del_callrecord_no), "", "", 1, "", 0);
            return false;
        }
    }

    public void loadRecords(int type, int startPos, boolean reset) {
        // A silent check of READ_CALL_LOG comes first; when it fails, a second check requests read
        // and write together under code 10, and onRequestPermissionsResult reloads once they are
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.READ_CALL_LOG}, true, 0) && !checkPermissions(new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, false, 10)) {
            return;
        }
        callType = type;
        // With reset false the new page is appended to the rows already loaded, which is how
        // scrolling builds the list.
        if (reset) {
            records.clear();
        }
        String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls._ID};
        String selection = "";
        // 3 is the provider's missed-call type; the row loop below checks the type again.
        if (type == 1) {
            selection = "type=3";
        }
        String filter = searchText.getText().toString();
        String[] selectionArgs = null;
        // The text is matched against the cached name, the number with spaces removed and the
        // number with dashes removed; for input 12 all three arguments are "%12%". The text is
        // passed as an argument, so a typed % or _ still acts as a LIKE wildcard.
        if (filter.length() > 0) {
            if (selection.length() > 0) {
                selection = selection + " and ";
            }
            selection = selection + "(" + CallLog.Calls.CACHED_NAME + " like ?";
            selection = selection + " or REPLACE(" + CallLog.Calls.NUMBER + ",' ','') LIKE ?";
            selection = selection + " or REPLACE(" + CallLog.Calls.NUMBER + ",'-','') LIKE ?" + ")";
            String pattern = "%" + filter + "%";
            selectionArgs = new String[]{pattern, pattern, pattern};
        }
        // A null selection makes the query return every row of the chosen kind.
        if (selection.length() == 0) {
            selection = null;
        }
        // Appends an SQLite limit of offset,count to the provider's default order, newest first;
        // startPos 50 asks for the 51st to 100th rows.
        String sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER + " limit " + startPos + ",50";
        Cursor cursor = getActivity().getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The projection asks for six columns, and the loop reads them by index, so any other
            // count is treated as an unreadable log: the failure message is shown and nothing is
            // added.
            if (6 != cursor.getColumnCount()) {
                emptyText.setText(getString(R.string.read_callrecord_no));
                emptyText.setVisibility(View.VISIBLE);
                cursor.close();
                return;
            }
            // Counts every row the provider returned, skipped ones included; if the first page has
            // 50 rows and 3 have an empty number, records gains 47 while nextStart becomes 50, so
            // the next page starts after the last row actually read.
            nextStart = startPos + cursor.getCount();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Column indexes follow the projection: 0 number, 1 cached name, 2 type, 3 date, 4
            // duration in seconds, 5 _ID.
            while (cursor.moveToNext()) {
                if (type == 1 && cursor.getInt(2) != CallLog.Calls.MISSED_TYPE) continue;
                if (cursor.getString(0).isEmpty()) continue;
                CallRecord record = new CallRecord();
                record.number = DialogUtils.formatNumber(cursor.getString(0));
                // Concatenating with "" turns a missing cached name into the text "null"; the
                // adapter and the click handlers test for that exact text to show the add-contact
                // button and to leave the name out of speech.
                record.contactName = "" + cursor.getString(1);
                record.callType = cursor.getInt(2);
                String duration;
                // Zero seconds uses the not-connected text; otherwise 125 seconds gives minutes 2
                // and seconds 5, shown as label, 2, minutes word, 5, seconds word, while 45
                // seconds leaves the minutes part out.
                if (cursor.getLong(4) == 0) {
                    duration = getString(R.string.weicall);
                } else {
                    long minutes = cursor.getLong(4) / 60;
                    long seconds = cursor.getLong(4) - (minutes * 60);
                    duration = getString(R.string.calltimelenght) + (minutes > 0 ? String.valueOf(minutes) + getString(R.string.minutes) : "");
                    duration = duration + String.valueOf(seconds) + getString(R.string.seconds);
                }
                record.durationText = duration;
                record.callId = cursor.getString(5);
                // The date column holds milliseconds since the epoch; it is formatted first and
                // then passed to DialogUtils.formatDate.
                record.dateText = DialogUtils.formatDate(sdf.format(new Date(Long.parseLong(cursor.getString(3)))));
                record.highlighted = false;
                record.expanded = "";
                record.checked = false;
                records.add(record);
            }
            cursor.close();
        }
        // The empty message depends on whether a search is active; the search bar is shown only
        // when more than 4 records are loaded with no filter, and a search leaves its visibility
        // as it was.
        emptyText.setVisibility(records.size() > 0 ? View.GONE : View.VISIBLE);
        if (filter.length() == 0) {
            String emptyMessage = getString(callType == 0 ? R.string.notonghua : R.string.noweijie);
            emptyText.setText(emptyMessage);
            searchLayout.setVisibility(records.size() > 4 ? View.VISIBLE : View.GONE);
        } else {
            emptyText.setText(getString(R.string.nofind));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 检查权限数组中是否全部已授予
     */
    public final boolean allGranted(int[] grantResults) {
        // An empty results array counts as all granted.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 只有当所有权限都应显示申请理由（shouldShowRequestPermissionRationale 返回 true）
     * 时才返回 true；若任一权限返回 false，则返回 false。
     */
    public final boolean shouldShowRationale(String[] permissions) {
        // An empty array returns true. In onRequestPermissionsResult a true result means nothing
        // is shown, while false leads to a dialog offering the settings screen.
        for (String p : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the missed calls first and then, only if write permission is already held, marks every
     * new missed call as seen by setting NEW to 0; the check is silent, so without the permission
     * the marking is skipped and nothing is requested.
     */
    public final void showMissedCalls() {
        allButton.setTextColor(getResources().getColor(R.color.white));
        missedButton.setTextColor(getResources().getColor(R.color.Orange));
        setLayoutVisible(false, 0);
        loadRecords(1, 0, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, true, 30)) {
            return;
        }
        ContentValues newValues = new ContentValues(1);
        newValues.put(CallLog.Calls.NEW, "0");
        getActivity().getContentResolver().update(CallLog.Calls.CONTENT_URI, newValues, "type=3 AND new=1", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 1:
            case 12:
                try {
                    loadRecords(callType, 0, true);
                } catch (Exception e) {
                }
                return;
            case 14:   // 读取通话记录拒绝
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 15);
                } catch (Exception e) {
                }
                return;
            case 31:   // 删除通话记录拒绝
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 32);
                } catch (Exception e) {
                }
                return;
            case 41:   // 拨打电话拒绝
                try {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                    getActivity().startActivityForResult(intent, 42);
                } catch (Exception e) {
                }
                return;
            default:
                // 从应用设置页返回后重新加载
                if (requestCode == 15) {
                    try {
                        loadRecords(callType, 0, true);
                    } catch (Exception e) {
                    }
                }
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.cancel_layout) {   // 取消批量选择，退出选择模式
            selectionMode = false;
            setLayoutVisible(false, 1);
        } else if (viewId == R.id.selall_layout) { // 全选
            for (CallRecord record : records) {
                record.checked = true;
            }
        } else if (viewId == R.id.noselall_layout) {  // 全不选
            for (CallRecord record : records) {
                record.checked = false;
            }
        } else if (viewId == R.id.del_layout) {
            deleteRecords("-1");
            return;
        } else {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_callrecord, container, false);
        callLayout = view.findViewById(R.id.calllayout);
        setLayoutVisible(false, 0);
        ImageButton callBtn = view.findViewById(R.id.callbtn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSelectedNumber();
            }
        });
        clearButton = view.findViewById(R.id.clearbtn);
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which schedules a search and so
                // reloads the unfiltered list.
                searchText.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });
        searchLayout = view.findViewById(R.id.searchlayout);
        searchText = view.findViewById(R.id.searchtext);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit leaves selection mode and hides both bars, so a stale selection cannot
                // act on rows that the search is about to replace.
                selectionMode = false;
                setLayoutVisible(false, 0);
                setLayoutVisible(false, 1);
                clearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                // Only the first edit schedules the search; later edits within the second do not
                // move it, so it runs one second after typing began and uses whatever text is
                // there by then.
                if (!searchPending) {
                    searchPending = true;
                    handler.postDelayed(searchRunnable, 1000L);
                }
            }
        });
        listView = view.findViewById(R.id.listView1);
        View listHeader = inflater.inflate(R.layout.activity_header_list_view, null, false);
        // The header occupies list position 0 and takes no taps, so every record index is the list
        // position minus one.
        listView.addHeaderView(listHeader, null, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setLayoutVisible(false, 0);
                // Stopping at the last row loads the next page after the rows already read,
                // skipped ones included, without clearing the list.
                if (scrollState == SCROLL_STATE_IDLE && listView.getLastVisiblePosition() == listView.getCount() - 1) {
                    loadRecords(callType, nextStart, false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Hides the search bar whenever the header has scrolled out of view, overriding
                // the size rule in loadRecords until the top is visible again.
                searchLayout.setVisibility(firstVisibleItem > 0 ? View.GONE : View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // 列表带有头部视图，记录索引为位置减一
                if (!selectionMode) {
                    selectedPosition = position - 1;
                    resetRecordStates(CallRecordFragment.this);
                    setLayoutVisible(true, 0);
                    callLayout.setTag(records.get(selectedPosition).number);
                    setLayoutVisible(false, 1);
                    records.get(selectedPosition).highlighted = true;
                    adapter.notifyDataSetChanged();
                    String speakTitle = records.get(selectedPosition).contactName;
                    if (speakTitle.equals("null")) {
                        speakTitle = "";
                    }
                    speak(CallRecordFragment.this, new StringBuilder(speakTitle).append(records.get(selectedPosition).number).toString(), 1.0F);
                } else {
                    records.get(position - 1).checked = !records.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View item, int position, long id) {
                // A long press on the row that is already selected returns false, leaving the
                // event unconsumed; any other row is selected the same way as a tap and the event
                // is consumed.
                if (!selectionMode) {
                    if (selectedPosition == position - 1) {
                        return false;
                    }
                    selectedPosition = position - 1;
                    resetRecordStates(CallRecordFragment.this);
                    setLayoutVisible(true, 0);
                    callLayout.setTag(records.get(selectedPosition).number);
                    setLayoutVisible(false, 1);
                    records.get(selectedPosition).highlighted = true;
                    adapter.notifyDataSetChanged();
                    String speakTitle = records.get(selectedPosition).contactName;
                    if (speakTitle.equals("null")) {
                        speakTitle = "";
                    }
                    speak(CallRecordFragment.this, new StringBuilder(speakTitle).append(records.get(selectedPosition).number).toString(), 1.0F);
                } else {
                    records.get(position - 1).checked = !records.get(position - 1).checked;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        view.findViewById(R.id.selectbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering selection mode clears every checkbox, hides the call bar and shows the
                // bottom bar; leaving only hides the bottom bar. The refresh makes getView show or
                // hide the checkboxes.
                if (!selectionMode) {
                    final Handler tempHandler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            DialogUtils.dismissKeyboard(getActivity());
                            tempHandler.removeCallbacks(this);
                        }
                    };
                    // Hiding the keyboard is posted 10 ms later instead of running at once.
                    tempHandler.postDelayed(runnable, 10L);
                    resetRecordStates(CallRecordFragment.this);
                    selectionMode = true;
                    setLayoutVisible(false, 0);
                    setLayoutVisible(true, 1);
                } else {
                    selectionMode = false;
                    setLayoutVisible(false, 1);
                }
                adapter.notifyDataSetChanged();
            }
        });
        allButton = view.findViewById(R.id.allbtn);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allButton.setTextColor(getResources().getColor(R.color.Orange));
                missedButton.setTextColor(getResources().getColor(R.color.white));
                setLayoutVisible(false, 0);
                loadRecords(0, 0, true);
            }
        });
        missedButton = view.findViewById(R.id.weibtn);
        missedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMissedCalls();
            }
        });
        bottomLayout = view.findViewById(R.id.bootlayout);
        setLayoutVisible(false, 1);
        RelativeLayout cancelLayout = view.findViewById(R.id.cancel_layout);
        RelativeLayout selAllLayout = view.findViewById(R.id.selall_layout);
        RelativeLayout deselAllLayout = view.findViewById(R.id.noselall_layout);
        RelativeLayout delLayout = view.findViewById(R.id.del_layout);
        cancelLayout.setOnClickListener(this);
        selAllLayout.setOnClickListener(this);
        deselAllLayout.setOnClickListener(this);
        delLayout.setOnClickListener(this);
        emptyText = view.findViewById(R.id.norecorder);
        emptyText.setVisibility(View.GONE);
        adapter = new CallRecordAdapter();
        listView.setAdapter(adapter);
        // callType keeps its value for the life of this instance, so the first load follows it,
        // and missed calls go through showMissedCalls to also mark them as seen.
        if (callType == 1) {
            showMissedCalls();
        } else {
            loadRecords(callType, 0, true);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The records are dropped and speech is stopped when the fragment is destroyed.
        records.clear();
        // A queued search must not run after the fragment is destroyed.
        handler.removeCallbacks(searchRunnable);
        speaker.stopIfSpeaking();
        System.gc();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On becoming visible again, both bars and selection mode are reset and the current type
        // is reloaded from the start, with the button colors set to match it.
        if (!hidden) {
            selectionMode = false;
            setLayoutVisible(false, 0);
            setLayoutVisible(false, 1);
            // Any callType other than 0 reloads the missed-call view.
            if (callType == 0) {
                allButton.setTextColor(getResources().getColor(R.color.Orange));
                missedButton.setTextColor(getResources().getColor(R.color.white));
                loadRecords(0, 0, true);
            } else {
                allButton.setTextColor(getResources().getColor(R.color.white));
                missedButton.setTextColor(getResources().getColor(R.color.Orange));
                loadRecords(1, 0, true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String dialogMessage;
        int dialogArg;
        switch (requestCode) {
            case 10:
                if (allGranted(grantResults)) {
                    loadRecords(callType, 0, true);
                    break;
                } else if (shouldShowRationale(permissions)) {
                    break;
                } else {
                    dialogMessage = getString(R.string.read_callrecord_no);
                    dialogArg = 14;
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), dialogMessage, getString(R.string.setpermission), "取消", 1, "", dialogArg);
                    break;
                }
            case 30:
                if (allGranted(grantResults)) {
                    // Uses the stored id, so a batch delete ("-1") repeats over whatever rows are
                    // checked at that moment.
                    deleteRecords(pendingDeleteId);
                    break;
                } else if (shouldShowRationale(permissions)) {
                    break;
                } else {
                    dialogMessage = getString(R.string.del_callrecord_no);
                    dialogArg = 31;
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), dialogMessage, getString(R.string.setpermission), "取消", 1, "", dialogArg);
                    break;
                }
            case 40:
                if (allGranted(grantResults)) {
                    callSelectedNumber();
                    break;
                } else if (shouldShowRationale(permissions)) {
                    break;
                } else {
                    dialogMessage = getString(R.string.call_phone_no);
                    dialogArg = 41;
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), dialogMessage, getString(R.string.setpermission), "取消", 1, "", dialogArg);
                    break;
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dials the number stored as the call bar's tag by the last row tap. On M and later a missing
     * CALL_PHONE permission is requested under code 40, whose grant calls this method again; any
     * exception is swallowed.
     */
    public final void callSelectedNumber() {
        try {
            String number = String.valueOf(callLayout.getTag());
            if (number.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.CALL_PHONE}, false, 40)) {
                    return;
                }
                DialogUtils.callNumber(number);
                setLayoutVisible(false, 0);
            }
        } catch (Exception e) {
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String[] permissions, boolean silent, int requestCode) {
        ArrayList<String> deniedList = new ArrayList<String>();
        for (String permission : permissions) {
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                deniedList.add(permission);
            }
        }
        if (deniedList.size() == 0) {
            return true;
        }
        if (!silent) {
            String[] deniedArray = new String[deniedList.size()];
            deniedList.toArray(deniedArray);
            requestPermissions(deniedArray, requestCode);
        }
        return false;
    }

    /**
     * Selector 0 is the call bar and 1 is the bottom bar; any other value changes nothing.
     */
    public final void setLayoutVisible(boolean visible, int layoutId) {
        if (layoutId == 0) {
            callLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else if (layoutId == 1) {
            bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * "-1" deletes every checked record, walking from the last to the first and stopping at the
     * first failure, which has already shown its dialog; any other value is deleted as a single
     * _ID. The list is reloaded from the start only if something was deleted, so a batch with
     * nothing checked leaves it as it is.
     */
    public final void deleteRecords(String number) {
        pendingDeleteId = number;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, false, 30)) {
            return;
        }
        if (number.equals("-1")) {
            boolean found = false;
            for (int i = records.size() - 1; i >= 0; i--) {
                if (!records.get(i).checked) continue;
                if (deleteCallLogEntry(records.get(i).callId)) {
                    found = true;
                } else {
                    break;
                }
            }
            if (!found) {
                return;
            }
        } else {
            if (!deleteCallLogEntry(number)) {
                return;
            }
        }
        loadRecords(callType, 0, true);
    }

    /**
     * Holds the child views of one row and is stored as the row's tag, so a recycled row skips the
     * view lookups.
     */
    public static class ViewHolder {
        public RelativeLayout rootLayout;
        public LinearLayout actionLayout;
        public TextView nameText;
        public TextView numberText;
        public ImageView typeIcon;
        public TextView durationText;
        public ImageView blacklistFlag;
        public Button deleteButton;
        public Button blacklistButton;
        public Button addContactButton;
        public ImageView expandIcon;
        public CheckBox checkBox;
    }

    /**
     * One loaded call; contactName may be the text "null", expanded is "" when the action row is
     * collapsed and "1" when it is open, and checked is used only in selection mode.
     */
    public class CallRecord {
        public String number;
        public String contactName;
        public int callType;
        public String durationText;
        public String dateText;
        public boolean highlighted = false;
        public boolean checked = false;
        public String callId;
        public String expanded = "";
    }

    /**
     * Draws records into rows and handles the buttons on each row. getItem and getItemId both
     * return the position itself, not the record.
     */
    public class CallRecordAdapter extends BaseAdapter implements View.OnClickListener {
        public BlacklistDb blacklistDb;
        public LayoutInflater inflater;
        public String sql;

        public CallRecordAdapter() {
            // Needs the activity to be attached, so the adapter is built in onCreateView.
            this.inflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
            this.blacklistDb = new BlacklistDb();
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.activity_callitem, parent, false);
                holder.rootLayout = convertView.findViewById(R.id.toplayout);
                holder.actionLayout = convertView.findViewById(R.id.dolayout);
                holder.nameText = convertView.findViewById(R.id.textView1);
                holder.numberText = convertView.findViewById(R.id.textView2);
                holder.typeIcon = convertView.findViewById(R.id.qrimage);
                holder.durationText = convertView.findViewById(R.id.timelongtext);
                holder.blacklistFlag = convertView.findViewById(R.id.blacklistflag);
                holder.deleteButton = convertView.findViewById(R.id.delbtn);
                holder.blacklistButton = convertView.findViewById(R.id.blacklist);
                holder.expandIcon = convertView.findViewById(R.id.dobtn);
                holder.addContactButton = convertView.findViewById(R.id.addtocontact);
                holder.checkBox = convertView.findViewById(R.id.checkBox1);
                holder.deleteButton.setOnClickListener(this);
                holder.expandIcon.setOnClickListener(this);
                holder.blacklistButton.setOnClickListener(this);
                holder.addContactButton.setOnClickListener(this);
                holder.checkBox.setOnClickListener(this);
                // The size is applied only when a row view is first created.
                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                holder.numberText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every bind sets each button's tag to the adapter position. These positions have no
            // header offset, unlike the ListView positions in the item listeners, which subtract
            // one.
            holder.deleteButton.setTag(position);
            holder.blacklistButton.setTag(position);
            holder.expandIcon.setTag(position);
            holder.addContactButton.setTag(position);
            holder.checkBox.setTag(position);
            // The "null" name produced in loadRecords hides the name and shows the add-contact
            // button instead.
            if (records.get(position).contactName.equals("null")) {
                holder.nameText.setVisibility(View.GONE);
                holder.addContactButton.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(records.get(position).contactName);
                holder.addContactButton.setVisibility(View.GONE);
            }
            holder.numberText.setText(records.get(position).number);
            // Black is set again on every bind because a recycled view may still carry the red
            // used for a missed call.
            holder.durationText.setTextColor(getResources().getColor(R.color.black));
            holder.durationText.setText(records.get(position).dateText + "  " + records.get(position).durationText);
            // Incoming and outgoing calls show their icon with date and duration; a missed call
            // shows the incoming icon with red date and missed text; any other type shows the
            // incoming icon with the rejected text.
            if (records.get(position).callType == CallLog.Calls.INCOMING_TYPE) {
                holder.typeIcon.setImageResource(R.drawable.callin);
            } else if (records.get(position).callType == CallLog.Calls.OUTGOING_TYPE) {
                holder.typeIcon.setImageResource(R.drawable.callout);
            } else if (records.get(position).callType == CallLog.Calls.MISSED_TYPE) {
                holder.typeIcon.setImageResource(R.drawable.callin);
                holder.durationText.setTextColor(getResources().getColor(R.color.red));
                holder.durationText.setText(records.get(position).dateText + " " + getString(R.string.weijie));
            } else {
                holder.typeIcon.setImageResource(R.drawable.callin);
                holder.durationText.setText(records.get(position).dateText + " " + getString(R.string.Reject));
            }
            holder.rootLayout.setBackgroundResource(records.get(position).highlighted ? R.color.Orange : R.color.white);
            // Blacklist status is looked up again on every bind, so the button text and the flag
            // follow changes made through the blacklist button.
            if (DialogUtils.isBlacklisted(records.get(position).number)) {
                holder.blacklistButton.setText(R.string.removeblacklist);
                holder.blacklistButton.setTextColor(getResources().getColor(R.color.red));
                holder.blacklistFlag.setVisibility(View.VISIBLE);
            } else {
                holder.blacklistButton.setText(R.string.addtoblacklist);
                holder.blacklistFlag.setVisibility(View.GONE);
                holder.blacklistButton.setTextColor(getResources().getColor(R.color.help_view));
            }
            if (records.get(position).expanded.equals("")) {
                holder.actionLayout.setVisibility(View.GONE);
                holder.expandIcon.setImageResource(R.drawable.down);
            } else {
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.expandIcon.setImageResource(R.drawable.up);
            }
            holder.checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
            holder.checkBox.setChecked(records.get(position).checked);
            return convertView;
        }

        @Override
        public void onClick(View view) {
            // The range check covers a selectedPosition left over from a longer list; the old
            // highlight is cleared before the tag of the clicked view replaces it.
            if (selectedPosition >= 0 && selectedPosition < records.size()) {
                records.get(selectedPosition).highlighted = false;
            }
            setLayoutVisible(false, 0);
            selectedPosition = Integer.parseInt(view.getTag().toString());
            switch (view.getId()) {
                case R.id.delbtn:
                    // deleteRecords reloads the list itself, so this returns without a separate
                    // refresh.
                    deleteRecords(records.get(selectedPosition).callId);
                    return;
                case R.id.addtocontact:
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("tel", records.get(selectedPosition).number);
                    intent.setClass(getActivity(), BookAdd.class);
                    // Request code 1; result code 1 or 12 then reloads the list in
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                    return;
                case R.id.blacklist:
                    String numbersWhere = "";
                    // The table is created if missing before each statement. Removal deletes every
                    // stored entry whose number, with spaces removed, equals any variant, binding
                    // one argument per placeholder; adding stores the displayed number as it is.
                    if (DialogUtils.isBlacklisted(records.get(selectedPosition).number)) {
                        sql = "delete from  phoneblacklist where ";
                        // Builds one equality test per variant returned by numberVariants, joined with
                        // or. With two parts the clause becomes " REPLACE(tel,' ','') =? or
                        // REPLACE(tel,' ','') =?".
                        String[] variants = DialogUtils.numberVariants(records.get(selectedPosition).number);
                        for (int i = 0; i < variants.length; i++) {
                            if (!numbersWhere.isEmpty()) {
                                numbersWhere = numbersWhere + " or ";
                            }
                            numbersWhere = numbersWhere + " REPLACE(tel,' ','') =?";
                        }
                        sql = sql + numbersWhere;
                        blacklistDb.open();
                        BlacklistDb.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        BlacklistDb.db.execSQL(sql, variants);
                    } else {
                        sql = "insert into phoneblacklist (tel) values (?)";
                        blacklistDb.open();
                        BlacklistDb.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        BlacklistDb.db.execSQL(sql, new String[]{records.get(selectedPosition).number});
                        break;
                    }
                    break;
                case R.id.checkBox1:
                    // Copies the checkbox's own state into the record; no refresh is needed
                    // because the box already shows it.
                    records.get(selectedPosition).checked = ((CheckBox) view).isChecked();
                    return;
                case R.id.dobtn:
                    // Opening a row first clears every row's states, so only one row is expanded
                    // at a time, and it also clears checks and highlights; closing changes only
                    // this row.
                    if (records.get(selectedPosition).expanded.equals("")) {
                        resetRecordStates(CallRecordFragment.this);
                        records.get(selectedPosition).expanded = "1";
                    } else {
                        records.get(selectedPosition).expanded = "";
                    }
                    break;
                default:
                    return;
            }
            adapter.notifyDataSetChanged();
        }
    }
}
