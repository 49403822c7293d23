/*
 * Forwards a click to JisuanmainActivity.selectOption for the stored activity, passing 1 and 0 as
 * arguments.
 */
package app.calc.ui;

import android.view.View;

public class CalcOption1Listener implements View.OnClickListener {
    public final com.example.oldmanphone.JisuanmainActivity activity;

    public CalcOption1Listener(com.example.oldmanphone.JisuanmainActivity a) { this.activity = a; }

    @Override
    public void onClick(View v) {
        com.example.oldmanphone.JisuanmainActivity.selectOption(activity, 1, 0);
    }
}
