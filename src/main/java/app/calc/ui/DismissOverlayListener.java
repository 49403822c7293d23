/*
 * Sets AppConfig.overlayState to 0, then removes MyReceiver's overlay view from its window manager
 * if one is shown and clears that static reference.
 */
package app.calc.ui;

import android.view.View;

import com.example.oldmanphone.MyReceiver;

/**
 * 浮层关闭按钮
 */
public class DismissOverlayListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        AppConfig.overlayState = 0;
        if (MyReceiver.overlayView != null) {
            MyReceiver.windowManager.removeView(MyReceiver.overlayView);
            MyReceiver.overlayView = null;
        }
    }

    public DismissOverlayListener(MyReceiver r) {}
}
