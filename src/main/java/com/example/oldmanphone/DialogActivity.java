/*
 * Reads the extras set by DialogUtils.showDialog and turns the button that is tapped into this
 * activity's result for the caller.
 */
package com.example.oldmanphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 对话框：是 返回 code（code 为 0 时返回 20000）并带回 arg，否 或返回键 取消
 */
public class DialogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before setContentView; requesting a window feature afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dialog);
		// Final so that both click listeners can read the launch extras.
		final Intent intent = getIntent();
		((TextView) findViewById(R.id.dialogtitle)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.dialogmessage)).setText(intent.getStringExtra("message"));
		Button yes = (Button) findViewById(R.id.yesbtn);
		String yesText = intent.getStringExtra("yes");
		// A null or empty text falls back to the default "yes" string resource.
		yes.setText(yesText == null || yesText.isEmpty() ? getString(R.string.button_yes) : yesText);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int code = intent.getIntExtra("code", 0);
				Intent data = new Intent();
				data.putExtra("arg", intent.getStringExtra("arg"));
				// RESULT_CANCELED is 0, so a code of 0 would look like a cancel; it is sent as
				// 20000 instead. Example: code 5 returns 5, and code 0 returns 20000, which
				// MainActivity checks for.
				setResult(code == 0 ? 20000 : code, data);
				finish();
			}
		});
		Button no = (Button) findViewById(R.id.nobtn);
		String noText = intent.getStringExtra("no");
		// Without "no" text the button is hidden, and only the back key cancels.
		no.setVisibility(noText == null || noText.isEmpty() ? View.GONE : View.VISIBLE);
		no.setText(noText);
		no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
