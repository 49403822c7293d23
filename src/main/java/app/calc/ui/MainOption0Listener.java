/*
 * Forwards a click to Mainphone.selectOption for the stored activity, passing 0 and 0 as
 * arguments.
 */
package app.calc.ui;

import android.view.View;

public class MainOption0Listener implements View.OnClickListener {
    public final com.example.oldmanphone.Mainphone activity;

    public MainOption0Listener(com.example.oldmanphone.Mainphone a) { this.activity = a; }

    @Override
    public void onClick(View v) {
        com.example.oldmanphone.Mainphone.selectOption(activity, 0, 0);
    }
}
