package app.calc.ui;

import com.example.oldmanphone.SmsReceiver;

public class DesktopRefreshListener implements SmsReceiver.SmsChangeListener {
    public final DesktopFragment owner;

    public DesktopRefreshListener(DesktopFragment ui) {
        owner = ui;
    }

    /**
     * Redraws the grid so the SMS badge follows AppConfig.newSmsCount.
     */
    @Override
    public void onSmsChanged() {
        owner.adapter.notifyDataSetChanged();
    }
}
