/*
 * Loads phone numbers from the Android contacts provider into one shared list and shows them
 * either as a sectioned list or as a grid, with members of the group titled by the attentiontext
 * string placed first. loadContacts rebuilds contactItems, both adapters render straight from that
 * list, and the click handlers change per-item flags and then call notifyDataSetChanged. Search
 * text changes are coalesced through handler and searchRunnable into one reload. Deletion runs in
 * two ways: one row, using pendingDeletePosition after a confirmation result, or every checked
 * row, through DeleteTask. Each operation that needs a runtime permission requests it with its own
 * request code, and onRequestPermissionsResult runs that operation again once the permission is
 * granted.
 */
package app.calc.ui;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.example.oldmanphone.Blacklist;
import com.example.oldmanphone.BookAdd;
import com.example.oldmanphone.R;

import app.base.data.prefs.store.PrefsHelper;
import app.common.util.helpers.AppUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the contact list and grid, the search box, a call bar (setBarVisibility layout 0) and a
 * selection bar (layout 1). It is also the click listener for the four controls on the selection
 * bar.
 */
public class ContactsFragment extends Fragment implements OnClickListener {

    /**
     * Bar holding the call button; shown only after a row with a non-empty number is selected, and
     * hidden by scrolling, by a mode switch and after a call.
     */
    public RelativeLayout callLayout;
    public RelativeLayout searchLayout;
    /**
     * Progress overlay shown while DeleteTask runs; DeleteTask's loop also reads its visibility to
     * decide whether to continue.
     */
    public RelativeLayout messageLayout;//正在处理...

    public Button addButton;
    public LinearLayout bottomLayout;
    public TextView titleText;
    public ImageButton callButton;
    public ImageButton showTypeButton;
    public ImageButton selectButton;
    public GridView gridView;
    public ListView contactListView;
    public GridAdapter gridAdapter;
    public ContactListAdapter listAdapter;
    public TextView emptyText;
    /**
     * 1 selects the list and 2 the grid; switchViewMode saves it under setting 25, and
     * onCreateView restores it from there.
     */
    public int viewMode = 1;
    /**
     * The only data source for both adapters: contact rows have itemType 0, and section headers
     * (plus grid padding) have itemType 1 or a null number. Indices here are one lower than
     * ListView positions because of the list's header view.
     */
    public ArrayList<ContactItem> contactItems = new ArrayList<>();
    /**
     * Index into contactItems of the row last clicked, long-clicked or acted on through a row
     * button; static, so it is shared by every instance of the fragment.
     */
    public static int selectedPosition = -1;
    /**
     * -1 means a confirmed delete applies to every checked row; any other value is the single
     * index deleteSelectedContacts will delete.
     */
    public static int pendingDeletePosition = -1;
    public boolean selectionMode = false;
    public EditText searchEdit;
    public ImageButton clearButton;
    public SpeechHelper speaker = new SpeechHelper();
    /**
     * Number of rows in contactItems that are not real contacts (section headers and grid
     * padding); the title shows contactItems.size() minus this value.
     */
    public static int headerCount = 0;
    /**
     * Set when a reload is queued by a text change, so further keystrokes do not queue more
     * reloads until searchRunnable runs.
     */
    public boolean searchPending = false;
    /**
     * Bound to the looper of the thread that creates the fragment; every delayed reload and the
     * debounce go through it.
     */
    public final Handler handler = new Handler();
    /**
     * Removes any other queued copies of itself first, so several posts made close together
     * (start-up, a keystroke, a result) produce one reload.
     */
    public Runnable searchRunnable = new Runnable() {
        public void run() {
            handler.removeCallbacks(searchRunnable);
            searchPending = false;
            loadContacts();
        }
    };

    /**
     * Views of one list contact row, cached in the row view under tag_first so a recycled view
     * skips findViewById.
     */
    public static class ContactViewHolder {
        public ImageView photo;
        public RelativeLayout topLayout;
        public TextView nameText;
        public TextView phoneText;
        public ImageView blacklistFlag;
        public LinearLayout actionLayout;
        public ImageView expandIcon;
        public Button editButton;
        public Button deleteButton;
        public Button blacklistButton;
        public CheckBox checkBox;
    }

    public static class HeaderViewHolder {
        public TextView label;
    }

    /**
     * Views of one grid cell; GridAdapter builds a new one for every cell it binds.
     */
    public static class GridViewHolder {
        public RelativeLayout layout;
        public TextView nameText;
        public ImageView photo;
    }

    /**
     * One row of contactItems: a phone number of a contact, a section header or a grid padding
     * cell, with the per-row UI state (expanded, highlighted, checked).
     */
    public class ContactItem {
        public String name;
        public String number;
        public String contactId;
        public long photoId;
        /**
         * Phone._ID of the phone data row; deleteContact deletes by it, and it is passed to the
         * edit screen as "_id".
         */
        public String dataId;
        /**
         * Used to find out whether the raw contact has any phone rows left after a delete, and to
         * stop the second load pass from listing an attention-group contact twice.
         */
        public String rawContactId;
        /**
         * Empty means the row's action buttons are collapsed; any other value (the code writes
         * "1") shows them.
         */
        public String expandFlag = "";
        public boolean highlighted = false;
        public boolean checked = false;
        public int itemType = 0;
    }

    /**
     * Renders contactItems for the list view and handles the buttons inside each row. Its field
     * initializers call getActivity(), so it can only be constructed while the fragment is
     * attached, as onCreateView does.
     */
    public class ContactListAdapter extends BaseAdapter implements OnClickListener {
        public ContentResolver cr = getActivity().getContentResolver();
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public BlacklistDb dbHelper = new BlacklistDb();
        /**
         * Holds the last decoded contact photo; the same field is reused for every row bound.
         */
        public Bitmap photoBitmap = null;
        public String sql;
        public File file;
        public int lastViewType = 0;

        public int getCount() {
            return contactItems.size();
        }

