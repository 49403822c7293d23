/*
 * Handles an overlay button by calling MyReceiver.closeOverlay and then MyReceiver.refreshOverlay
 * with the stored receiver.
 */
package app.calc.ui;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

public class OverlayActionListener implements View.OnClickListener {
    public final MyReceiver receiver;

    public OverlayActionListener(MyReceiver r) { this.receiver = r; }

    @Override
    public void onClick(View v) {
        MyReceiver.closeOverlay(receiver);
        MyReceiver.refreshOverlay(receiver);
    }
}
