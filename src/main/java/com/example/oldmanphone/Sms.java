/*
 * Shows the phone's SMS inbox as a list with one row per conversation thread, taken from the
 * newest message in each thread, and lets the user open, delete or clear threads. loadMessages
 * checks the SMS permissions, queries the inbox provider, fills the shared messages list and tells
 * MessageAdapter to redraw, and getView looks up contact names for rows as they are first shown.
 * The highest message id seen is saved in preference slot 23, and at the next start every unread
 * message at or below that id is shown as read. When the app is not the default SMS app, a banner
 * shows and a header row is put at index 0 of the list. Permission answers, returns from the
 * detail screen, the default-app prompt, the settings screen and a static SmsReceiver listener all
 * lead back to loadMessages.
 */
package com.example.oldmanphone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import app.base.data.prefs.store.PrefsHelper;
import app.common.util.helpers.AppUtils;
import app.calc.ui.DialogUtils;
import app.calc.ui.AppConfig;

import java.util.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Sms extends Activity {
    public MessageAdapter adapter;
    public ListView listView;
    public RelativeLayout smsDefaultLayout;
    public TextView noInfoView;
    public Button clearButton;
    public ProgressBar progressBar;
    /**
     * Backing list for the adapter, so list positions equal indexes here; index 0 holds a header
     * row (kind 1) only while the default-SMS banner is showing.
     */
    public ArrayList<Message> messages = new ArrayList<Message>();
    /**
     * Read by getView to show or hide each row's selection checkbox.
     */
    public boolean editMode = false;
    /**
     * Set only by loadMessages once READ_CONTACTS is granted; getView looks up contact names only
     * when this is true.
     */
    public boolean hasContactPermission = false;
    public SmsReceiver.SmsChangeListener smsListener;
    /**
     * latestId tracks the highest _id loaded and is saved after each load. lastReadId keeps the
     * saved value from onCreate, or -1 if none. Example: saved 500, so an unread message with id
     * 480 shows as read and one with id 510 stays unread.
     */
    public long latestId = 0, lastReadId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sms);

        ImageButton returnBtn = findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clearButton = findViewById(R.id.clearbtn);
        // Stays hidden until loadMessages finds at least one thread.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDialog(Sms.this, getString(R.string.MessageTitle),
                        getString(R.string.clearallsms), getString(R.string.button_yes),
                        getString(R.string.button_no), 0, "", 0);
            }
        });
        progressBar = findViewById(R.id.progressBar1);
        progressBar.setVisibility(View.GONE);
        noInfoView = findViewById(R.id.noinfo);
        noInfoView.setVisibility(View.GONE);
        smsDefaultLayout = findViewById(R.id.smsdefaultlayout);
        smsDefaultLayout.setVisibility(View.GONE);
        Button setDefaultBtn = findViewById(R.id.setsmsdefaultbtn);
        setDefaultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the system to make this package the default SMS app; request code 2 is
                // handled in onActivityResult, which hides the banner if the user accepted.
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                startActivityForResult(intent, 2);
            }
        });
        listView = findViewById(R.id.listView1);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The banner follows the header row: it stays visible while row 0 is on screen and
                // hides once the list scrolls past it.
                if (messages.size() == 0)
                    return;
                if (messages.get(0).kind != 1)
                    return;
                if (firstVisibleItem > 0)
                    smsDefaultLayout.setVisibility(View.GONE);
                else
                    smsDefaultLayout.setVisibility(View.VISIBLE);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int index, long id) {
                // Header rows do nothing when tapped.
                if (messages.get(index).kind != 0)
                    return;
                // Request code 1 makes onActivityResult reload the list when the detail screen
                // returns.
                Intent intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("groupid", messages.get(index).threadId);
                intent.putExtra("groupindex", index);
                intent.putExtra("lastid", lastReadId);
                intent.setClass(Sms.this, Smsdetail.class);
                startActivityForResult(intent, 1);
                // Clears the unread badge at once, before the reload that follows the return.
                if (messages.get(index).readState.equals("0")) {
                    messages.get(index).readState = "1";
                    adapter.notifyDataSetChanged();
                }
            }
        });
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        messages.clear();

        // Restore the highest message id seen in a previous run
        String savedId = PrefsHelper.read(23);
        // An empty string means no id was saved yet, so both ids keep their defaults of 0 and -1.
        if (!savedId.equals(""))
            latestId = lastReadId = Long.parseLong(savedId);

        // getDefaultSmsPackage exists only from API 19, which is why the version is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(Sms.this)))
            smsDefaultLayout.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        // The first load runs 500 ms after creation instead of inside onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh(Sms.this);
                handler.removeCallbacks(this);
            }
        }, 500);
        // The receiver's static listener points at this instance until onDestroy. Each change
        // clears the global unread count and reloads the list.
        SmsReceiver.smsChangeListener = smsListener = new SmsReceiver.SmsChangeListener() {
            @Override
            public void onSmsChanged() {
                // Resets the app-wide new-message count before reloading, since the user is now
                // looking at the list.
                AppConfig.newSmsCount = 0;
                refresh(Sms.this);
            }
        };
    }

    // Returns true when all permissions are granted; otherwise requests the missing ones unless checkOnly is set
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean ensurePermissions(String[] permissions, boolean checkOnly, int reqCode) {
        // Collects every permission not yet granted. If none are missing it returns true.
        // Otherwise it starts an asynchronous request with reqCode and returns false, and the
        // answer arrives later in onRequestPermissionsResult.
        List<String> permList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            int have = checkSelfPermission(permissions[i]);
            if (have != PackageManager.PERMISSION_GRANTED) {
                permList.add(permissions[i]);
            }
        }
        if (permList.size() == 0)
            return true;
        if (!checkOnly) {
            String[] permList1 = new String[permList.size()];
            permList.toArray(permList1);
            requestPermissions(permList1, reqCode);
        }
        return false;
    }

    /**
     * Rebuilds messages from the SMS inbox and refreshes the list, the empty-state text and the
     * clear button.
     */
    public final void loadMessages() {
        boolean hasAllPermits = true;
        // Below API 23, permissions are granted at install time, so the checks run only on newer
        // systems.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String[] permissions = new String[]{
                    Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.SEND_SMS};
            // Without all three SMS permissions the load stops; the reload comes from
            // onRequestPermissionsResult under code 10.
            hasAllPermits = ensurePermissions(permissions, false, 10);
            if(!hasAllPermits)
                return;
            // Missing contacts access does not stop the load; rows then show the sender address as
            // the title.
            hasAllPermits = ensurePermissions(
                    new String[] { Manifest.permission.READ_CONTACTS }, false, 20);
            if (hasAllPermits)
                hasContactPermission = true;
        }

        progressBar.setVisibility(View.VISIBLE);
        try {
            Uri inboxUri = Uri.parse("content://sms/inbox");
            messages.clear();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            String[] projection = new String[]{"thread_id",
                    "_id", "address", "person", "date", "read", "body"};
            // Newest first by _id, so the first row met for each thread is its latest message.
            Cursor c = getContentResolver().query(inboxUri, projection, null, null,
                    "_id desc");
            if (c != null) {
                // A column count that differs from the projection is treated as unreadable: the
                // message is shown and the load ends, and the finally block still hides the
                // progress bar.
                if (projection.length != c.getColumnCount()) {
                    noInfoView.setText(getString(R.string.read_sms_no));
                    noInfoView.setVisibility(View.VISIBLE);
                    c.close();
                    return;
                }
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Only the newest message of each thread is listed
                    boolean exists = false;
                    // A linear search of the threads already added; a thread seen before means
                    // this row is an older message and is skipped.
                    if (messages.size() > 0) {
                        String threadId = c.getString(c.getColumnIndex("thread_id"));
                        for (int i = 0; i < messages.size(); i++) {
                            if (threadId.equals(messages.get(i).threadId)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists) {
                        c.moveToNext();
                        continue;
                    }
                    Message ms = new Message();
                    ms.threadId = c.getString(c.getColumnIndex("thread_id"));
                    ms.id = c.getInt(c.getColumnIndex("_id"));
                    ms.address = c.getString(c.getColumnIndex("address"));
                    ms.contactName = c.getString(c.getColumnIndex("person"));
                    ms.body = c.getString(c.getColumnIndex("body"));
                    long datemills = c.getLong(c.getColumnIndex("date"));
                    Date time = new Date(datemills);
                    ms.dateLabel = DialogUtils.formatDate(dateFormat.format(time));
                    ms.readState = c.getString(c.getColumnIndex("read"));
                    ms.kind = 0;
                    // The read flag is overridden only when a saved id exists and the provider
                    // reports the message as unread.
                    if (lastReadId != -1 && ms.readState.equals("0")) {
                        ms.readState = (ms.id > lastReadId ? "0" : "1");
                    }
                    if (ms.id > latestId)
                        latestId = ms.id;
                    messages.add(ms);
                    c.moveToNext();
                }
                c.close();
                // Only a positive id is saved, so an empty inbox does not overwrite the stored
                // value.
                if (latestId > 0)
                    PrefsHelper.save(String.valueOf(latestId), 23);
                // The header row is added only when there is at least one thread and the banner is
                // visible; its text fields are empty because getView returns early for headers.
                if (messages.size() > 0)
                    if (smsDefaultLayout.getVisibility() == View.VISIBLE) {
                        Message header = new Message();
                        header.address = "";
                        header.contactName = "";
                        header.body = "";
                        header.dateLabel = "";
                        header.kind = 1;
                        messages.add(0, header);
                    }
            }
            noInfoView.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
        } finally {
            // Runs on every exit, including the early return for an unreadable cursor.
            progressBar.setVisibility(View.GONE);
            clearButton.setVisibility(messages.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Static entry point used by the delayed start-up task and the SmsReceiver listener.
     */
    public static void refresh(Sms sms) {
        sms.loadMessages();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Contacts granted under code 20: a reload shows names in place of raw addresses.
        if(requestCode== 20 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadMessages();
        // Any single denial among the three SMS permissions counts as failure.
        if(requestCode== 10){
            boolean hasAllPermits = true;
            int length = grantResults.length;
            for(int i = 0; i < length; i++){
                if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    hasAllPermits = false;
                    break;
                }
            }
            if(hasAllPermits){
                loadMessages();
                return;
            }
            // A false rationale result after a denial usually means the user chose not to be asked
            // again, so only the settings screen can grant it.
            boolean neverAsk = false;
            length = permissions.length;
            for(int i = 0; i < length; i++){
                if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])){
                    neverAsk = true;
                    break;
                }
            }
            if(neverAsk) {
                // The final argument 11 matches the request code that onActivityResult handles for
                // this dialog.
                DialogUtils.showDialog(this, getString(R.string.MessageTitle),
                        getString(R.string.read_sms_no),
                        getString(R.string.setpermission), "取消", 1, "", 11);
                return;
            }
            // Denied, but the request can still be shown again: the screen closes.
            finish();
        }
    }

    /**
     * Deletes every message of the thread at index and returns true if the provider removed any
     * rows. A zero count shows an error dialog, and any exception is swallowed; both cases return
     * false.
     */
    public static boolean deleteThread(Sms sms, int index) {
        try {
            int rows = sms.getContentResolver().delete(Uri.parse("content://sms"),
                    "thread_id=" + sms.messages.get(index).threadId, null);
            if (rows > 0)
                return true;
            DialogUtils.showDialog(DialogUtils.context,
                    sms.getString(R.string.MessageTitle), sms.getString(R.string.del_sms_no), "", "", 1, "", 0);
        } catch (Exception e1) {

        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == 20000 && data != null) {
                int rows = getContentResolver().delete(Uri.parse("content://sms"), null,
                        null);
                if (rows == 0) {
                    DialogUtils.showDialog(DialogUtils.context,
                            getString(R.string.MessageTitle), getString(R.string.del_sms_no), "", "", 1, "", 0);
                } else
                    loadMessages();
                return;
            } else if (requestCode == 1 && resultCode >= 0) {
                loadMessages();
                return;
            }
            // After the default-app prompt, the banner and the header row are removed only if the
            // package is now the default.
            if (requestCode == 2) {
                if (getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(Sms.this))) {
                    smsDefaultLayout.setVisibility(View.GONE);
                    if (messages.size() > 0 && messages.get(0).kind == 1) {
                        messages.remove(0);
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            // Code 11 is the permission dialog and 12 is the app settings screen. Result 11 opens
            // the settings screen, and returning from it reloads, which checks the permissions
            // again. Any other result closes the screen.
            if(requestCode == 11 || requestCode == 12){
                if(resultCode == 11){
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 12);
                    return;
                }
                if(requestCode == 12){
                    loadMessages();
                    return;
                }
                finish();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static listener only if it still points here, so a newer instance that
        // replaced it keeps working.
        if (SmsReceiver.smsChangeListener == smsListener)
            SmsReceiver.smsChangeListener = null;
        messages.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * readState holds the provider's read column as a string: "0" means unread and anything else
     * read.
     */
    public class Message {
        public String threadId = "", address = "";
        public String contactName = "";
        public String dateLabel = "";
        public String body = "";
        public String readState = "0";
        public long id = 0;
        /**
         * Drives the checkbox state in getView.
         */
        public boolean selected = false;
        public int kind = 0;// 0=message item,1=header
    }

    /**
     * Caches a message row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ItemHolder {
        public TextView titleText;
        public TextView addressText;
        public TextView countText;
        public TextView deleteButton;
        public CheckBox selectCheckBox;
        public TextView dateText;
    }

    public static class HeaderHolder {
        public TextView headerText;
    }

    /**
     * Reads the outer messages list directly. It also listens for clicks on each row's delete
     * button and checkbox, which carry their row position as a tag.
     */
    public class MessageAdapter extends BaseAdapter implements OnClickListener {
        /**
         * Reused for each contact lookup in getView and closed after each one.
         */
        public Cursor c;
        public LayoutInflater inflater;

        public MessageAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the kind values 0 and 1 returned by getItemViewType, so the list reuses a
            // convertView only for a row of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return messages.get(position).kind;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder = null;
            HeaderHolder headerHolder = null;
            int type = messages.get(position).kind;
            if (convertView == null) {
                if (type == 0) {
                    holder = new ItemHolder();
                    convertView = inflater.inflate(
                            R.layout.activity_sms_item, parent, false);
                    holder.titleText = convertView.findViewById(R.id.titletext);
                    holder.addressText = convertView.findViewById(R.id.textView1);
                    holder.countText = convertView.findViewById(R.id.counttext);
                    holder.selectCheckBox = convertView.findViewById(R.id.checkBox1);
                    holder.deleteButton = convertView.findViewById(R.id.delbtn);
                    holder.dateText = convertView.findViewById(R.id.datetext);
                    holder.deleteButton.setOnClickListener(this);
                    holder.selectCheckBox.setOnClickListener(this);
                    holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                    holder.addressText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(-4));
                    convertView.setTag(holder);
                } else if (type == 1) {
                    headerHolder = new HeaderHolder();
                    convertView = inflater.inflate(
                            R.layout.activity_header_list_view, parent, false);
                    headerHolder.headerText = convertView.findViewById(R.id.textView1);
                    convertView.setTag(headerHolder);
                }
            } else {
                if (type == 0) {
                    holder = (ItemHolder) convertView.getTag();
                } else if (type == 1) {
                    headerHolder = (HeaderHolder) convertView.getTag();
                }
            }
            if (type != 0)
                return convertView;
            // The name is resolved the first time a row is drawn and stored in the Message, so
            // later redraws skip the query until the next load rebuilds the list.
            if (messages.get(position).contactName == null ||
                    messages.get(position).contactName.equals("") ||
                    messages.get(position).contactName.equals("0")) {
                if (hasContactPermission) {
                    // Builds one clause per number variant, joined with " or ", and binds each
                    // variant to its ? in order. Example: two variants give " REPLACE(data1,'
                    // ','') =? or  REPLACE(data1,' ','') =?". Spaces are stripped from stored
                    // numbers before comparing.
                    String[] numlist = DialogUtils.numberVariants(messages.get(position).address);
                    String where = "";
                    for (int i = 0; i < numlist.length; i++) {
                        if (!where.isEmpty())
                            where = AppUtils.concat(where, " or ");
                        where = AppUtils.concat(where, " REPLACE(data1,' ','') =?");
                    }
                    c = getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[]{"display_name"}, where, numlist, null);
                    if (c != null) {
                        // The first matching contact's display name is used; with no match the
                        // address serves as the title.
                        if (c.moveToNext()) {
                            messages.get(position).contactName =
                                    c.getString(c.getColumnIndex("display_name"));
                        } else {
                            messages.get(position).contactName = messages.get(position).address;
                        }
                        c.close();
                    }
                } else {
                    messages.get(position).contactName = messages.get(position).address;
                }
            }
            holder.titleText.setText(messages.get(position).contactName);
            holder.addressText.setText(messages.get(position).body);
            // The count text acts as the unread marker and shows only for readState "0".
            holder.countText.setVisibility(messages.get(position).readState.equals("0") ? View.VISIBLE : View.GONE);
            holder.selectCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holder.selectCheckBox.setChecked(messages.get(position).selected);
            holder.dateText.setText(messages.get(position).dateLabel);
            // Row positions go in the tags because the adapter's shared onClick needs the
            // position.
            holder.deleteButton.setTag(position);
            holder.selectCheckBox.setTag(position);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // Checkbox clicks also arrive here, but only the delete button leads to any action.
            int pos = Integer.parseInt(v.getTag().toString());
            if (v.getId() == R.id.delbtn) {
                if (deleteThread(Sms.this, pos)) {
                    // After a successful delete, the row is dropped from the list in place instead
                    // of reloading the inbox.
                    messages.remove(pos);
                    adapter.notifyDataSetChanged();
                    noInfoView.setVisibility(messages.size() > 0 ? View.GONE : View.VISIBLE);
                    clearButton.setVisibility(messages.size() == 0 ? View.GONE : View.VISIBLE);
                }
            }
        }

    }
}
