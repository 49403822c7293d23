/*
 * Dial pad screen. Keypad taps build a number in a text field, and each change of that text runs a
 * phone-number substring search over the device contacts, shown in a list. Picking a match copies
 * its number into the field. The keypad grid height switches between 120 and its remembered height
 * as the list scrolls or the user touches elsewhere. The call key places the call once CALL_PHONE
 * is granted, and each digit tap can give audio feedback chosen by a value stored in a local
 * table.
 */
package app.calc.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.example.oldmanphone.R;

import java.util.ArrayList;

import app.common.util.helpers.AppUtils;

public class DialerFragment extends Fragment
	implements OnTouchListener{
	public EditText phoneNumberEdit;
	public ImageButton clearButton;
	public GridView keypadGrid;
	public String[] keyLabels;
	public KeypadAdapter keypadAdapter;
	public ListView contactList;
	/**
	 * Shared by all instances. toggleKeypadHeight flips it on every call, so it records which of
	 * the two heights is in force.
	 */
	public static boolean panelExpanded;
	/**
	 * Stays -1 until the first toggle, which stores the grid's height at that moment.
	 */
	public static int defaultGridHeight = -1;
	public ContactAdapter contactAdapter;
	public ArrayList<ContactItem> contacts = new ArrayList<ContactItem>();
	/**
	 * Set false just before the text is filled from a picked contact, so that change does not
	 * start a new search. afterTextChanged sets it back to true.
	 */
	public boolean suppressSearch = true;
	/**
	 * Turned off when READ_CONTACTS is missing, and turned back on by the request result with code
	 * 10.
	 */
	public boolean searchEnabled = true;
	/**
	 * Makes the contacts permission request run at most once per fragment instance.
	 */
	public boolean permissionPending = true;
	
	public DialerFragment() {
		
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_phone_number,
				container, false);
		
		//清空按钮
		clearButton = rootView.findViewById(R.id.clearbtn);
		clearButton.setVisibility(View.GONE);
		clearButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				phoneNumberEdit.setText("");
			}
			
		});
		
		//联系人查询列表
		contactList = rootView.findViewById(R.id.listView1);
		contactList.setVisibility(View.GONE);
		contactList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				// Keeps the setText below from starting a search on the chosen number.
				suppressSearch = false;
				phoneNumberEdit.setText(contacts.get(position).number);
				if (panelExpanded)
					toggleKeypadHeight(defaultGridHeight);
				contactList.setVisibility(View.GONE);
			}
		});
		contactList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
				
			}
            @Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolling the result list shrinks the keypad to 120 pixels to give the list
				// room, but only when it is not already switched.
				if (!panelExpanded)
					toggleKeypadHeight(120);
			}
		});

		RelativeLayout rl = rootView.findViewById(R.id.relativelayout1);
		
		//电话号码文本框
		phoneNumberEdit = rootView.findViewById(R.id.phonenumbertext);
		phoneNumberEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			public void afterTextChanged(Editable s) {
				String q = s.toString();
				// The clear button is shown only while there is text.
				clearButton.setVisibility(q.length() > 0 ? View.VISIBLE : View.GONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionPending) {
					permissionPending = false;
					// When the permission is missing, a request is sent and this search is
					// skipped. If the user grants it, later edits will search.
					if (!requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_CONTACTS}, false, 10)) {
						searchEnabled = false;
						return;
					}
				}
				if (suppressSearch && searchEnabled) {
					contacts.clear();
					// Searching starts at three characters. For example, typing 1, 3 and then 5
					// searches "%135%".
					if (q.length() > 2) {
						String[] projection = new String[] {
								Phone.DISPLAY_NAME, Phone.NUMBER
						};
						// Stored numbers are compared once with spaces removed and once with
						// dashes removed, so a match under either form counts.
						String qs = "REPLACE("+Phone.NUMBER+",' ','') LIKE ?"; 
						qs += " or REPLACE("+Phone.NUMBER+",'-','') LIKE ?";
						String[] qsArgs = new String[] { "%"+q+"%", "%"+q+"%" };
						Cursor c = getActivity().getContentResolver().query(
								Phone.CONTENT_URI, projection,
								qs,	qsArgs, null);
						if (c != null) {
							while (c.moveToNext()) {
								ContactItem item = new ContactItem();
								item.name   = c.getString(c.getColumnIndex(Phone.DISPLAY_NAME)); //联系人名字
								item.number = DialogUtils.formatNumber(c.getString(c.getColumnIndex(Phone.NUMBER))); //电话号码
								if (!TextUtils.isEmpty(q))
									contacts.add(item);
							}
							if (contacts.size() > 0)
								contactAdapter.notifyDataSetChanged();
							c.close();
						}
					}
					// The list is hidden when nothing matched, which includes queries shorter than
					// three characters, because contacts was cleared above.
					contactList.setVisibility(contacts.size() > 0 ? View.VISIBLE : View.GONE);
					if (panelExpanded)
						toggleKeypadHeight(defaultGridHeight);
				}
				suppressSearch = true;
			}
			
		});
		
		//按键grid
		keypadGrid = rootView.findViewById(R.id.gridView1);
		keypadGrid.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				int len;
				String num = phoneNumberEdit.getText().toString();
				// Keys are positions in keyLabels. Position 9 ("C") deletes the last character,
				// position 11 dials, and every other position appends its label.
				if (position==9) {
					len = num.length();
					if (len>0) {
						num = num.substring(0, len-1);
					}
				} else if (position==11) {
					dialNumber();
					return;
				} else {
					num = AppUtils.toBuilder(num).append(keyLabels[position]).toString();
					soundMode = 0;
					// The feedback mode comes from the phonesound table, and 0 is used when the
					// table has no row. Mode 0 speaks or plays the digit, mode 2 plays a recorded
					// file, and any other value stays silent.
					BlacklistDb db = new BlacklistDb();
					Cursor c = db.query("create table if not exists phonesound(ID integer primary key,selindex integer)",
						"select selindex from phonesound");
					if (c.getCount() > 0) {
						soundMode = c.getInt(0);
					}
					c.close();
					
					if (soundMode == 0) {
						if (AppConfig.useSoundPool)
							soundPlayer.speak(keyLabels[position], 1.0f);
						else
							SoundHelper.playDigits(getActivity(), keyLabels[position]);
					} else if (soundMode == 2) {
						// Builds a name of the form "soundfile" + digit + ".amr", for example
						// soundfile5.amr. The sound table stores a start offset for that file.
						soundFile = AppUtils.appendSuffix(AppUtils.toBuilder("soundfile"), keyLabels[position], ".amr");
						c = db.query("create table if not exists sound(ID integer primary key,filename text,playstarttime integer)",
							AppUtils.toBuilder("select playstarttime from sound where filename='")
							.append(soundFile)
							.append("'")
							.toString());
						if (c.getCount() > 0) {
							SoundHelper.playFile(soundFile, c.getInt(0));
						}
						c.close();
					}
					db.close();
				}
			
				// Setting the text runs afterTextChanged, which refreshes the clear button and the
				// contact search.
				phoneNumberEdit.setText(num);
			}

		});
		// Twelve entries fill a 4x3 pad. The empty last label is drawn as the call icon by
		// KeypadAdapter.
		keyLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "" };
		//初始化按键adapter
		keypadAdapter = new KeypadAdapter();
		keypadGrid.setAdapter(keypadAdapter);
		contactAdapter = new ContactAdapter();
		contactList.setAdapter(contactAdapter);
		
		//如果点在其他位置，退出展开
		rl.setOnTouchListener(this);
		keypadGrid.setOnTouchListener(this);
		phoneNumberEdit.setOnTouchListener(this);
		return rootView;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean neverAsk = false;
		switch (requestCode) {
			case 10:
				// Code 10 is the contacts request from the text watcher, and code 40 is the call
				// request from dialNumber.
				if (allGranted(grantResults))
					searchEnabled = true;
				break;
			case 40:
				if (!allGranted(grantResults)) {
					for (String s : permissions) {
						// If any denied permission may no longer be asked for, the app cannot
						// prompt again. The user is then sent to the settings screen through a
						// dialog.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), s)) {
							neverAsk = true;
							break;
						}
					}
					if (neverAsk) //无权限且点了不再提示
						DialogUtils.showDialog(getActivity(), getString(R.string.MessageTitle), getString(R.string.call_phone_no), getString(R.string.setpermission), "取消", 1, "", 14);
				} else {
					// Once the call permission is granted, dialing is retried with the same
					// number.
					dialNumber();
				}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		contacts.clear();
		soundPlayer.stopIfSpeaking();
		System.gc();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the press itself restores the keypad height. Returning false lets the touched view
		// still handle the event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) { //按下
			if (panelExpanded)
				toggleKeypadHeight(defaultGridHeight);
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Opens the system details page for this package, where the user can grant the denied
		// permission.
		if (resultCode == 14) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse(AppUtils.toBuilder("package:").append(getActivity().getPackageName()).toString()));
			startActivityForResult(intent, 15);
		}
	}
	
    //发出通话指令
	public final void dialNumber() {
		try {
			String number = phoneNumberEdit.getText().toString();
			// An empty field does nothing. A missing permission sends a request and returns, and
			// the call is made later in onRequestPermissionsResult.
			if (number.length() > 0) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!requestPermissionsIfNeeded(new String[]{Manifest.permission.CALL_PHONE}, false, 40))
						return;
				}
				DialogUtils.callNumber(number);
			}
		} catch (ActivityNotFoundException e) {

		}
	}
	
	@RequiresApi(api = Build.VERSION_CODES.M)
	public final boolean requestPermissionsIfNeeded(String[] permissions, boolean justCheck, int requestCode) {
		ArrayList<String> permissionList = new ArrayList<String>();
		for (String s: permissions) {
			if (getActivity().checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED)
				permissionList.add(s);
		}
		if (permissionList.size() == 0)
			return true;
		if (justCheck)
			return false;
		//需要权限
		String[] newPermissionlist = new String[permissionList.size()];
		permissionList.toArray(newPermissionlist);
		requestPermissions(newPermissionlist, requestCode);
		return false;
	}

	/**
	 * Fails on the first denied entry. An empty array counts as all granted.
	 */
	public final boolean allGranted(int[] grantResults) {
		for (int i: grantResults)
			if (i == PackageManager.PERMISSION_DENIED)
				return false;
		return true;
	}
	
	//每个按键的自定义adapter
	public class KeypadAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		private KeypadAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return keyLabels.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			KeypadViewHolder holder;
			if (convertView == null) {
				holder = new KeypadViewHolder();
				convertView = mInflater.inflate(R.layout.activity_phonenumberitem, null);
				holder.labelText = convertView.findViewById(R.id.textView1);
				holder.iconView = convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (KeypadViewHolder) convertView.getTag();
			}
			// Position 11 is the call key: it shows the icon and hides the label.
			if (position == 11) {  //显示拨打电话图标
				holder.iconView.setVisibility(View.VISIBLE);
				holder.labelText.setVisibility(View.GONE);
			} else {
				holder.iconView.setVisibility(View.GONE);
				holder.labelText.setVisibility(View.VISIBLE);
				holder.labelText.setText(keyLabels[position]);
			}

			return convertView;
		}
	}
	
	//缓存type
	public static class KeypadViewHolder {
		public TextView labelText;
		public ImageView iconView;
	}
	
	//每个联系人项目的自定义adapter
	public class ContactAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		private ContactAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return contacts.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder;
			if (convertView == null) {
				holder = new ContactViewHolder();
				// Reused rows keep their holder in the view tag, so only the texts are reset on
				// each call.
				convertView = mInflater.inflate(R.layout.activity_bohaoitem, parent, false);
				holder.nameText = convertView.findViewById(R.id.textView1);
				holder.numberText = convertView.findViewById(R.id.textView2);
				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder)convertView.getTag();
			}
			holder.nameText.setText(contacts.get(position).name);
			holder.numberText.setText(contacts.get(position).number);
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	public static class ContactViewHolder {
		public TextView nameText, numberText;
	}
	
	public class ContactItem {
		public String name;
		public String number;
	}
	
	//动态修改键盘高度
	public final void toggleKeypadHeight(int h) {
		if (defaultGridHeight==-1)
			defaultGridHeight = keypadGrid.getHeight();
		ViewGroup.LayoutParams p = keypadGrid.getLayoutParams();
		p.height = h;
		keypadGrid.setLayoutParams(p);
		panelExpanded = !panelExpanded;
	}

	public SpeechHelper soundPlayer = new SpeechHelper();
	public int soundMode = 0;
	public String soundFile = "";
}