        /**
         * Returns the position itself, not the ContactItem; callers read contactItems directly.
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Two types let ListView keep separate recycle pools for contact rows (0) and headers (1).
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            if (contactItems.get(position).itemType == 0)
                return 0;
            else
                return 1;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView only when the itemType stored in its tag_second equals the type of
         * the row being bound; otherwise it inflates a new view. For example, a recycled header
         * view (stored 1) offered for a contact row leaves holder null, so a contact row is
         * inflated.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ContactViewHolder holder = null;
            HeaderViewHolder headerHolder = null;
            int type = getItemViewType(position);
            if (convertView != null) {
                // tag_second holds the itemType as a boxed Integer; it is read back through its
                // string form.
                int storedType = Integer.valueOf(String.valueOf(convertView.getTag(R.id.tag_second)));
                lastViewType = storedType;
                if (type == 0) {
                    if (storedType == contactItems.get(position).itemType) {
                        holder = (ContactViewHolder) convertView.getTag(R.id.tag_first);
                    }
                } else if (type == 1) {
                    if (storedType == contactItems.get(position).itemType) {
                        headerHolder = (HeaderViewHolder) convertView.getTag(R.id.tag_first);
                    }
                }
            }
            // Inflates when there is nothing to reuse or when the tag check above found no holder
            // of the needed kind.
            if (convertView == null || (contactItems.get(position).itemType == 0 && holder == null) || (contactItems.get(position).itemType == 1 && headerHolder == null)) {
                if (type == 0) {
                    holder = new ContactViewHolder();
                    rowView = inflater.inflate(R.layout.activity_contactitem, null);
                    holder.photo = rowView.findViewById(R.id.photo);
                    holder.topLayout = rowView.findViewById(R.id.toplayout);
                    holder.nameText = rowView.findViewById(R.id.name);
                    holder.phoneText = rowView.findViewById(R.id.phone);
                    holder.blacklistFlag = rowView.findViewById(R.id.blacklistflag);
                    holder.actionLayout = rowView.findViewById(R.id.dolayout);
                    holder.expandIcon = rowView.findViewById(R.id.dobtn);
                    holder.editButton = rowView.findViewById(R.id.editbtn);
                    holder.deleteButton = rowView.findViewById(R.id.delbtn);
                    holder.blacklistButton = rowView.findViewById(R.id.blacklist);
                    holder.checkBox = rowView.findViewById(R.id.checkBox1);
                    // Every button and the checkbox share this adapter's onClick, which finds the
                    // row through the Integer position stored in the view's tag.
                    holder.expandIcon.setOnClickListener(this);
                    holder.editButton.setOnClickListener(this);
                    holder.deleteButton.setOnClickListener(this);
                    holder.blacklistButton.setOnClickListener(this);
                    holder.checkBox.setOnClickListener(this);
                    holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                    holder.phoneText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                    // tag_first keeps the holder and tag_second keeps the row type, which the
                    // reuse check at the top of getView compares.
                    rowView.setTag(R.id.tag_first, holder);
                    rowView.setTag(R.id.tag_second, contactItems.get(position).itemType);
                } else if (type == 1) {
                    headerHolder = new HeaderViewHolder();
                    rowView = inflater.inflate(R.layout.activity_null, parent, false);
                    headerHolder.label = rowView.findViewById(R.id.textView1);
                    rowView.setTag(R.id.tag_first, headerHolder);
                    rowView.setTag(R.id.tag_second, contactItems.get(position).itemType);
                }
            }

            if (contactItems.get(position).itemType == 0) {
                holder.nameText.setText(contactItems.get(position).name);
                holder.phoneText.setText(contactItems.get(position).number);
                // The position tags are set again on every bind because a recycled row may now
                // show a different position.
                holder.editButton.setTag(position);
                holder.deleteButton.setTag(position);
                holder.blacklistButton.setTag(position);
                holder.checkBox.setTag(position);
                holder.expandIcon.setTag(position);
                // 图像
                if (contactItems.get(position).photoId > 0) {
                    // A file named after the number under AppConfig.photoDir takes precedence
                    // over the contact's own photo from the provider.
                    file = new File(AppConfig.photoDir + "/" + contactItems.get(position).number + ".jpg");
                    if (file.exists()) {
                        holder.photo.setImageDrawable(Drawable.createFromPath(file.getPath()));
                        holder.photo.setVisibility(View.VISIBLE);
                    } else {
                        // The contact's photo is read synchronously from the provider through its
                        // contact URI and decoded into a bitmap.
                        long contactId = Long.parseLong(contactItems.get(position).contactId);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        InputStream photoStream = Contacts.openContactPhotoInputStream(cr, uri);
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                        // The stream is closed after decoding, and any error while closing is
                        // ignored.
                        if (photoStream != null) try { photoStream.close(); } catch (IOException e) { }
                        if (photoBitmap != null) {
                            holder.photo.setImageBitmap(photoBitmap);
                            holder.photo.setVisibility(View.VISIBLE);
                        } else
                            holder.photo.setVisibility(View.GONE);
                    }
                } else {
                    holder.photo.setVisibility(View.GONE);
                }
                // Shows the action buttons with an up arrow when expanded, or hides them with a
                // down arrow.
                if (contactItems.get(position).expandFlag.equals("")) {
                    holder.actionLayout.setVisibility(View.GONE);
                    holder.expandIcon.setImageResource(R.drawable.down);
                } else {
                    holder.actionLayout.setVisibility(View.VISIBLE);
                    holder.expandIcon.setImageResource(R.drawable.up);
                }
                // 选择行
                if (contactItems.get(position).highlighted) {
                    holder.topLayout.setBackgroundResource(R.color.Orange);
                } else {
                    holder.topLayout.setBackgroundResource(R.color.white);
                }
                // 黑名单操作文字
                if (DialogUtils.isBlacklisted(contactItems.get(position).number)) {
                    holder.blacklistButton.setText(R.string.removeblacklist);
                    holder.blacklistFlag.setVisibility(View.VISIBLE);
                    holder.blacklistButton.setTextColor(getResources().getColor(R.color.red));
                } else {
                    holder.blacklistButton.setText(R.string.addtoblacklist);
                    holder.blacklistFlag.setVisibility(View.GONE);
                    holder.blacklistButton.setTextColor(getResources().getColor(R.color.help_view));
                }
                // 选择框
                if (selectionMode) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                // The checked state always comes from the item because recycled rows may still
                // carry another row's check.
                holder.checkBox.setChecked(contactItems.get(position).checked);
            } else if (type == 1) {
                headerHolder.label.setText(contactItems.get(position).name);
            }
            return rowView;
        }

        /**
         * The position comes from the clicked control's tag, and it is stored in the static
         * selectedPosition before the id switch chooses the action.
         */
        public void onClick(View view) {
            selectedPosition = Integer.parseInt(view.getTag().toString());
            BaseAdapter adapter = null;
            switch (view.getId()) {
                case R.id.dobtn:
                    // Expanding a row first calls clearSelection, so only one row is expanded at a
                    // time and any highlight or checks are dropped; collapsing changes only this
                    // row.
                    if (contactItems.get(selectedPosition).expandFlag.equals("")) {
                        clearSelection();
                        contactItems.get(selectedPosition).expandFlag = "1";
                    } else {
                        contactItems.get(selectedPosition).expandFlag = "";
                    }
                    setBarVisibility(false, 0);
                    adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                    break;
                // Opens BookAdd for this contact with request code 1; onActivityResult reloads the
                // list on result codes 1 or 2.
                case R.id.editbtn:
                    Intent intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("contactid", contactItems.get(selectedPosition).contactId);
                    intent.putExtra("_id", contactItems.get(selectedPosition).dataId);
                    intent.setClass(getActivity(), BookAdd.class);
                    startActivityForResult(intent, 1);
                    break;
                // Remembers the row and asks for confirmation; onActivityResult maps result code 3
                // to deleteSelectedContacts, which then deletes only this row because
                // pendingDeletePosition is no longer -1.
                case R.id.delbtn:
                    pendingDeletePosition = selectedPosition;
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.confirm) + getString(R.string.delbtn) + "?", getString(R.string.button_yes), getString(R.string.button_no), 0, "", 3);
                    break;
                case R.id.checkBox1:
                    // Only the model is updated here; the checkbox already shows the new state, so
                    // no redraw is requested.
                    contactItems.get(selectedPosition).checked = ((CheckBox) view).isChecked();
                    break;
                // Toggles the number in the local phoneblacklist table. Removing deletes every row
                // whose tel, with spaces stripped, equals any variant from
                // DialogUtils.numberVariants; adding inserts the number as it appears in the row.
                case R.id.blacklist:
                    if (DialogUtils.isBlacklisted(contactItems.get(selectedPosition).number)) {
                        sql = "delete from  phoneblacklist where ";
                        // One placeholder term per variant, so the variants bind exactly.
                        String[] variants = DialogUtils.numberVariants(contactItems.get(selectedPosition).number);
                        String where = "";
                        // Builds one "REPLACE(tel,' ','') =?" term per variant, joined with " or
                        // ", so with three variants the statement has three placeholders bound to
                        // the three strings.
                        for (int i = 0; i < variants.length; i++) {
                            if (!where.isEmpty()) where = AppUtils.concat(where, " or ");
                            where = AppUtils.concat(where, " REPLACE(tel,' ','') =?");
                        }
                        sql += where;
                        dbHelper.open();
                        // The table is created if missing before each statement, so a first-time
                        // toggle does not fail on a missing table.
                        BlacklistDb.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        BlacklistDb.db.execSQL(sql, variants);
                    } else {
                        sql = "insert into phoneblacklist (tel) values (?)";
                        String[] args = new String[1];
                        args[0] = contactItems.get(selectedPosition).number;
                        dbHelper.open();
                        BlacklistDb.db.execSQL("create table if not exists phoneblacklist(ID integer primary key,tel text)");
                        BlacklistDb.db.execSQL(sql, args);
                    }
                    // Redraws so the row shows the new blacklist label and marker.
                    adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                    break;
            }
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders contactItems for the grid. It declares no view types and inflates a new view for
     * every contact or header cell instead of reusing convertView; its fields also need an
     * attached activity at construction.
     */
    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public ContentResolver cr = getActivity().getContentResolver();
        public Bitmap photoBitmap = null;
        public File file;

