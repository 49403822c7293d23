/*
 * Shows the upgrade check result in row 16 of the setting screen's items: column 3 holds the text
 * and column 4 the "new" marker. Status 1 shows the found version, 2 shows no update, 3 shows
 * updating, and any other status blanks the text.
 */
package app.calc.ui;

import com.example.oldmanphone.R;
import com.example.oldmanphone.setting;

public class UpgradeStatusListener implements CacheLoader.UpdateCallback {
    public final setting owner;

    public UpgradeStatusListener(setting ui) {
        owner = ui;
    }
    @Override
    public void onUpdateResult(int status, String version) {
        if(status == 1) {
            if (owner.items.size() <= 0)
                return;
            // For example, version "2.1" gives the title text followed by "V2.1".
            owner.items.get(16)[3] = owner.getString(R.string.upload_titletxt) + "V" + version;
            owner.items.get(16)[4] = "new";
            owner.adapter.notifyDataSetChanged();
        }else if(status == 2) {
            if (owner.items.size() <= 0)
                return;
            owner.items.get(16)[3] = owner.getString(R.string.noupload);
            owner.items.get(16)[4] = "";
            owner.adapter.notifyDataSetChanged();
        }else if(status == 3) {
            owner.items.get(16)[3] = owner.getString(R.string.updating);
            owner.items.get(16)[4] = "";
            owner.adapter.notifyDataSetChanged();
        }else {
            if (owner.items.size() <= 0)
                return;
            owner.items.get(16)[3] = "";
            owner.adapter.notifyDataSetChanged();
        }
    }
}
