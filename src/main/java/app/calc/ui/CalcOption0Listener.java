/*
 * Forwards a click to JisuanmainActivity.selectOption for the stored activity, passing 0 and 0 as
 * arguments.
 */
package app.calc.ui;

import android.view.View;

public class CalcOption0Listener implements View.OnClickListener {
    public final com.example.oldmanphone.JisuanmainActivity activity;

    public CalcOption0Listener(com.example.oldmanphone.JisuanmainActivity a) { this.activity = a; }

    @Override
    public void onClick(View v) {
        com.example.oldmanphone.JisuanmainActivity.selectOption(activity, 0, 0);
    }
}