        public int getCount() {
            return contactItems.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            GridViewHolder gridViewHolder = null;
            // Type 1 rows become blank black header cells; type 0 rows become contact cells,
            // including the padding cell loadContacts adds.
            int type = contactItems.get(position).itemType;
            // Rows of the two known types always get a fresh view
            if (convertView == null || type == 0 || type == 1) {
                switch (type) {
                    case 0:
                        gridViewHolder = new GridViewHolder();
                        rowView = inflater.inflate(R.layout.activity_contact_grid, null);
                        gridViewHolder.layout = rowView.findViewById(R.id.mainlayout);
                        gridViewHolder.photo = rowView.findViewById(R.id.imageView1);
                        gridViewHolder.nameText = rowView.findViewById(R.id.textView1);
                        gridViewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AppConfig.textSize(0));
                        rowView.setTag(gridViewHolder);
                        break;
                    case 1:
                        HeaderViewHolder headerHolder = new HeaderViewHolder();
                        rowView = inflater.inflate(R.layout.activity_header_list_view, parent, false);
                        headerHolder.label = rowView.findViewById(R.id.textView1);
                        headerHolder.label.setBackgroundResource(R.color.black);
                        rowView.setTag(headerHolder);
                        break;
                }
            }

            if (type == 0) {
                gridViewHolder.nameText.setText(contactItems.get(position).name);
                if (contactItems.get(position).highlighted) {
                    gridViewHolder.layout.setBackgroundResource(R.color.Orange);
                } else {
                    gridViewHolder.layout.setBackgroundResource(R.drawable.back4);
                }
                // The padding cell added by loadContacts has a null number, so its photo slot
                // stays invisible and the click handlers ignore it.
                if (contactItems.get(position).number == null) {
                    gridViewHolder.photo.setVisibility(View.INVISIBLE);
                } else {
                    gridViewHolder.photo.setVisibility(View.VISIBLE);
                }
                // Same photo order as the list: a matching jpg file under AppConfig.photoDir comes
                // first, then the provider photo if one can be decoded.
                if (contactItems.get(position).photoId > 0) {
                    file = new File(AppConfig.photoDir + "/" + contactItems.get(position).number + ".jpg");
                    if (file.exists()) {
                        gridViewHolder.photo.setImageDrawable(Drawable.createFromPath(file.getPath()));
                    } else {
                        long contactId = Long.parseLong(contactItems.get(position).contactId);
                        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                        InputStream photoStream = Contacts.openContactPhotoInputStream(cr, uri);
                        photoBitmap = BitmapFactory.decodeStream(photoStream);
                        if (photoStream != null) try { photoStream.close(); } catch (IOException e) { }
                        if (photoBitmap != null) {
                            gridViewHolder.photo.setImageBitmap(photoBitmap);
                        }
                    }
                }
            }
            return rowView;
        }
    }

    /**
     * Finds and wires every view, creates both adapters after their views exist, restores the
     * saved view mode and queues the first load 10 ms later on handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_contact, container, false);

        callLayout = view.findViewById(R.id.calllayout);
        callButton = view.findViewById(R.id.callbtn);
        // The call bar stays hidden until a row with a number is selected.
        callLayout.setVisibility(View.GONE);
        callButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                callContact();
            }
        });

        addButton = view.findViewById(R.id.addbtn);
        // Opens BookAdd with no contact extras, with request code 1.
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), BookAdd.class);
                startActivityForResult(intent, 1);
            }
        });

        // Opens the Blacklist screen with request code 2; result code 2 also triggers a reload.
        Button blackButton = view.findViewById(R.id.blacklistbtn);
        blackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                Intent intent = AppUtils.newIntent(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setClass(getActivity(), Blacklist.class);
                startActivityForResult(intent, 2);
            }
        });

        clearButton = view.findViewById(R.id.clearbtn);
        clearButton.setVisibility(View.GONE);
        // Setting empty text fires afterTextChanged, which schedules the reload that brings back
        // the full list.
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                searchEdit.setText("");
                clearButton.setVisibility(View.GONE);
            }
        });

        searchLayout = view.findViewById(R.id.searchlayout);
        searchEdit = view.findViewById(R.id.searchtext);
        searchEdit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            // Leaves selection mode, hides both bars and queues one reload 1000 ms after the first
            // change. Later keystrokes in that window do nothing because searchPending is set, so
            // typing "a" then "b" within a second reloads once, and that reload reads "ab".
            public void afterTextChanged(Editable s) {
                selectionMode = false;
                setBarVisibility(false, 0);
                setBarVisibility(false, 1);
                int len = s.length();
                if (len == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
                if (!searchPending) {
                    searchPending = true;
                    handler.postDelayed(searchRunnable, 1000);
                }
            }
        });

        bottomLayout = view.findViewById(R.id.bootlayout);
        setBarVisibility(false, 1);
        titleText = view.findViewById(R.id.navigationTitle);

        contactListView = view.findViewById(R.id.listView1);
        // The non-selectable header view takes ListView position 0, so the list listeners below
        // subtract 1 to index contactItems.
        View header = inflater.inflate(R.layout.activity_header_list_view, null, false);
        contactListView.addHeaderView(header, null, false);
        // Any scroll state change hides the call bar, and the search bar is shown only while the
        // first row is at the top.
        contactListView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setBarVisibility(false, 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                searchLayout.setVisibility((firstVisibleItem > 0) ? View.GONE : View.VISIBLE);
            }

        });
        // Clicks on section headers are ignored. In normal mode the row becomes the only
        // highlighted row, its number is stored in the call button's tag for callContact, the call
        // bar appears only if that number is non-empty, and the name plus the number are spoken.
        // In selection mode the click toggles the row's check instead.
        contactListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (contactItems.get(position - 1).itemType == 1) return;
                if (!selectionMode) {
                    selectedPosition = position - 1;
                    clearSelection();
                    callButton.setTag(contactItems.get(selectedPosition).number);
                    contactItems.get(selectedPosition).highlighted = true;
                    setBarVisibility(!TextUtils.isEmpty(contactItems.get(selectedPosition).number), 0);
                    setBarVisibility(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speak(ContactsFragment.this, contactItems.get(selectedPosition).name + contactItems.get(selectedPosition).number, 1.0f);
                } else {
                    contactItems.get(position - 1).checked = !contactItems.get(position - 1).checked;
                    listAdapter.notifyDataSetChanged();
                }
            }
        });
        // Same as a click, except that a long click on the row that is already selected returns
        // false and changes nothing, so the row is not spoken again.
        contactListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (contactItems.get(position - 1).itemType == 1) return false;
                if (!selectionMode) {
                    if (selectedPosition == position - 1) return false;
                    selectedPosition = position - 1;
                    clearSelection();
                    callButton.setTag(contactItems.get(selectedPosition).number);
                    contactItems.get(selectedPosition).highlighted = true;
                    setBarVisibility(!TextUtils.isEmpty(contactItems.get(selectedPosition).number), 0);
                    setBarVisibility(false, 1);
                    listAdapter.notifyDataSetChanged();
                    speak(ContactsFragment.this, contactItems.get(selectedPosition).name + contactItems.get(selectedPosition).number, 1.0f);
                } else {
                    contactItems.get(position - 1).checked = !contactItems.get(position - 1).checked;
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        listAdapter = new ContactListAdapter();
        contactListView.setAdapter(listAdapter);

        // 宫格
        gridView = view.findViewById(R.id.gridView1);
        // A transparent selector leaves the highlight to the Orange background set by GridAdapter.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setBarVisibility(false, 0);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                searchLayout.setVisibility((firstVisibleItem > 0) ? View.GONE : View.VISIBLE);
            }

        });
        // The grid has no header view, so positions index contactItems directly. Headers and
        // padding cells (null number) are ignored. The grid has no selection mode because
        // switchViewMode hides the select button there, and only the name is spoken.
        gridView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (contactItems.get(position).itemType == 1) return;
                if (contactItems.get(position).number == null) return;
                selectedPosition = position;
                clearSelection();
                callButton.setTag(contactItems.get(selectedPosition).number);
                contactItems.get(selectedPosition).highlighted = true;
                setBarVisibility(!TextUtils.isEmpty(contactItems.get(selectedPosition).number), 0);
                setBarVisibility(false, 1);
                gridAdapter.notifyDataSetChanged();
                speak(ContactsFragment.this, contactItems.get(selectedPosition).name, 1.0f);
            }
        });
        gridView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (contactItems.get(position).itemType == 1) return false;
                if (contactItems.get(position).number == null) return false;
                if (selectedPosition == position) return false;
                selectedPosition = position;
                clearSelection();
                callButton.setTag(contactItems.get(selectedPosition).number);
                contactItems.get(selectedPosition).highlighted = true;
                setBarVisibility(!TextUtils.isEmpty(contactItems.get(selectedPosition).number), 0);
                setBarVisibility(false, 1);
                gridAdapter.notifyDataSetChanged();
                speak(ContactsFragment.this, contactItems.get(selectedPosition).name, 1.0f);
                return true;
            }
        });
        // Created after the grid's listeners are set; like listAdapter it must exist before
        // switchViewMode and the first load run.
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);

        // 显示模式
        showTypeButton = view.findViewById(R.id.showtypebtn);
        // Toggles between 1 and 2. switchViewMode saves the choice and resets selection, and
        // loadContacts rebuilds the list because the list and grid modes add different header and
        // padding rows.
        showTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                viewMode = (viewMode == 1) ? 2 : 1;
                switchViewMode(viewMode);
                loadContacts();
                BaseAdapter adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                adapter.notifyDataSetChanged();
            }
        });

        selectButton = view.findViewById(R.id.selectbtn);
        // Entering selection mode clears all flags, hides the call bar, shows the selection bar
        // and dismisses the keyboard 10 ms later through a separate Handler. Leaving hides the bar
        // but keeps the items' checked flags until the next clearSelection.
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseAdapter adapter = null;
                if (!selectionMode) {
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        public void run() {
                            DialogUtils.dismissKeyboard(getActivity());
                        }
                    };
                    handler.postDelayed(runnable, 10);
                    clearSelection();
                    selectionMode = true;
                    setBarVisibility(false, 0);
                    setBarVisibility(true, 1);
                    adapter = (viewMode != 1) ? gridAdapter : listAdapter;
                } else {
                    selectionMode = false;
                    setBarVisibility(false, 1);
                    adapter = (viewMode != 1) ? gridAdapter : listAdapter;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // The four controls of the selection bar are handled in the fragment's own onClick.
        RelativeLayout cancelLayout = view.findViewById(R.id.cancel_layout);
        RelativeLayout selALLLayout = view.findViewById(R.id.selall_layout);
        RelativeLayout noselALLLayout = view.findViewById(R.id.noselall_layout);
        RelativeLayout delLayout = view.findViewById(R.id.del_layout);
        cancelLayout.setOnClickListener(this);
        selALLLayout.setOnClickListener(this);
        noselALLLayout.setOnClickListener(this);
        delLayout.setOnClickListener(this);

        emptyText = view.findViewById(R.id.nocontact);
        emptyText.setVisibility(View.GONE);
        messageLayout = view.findViewById(R.id.messagelayout);
        messageLayout.setVisibility(View.GONE);
        //默认显示
        String viewNumberStr = PrefsHelper.read(25);
        if (viewNumberStr.equals("")) {
            viewMode = 1;
        } else {
            viewMode = Integer.parseInt(viewNumberStr);
        }
        switchViewMode(viewMode);
        // The first load is queued rather than run inline, so it runs after onCreateView has
        // returned the view.
        handler.postDelayed(searchRunnable, 10);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment is shown again, selection and bars are reset and the list is reloaded,
        // picking up changes made elsewhere.
        if (!hidden) {
            selectionMode = false;
            setBarVisibility(false, 0);
            setBarVisibility(false, 1);
            handler.postDelayed(searchRunnable, 10);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a queued reload so it cannot run after the list is cleared.
        handler.removeCallbacks(searchRunnable);
        contactItems.clear();
        speaker.stopIfSpeaking();
        System.gc();
    }

    /**
     * Request codes: 10 is read+write contacts from loadContacts, 30 is write from
     * deleteSelectedContacts, and 40 is CALL_PHONE from callContact. If all are granted the
     * operation runs again. If a rationale should still be shown for every permission, nothing
     * happens. Otherwise a dialog is shown whose result code (14, 31, 41) leads onActivityResult
     * to open the app's settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10:
                if (allGranted(grantResults))
                    loadContacts();
                else if (shouldShowRationale(permissions)) {
                } else
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.read_contacts_no), getString(R.string.setpermission), "取消", 1, "", 14);
                break;
            case 30:
                if (allGranted(grantResults))
                    deleteSelectedContacts();
                else if (shouldShowRationale(permissions)) {
                } else {
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.del_contacts_no), getString(R.string.setpermission), "取消", 1, "", 31);
                }
                break;
            case 40:
                if (allGranted(grantResults))
                    callContact();
                else if (shouldShowRationale(permissions)) {
                } else
                    DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.call_phone_no), getString(R.string.setpermission), "取消", 1, "", 41);
                break;
        }
    }

    /**
     * Branches on resultCode, not requestCode: 1 and 2 (editor or blacklist returning) reload, 3
     * and 4 (delete confirmed) delete, 12 reloads, and 14, 31 and 41 open the app details settings
     * with request codes 15, 32 and 42. Any other result reloads only when returning from request
     * 15. Exceptions are printed and dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            switch (resultCode) {
                case 1:
                case 2:
                    selectionMode = false;
                    setBarVisibility(false, 1);
                    handler.postDelayed(searchRunnable, 10);
                    break;
                case 3:
                case 4:
                    deleteSelectedContacts();
                    break;
                case 12:
                    loadContacts();
                    break;
                // The settings screen is started from the activity rather than from the fragment,
                // with request code 15 for the contacts-read case.
                case 14: {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    getActivity().startActivityForResult(intent, 15);
                }
                break;
                case 31: {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    getActivity().startActivityForResult(intent, 32);
                }
                break;
                case 41: {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getActivity().getPackageName());
                    intent.setData(uri);
                    getActivity().startActivityForResult(intent, 42);
                }
                break;
                default:
                    if (requestCode == 15)
                        loadContacts();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        BaseAdapter adapter = null;
        switch (view.getId()) {
            // -1 tells deleteSelectedContacts to delete every checked row once result code 4
            // confirms.
            case R.id.del_layout:
                pendingDeletePosition = -1;
                DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.confirm) + getString(R.string.delbtn) + "?", getString(R.string.button_yes), getString(R.string.button_no), 0, "", 4);
                break;
            case R.id.selall_layout:
                // Header and padding rows are marked too; DeleteTask counts and deletes only
                // itemType 0 rows, so these marks have no effect.
                for (ContactItem item : contactItems) {
                    item.checked = true;
                }
                adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                adapter.notifyDataSetChanged();
                break;
            case R.id.noselall_layout:
                for (ContactItem item : contactItems) {
                    item.checked = false;
                }
                adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                adapter.notifyDataSetChanged();
                break;
            // Leaves selection mode; the items keep their checked flags but the checkboxes become
            // invisible on redraw.
            case R.id.cancel_layout:
                selectionMode = false;
                setBarVisibility(false, 1);
                adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                adapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * The number comes from the call button's tag, set when a row was selected; an empty number
     * does nothing. On Android M and later without CALL_PHONE it requests the permission with code
     * 40 and returns, and onRequestPermissionsResult calls this again. Any exception, including a
     * missing tag before any selection, is swallowed.
     */
    public final void callContact() {
        try {
            String number = callButton.getTag().toString();
            if (number.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.CALL_PHONE}, false, 40))
                    return;
                else
                    DialogUtils.callNumber(number);
                setBarVisibility(false, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it returns
     * false and, unless silentCheck is set, requests just the missing ones. For example, with READ
     * granted and WRITE not, only WRITE is requested, with the given code.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public final boolean checkPermissions(String[] permissions, boolean silentCheck, int requestCode) {
        List<String> permissionList = new ArrayList<String>();
        for (String permission : permissions)
            if (getActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                permissionList.add(permission);
        if (permissionList.size() == 0)
            return true;
        if (!silentCheck) {
            String[] requestPermissions = new String[permissionList.size()];
            permissionList.toArray(requestPermissions);
            requestPermissions(requestPermissions, requestCode);
        }
        return false;
    }

    /**
     * Resets the expand, highlight and check flags of every row, headers included; callers redraw
     * afterwards.
     */
    public final void clearSelection() {
        for (ContactItem item : contactItems) {
            item.expandFlag = "";
            item.highlighted = false;
            item.checked = false;
        }
    }

    /**
     * layout 0 is the call bar and 1 is the selection bar; other values do nothing.
     */
    public final void setBarVisibility(boolean visible, int layout) {
        switch (layout) {
            case 0:
                callLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                break;
            case 1:
                bottomLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * True only if a rationale is wanted for every permission; an empty array also gives true.
     */
    public final boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions)
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission))
                return false;
        return true;
    }

    /**
     * False as soon as any result is DENIED; an empty results array counts as granted.
     */
    public final boolean allGranted(int[] grantResults) {
        for (int result : grantResults)
            if (result == PackageManager.PERMISSION_DENIED)
                return false;
        return true;
    }

    /**
     * Shows exactly one of the two views; list mode also shows the select and add buttons, and
     * grid mode hides them and darkens the search bar. It then hides both bars, saves the mode and
     * leaves selection mode with all flags cleared.
     */
    public final void switchViewMode(int viewMode) {
        switch (viewMode) {
            case 1:
                gridView.setVisibility(View.GONE);
                selectButton.setVisibility(View.VISIBLE);
                contactListView.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                showTypeButton.setImageResource(R.drawable.list);
                searchLayout.setBackgroundResource(R.color.F1F1F1);
                break;
            case 2:
                gridView.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.GONE);
                contactListView.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                showTypeButton.setImageResource(R.drawable.list1);
                searchLayout.setBackgroundResource(R.color.black);
                break;
        }
        setBarVisibility(false, 0);
        setBarVisibility(false, 1);
        // The chosen mode is remembered under setting 25
        PrefsHelper.save(String.valueOf(viewMode), 25);
        selectionMode = false;
        clearSelection();
    }

    // Drops header rows that no longer head any contact
    public final void removeHeaderRows() {
        // If index 1 is a header, the section starting at index 0 has no rows, so both leading
        // headers are removed and headerCount is reset to 0. For example, [attention header, all
        // header, c1, c2] becomes [c1, c2].
        if (contactItems.size() >= 2) {
            if (contactItems.get(1).itemType == 1) {
                contactItems.remove(1);
                contactItems.remove(0);
                headerCount = 0;
            }
        }
        // A header at the end heads nothing, for example the all-contacts header after its last
        // contact was deleted, so it is removed and headerCount drops by one.
        if (contactItems.size() >= 1) {
            if (contactItems.get(contactItems.size() - 1).itemType == 1) {
                contactItems.remove(contactItems.size() - 1);
                headerCount--;
            }
        }
        // Keeps the title count from exceeding the real number of rows if the decrement went below
        // zero.
        if (headerCount < 0)
            headerCount = 0;
    }

    /**
     * Deletes one phone number through the provider and then clears that number from the local
     * tables; it returns true only when the provider deleted at least one row and nothing threw.
     * It is called on the main thread for a single delete and from DeleteTask's background thread
     * for a batch delete.
     */
    public final boolean deleteContact(int position) {
        boolean deleted = false;
        try {
            // Deletes the phone data row itself, matched by its Data._ID.
            int rowCount = getActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
                    ContactsContract.Data._ID + "=" + contactItems.get(position).dataId, null);
            if (rowCount > 0) {
                // Checks whether the raw contact still has any phone rows after this delete.
                Cursor rc = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                        new String[]{Phone._ID}, Phone.RAW_CONTACT_ID + " = " + contactItems.get(position).rawContactId, null, null);
                // With no phone rows left, the raw contact itself is deleted, so a contact with
                // only this number disappears completely.
                if (rc.getCount() == 0)
                    getActivity().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                            ContactsContract.RawContacts._ID + "='" + contactItems.get(position).rawContactId + "'", null);
                rc.close();

                BlacklistDb dbHelper = new BlacklistDb();
                // Same matching as the blacklist toggle: one "REPLACE(phoneNumber,' ','') =?" term
                // per number variant, and the same WHERE text is reused for all three tables
                // below.
                String[] variants = DialogUtils.numberVariants(contactItems.get(position).number);
                String where = "";
                String sql = "";
                for (int i = 0; i < variants.length; i++) {
                    if (!where.isEmpty()) where = AppUtils.concat(where, " or ");
                    where = AppUtils.concat(where, " REPLACE(phoneNumber,' ','') =?");
                }
                sql = "delete from locationmenber where " + where;
                dbHelper.open();
                // Each table is created if missing, so the deletes do not fail on a fresh
                // database.
                BlacklistDb.db.execSQL("create table if not exists locationmenber(ID integer primary key,phoneNumber text)");
                BlacklistDb.db.execSQL(sql, variants);
                sql = "delete from sos where " + where;
                dbHelper.open();
                BlacklistDb.db.execSQL("create table if not exists sos(ID integer primary key,phoneNumber text)");
                BlacklistDb.db.execSQL(sql, variants);
                sql = "delete from locationlist where " + where;
                dbHelper.open();
                BlacklistDb.db.execSQL("create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)");
                BlacklistDb.db.execSQL(sql, variants);
                // The list item is removed only after all database work succeeded, on the main
                // thread where the adapters read the list (at once when called there); callers
                // then fix headers and the count.
                final ContactItem item = contactItems.get(position);
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // remove(Object) finds this exact instance even if earlier removals
                        // shifted indices; ContactItem keeps Object.equals, so no other row can
                        // match.
                        contactItems.remove(item);
                        ((viewMode == 1) ? listAdapter : gridAdapter).notifyDataSetChanged();
                    }
                });
                dbHelper.close();
                deleted = true;
            } else {
                // The provider deleted nothing, so a failure message is shown and false is
                // returned.
                DialogUtils.showDialog(DialogUtils.context, getString(R.string.MessageTitle), getString(R.string.del_contacts_no), "", "", 1, "", 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return deleted;
    }

    /**
     * Rebuilds contactItems from the provider. Pass one lists the phone rows of the attention
     * group's members, pass two lists all other phone rows, and mode-specific header or padding
     * rows are then added. On Android M and later it returns early after requesting read+write
     * (code 10) when read is not already granted; write is not checked when read already is.
     */
    public final void loadContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] strings = {Manifest.permission.READ_CONTACTS};
            if (!checkPermissions(strings, true, 0) && !checkPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, false, 10))
                return;
        }
        emptyText.setVisibility(View.GONE);
        contactItems.clear();
        Cursor cursor = null;
        String[] projection = {
                Phone.PHOTO_ID,
                Phone.CONTACT_ID,
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone._ID,
                Phone.RAW_CONTACT_ID,
        };
        int count_contact = 0;
        // A non-empty search becomes "%text%", bound three times: to the name, to the number with
        // spaces removed and to the number with hyphens removed. For example, "138" matches "138
        // 0000" through the space-stripped number.
        String search = searchEdit.getText().toString();
        String[] searchArgs = null;
        if (search.length() > 0) {
            String pattern = "%" + search + "%";
            searchArgs = new String[]{pattern, pattern, pattern};
        }
        // headerCount is rebuilt from zero as header and padding rows are added below.
        headerCount = 0;
        String title = getString(R.string.attentiontext);
        // Contacts of the attention group are listed first
        cursor = getActivity().getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID}, ContactsContract.Groups.TITLE + "=?", new String[]{title}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Long groupId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));
                cursor.close();
                // Reads the group membership rows of that group and joins their raw contact ids
                // into a comma list such as "12,57,90" for an IN clause.
                String where = ContactsContract.Data.MIMETYPE + "='" + GroupMembership.CONTENT_ITEM_TYPE + "' AND " + GroupMembership.GROUP_ROW_ID + " =" + groupId;
                Cursor cursorData = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, null, Phone.SORT_KEY_PRIMARY);
                if (cursorData != null) {
                    String rawContactIdGroup = "";
                    while (cursorData.moveToNext()) {
                        if (!rawContactIdGroup.isEmpty())
                            rawContactIdGroup = AppUtils.concat(rawContactIdGroup, ",");
                        rawContactIdGroup = AppUtils.toBuilder(rawContactIdGroup).append(cursorData.getString(cursorData.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID))).toString();
                    }
                    cursorData.close();
                    if (!rawContactIdGroup.isEmpty()) {
                        where = Phone.RAW_CONTACT_ID + " in (" + rawContactIdGroup + ") " + " AND " + ContactsContract.Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
                        if (search.length() > 0)
                            where += " and (" + Phone.DISPLAY_NAME + " like ?" +
                                    " or REPLACE(" + Phone.NUMBER + ",' ','')" + " LIKE ?" +
                                    " or REPLACE(" + Phone.NUMBER + ",'-','')" + " LIKE ?" + ")";
                        cursorData = getActivity().getContentResolver().query(
                                Phone.CONTENT_URI, projection, where, searchArgs, Phone.SORT_KEY_PRIMARY);
                        if (cursorData != null) {
                            String rawId, phoneNo;
                            long _contactPhotoId;
                            while (cursorData.moveToNext()) {
                                rawId = cursorData.getString(cursorData.getColumnIndex(Phone.RAW_CONTACT_ID));
                                phoneNo = cursorData.getString(cursorData.getColumnIndex(Phone.NUMBER));
                                // The number is passed through DialogUtils.formatNumber; a null or
                                // empty result is stored as "".
                                phoneNo = DialogUtils.formatNumber(phoneNo);
                                if (TextUtils.isEmpty(phoneNo)) phoneNo = "";

                                _contactPhotoId = cursorData.getLong(cursorData.getColumnIndex(Phone.PHOTO_ID));
                                ContactItem item = new ContactItem();
                                item.contactId = cursorData.getString(cursorData.getColumnIndex(Phone.CONTACT_ID));
                                item.name = cursorData.getString(cursorData.getColumnIndex(Phone.DISPLAY_NAME));
                                item.dataId = cursorData.getString(cursorData.getColumnIndex(Phone._ID));
                                item.number = phoneNo;
                                item.rawContactId = rawId;
                                item.photoId = _contactPhotoId;
                                item.expandFlag = "";
                                item.highlighted = false;
                                item.checked = false;
                                item.itemType = 0;
                                contactItems.add(item);
                            }
                            cursorData.close();
                        }
                    }
                }
            }
            cursor.close();
            // The attention header is added only in list mode and only if the group produced rows;
            // it goes at index 0.
            if (contactItems.size() > 0 && viewMode == 1) {
                ContactItem item = new ContactItem();
                item.name = getString(R.string.attentiontext);
                item.itemType = 1;
                contactItems.add(0, item);
                headerCount++;
            }
            // Marks the end of the attention section: rows below this index are the only ones
            // checked for duplicates, and in list mode the all-contacts header is inserted here.
            // It stays 0 when the group query returned no cursor.
            count_contact = contactItems.size();
        }

        String selection;
        if (search.length() > 0) {
            selection = Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'" +
                    " and (" + Phone.DISPLAY_NAME + " like ?" +
                    " or REPLACE(" + Phone.NUMBER + ",' ','')" + " LIKE ?" +
                    " or REPLACE(" + Phone.NUMBER + ",'-','')" + " LIKE ?" + ")";
        } else {
            selection = Phone.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
        }
        // Pass two reads every phone row with the same projection, search filter and sort order.
        cursor = getActivity().getContentResolver().query(
                Phone.CONTENT_URI, projection, selection, searchArgs, Phone.SORT_KEY_PRIMARY);
        if (cursor != null) {
            // Anything other than the six projected columns is taken as unreadable contacts: a
            // message is shown, the search bar is hidden and the method returns without touching
            // the adapters.
            if (6 != cursor.getColumnCount()) {
                emptyText.setText(getString(R.string.read_Permissions_no));
                emptyText.setVisibility(View.VISIBLE);
                cursor.close();
                searchLayout.setVisibility(View.GONE);
                return;
            }
            String rawContactId, phoneNo;
            long _contactPhotoId;
            while (cursor.moveToNext()) {
                rawContactId = cursor.getString(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
                boolean add_flag = true;
                // A raw contact already listed in the attention section is skipped, so each group
                // member appears only once, at the top.
                for (int position = 0; position < count_contact; position++) {
                    if (contactItems.get(position).itemType != 1) {
                        if (contactItems.get(position).rawContactId.equals(rawContactId)) {
                            add_flag = false;
                            break;
                        }
                    }
                }
                if (!add_flag) continue;
                phoneNo = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                phoneNo = DialogUtils.formatNumber(phoneNo);
                if (TextUtils.isEmpty(phoneNo)) phoneNo = "";
                _contactPhotoId = cursor.getLong(
                        cursor.getColumnIndex(Phone.PHOTO_ID));

                ContactItem item = new ContactItem();
                item.contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                item.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                item.dataId = cursor.getString(cursor.getColumnIndex(Phone._ID));
                item.rawContactId = rawContactId;
                item.number = phoneNo;
                item.photoId = _contactPhotoId;
                item.expandFlag = "";
                item.highlighted = false;
                item.checked = false;
                item.itemType = 0;

                contactItems.add(item);
            }
            cursor.close();
            BaseAdapter adapter = null;
            // The all-contacts header is added only when both sections have rows. For example, [H,
            // a1, a2] gives count_contact 3, and five more rows put the header at index 3, making
            // headerCount 2.
            if (viewMode == 1) {
                if (contactItems.size() > count_contact && count_contact > 0) {
                    ContactItem item = new ContactItem();
                    item.itemType = 1;
                    item.name = getString(R.string.allcontact);
                    contactItems.add(count_contact, item);
                    headerCount++;
                }
                adapter = listAdapter;
            } else {
                // The grid gets the same blank header object inserted twice at the front, and then
                // a placeholder cell with a null number if the total is odd. For example, 5
                // contacts plus 2 headers is 7, so one padding cell gives 8 and headerCount 3, and
                // the title shows 5.
                ContactItem item = new ContactItem();
                item.itemType = 1;
                item.name = "";
                contactItems.add(0, item);
                contactItems.add(0, item);
                headerCount += 2;
                int remainder = contactItems.size() % 2;
                if (remainder > 0) {
                    item = new ContactItem();
                    item.itemType = 0;
                    item.name = " ";
                    item.number = null;
                    item.photoId = 0;
                    contactItems.add(item);
                    headerCount++;
                }
                adapter = gridAdapter;
            }
            adapter.notifyDataSetChanged();
        }
        // Without a search, the title shows the number of real contacts and the search bar is
        // hidden when there are none. With a search and no matches, the nofind message is shown
        // instead.
        if (search.length() == 0) {
            titleText.setText(String.valueOf(contactItems.size() - headerCount) + "位" + getString(R.string.book_text));
            if ((contactItems.size() - headerCount) > 0)
                searchLayout.setVisibility(View.VISIBLE);
            else
                searchLayout.setVisibility(View.GONE);
        } else {
            if ((contactItems.size() - headerCount) == 0) {
                emptyText.setText(getString(R.string.nofind));
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks for WRITE_CONTACTS on Android M and later (code 30) and returns, to be called again
     * from onRequestPermissionsResult. With no pending position every checked row is deleted in
     * the background; otherwise only that row is deleted at once on the main thread.
     */
    public final void deleteSelectedContacts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, false, 30))
            return;
        if (pendingDeletePosition == -1)
            new DeleteTask().execute();
        else {
            // Here deleteContact runs on the main thread, so its list removal has already happened
            // when removeHeaderRows inspects the list.
            if (deleteContact(pendingDeletePosition)) {
                removeHeaderRows();
                BaseAdapter adapter = (viewMode == 1) ? listAdapter : gridAdapter;
                adapter.notifyDataSetChanged();
                // The selection bar is hidden once no real contacts remain; the title count is
                // refreshed only when no search is active.
                if ((contactItems.size() - headerCount) == 0)
                    setBarVisibility(false, 1);
                if (searchEdit.getText().toString().length() == 0) {
                    titleText.setText(String.valueOf(contactItems.size() - headerCount) + "位" + getString(R.string.book_text));
                }
            }
        }
    }

    /**
     * Deletes every checked contact row off the main thread and reports progress as "k/cnt" in
     * emptyText while messageLayout is shown; AppConfig.busy stays true from start to finish.
     */
    public class DeleteTask extends AsyncTask {
        /**
         * Number of checked contact rows, counted once before the work starts.
         */
        public int cnt = 0;
        /**
         * Starts at 1 so the first message reads "1/cnt"; after each deletion it is published and
         * then incremented, so after k deletions the text shows "k/cnt".
         */
        public int index = 1;

        @Override
        public void onProgressUpdate(Object[] values) {
            Integer[] integers = {(Integer) values[0]};
            emptyText.setText(getActivity().getString(R.string.deleteing) + " " + integers[0] + "/" + cnt);
            super.onProgressUpdate(integers);
        }

        @Override
        public void onPreExecute() {
            AppConfig.busy = true;
            messageLayout.setVisibility(View.VISIBLE);
            // Headers and padding rows are not counted even if select-all marked them.
            for (int position = contactItems.size() - 1; position >= 0; position--)
                if (contactItems.get(position).checked && contactItems.get(position).itemType == 0)
                    cnt++;
            emptyText.setText(getActivity().getString(R.string.deleteing) + " " + index + "/" + cnt);
            emptyText.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Walks from the end, so removing a row never shifts the indices still to be visited.
            // It also stops if messageLayout is no longer visible or the position falls outside
            // the list.
            for (int position = contactItems.size() - 1; position >= 0 && messageLayout.getVisibility() == View.VISIBLE && position < contactItems.size(); position--) {
                if (contactItems.get(position).checked && contactItems.get(position).itemType == 0) {
                    // The first failed delete ends the whole batch; rows already deleted stay
                    // deleted.
                    if (!deleteContact(position))
                        return null;
                    publishProgress(index);
                    index++;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the main thread: drops headers left with no rows, redraws, hides the
            // selection bar if nothing is left and refreshes the title unless a search is active,
            // before hiding the overlay and clearing AppConfig.busy.
            removeHeaderRows();
            BaseAdapter adapter = (viewMode == 1) ? listAdapter : gridAdapter;
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            if ((contactItems.size() - headerCount) == 0)
                setBarVisibility(false, 1);
            if (searchEdit.getText().toString().length() == 0) {
                titleText.setText(String.valueOf(contactItems.size() - headerCount) + "位" + getString(R.string.book_text));
            }
            super.onPostExecute(result);
            messageLayout.setVisibility(View.GONE);
            AppConfig.busy = false;
        }
    }

    // Setting 36 set to "0" turns speech off
    public static void speak(ContactsFragment fragment, final String text, float speechRate) {
        // The setting is read on every call; any value other than "0", including an empty one,
        // lets the text be spoken at the given rate, and every caller here passes 1.0f.
        if (!PrefsHelper.read(36).equals("0"))
            fragment.speaker.speak(text, speechRate);
    }
}
