/*
 * Starts Mainphone in a new task with a "notification" extra of "1". It then resets the overlay
 * state, removes and clears any shown overlay view, and calls MyReceiver.openNews when a news
 * overlay exists.
 */
package app.calc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.example.oldmanphone.Mainphone;
import com.example.oldmanphone.MyReceiver;

/**
 * 浮层按钮 - 启动主页面
 */
public class OpenMainListener implements View.OnClickListener {
    public final MyReceiver receiver;

    public OpenMainListener(MyReceiver r) { this.receiver = r; }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("notification", "1");
        Intent mainIntent = new Intent(MyReceiver.appContext, Mainphone.class);
        mainIntent.putExtras(bundle);
        // Starting an activity from outside an Activity context needs FLAG_ACTIVITY_NEW_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MyReceiver.appContext.startActivity(mainIntent);
        AppConfig.overlayState = 0;
        if (MyReceiver.overlayView != null) {
            MyReceiver.windowManager.removeView(MyReceiver.overlayView);
            MyReceiver.overlayView = null;
        }
        if (MyReceiver.newsOverlay != null) {
            MyReceiver.openNews(receiver);
        }
    }
}
